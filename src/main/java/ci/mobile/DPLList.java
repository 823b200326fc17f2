/*
 * Searches a party list by first and last name and shows the matches in a list. Pressing Enter or
 * Search in either name field starts a GetDPLListTask when Globals.validated is set. The task
 * builds an XML request from the stored credentials and the typed names, sends it through
 * XMLfunctions.getXML, and parses each party_search_result into a DPL kept in found. Back on the
 * UI thread, onPostExecute swaps found into results and refreshes the adapter. Tapping a row
 * passes that DPL to SelectedDPL through a static field and opens it, and Clear empties both
 * fields and the list.
 */
package ci.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DPLList extends Activity implements View.OnClickListener, View.OnKeyListener {

	Button clear;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute or onDestroy, so it exists whenever
	 * task is non-null and has started.
	 */
	ProgressDialog pd;
	/**
	 * Holds the most recently started search; each key press replaces it, and onDestroy cancels
	 * only the one held here.
	 */
	GetDPLListTask task;
	DPLListAdapter adapter;

	EditText firstName;
	EditText lastName;
	
	/**
	 * Read by the adapter; the background parse fills found, which replaces results on the UI
	 * thread right before the list is told.
	 */
	ArrayList<DPL> results = new ArrayList<DPL>();
	ArrayList<DPL> found;
	ListView dplList;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dpl_list);

        clear = (Button) findViewById(R.id.clear);
        clear.setOnClickListener(this);
        
        firstName = (EditText) findViewById(R.id.firstNameField);
        firstName.setOnKeyListener(this);
        
        lastName = (EditText) findViewById(R.id.lastNameField);
        lastName.setOnKeyListener(this);
	
        adapter = new DPLListAdapter();
        dplList = (ListView) findViewById(R.id.list);
        dplList.setAdapter(adapter);
    }

	@Override
	protected void onDestroy() {
		// A search still running would answer a screen that is gone: it is cancelled, and its
		// dialog closed, here.
		if (task != null) {
			task.cancel(true);
			pd.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * The row position indexes results as currently shown, and the chosen DPL is handed over in a
	 * static field set before the activity starts.
	 */
	public void itemSelected(int position) {
		SelectedDPL.dpl = results.get(position);
		
		Intent i = new Intent(this, SelectedDPL.class);
		startActivity(i);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.clear:
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(firstName.getWindowToken(), 0);
			firstName.setText("");
			lastName.setText("");
			
			// This empties the list object in place, which may be the one a finished search
			// assigned from found; the next search builds a new found list.
			results.clear();
			adapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false; 
		// Only the key-down event runs the search, so one press starts one search rather than one
		// for down and one for up.
		if (event.getAction() == KeyEvent.ACTION_DOWN) { 
		       if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH) { 	    	   
		    	   
		    	   if (Globals.validated) {
		    		   task = new GetDPLListTask();
					   task.execute();
				   }
				   else {
					   showMessage("Error!", "You must validate your account first");
				   }
				   // The key is consumed whether or not a search started, including when the
				   // account is not validated.
				   handled = true;
		       }
		} 
		
		return handled;
	}
	
	/**
	 * Runs on the background thread from doInBackground and returns "Success" or "error", the
	 * string that onPostExecute tests; success depends on the static XMLfunctions.error flag left
	 * by GetXMLfromString.
	 */
	public String GetDPLList() {    	
    	String data = getDPLData();
    	
    	Document doc = XMLfunctions.GetXMLfromString(data);
    
    	if (XMLfunctions.error == false) {
        	NodeList resultTags = doc.getElementsByTagName("party_search_result");
			
        	// Logs the result count at error level; zero matches still counts as success and gives
        	// an empty list.
        	Log.e("Total Results", Integer.valueOf(resultTags.getLength()).toString());
			
			// Made only after a good parse, so a failed search leaves the previous list
			// showing.
			found = new ArrayList<DPL>();
			
			for (int i = 0; i < resultTags.getLength(); i++) {
				DPL dpl = new DPL();
				
				// Only party_info and party_address children are read and any other child is
				// ignored; each matched element's text comes from its value attribute.
				NodeList child = resultTags.item(i).getChildNodes();
				for (int j=0; j < child.getLength(); j++) {
					
					if (child.item(j).getNodeName().equals("party_info")) {
						NodeList info = child.item(j).getChildNodes();
						
						for (int k=0; k < info.getLength(); k++) {
							if (info.item(k).getNodeName().equals("party_name")) {
								// If a name appears more than once under party_info, the last
								// value overwrites earlier ones.
								dpl.party_name = info.item(k).getAttributes().getNamedItem("value").getNodeValue();
							}
							else if (info.item(k).getNodeName().equals("party_type")) {
								dpl.party_type = info.item(k).getAttributes().getNamedItem("value").getNodeValue();
							}
							else if (info.item(k).getNodeName().equals("expiration_date")) {
								dpl.expiration_date = info.item(k).getAttributes().getNamedItem("value").getNodeValue();
							}
							else if (info.item(k).getNodeName().equals("effective_date")) {
								dpl.effective_date = info.item(k).getAttributes().getNamedItem("value").getNodeValue();
							}
							else if (info.item(k).getNodeName().equals("source_desc")) {
								dpl.source_desc = info.item(k).getAttributes().getNamedItem("value").getNodeValue();
							}
							
						}
					}
					else if (child.item(j).getNodeName().equals("party_address")) {
						NodeList addresses = child.item(j).getChildNodes();
						
						Address ad = new Address();
						
						for (int k=0; k < addresses.getLength(); k++) {
							if (addresses.item(k).getNodeName().equals("address")) {
								ad.address = addresses.item(k).getAttributes().getNamedItem("value").getNodeValue();
							}
							else if (addresses.item(k).getNodeName().equals("city")) {
								ad.city = addresses.item(k).getAttributes().getNamedItem("value").getNodeValue();
							}
							else if (addresses.item(k).getNodeName().equals("state_province")) {
								ad.state_province = addresses.item(k).getAttributes().getNamedItem("value").getNodeValue();
							}
							else if (addresses.item(k).getNodeName().equals("postal_code")) {
								ad.postal_code = addresses.item(k).getAttributes().getNamedItem("value").getNodeValue();
							}
							else if (addresses.item(k).getNodeName().equals("country")) {
								ad.country = addresses.item(k).getAttributes().getNamedItem("value").getNodeValue();
							}
							else if (addresses.item(k).getNodeName().equals("date_added")) {
								ad.date_added = addresses.item(k).getAttributes().getNamedItem("value").getNodeValue();
							}
						}

						// One Address is added for each party_address element, so a result with
						// three of them gets three addresses in document order.
						dpl.party_addresses.add(ad);
					}
				}

				found.add(dpl);
			}
			
			return "Success";
    	}
    	else {
    		return "error";
    	}
    }
    
    public String getDPLData() {
    	String tariffCountryId = "";
    	
    	if (Globals.selectedCountry != null)
    		tariffCountryId = Globals.selectedCountry.tariffCountryId;
    	
    	// User values are escaped because they go inside attribute quotes. Because the request
    	// itself sits in a CDATA section, any "]]>" in the input is broken up too, since ">"
    	// becomes "&gt;".
    	String xml = "<?xml version= \"1.0\"?><!DOCTYPE CI_Message_Request><CIMessage EncryptionMethod=\"0\" CIXMLVer=\"1\" RequestType=\"0\"><message><![CDATA[<?xml version= \"1.0\"?><ci_dpl_lookup_request><params user=\"" + 
        	escapeXml(Globals.username) + "\" password=\"" + escapeXml(Globals.password) + "\" methodname=\"ci_dpl_lookup_request\"><search_list><query><first_name value=\"" + 
    		escapeXml(firstName.getText().toString()) + "\"/><last_name value=\"" + escapeXml(lastName.getText().toString()) + "\"/><country value=\"" 
        	+ "" + "\"/></query></search_list></params></ci_dpl_lookup_request>]]></message></CIMessage>";
       
        // Sends the request with this activity as context and returns the response text, which
        // GetDPLList hands to GetXMLfromString.
        return XMLfunctions.getXML(this, xml);
    }
    
    // Escapes a value for use inside an XML attribute (also breaks any "]]>" sequence)
    private static String escapeXml(String value) {
    	// A null value comes back as null, and string concatenation in getDPLData then writes the
    	// text "null" into the attribute.
    	if (value == null)
    		return null;
    	// The ampersand is replaced first so the entities added afterwards are not escaped again;
    	// for example, a"b becomes a&quot;b rather than a&amp;quot;b.
    	return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    		.replace("\"", "&quot;").replace("'", "&apos;");
    }
    
    public void showMessage(String title, String message) {
		new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setNeutralButton("OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    removeDialog(id);
                }
            })
        .create().show();
	}
    
    /**
     * Reads the code and description that the failed parse left in XMLfunctions.errorMessage.
     */
    public void showErrorMessage() {
		new AlertDialog.Builder(this)
        .setTitle("Error Code: " + XMLfunctions.errorMessage.code)
        .setMessage(XMLfunctions.errorMessage.description)
        .setNeutralButton("OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    removeDialog(id);
                }
            })
        .create().show();
	}
    
    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs off it between
     * them.
     */
    private class GetDPLListTask extends AsyncTask<Void, Void, String> {
    	@Override
    	public String doInBackground(Void... params) { 

    	   return GetDPLList();
    	}
    	
    	@Override
    	public void onPreExecute() {
    		InputMethodManager imm = (InputMethodManager)getSystemService(
        			Context.INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(firstName.getWindowToken(), 0);
    		
    		// The dialog is indeterminate and cancelable, so Back can close it while the search
    		// keeps running.
    		pd = ProgressDialog.show(DPLList.this, "Please Wait..", "Searching Results ...", true, true);
    	}
    	
    	@Override
    	public void onPostExecute(String result) {
    		pd.dismiss();
    		
    		// The constant comes first, so a null result is treated as success rather than
    		// throwing.
    		if ("error".equals(result)) {
    			showErrorMessage();
    		}
    		else {
    			// The reference is swapped and the list is not copied; the adapter reads results,
    			// so it must be assigned before notifyDataSetChanged.
    			results = found;
    			adapter.notifyDataSetChanged();
    		}
    	}
    }  	
    
    
    
    /**
     * Reads the outer results list directly; getItem and getItemId are not used by this screen and
     * return null and 0.
     */
    public class DPLListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		class ViewHolder {
			  public TextView title;
			  public TextView expiryDate;
			  public TextView effectiveDate;
			}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Row views are reused, so the holder saves the three lookups after the first
			// inflation.
			if (convertView == null) {
			convertView = newView(position, parent);
			holder = new ViewHolder();
			holder.effectiveDate = (TextView) convertView.findViewById(R.id.effectiveDate);
			holder.expiryDate = (TextView) convertView.findViewById(R.id.expiryDate);
			holder.title = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
			} else {
			holder = (ViewHolder) convertView.getTag();
			}
			
			holder.expiryDate.setText(results.get(position).expiration_date);
			holder.effectiveDate.setText(results.get(position).effective_date);
			holder.title.setText(results.get(position).party_name);
			
			// A new listener is set on every bind so that a recycled row opens its current
			// position, not the one it first showed.
			convertView.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	itemSelected(position);
		        }
	      });
			
			return convertView;
		}
		
		private View newView(final int position, ViewGroup parent) {
			   return (getLayoutInflater().inflate(R.layout.dpl_row, parent, false));
		}
    }
    
}
