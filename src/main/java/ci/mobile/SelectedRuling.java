/*
 * Shows the full details of the ruling in Globals.ruling, with a text screen and an HTML screen.
 * onCreate wires the views and starts a background task. The task posts a credentialed XML
 * request, reads the ruling description and any tariff numbers from the reply, and fills both
 * screens, adding one button per tariff. Every touchable view sends its events through one shared
 * GestureDetector. A horizontal scroll switches between the two screens, and a tap acts on
 * whichever view onTouch last recorded.
 */
package ci.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SelectedRuling extends Activity implements OnTouchListener{

	TextView rulingNumber;
	TextView rulingDesc;
	RelativeLayout buttonsLayout;
	RelativeLayout optionsLayout;
	TextView optionsText;
	ScrollView scroll;
	Button indicatorScreen1;
	Button indicatorScreen2;
	TextView title;
	WebView web;
	/**
	 * Tariff texts in button order, so a tariff button's id can be turned back into an index here.
	 */
	ArrayList<String> tariffs = new ArrayList<String>();
	Button useInItem;
	
	//For gestures
	GestureDetector gestureScanner;
	/**
	 * Current screen, 1 (extracted text) or 2 (web view); setUpView reads it.
	 */
	int screen = 1;
	/**
	 * Throttle for onScroll: handleScroll clears after one scroll event is acted on, and
	 * lastScrolledTime is when scroll handling last opened.
	 */
	boolean handleScroll = true;
	long lastScrolledTime = 0;
	/**
	 * View from the latest onTouch; onSingleTapUp switches on its id.
	 */
	View view;
	String desc ="";
	ProgressDialog pd;
	AsyncTask<Void, Void, String> task;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selected_ruling);
        
        rulingNumber = (TextView)findViewById(R.id.number);
        rulingNumber.setText(Globals.ruling.rulingNumber);
        rulingDesc = (TextView)findViewById(R.id.description);
                
        Button done = (Button) findViewById(R.id.done);
        done.setOnTouchListener(this);
       
        title = (TextView) findViewById(R.id.title);
        
        buttonsLayout = (RelativeLayout) findViewById(R.id.buttonsLayout);
        
        //Getting details of the ruling in the background
		task = new GetRulingsDetailsTask().execute();
        
        //Screen indicaor
        indicatorScreen1 = (Button) findViewById(R.id.indicatorScreen1);
        indicatorScreen2 = (Button) findViewById(R.id.indicatorScreen2);
        RelativeLayout content = (RelativeLayout) findViewById(R.id.content);
        content.setOnTouchListener(this);
		
		scroll=((ScrollView)findViewById(R.id.descFieldScroll));	
		scroll.setVisibility(View.VISIBLE);
		
		web=((WebView)findViewById(R.id.descWeb));
		web.setVisibility(View.GONE);
       
        optionsLayout = (RelativeLayout) findViewById(R.id.optionsLayout);
        optionsLayout.setVisibility(View.GONE);
        optionsText = (TextView) findViewById(R.id.optionText);
        Button copy = (Button) findViewById(R.id.copy);
        copy.setOnTouchListener(this);
        
        Button lookup = (Button) findViewById(R.id.lookup);
        lookup.setOnTouchListener(this);
        
        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnTouchListener(this);
        
        useInItem = (Button) findViewById(R.id.use);
        useInItem.setOnTouchListener(this);
        
        Bundle b = getIntent().getExtras();
        // Without extras, the use button keeps the visibility the layout gives it.
        if(b != null)
        {
        	if(b.getBoolean("fromAddItemScreen", false))
        	{
        		useInItem.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		useInItem.setVisibility(View.GONE);
        	}
        	
        }
        
		//To handle gestures
		createGestureListener();
    }
    
    @Override
    protected void onDestroy() {
    	// A request still running would answer a screen that is gone: it is cancelled, and its
    	// dialog closed, here.
    	task.cancel(true);
    	pd.dismiss();
    	super.onDestroy();
    }
    
    public void addTariffButtons(String tariffsText)
    {
    	// An empty string still splits into one element, which gives one blank button.
    	String [] buttons = tariffsText.split(";");
    	for(int i =0; i< buttons.length; i++)
    	{
    		tariffs.add(buttons[i].trim());
    		Button button = new Button(SelectedRuling.this);
    		// Buttons form two columns with ids 50, 100, 150, and so on; for example i=3 gets id
    		// 200, sits below id 100 (i=1) and right of id 150 (i=2).
    		button.setId(50+i*50);
    		button.setBackgroundResource(R.drawable.white130);
    		button.setText(buttons[i].trim());
    		button.setTextColor(Color.BLACK);
    		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if((i-2) >= 0)
            {
            	lp.addRule(RelativeLayout.BELOW, 50+(i-2)*50);
            }
            if((i%2) >0)
            {
            	lp.addRule(RelativeLayout.RIGHT_OF, 50+(i-1)*50);
            }
    		buttonsLayout.addView(button, lp);
    		button.setOnTouchListener(this);
    	}
    }
    
    /**
     * Returns "error" on a parse failure. Otherwise it returns the value attribute of the first
     * ruling_detail element ("" if there is none), followed by "--::--" and the tariff text when
     * the raw reply contains it.
     */
    public String getRulingsDetails() {
		
		String source = getRulingsData();
		Document doc = XMLfunctions.GetXMLfromString(source);
		String result = "";
		if (XMLfunctions.error) {
			return "error";
		} else {
			NodeList nodes = doc.getElementsByTagName("ruling_detail");
			
			if(nodes.getLength() > 0)
			{
				result = nodes.item(0).getAttributes().getNamedItem("value").getNodeValue();
			}
			
			// matches() needs the whole reply to fit, and '.' does not cross line breaks. The
			// greedy first group picks the last "TARIFF NO.:" that is followed by an '&', and
			// group 2 is the text between them.
			Pattern pattern = Pattern.compile("(.*)TARIFF NO.:([^&]*)&(.*)");
			Matcher matcher = pattern.matcher(source);
			if(matcher.matches())
			{
				String tariffs = matcher.group(2);
				result+="--::--"+tariffs;
			}

			return result;

		}
	}
    
    /**
     * The inner request sits in CDATA inside the CIMessage envelope; the user, password and ruling
     * number are escaped before insertion.
     */
    public String getRulingsData() 
    {
		String msg = "<?xml version= \"1.0\"?><!DOCTYPE CI_Message_Request><CIMessage EncryptionMethod=\"0\" CIXMLVer=\"1\" RequestType=\"0\"><message><![CDATA[<?xml version= \"1.0\"?>" + "<ci_rulings_detail_request>" +
				"<params user=\"" + escapeXml(String.valueOf(Globals.username)) + "\" password=\""+ escapeXml(String.valueOf(Globals.password)) + "\" methodname=\"ci_rulings_detail_request\">"+
				"<query><ruling_number value=\""+escapeXml(String.valueOf(Globals.ruling.rulingNumber))+"\"/></query>"+
				"</params></ci_rulings_detail_request>]]></message></CIMessage>";
			
		return XMLfunctions.getXML(this, msg);
		
	}
    
    private static String escapeXml(String value)
    {
		// '&' is replaced first so the entities made by the later replacements are not escaped
		// again; for example "<" becomes "&lt;", not "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
    
    public boolean onTouch(View v, MotionEvent event) {
		view = v;
		// onDown returns true, so the detector claims the gesture and later events in it keep
		// arriving here.
		return getGestureScanner().onTouchEvent(event);
	}

	
	protected void createGestureListener() {
    	
        setGestureScanner(new GestureDetector(new OnGestureListener() 
        {
            public boolean onDown(MotionEvent e) 
            {
               return true;
            }
            
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
            {
               return true;
            }
            
            public void onLongPress(MotionEvent e) 
            {
                
            }
            
            // The first event acts, then further scroll events are ignored until more than 500 ms
            // have passed since lastScrolledTime. A long drag therefore acts at most about once
            // each half second. distX is the previous x minus the current x, so a leftward move of
            // more than 6 px goes to screen 2 and a rightward one returns to screen 1.
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) 
            {
            	if(handleScroll)
            	{
            		lastScrolledTime = System.currentTimeMillis();
            	}
            	else
            	{
            		if((System.currentTimeMillis()-lastScrolledTime)>500)
            		{
            			handleScroll = true;
            			lastScrolledTime = System.currentTimeMillis();
            		}
            	}
            	
            	if(handleScroll)
            	{
            		handleScroll = false;
	            	if(distX>6.0 && screen == 1) 
	            	{
	            		screen++;
	            		setUpView();
	            	}
	            	else if(distX<-6.0  && screen == 2) 
	            	{
	            		screen--;
	            		setUpView();
	            	}
            	}
            	
               return true;
            }
             
            public void onShowPress(MotionEvent e) {
               
            }
             
            public boolean onSingleTapUp(MotionEvent e) 
            {
               switch(view.getId()){
			    
               	case R.id.done:
               		finish();
                	break;
                						
				case R.id.lookup:
					optionsLayout.setVisibility(View.GONE);
					Intent i = new Intent(SelectedRuling.this, Tariffs.class);
					i.putExtra("fromRulingScreen", true);
					// optionsText holds the tariff chosen from a tariff button.
					i.putExtra("tariff", optionsText.getText());
					startActivity(i);
					break;
					
				case R.id.copy:
					optionsLayout.setVisibility(View.GONE);
					break;
				
				case R.id.cancel:
					optionsLayout.setVisibility(View.GONE);
					break;
					
				case R.id.use:
					// Hands the chosen tariff and this ruling number back through Globals, sets
					// the selection flag, and closes the screen.
					Globals.hsNumber = optionsText.getText().toString();
					Globals.rulingNumber = Globals.ruling.rulingNumber;					
					Globals.useItemSelected = true;
					finish();
					break;
				
				
				default:
					//Tariff buttons have ids 50, 100, 150, ...
					int index = (view.getId()-50)/50;
					if(index >= 0 && index < tariffs.size())
					{
						optionsText.setText(tariffs.get(index));
						optionsLayout.setVisibility(View.VISIBLE);
					}
					break;
               }
            
               return true;
            }
        }));
    }
	
	public GestureDetector getGestureScanner() {
        return gestureScanner;
    }

    public void setGestureScanner(GestureDetector gestureScanner) {
        this.gestureScanner = gestureScanner;
    }
    
    public void setUpView()
	{				
		// Shows one screen and hides the other; the indicator of the active screen turns white and
		// the other gray.
		switch(screen)
		{
			case 1:
				title.setText("Extracted Detail");
				scroll.setVisibility(View.VISIBLE);
				web.setVisibility(View.GONE);
				buttonsLayout.setVisibility(View.VISIBLE);
				indicatorScreen1.setBackgroundColor(Color.WHITE);
				indicatorScreen2.setBackgroundColor(Color.GRAY);
				break;
			
			case 2:
				title.setText("Web View");
				scroll.setVisibility(View.GONE);
				web.setVisibility(View.VISIBLE);
				buttonsLayout.setVisibility(View.GONE);
				indicatorScreen2.setBackgroundColor(Color.WHITE);
				indicatorScreen1.setBackgroundColor(Color.GRAY);
				break;
				
		}
	}
    
    public void showErrorMessage() {
		// Code and text come from XMLfunctions' static error state, left there by the failed
		// request.
		new AlertDialog.Builder(this).setTitle(
				"Error Code: " + XMLfunctions.errorMessage.code).setMessage(
				XMLfunctions.errorMessage.description).setNeutralButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						removeDialog(id);
					}
				}).create().show();
	}
    
    private class GetRulingsDetailsTask extends AsyncTask<Void, Void, String> {

		/** The system calls this to perform work in a worker thread and
		 * delivers it the parameters given to AsyncTask.execute() */
		public String doInBackground(Void... params) {
			// Runs off the UI thread, so the network call and parsing do not block the screen.
			return getRulingsDetails();
		}

		public void onPreExecute() {
			// Indeterminate and cancelable; it is dismissed in onPostExecute or onDestroy.
			pd = ProgressDialog.show(SelectedRuling.this, "Please Wait..", "Searching Results ...", true, true);
	     }

		/** The system calls this to perform work in the UI thread and delivers
		  * the result from doInBackground() */
		public void onPostExecute(String result) {
			// "error" is the marker getRulingsDetails returns on failure.
			if(result.equals("error"))
			{
				showErrorMessage();
			}
			else
			{
				if(result.indexOf("--::--") != -1)
				{
					desc  = result.substring(0, result.indexOf("--::--"));
					
					// Everything after the first marker, with the marker removed, is the
					// semicolon-separated tariff list.
					String tariffs = result.substring(result.indexOf("--::--")).replace("--::--", "");
					addTariffButtons(tariffs);
					
				}
				else
				{
					desc = result;
				}
				rulingDesc.setText(desc);
				// The same description is loaded as HTML for the second screen.
				web.loadDataWithBaseURL("", desc, "text/html","utf-8","");	
			}
			pd.dismiss();
		}
	}
    
}
