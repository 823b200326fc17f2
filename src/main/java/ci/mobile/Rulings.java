/*
 * Searches rulings on a remote service, lists them, and can hand a chosen ruling number back to
 * the screen that opened it. Pressing Enter or Search in the field, or arriving with a non-empty
 * "ruling" extra, starts GetRulingsListTask. That task builds an XML request from the stored
 * credentials and the field text, sends it through XMLfunctions.getXML and parses each "ruling"
 * element into found. On success the UI thread swaps found into rulings, which RulingsAdapter
 * reads for every row. Tapping a row stores its number in Globals and closes the screen when
 * fromAddItemScreen is set, while the row's button opens SelectedRuling with the same flag.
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Rulings extends Activity implements View.OnClickListener, android.view.View.OnKeyListener{
	
	EditText searchField;
	RulingsAdapter adapter;
	/**
	 * Backing list for the adapter: replaced wholesale by found after a successful search, and
	 * cleared in place when an empty search is submitted.
	 */
	ArrayList<Ruling> rulings = new ArrayList<Ruling>();
	/**
	 * Written only by getRulingsList on the background thread; null until the first reply parses.
	 */
	ArrayList<Ruling> found;

	TextView resultsText;
	RelativeLayout resultslayout;
    ProgressDialog pd;
    /**
     * Kept so onDestroy can cancel the latest search; each new search overwrites it, so earlier
     * ones are no longer tracked.
     */
    AsyncTask<Void,Void,String> task;
    /**
     * Set from the caller's extra; it changes what the clear button and row taps do, and it is
     * passed on to SelectedRuling.
     */
    boolean fromAddItemScreen = false;
    /**
     * Prefilled search text from the "ruling" extra; a non-empty value starts a search at once.
     */
    String rulingNo = "";
    
    /**
     * Builds the request from searchField and parses the reply into found off the UI thread;
     * rulings is replaced by it on the UI thread, and only when the reply parses without error.
     */
    private class GetRulingsListTask extends AsyncTask<Void,Void,String> {
        @Override
        public String doInBackground(Void... params) {
        	return getRulingsList();
        }
        
        @Override
        public void onPreExecute() {
        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        	
        	// The dialog is indeterminate and cancelable; it is kept in pd so onPostExecute and
        	// onDestroy can dismiss it.
        	pd = ProgressDialog.show(Rulings.this, "Please Wait..", "Searching Results ...", true, true);
        }
        
        @Override
        public void onPostExecute(String results) {
        	// On "error" the earlier list stays on screen, and the count below is recomputed from
        	// that unchanged list.
        	if (results.equals("error")) showErrorMessage();
        	else {
        		// The swap happens on the UI thread, so the adapter never reads a list that is
        		// still being filled.
        		rulings = found;
        		adapter.notifyDataSetChanged();
        	}
        	pd.dismiss();
        	// For example, three parsed rulings show "Results: 3", while zero hides the count bar.
        	if (rulings.size()>0) {
        		resultsText.setText("Results: "+rulings.size());
        		resultslayout.setVisibility(View.VISIBLE);
        	}
        	else {
        		resultslayout.setVisibility(View.GONE);
        	}
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.rulings);
		
    	resultsText = (TextView) findViewById(R.id.results);
		resultslayout = (RelativeLayout)findViewById(R.id.resultsLayout);
		// Hidden until a search returns at least one ruling.
		resultslayout.setVisibility(View.GONE);
    	
		Button clear = (Button) findViewById(R.id.clear);
		clear.setOnClickListener(this);
		
		searchField = (EditText) findViewById(R.id.search);
        searchField.setOnKeyListener(this);
        
        // The adapter is an inner class that reads rulings directly, so reassigning rulings takes
        // effect after notifyDataSetChanged.
        adapter = new RulingsAdapter();
    	ListView rulingsList = (ListView) findViewById(R.id.list);
    	rulingsList.setAdapter(adapter);
        
        Bundle b = getIntent().getExtras();
        if (b!=null) {
        	fromAddItemScreen = b.getBoolean("fromAddItemScreen",false);
        	// getString returns null when the key is absent; the check below then starts no search.
        	rulingNo = b.getString("ruling");
        }
        
        if (rulingNo != null && rulingNo.length()>0) {
        	// Only the label changes here; what the button does depends on fromAddItemScreen in
        	// onClick.
        	clear.setText("Cancel");
        	// The field is filled before any task starts because the request reads its text from
        	// searchField.
        	searchField.setText(rulingNo);
        	//get results
    		if (Globals.validated) task = new GetRulingsListTask().execute();
        	else showMessage("Error!","You must validate your account first");
        }
    }
    
    @Override
	public void onResume(){
    	super.onResume();

        // Checked on every return to this screen, including after SelectedRuling closes; a true
        // flag closes this screen as well.
        if (Globals.useItemSelected) {
        	finish();
        }
    }
    
    @Override
    public void onDestroy() {
    	// A search still running would answer a screen that is gone: it is cancelled, and its
    	// dialog closed, here.
    	if (task != null) {
    		task.cancel(true);
    		pd.dismiss();
    	}
    	super.onDestroy();
    }
    
    public void rowSelected(int id) {
    	//change number of item and close
    	if (fromAddItemScreen) {
    		// id is the row position, and rulings is read when the row is tapped. Without
    		// fromAddItemScreen, a tap does nothing.
    		Globals.rulingNumber = rulings.get(id).rulingNumber;
    		finish();
    	}
    }
    
    public void showRulingDetails(int id) {
    	// The selected ruling travels through Globals rather than the Intent; only the flag goes
    	// as an extra.
    	Globals.ruling = rulings.get(id);
    	Intent i = new Intent(this, SelectedRuling.class);
    	i.putExtra("fromAddItemScreen", fromAddItemScreen);
    	startActivity(i);
    }
    
    /*********RULINGS ADAPTER**********/
    public class RulingsAdapter extends BaseAdapter {
    	public int getCount() {
            return rulings.size();
        }

        public Object getItem(int position) {
            // Rows look up rulings by position directly rather than through getItem or getItemId.
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // create a row view for each ruling referenced by the Adapter
        public View getView(final int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
            // A recycled row reuses the views found once and stored in its tag, which avoids
            // repeating findViewById.
            if (convertView == null) {  // if it's not recycled, initialize some attributes
                convertView = newView(position, parent);
                
                holder = new ViewHolder();
                holder.title= (TextView) convertView.findViewById(R.id.title);
                holder.number= (TextView) convertView.findViewById(R.id.number);
                holder.more = (Button) convertView.findViewById(R.id.more);
                
                holder.row = convertView;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            holder.title.setText(rulings.get(position).rulingTitle);
            holder.number.setText(rulings.get(position).rulingNumber);
            
            // Listeners are set again on each bind so that a recycled row reports its current
            // position, not the one it was first built for.
            holder.more.setOnClickListener(new View.OnClickListener(){
            	public void onClick(View v){
            		showRulingDetails(position);
            	}
            });
            
            holder.row.setOnClickListener(new View.OnClickListener(){
            	public void onClick(View v){
            		rowSelected(position);
            	}
            });
            
            return convertView;
        }
        
		private View newView(int position, ViewGroup parent) {
			// Passing parent with attachToRoot false applies the row's layout parameters while
			// leaving the ListView to add the row itself.
			return getLayoutInflater().inflate(R.layout.rulings_row, parent, false);
		}
        
		class ViewHolder {
            public TextView title, number;
            public Button more;
            public View row;
        }
    }
    
    public boolean onKey(View v, int keyCode, KeyEvent event){
        boolean enter = false;
        // Only key-down counts; the matching key-up returns false and passes on.
        if (event.getAction() == KeyEvent.ACTION_DOWN){
         switch (keyCode){
          case KeyEvent.KEYCODE_ENTER:
          case KeyEvent.KEYCODE_SEARCH:
        	  	enter=true;
				break;
          default:
        	  	enter=false;
         }
        }
        
        if (enter) {
        	// Whitespace-only text counts as empty: for example, "  " trims to length 0, so the
        	// list is cleared in place and no request is sent.
        	if (searchField.getText().toString().trim().length()==0) {
            	rulings.clear();
            	adapter.notifyDataSetChanged();
            	resultslayout.setVisibility(View.GONE);
            }
            else {
    			//get results
        		if (Globals.validated) task = new GetRulingsListTask().execute();
            	else showMessage("Error!","You must validate your account first");
            }
        }
        // Returning true consumes Enter and Search, so the field does not also handle them.
        return enter;
    }
    
    public void onClick(View v) {
    	switch (v.getId()) {	
    	case R.id.clear:
    		// From the add-item screen the button leaves with no ruling chosen; otherwise it only
    		// empties the field and hides the keyboard, and the current results stay visible.
    		if (fromAddItemScreen) {
    			//back to add item screen
    			finish();
    		}
    		else {
    			searchField.setText("");
    		
    			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    		}
        	break;
    	}
    }
    
    /**
     * Runs on the background thread and fills a new found list, leaving rulings to the UI thread; a
     * child element missing its "value" attribute throws and ends the task.
     */
    public String getRulingsList()  {
    	String rulingsData = getRulingsData();
    	Document doc = XMLfunctions.GetXMLfromString(rulingsData);
    	// Success is judged by the static XMLfunctions.error flag rather than by doc, so doc is
    	// read only when that flag is false.
    	if (!XMLfunctions.error) {
    		
    		// Each "ruling" element becomes one Ruling; any other child names are skipped, and a
    		// missing number or title leaves that field as "".
    		NodeList nodes = doc.getElementsByTagName("ruling");
    		found = new ArrayList<Ruling>();
    		for (int i=0;i<nodes.getLength();i++) {
    			Ruling r = new Ruling();
    			// The child list can include text nodes such as whitespace between tags; their
    			// names never match, so they fall through.
    			NodeList childNodes = nodes.item(i).getChildNodes();
				for (int j=0;j<childNodes.getLength();j++){
					if (childNodes.item(j).getNodeName().equals("ruling_number"))  			r.rulingNumber=childNodes.item(j).getAttributes().getNamedItem("value").getNodeValue();
	    			else if (childNodes.item(j).getNodeName().equals("ruling_title"))  		r.rulingTitle=childNodes.item(j).getAttributes().getNamedItem("value").getNodeValue();
				}
    			found.add(r);
    		}
    		
    		return "success";
    	}
    	else {
    		return "error";
    	}
    }
    
    public String getRulingsData() {
    	// The inner request is wrapped in CDATA inside the CIMessage envelope; escapeXml keeps
    	// quotes and markup in the credentials and search text from ending the attribute values
    	// early.
    	String xml = "<?xml version= \"1.0\"?>"+"<!DOCTYPE CI_Message_Request>"+"<CIMessage EncryptionMethod=\"0\" CIXMLVer=\"1\" RequestType=\"0\">"+
				       "<message><![CDATA[<?xml version= \"1.0\"?>" 
				       +"<ci_rulings_search_request><params user=\""+escapeXml(Globals.username)+"\" password=\""+escapeXml(Globals.password)+"\" methodname=\"ci_rulings_search_request\">"
	    			   +"<query>"
	    			   +"<search_text value=\""+escapeXml(searchField.getText().toString())+"\"/>"
	    			   +"</query>"
	    			   +"</params></ci_rulings_search_request>"+
				       "]]></message></CIMessage>";
    	// Reached only from doInBackground, so the network round trip stays off the UI thread.
    	return XMLfunctions.getXML(this, xml);
    }
    
    // escapes text placed inside an XML attribute of the request
    private static String escapeXml(String s) {
    	// null passes through unchanged, and the concatenation above then writes the word "null".
    	if (s == null) return s;
    	// "&" is replaced first so that the entities added by the later replacements are not
    	// escaped again; for example, "<" becomes "&lt;", not "&amp;lt;".
    	return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    			.replace("\"", "&quot;").replace("'", "&apos;");
    }
    
    
    /*****ERROR MESSAGES******/
    public void showMessage(String title , String message) {
    	 new AlertDialog.Builder(this)
    	 .setTitle(title)
    	 .setMessage(message)
    	 .setNeutralButton("OK", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {
            	 // The dialog closes itself when its button is pressed; removeDialog receives the
            	 // button id passed to onClick.
            	 removeDialog(id);
             }
         })
         .create()
         .show();
    }
    
    public void showErrorMessage() {
    	// Shows the message left by the last failed parse; reached only when getRulingsList
    	// returned "error".
    	ErrorMessage e = XMLfunctions.errorMessage;
    	new AlertDialog.Builder(this)
   	 	.setTitle("Error Code: "+e.code)
   	 	.setMessage(e.description)
   	 	.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
           	 removeDialog(id);
        }
        })
    	.create()
    	.show();
   	 
    }
}
