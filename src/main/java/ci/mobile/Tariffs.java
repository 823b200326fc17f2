/*
 * Lets the user search a remote tariff service by code, description or both for a chosen country,
 * and lists the matching entries. onCreate wires the views and reads the extras, and it starts a
 * search at once when a tariff value is passed in. Pressing Enter or Search in either field also
 * starts a search. GetTariffsListTask runs GetTariffsList off the UI thread: getTariffsData builds
 * and posts the request through XMLfunctions.getXML, the reply is parsed into `found`, and
 * onPostExecute moves it into `results` for TariffsAdapter. The chosen country comes from an
 * overlay list backed by `countries` and is stored in Globals.selectedCountry.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ci.mobile.db.DBHelper;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as the click listener for the country button, the clear button and the overlay, and as the
 * key listener for both search fields, so onClick and onKey tell callers apart by view id and key
 * code.
 */
public class Tariffs extends Activity implements OnClickListener, OnKeyListener {

	EditText searchText, searchTariff;
	Button clear, country;
	ListView countriesList;
	RelativeLayout countriesListLayout;
	
	/**
	 * Both flags come from the launching intent. Either one turns the clear button into a close
	 * button. Only fromAddItemScreen makes a row tap return a code.
	 */
	boolean fromAddItemScreen = false, fromRulingScreen = false;
	/**
	 * Can become null after onCreate reads the extras, because getString returns null for a
	 * missing key.
	 */
	String tariffNo = "";
	
	ArrayList<Country> countries = new ArrayList<Country>();
	/**
	 * The list that TariffsAdapter shows. It is replaced, not edited, when a search finishes.
	 */
	ArrayList<GTSearchResult> results = new ArrayList<GTSearchResult>();
	/**
	 * Filled on the background thread by GetTariffsList and only handed to `results` in
	 * onPostExecute on the UI thread.
	 */
	ArrayList<GTSearchResult> found;
	
	ProgressDialog pd;
	/**
	 * Holds the most recently started search so that onDestroy can cancel it.
	 */
	AsyncTask<Void, Void, String> task;
	
	TariffsAdapter adapter;
	CountriesAdapter countriesAdapter;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tariffs);
        
        // Set before onResume runs, because onResume reads the country list through
        // Globals.dbHelper.
        Globals.dbHelper = DBHelper.getInstance(getApplicationContext());

        countriesList = (ListView) findViewById(R.id.countriesList);
		
		countriesAdapter = new CountriesAdapter();
		countriesList.setAdapter(countriesAdapter);
		
		countriesListLayout = (RelativeLayout) findViewById(R.id.countriesListLayout);	
		countriesListLayout.setOnClickListener(this);
		// The country overlay stays hidden until the country button is tapped.
		countriesListLayout.setVisibility(View.GONE);
        
		country = (Button) findViewById(R.id.country);
		country.setOnClickListener(this);
		
		clear = (Button) findViewById(R.id.clear);
		clear.setOnClickListener(this);
		
		if(Globals.selectedCountry != null) {
			country.setText(Globals.selectedCountry.countryCd.toUpperCase());
		}
		else {
			// Shown when no country has been picked. A search then sends an empty country value.
			country.setText("-----");
		}
        
		searchTariff = (EditText) findViewById(R.id.searchTariff);
		searchTariff.setOnKeyListener(this);
		
		searchText = (EditText) findViewById(R.id.searchText);
		searchText.setOnKeyListener(this);
		
		Bundle extras = getIntent().getExtras(); 
		if(extras != null)
		{
			fromAddItemScreen = extras.getBoolean("fromAddItemScreen", false);
			fromRulingScreen = extras.getBoolean("fromRulingScreen", false);

			tariffNo = extras.getString("tariff");
		}
		
		// getString gives null when the tariff is absent; then no search starts.
		if(tariffNo != null && tariffNo.length() > 0) {
			clear.setText("Cancel");
			searchTariff.setText(tariffNo);
			
			if(Globals.validated) {
				// The adapter is created below, after execute. onPostExecute runs later on the UI
				// thread, after onCreate has returned, so `adapter` is set by the time it is used.
				task = new GetTariffsListTask().execute();
			}
			else {
				showMessage("Error!", "You must validate your account first");	
			}
		}
		
		this.adapter = new TariffsAdapter();
		ListView tariffsList = (ListView) findViewById(R.id.list);	
		tariffsList.setAdapter(this.adapter);
	}

	protected void onResume() {	
		super.onResume();
		// The country list is reloaded from the database on every resume. CountriesAdapter reads
		// the `countries` field on each call, so it picks up the new list.
		this.countries = Globals.dbHelper.getCountriesList();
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
	 * Only when opened from the add-item screen does a tap hand back the row's code through
	 * Globals.hsNumber and close this screen. Otherwise the tap does nothing.
	 */
	public void rowSelected(int position) {
		
		if(fromAddItemScreen) {			
			Globals.hsNumber = this.results.get(position).hsCode;
			finish();
		}
	}
	
	public void itemSelected(int position) {
		
		// The detail screen reads the chosen result from Globals.gtResult, so it must be set
		// before the screen is started.
		Globals.gtResult = this.results.get(position);
		
		Intent i = new Intent(Tariffs.this, SelectedGTResult.class);
		startActivity(i);
	}
	
	/**
	 * Called by CountriesAdapter rows. The next search sends this country's tariffCountryId.
	 */
	public void setSelectedCountry(int position) {
		this.countriesListLayout.setVisibility(View.GONE);

		this.country.setText(this.countries.get(position).countryCd.toUpperCase());
		Globals.selectedCountry = this.countries.get(position);
	}
	
	public void onClick(View v) {

		switch(v.getId()) {
		
			case R.id.country:
				this.countriesListLayout.setVisibility(View.VISIBLE);
				break;
			
			case R.id.clear:
				
				// When another screen opened this one, the button is labelled Cancel and closes it
				// instead of clearing.
				if(fromAddItemScreen || fromRulingScreen) {
					finish();
				}
				else {
				
					// hide keyboard if there was one displayed
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(searchTariff.getWindowToken(), 0);
					
					// Only the inputs are cleared. The current results stay listed until the next
					// search.
					searchText.setText("");
					searchTariff.setText("");
				}
				
				break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean processed = false;
		
		// Back closes an open country overlay first. Only when the overlay is hidden does it reach
		// the activity's default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.countriesListLayout.getVisibility() == View.VISIBLE) {
			
			this.countriesListLayout.setVisibility(View.GONE);
			processed = true;
		}
		else {
			processed = super.onKeyDown(keyCode, event);
		}
		return processed;
	}
	
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		boolean processed = false;
		
		// Only key-down is handled, so one press starts one search instead of two (down and up).
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
            	
            switch(keyCode) {
            
              case KeyEvent.KEYCODE_ENTER:
              case KeyEvent.KEYCODE_SEARCH:
            	  
				if(Globals.validated) {
					task = new GetTariffsListTask().execute();
				}
				else {
					showMessage("Error!", "You must validate your account first");	
				}

            	// Returning true consumes Enter and Search so the field does not receive them.
            	// Other keys return false and reach the field as typed text.
            	processed = true;
            	break;
            }
        }

		return processed;
	}
	
	// parse response and add results
    public String GetTariffsList() {

    	// Runs on the background thread. The response is null when the HTTP request failed.
    	String response = getTariffsData();

		Document doc = XMLfunctions.GetXMLfromString(response);
        
        // XMLfunctions.error is a static flag set by the GetXMLfromString call just above.
        if(!XMLfunctions.error)
        {
             NodeList nodes = doc.getElementsByTagName("gt_search_result");
             
             // A fresh list is built on each call, so the list being shown is not changed while
             // the background work runs.
             found = new ArrayList<GTSearchResult>();
             
             for(int i = 0; i < nodes.getLength(); i++)
             {
            	 GTSearchResult searchResult = new GTSearchResult();
            	 Node child = nodes.item(i);
            	 
            	 NodeList childNodes = child.getChildNodes();
            	 
            	 for(int j = 0; j < childNodes.getLength(); j++)
            	 {
            		 if(childNodes.item(j).getNodeName().equals("hs_code"))
            		 {
            			 // Each known child is expected to carry its text in a "value" attribute.
            			 searchResult.hsCode = childNodes.item(j).getAttributes().getNamedItem("value").getNodeValue();
            		 }
            		 else if(childNodes.item(j).getNodeName().equals("hs_desc"))
            		 {
            			 searchResult.hsDesc = childNodes.item(j).getAttributes().getNamedItem("value").getNodeValue();
            		 }
            		 else if(childNodes.item(j).getNodeName().equals("ptr_desc"))
            		 {
            			 searchResult.desc = childNodes.item(j).getAttributes().getNamedItem("value").getNodeValue();
            		 }
            		 else if(childNodes.item(j).getNodeName().equals("children"))
            		 {
            			 // The count is trimmed before parsing. Zero marks a leaf entry, and any
            			 // other number marks a parent row in TariffsAdapter.
            			 searchResult.children = Integer.parseInt(childNodes.item(j).getAttributes().getNamedItem("value").getNodeValue().trim());
            		 }
            	 }
            	 
            	 found.add(searchResult);
             }	
             // onPostExecute only checks for "error", so any other string counts as success.
             return "Success";
        }
        else
        {
        	return "error";
        }
    }

	public String getTariffsData()
	{	
		String country = "";
		
		if(Globals.selectedCountry != null) {
			country = Globals.selectedCountry.tariffCountryId;
		}
		
		// The inner request travels inside CDATA in the CIMessage envelope. Every user value is
		// escaped first. Dots are dropped from the tariff code, so "8471.30" is sent as "847130".
		String xmlQuery =	"<?xml version= \"1.0\"?>" +
							"<!DOCTYPE CI_Message_Request>" +
							"<CIMessage EncryptionMethod=\"0\" CIXMLVer=\"1\" RequestType=\"0\">" +
									"<message><![CDATA[<?xml version= \"1.0\"?>" +
									"<ci_gt_lookup3_request>" +
									"<params " +
									"user=\"" + escapeXml(Globals.username) + "\" " +
									"password=\"" + escapeXml(Globals.password) + "\" " +
									"methodname=\"ci_gt_lookup3_request\">" +
									"<search_list>" +
									"<query>" +
									"<hs_code value=\"" + escapeXml(searchTariff.getText().toString().replace(".", "")) + "\"/>" +
									"<hs_desc value=\"" + escapeXml(searchText.getText().toString()) + "\"/>" +
									"<country value=\""+ escapeXml(country) +"\"/>" +
									"</query>" +
									"</search_list>" +
									"</params>" +
									"</ci_gt_lookup3_request>]]>" +
									"</message>" +
							"</CIMessage>";
    		
		return XMLfunctions.getXML(this, xmlQuery);
	}

	// escape characters that would break the request XML
	private static String escapeXml(String value) {
		// "&" is replaced first so the entities added afterwards are not escaped again: a<b&c
		// becomes a<b&amp;c, then a&lt;b&amp;c. String.valueOf turns a null value into the text
		// "null".
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public void showMessage(String title, String message)
	{
	    AlertDialog alertMessage =
	        new AlertDialog.Builder(this).create();
	    
	    alertMessage.setTitle(title);
	    alertMessage.setMessage(message);
	    
	    alertMessage.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
	      new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int id) {
	        removeDialog(id);
	      }});

	    alertMessage.show(); 
	}

	public void showErrorMessage()
	{
		AlertDialog alertMessage =
	        new AlertDialog.Builder(this).create();
	    
	    // Shows the code and description left by the most recent parse in XMLfunctions.
	    alertMessage.setTitle("Error Code: " + XMLfunctions.errorMessage.code);
	    alertMessage.setMessage(XMLfunctions.errorMessage.description);
	    
	    alertMessage.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
	      new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int id) {
	        removeDialog(id);
	      }});

	    alertMessage.show(); 

	}
	
	private class GetTariffsListTask extends AsyncTask<Void, Void, String> {
		
		@Override
		public String doInBackground(Void... params) {
			
			// Runs off the UI thread. The string returned here is passed to onPostExecute.
			return GetTariffsList();
		}
		
		public void onPreExecute() {
	    	
			// hide keyboard if there was one displayed
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(searchTariff.getWindowToken(), 0);
	    	
			// The dialog is indeterminate and cancelable, so Back can hide it while the request
			// keeps running.
			pd = ProgressDialog.show(Tariffs.this, "Please Wait..", "Searching Results ...", true, true);
	    }

	    public void onPostExecute(String result) {
	    		    	
	    	pd.dismiss();
	    	
	    	if("error".equals(result)) {
	    		showErrorMessage();
	    	}
	    	else {
	    		
	    		results = found;
	    		// A code search that returns exactly one hit opens the detail screen straight
	    		// away. For example, "847130" with one result opens its detail, and the list
	    		// behind it is still refreshed.
	    		if(searchTariff.getText().toString().length() > 0 && results.size() == 1) {
	    			Globals.gtResult = results.get(0);
	    			
	    			Intent i = new Intent(Tariffs.this, SelectedGTResult.class);
	    			startActivity(i);
	    		}

	    		// Without this call the ListView would keep drawing the old row count and data.
	    		adapter.notifyDataSetChanged();
	    	}
	    }		
	}	

	/**
	 * Reads the outer `results` field on every call, so replacing that list and notifying is
	 * enough to show a new search.
	 */
	public class TariffsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are not exposed through getItem or getItemId. Row clicks work from the
			// position captured in getView.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			View v;
			ViewHolder holder;
			// Recycled rows keep their looked-up views in a ViewHolder stored as the tag, which
			// avoids a findViewById on every bind.
			if (convertView == null) {
				convertView = v = newView(position, parent);
				holder = new ViewHolder();
				holder.hsCode = (TextView) v.findViewById(R.id.code);
				holder.hsDesc = (TextView) v.findViewById(R.id.desc);
				
				holder.parentHsCode = (TextView) v.findViewById(R.id.parentCode);				
				holder.parentHsDesc = (TextView) v.findViewById(R.id.parentDesc);
				
				holder.more = (Button) v.findViewById(R.id.more);
				
				holder.childLayout = (RelativeLayout) v.findViewById(R.id.childRow);
				holder.parentLayout = (RelativeLayout) v.findViewById(R.id.parentRow);

				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}
			
			// Each row holds both a leaf layout and a parent layout. A children count of zero
			// shows the leaf one, and any other count shows the parent one.
			if(results.get(position).children == 0) {
				holder.childLayout.setVisibility(View.VISIBLE);
				holder.parentLayout.setVisibility(View.GONE);
				
				holder.hsCode.setText(results.get(position).hsCode);
				holder.hsDesc.setText(results.get(position).hsDesc);
			}
			else {
				holder.childLayout.setVisibility(View.GONE);
				holder.parentLayout.setVisibility(View.VISIBLE);
				
				holder.parentHsCode.setText(results.get(position).hsCode);
				holder.parentHsDesc.setText(results.get(position).hsDesc);
			}

			// Listeners are set again on every bind, so a recycled row reports its current
			// position and not the one it was first built for.
			holder.childLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					rowSelected(position);
				}
			});

			holder.more.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					itemSelected(position);
				}
			});

			return v;
		}
		
		private View newView(int position, ViewGroup parent) {
			// attachToRoot is false because the ListView adds the row itself.
			return getLayoutInflater().inflate(R.layout.tariffs_row, parent, false);
		}
		
		class ViewHolder {
			public RelativeLayout childLayout, parentLayout;
			public TextView hsCode, hsDesc;
			public TextView parentHsCode, parentHsDesc;
			public Button more;
		}
	}	

	
	/**
	 * Backs the country overlay from the outer `countries` list. Tapping a row calls
	 * setSelectedCountry.
	 */
	public class CountriesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return countries.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			View v;
			ViewHolder holder;
			if (convertView == null) {
				convertView = v = newView(position, parent);
				holder = new ViewHolder();
				holder.name = (TextView) v.findViewById(R.id.name);
				holder.code = (TextView) v.findViewById(R.id.code);
				
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}
			
			holder.name.setText(countries.get(position).countryName);			
			holder.code.setText(countries.get(position).countryCd.toUpperCase());			
		
			// add click listener for country row
			convertView.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					setSelectedCountry(position);
				}
			});

			return v;
		}
		
		private View newView(int position, ViewGroup parent) {
			return getLayoutInflater().inflate(R.layout.countries_row, parent, false);
		}
		
		class ViewHolder {
			public TextView name, code;
		}
	}	
}
