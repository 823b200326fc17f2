/*
 * Runs the account screen. A stored "showCreationLayout" flag picks one of two forms: one creates
 * an account, the other validates saved credentials. The screen also offers a country-list update,
 * a share mail and a bundled PDF tutorial. Button presses in onClick start one of four AsyncTasks.
 * Each task shows a progress dialog, builds request XML off the UI thread and sends it through
 * XMLfunctions.getXML, then reads the static XMLfunctions.error and errorMessage on the UI thread
 * to pick a dialog. Those dialogs write credentials and the validated flag to the "preferences"
 * store and Globals, and one validation outcome chains straight into a country-list update.
 */
package ci.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ci.mobile.db.DBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * One listener serves every button and both layouts, so onClick dispatches on view id; clicks on
 * the two layouts match no case and do nothing.
 */
public class Settings extends Activity implements View.OnClickListener {
	
	/**
	 * The ForCreation fields feed account creation and e-mail resend; usernameField and passField
	 * feed validation and are prefilled from stored preferences.
	 */
	EditText usernameFieldForCreation, passFieldForCreation, confirmPassField, usernameField, passField;
	TextView date;
	RelativeLayout creationLayout, validationLayout;
	SharedPreferences prefs;
	ProgressDialog pd;
	/**
	 * Every execute call in this class assigns here, and every task's onPreExecute assigns pd, so
	 * the two always refer to the most recently started request and its dialog.
	 */
	AsyncTask<Void, Void, String> task;
	/**
	 * Loaded from preferences in onCreate; storeCredentials writes it back as false.
	 */
	public boolean showCreationLayout =  false;	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        
        
        // Keeps the soft keyboard open on entry to the screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        
        
        // get dbHelper instance
        Globals.dbHelper = DBHelper.getInstance(this.getApplicationContext());
        
        
        // Every key this screen reads or writes (username, password, validated,
        // showCreationLayout, dateUpdated) lives in this one private preferences file.
        prefs = getSharedPreferences("preferences", MODE_PRIVATE);
        
        
        // The default of false means that with nothing stored, the validation form is shown and
        // the creation form is hidden.
        showCreationLayout = prefs.getBoolean("showCreationLayout", false);
        
        
        //creation and validation layout
        creationLayout = (RelativeLayout) findViewById(R.id.creationLayout);
        creationLayout.setOnClickListener(this);
        validationLayout = (RelativeLayout) findViewById(R.id.validationLayout);
        validationLayout.setOnClickListener(this);
        
        if(showCreationLayout){
        	creationLayout.setVisibility(View.VISIBLE);
        	validationLayout.setVisibility(View.GONE);	
        }else{
        	creationLayout.setVisibility(View.GONE);
        	validationLayout.setVisibility(View.VISIBLE);
        }
        
        
        //date
        date = (TextView) findViewById(R.id.date);
		// Shows the time of the last successful country update, which UpdateCountryListTask stores
		// under the same key.
		date.setText(prefs.getString("dateUpdated", "(Not updated yet)"));
        
        
        
        //update button
        Button update = (Button) findViewById(R.id.update);
		update.setOnClickListener(this);
		
		//email button
        Button email = (Button) findViewById(R.id.email);
		email.setOnClickListener(this);
		
		//validate button
        Button validate = (Button) findViewById(R.id.validate);
        validate.setOnClickListener(this);
        
        //create button
        Button create = (Button) findViewById(R.id.create);
        create.setOnClickListener(this);
        
        Button btn_tutorial = (Button) findViewById(R.id.btn_tutorial);
        btn_tutorial.setOnClickListener(this);
        
        usernameField = (EditText) findViewById(R.id.usernameField);
        // With nothing stored this is empty, so pressing validate stops at the empty-field check.
        usernameField.setText(prefs.getString("username", ""));
        
        usernameFieldForCreation = (EditText) findViewById(R.id.usernameFieldForCreation);
        
        
        passField = (EditText) findViewById(R.id.passwordField);
        passField.setText(prefs.getString("password", ""));
        
       
        passFieldForCreation = (EditText) findViewById(R.id.passwordFieldForCreation);
        
        confirmPassField = (EditText) findViewById(R.id.confirmPasswordFieldForCreation);        
        
    }

    @Override
    public void onClick(View v) {
    		// Each request case checks its input on the UI thread before starting a task, so no
    		// request is sent with an empty username or password.
    		switch(v.getId()) {
    		case R.id.create: 		
    			// Example: username "a", password "x", confirm "y" passes the empty check, fails
    			// the equality check and shows "Passwords do not match."; an empty confirm field
    			// with a non-empty password fails the same way.
    			if(usernameFieldForCreation.getText().toString().length()==0 || passFieldForCreation.getText().toString().length()==0){
    				showMessage("Error!", "Username and Password fields must not be empty");
    			}else if(!passFieldForCreation.getText().toString().equals(confirmPassField.getText().toString())){
    				showMessage("Error!", "Passwords do not match.");
    			}
    			else{
    				task = new CreateAccountTask().execute();
    			}
    			break;
    		case R.id.validate:
    			if(usernameField.getText().toString().length()==0 || passField.getText().toString().length()==0){
    				showMessage("Error!", "Username and Password fields must not be empty");
	    		}else{
    				task = new ValidateAccountTask().execute();
	    		}
    			break;
    		case R.id.email: 
    			email();
    			break;	
    		case R.id.update:
    			// In this class Globals.validated becomes true only in the validation dialog, so
    			// updating is refused until that path has run.
    			if(Globals.validated){
    				task = new UpdateCountryListTask().execute();
    			}else{
    				showMessage("Validation Required", "You must validate your account first");
    			}
    			break;
    		case R.id.btn_tutorial:
    			SDCardMgr.getSDCardStatusAndCreate();
    			String filename = "cimobile.pdf";
    			// Once the PDF exists at this path, later presses skip the copy and open it
    			// directly.
    			String pdfPath = SDCardMgr.SDCARD_DIR+"/CI-Mobile"+"/"+filename;
    			File pdfFile = new File(pdfPath);
    		    if(!pdfFile.exists())
    		    {
    		    	// copy the bundled tutorial out of the assets before opening it
    		    	try {
						InputStream is = getResources().getAssets().open(filename);
						
	        		    FileOutputStream fos = new FileOutputStream(pdfFile);
	        		    // read until the end of the asset, as one read may return only part of it
	        		    byte[] buffer = new byte[1024];
	        		    int length;
	        		    // read returns -1 at the end of the asset, which ends the loop.
	        		    while ((length = is.read(buffer)) > 0) {
	        		    	fos.write(buffer, 0, length);
	        		    }
	        		    is.close();
	        		    fos.close();
	        		    
	        		    // The viewer is started only after both streams are closed, so it sees the
	        		    // complete file.
	        		    OpenTutorialPDF(pdfFile);
	        		    
					} catch (IOException e) {
						e.printStackTrace();
						// a part copy is not kept, so the next press copies the tutorial again
						pdfFile.delete();
						Toast.makeText(this, "Unable to copy the tutorial", Toast.LENGTH_LONG).show();
					}
    		    }else{
    		    	OpenTutorialPDF(pdfFile);
    		    }
    			break;
    		}
	}

	/**
	 * Builds a view intent from a file Uri with the PDF type; if no installed app handles it, a
	 * toast is shown and the exception goes no further.
	 */
	private void OpenTutorialPDF(File pdfFile) {
		Uri path = Uri.fromFile(pdfFile);
		Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
		pdfIntent.setDataAndType(path, "application/pdf");
		pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		try {
			startActivity(pdfIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this,
					"No Application available to view pdf",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResume(){
    	super.onResume();
    }
	
	@Override
	protected void onDestroy(){
		// A request still running would answer a screen that is gone: it is cancelled, and its
		// dialog closed, here.
		if(task != null){
			task.cancel(true);
			pd.dismiss();
		}
		super.onDestroy();
	}
   
    
    // Define the Async Task
    private class UpdateCountryListTask extends AsyncTask<Void, Void, String> {
    	
    	@Override
		public String doInBackground(Void... params) {
			// Runs on a worker thread; the returned "success" or "error" reaches onPostExecute on
			// the UI thread.
			return updateCountriesList();
		}
    	
    	@Override
    	public void onPreExecute(){
    		pd = ProgressDialog.show(Settings.this, "Please Wait..", "Updating country list ...", true, true);
    	}
    	
    	@Override
    	public void onPostExecute(String results){
    		// On "error" the dialog text comes from the static XMLfunctions.errorMessage that the
    		// parse just filled in.
    		if(results.equals("error")){
				showErrorMessage();
    		}else{
    			Date curDate = new Date();
                // "hh" is a 12-hour field with an AM/PM marker, so 14:05 is shown as 02:05 PM.
                SimpleDateFormat savedFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm a" );
               
                date.setText(savedFormatter.format(curDate));
                
                SharedPreferences.Editor prefs_editor = prefs.edit();
                // The same formatted text is shown and stored, so reopening the screen displays
                // exactly what was shown here.
                prefs_editor.putString("dateUpdated", savedFormatter.format(curDate));
                prefs_editor.commit();
    		}
    		// Runs on both branches, so the progress dialog closes whatever the result.
    		pd.dismiss();
	   	}
    }
    
    // Define the Async Task
    private class CreateAccountTask extends AsyncTask<Void, Void, String> {
    	
    	@Override
		public String doInBackground(Void... params) {
			return createAccount();
		}
    	
    	@Override
    	public void onPreExecute(){
    		pd = ProgressDialog.show(Settings.this, "", "Sending request...", true, true);
    	}
    	
    	@Override
    	public void onPostExecute(String results){
    		// A "success" result only closes the progress dialog. An "error" result with code
    		// "610" gets a dialog that offers a resend, and any other code gets a plain OK dialog.
    		if(results.equals("error")){
    			if(XMLfunctions.errorMessage.code.equals("610"))
    				showInfoMessageForAccountCreationWithResendEmailRequest();
    			else
    				showInfoMessageForAccountCreation();
    		}
    		pd.dismiss();
	   	}
    }
    
    // Define the Async Task
    private class ResendEmailTask extends AsyncTask<Void, Void, String> {
    	
    	@Override
		public String doInBackground(Void... params) {
			return resendEmail();
		}
    	
    	@Override
    	public void onPreExecute(){
    		pd = ProgressDialog.show(Settings.this, "", "resending eMail...", true, true);
    	}
    	
    	@Override
    	public void onPostExecute(String results){
    		if(results.equals("error")){
				// The code is passed as the title, which lets showMessage's "630" check act on the
				// server code.
				showMessage(XMLfunctions.errorMessage.code, XMLfunctions.errorMessage.description);
				Log.e("ERROR", XMLfunctions.errorMessage.code+": "+XMLfunctions.errorMessage.description);
    		}
    		pd.dismiss();
	   	}
    }
    
    // Define the Async Task
    private class ValidateAccountTask extends AsyncTask<Void, Void, String> {
    	
    	@Override
		public String doInBackground(Void... params) {
			return validateAccount();
		}
    	
    	@Override
    	public void onPreExecute(){
    		pd = ProgressDialog.show(Settings.this, "", "Validating...", true, true);
    	}
    	
    	@Override
    	public void onPostExecute(String results){
    		// The server answers through the error path here, and the dialog then decides on the
    		// code: "650" marks the account validated, and any other code leaves it unvalidated.
    		if(results.equals("error")){
				showInfoMessageForAccountValidation();
				Log.e("ERROR", XMLfunctions.errorMessage.code+": "+XMLfunctions.errorMessage.description);
    		}
    		pd.dismiss();
	   	}
    }
    
    /**
     * Fetches and parses the country list, then stores it through the helper. The static
     * XMLfunctions.error flag set by GetXMLfromString decides the result, and zero country
     * elements still pass an empty list to the database.
     */
    public String updateCountriesList(){
    	
    	String countriesData = getCountriesData();
		
		Document doc = XMLfunctions.GetXMLfromString(countriesData);
		
		if(!XMLfunctions.error){
			NodeList nodes = doc.getElementsByTagName("country");
			ArrayList<Country> countries = new ArrayList<Country>();
			
			for(int i=0; i<nodes.getLength(); i++){
				Country c = new Country();
				
				// Children are matched by name and their "value" attribute is copied. Whitespace
				// text nodes between elements match no branch. Example: a country with only
				// country_name value "X" and country_id value "7" gets those two fields, and the
				// other three keep their defaults.
				NodeList childNodes = nodes.item(i).getChildNodes();
				for(int j=0; j<childNodes.getLength(); j++){
					if(childNodes.item(j).getNodeName().equals("country_name")){
						c.countryName = childNodes.item(j).getAttributes().getNamedItem("value").getNodeValue();
					}else if(childNodes.item(j).getNodeName().equals("country_id")){
						c.countryId = childNodes.item(j).getAttributes().getNamedItem("value").getNodeValue();
					}
					else if(childNodes.item(j).getNodeName().equals("country_cd")){
						c.countryCd = childNodes.item(j).getAttributes().getNamedItem("value").getNodeValue();
					}
					else if(childNodes.item(j).getNodeName().equals("tariff_country_id")){
						c.tariffCountryId = childNodes.item(j).getAttributes().getNamedItem("value").getNodeValue();
					}
					else if(childNodes.item(j).getNodeName().equals("tariff_country_cd")){
						c.tariffCountryCd = childNodes.item(j).getAttributes().getNamedItem("value").getNodeValue();
					}
				}
				countries.add(c);
			}
			Globals.dbHelper.updateCountriesList(countries);
			return "success";
		}
		else{
			return "error";
		}
    }
    
    public String getCountriesData(){
		// The inner request travels as CDATA inside a CIMessage envelope. Its credentials come
		// from Globals, which the validation dialog and storeCredentials set.
		String xml = "<?xml version= \"1.0\"?><!DOCTYPE CI_Message_Request><CIMessage EncryptionMethod=\"0\" CIXMLVer=\"1\" RequestType=\"0\">"+
		"<message><![CDATA[<?xml version= \"1.0\"?>"+
		"<ci_gt_countrylist_request>"+
		"<params user=\""+escapeXml(Globals.username)+"\" password=\""+escapeXml(Globals.password)+"\" methodname=\"ci_gt_countrylist_request\">"+
		"<query><showall value=\"false\"/></query>"+
		"</params>"+
		"</ci_gt_countrylist_request>]]></message></CIMessage>";	
		
		// Runs on the caller's thread; updateCountriesList calls it from doInBackground.
		return XMLfunctions.getXML(this, xml);
	}
    
    // escapes user input placed into the request XML
    private static String escapeXml(String value){
    	if(value == null)
    		return null;
    	return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    			.replace("\"", "&quot;").replace("'", "&apos;");
    }
    
    // createAccount
	public String createAccount()  {
		
		// Only the static error flag is used; the parsed Document is discarded, and errorMessage
		// is left for onPostExecute to read.
		String result = getXMLResponse("create_user", usernameFieldForCreation.getText().toString(), passFieldForCreation.getText().toString());
		XMLfunctions.GetXMLfromString(result);
		if(XMLfunctions.error == false)
			return "success";
		else return "error";
	}
	
	// sends a mobile support request of the given type for the given account
	public String getXMLResponse(String request, String uname, String pass)  {
		
		// The params attributes hold fixed service credentials, and the mobile account goes in
		// child elements. The request type is inserted as given, and callers pass only
		// "create_user", "validate_user" or "resend_email". On API level 30 mobile_os reads
		// "Android 30".
		String xml = "<?xml version= \"1.0\"?><!DOCTYPE CI_Message_Request><CIMessage EncryptionMethod=\"0\" CIXMLVer=\"1\" RequestType=\"0\">"+
		"<message><![CDATA[<?xml version= \"1.0\"?>"+
		"<ci_mobile_support_request>"+
		"<params user=\"YOUR_SERVICE_USER\" password=\"YOUR_SERVICE_PASSWORD\" methodname=\"ci_mobile_support_request\">"+
		"<mobile_user>"+escapeXml(uname)+"</mobile_user>"+
		"<mobile_password>"+escapeXml(pass)+"</mobile_password>"+
		"<mobile_model>android</mobile_model>" +
		"<mobile_os>Android "+Build.VERSION.SDK_INT+"</mobile_os>"+
		"<mobile_request type=\""+request+"\"></mobile_request>"+
		"</params>"+
		"</ci_mobile_support_request>]]></message></CIMessage>";
		
		return XMLfunctions.getXML(this, xml);
	}
	
	//validateAccount
    public String validateAccount()  {
		
		// Uses the validation form's fields, unlike createAccount and resendEmail, which use the
		// creation form's.
		String result = getXMLResponse("validate_user", usernameField.getText().toString(), passField.getText().toString());
		
		XMLfunctions.GetXMLfromString(result);
		if(XMLfunctions.error== false)
			return "success";
		else return "error";
	}
    
    //resendEmail
	public String resendEmail()  {
		
		// Resends for the account typed in the creation form, which still holds what was just
		// submitted.
		String result = getXMLResponse("resend_email", usernameFieldForCreation.getText().toString(), passFieldForCreation.getText().toString());
		
		XMLfunctions.GetXMLfromString(result);
		if(XMLfunctions.error== false)
			return "success";
		else return "error";
	}
    
    
    
    /**
     * Targets one fixed compose activity by component name instead of letting the system choose a
     * mail app.
     */
    public void email() {
    	String packageName= "com.google.android.gm";
        String className= "com.google.android.gm.ComposeActivityGmail";
        ComponentName name = new ComponentName(packageName, className);
    	
        Intent i = new Intent(Intent.ACTION_SEND);
        
        i.setComponent(name);
        i.putExtra(Intent.EXTRA_SUBJECT, "Northwind Tariff’s CI mobile Android...");
        i.putExtra(Intent.EXTRA_TEXT   , "This email was sent to you from the Ci Mobile Android application!\n"+
        								"Website: http://www.northwind-tariff.example\n\n"+
        								"================\n"+
        								"=============\n\n\n"+
        								"Check out this application\n"+
        								"==========\n\n\n"+
        								" Sent from my Android phone");
        // The type is set after the extras; no attachment is added.
        i.setType("image/jpeg");
        startActivity(i);
    }
    
    public void showErrorMessage(){
		AlertDialog alertErrorMessage;
		// The title carries the server code and the body carries its description, both read from
		// the static errorMessage.
		alertErrorMessage = 
			new AlertDialog.Builder(this).setTitle("Error Code: "+XMLfunctions.errorMessage.code)
			.setMessage(XMLfunctions.errorMessage.description)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(id);
				}
				
			})
			.create();
		alertErrorMessage.show();
	}
    
    
    
	public void showInfoMessageForAccountCreation(){
		AlertDialog alertInfoMessage;
		alertInfoMessage = 
			new AlertDialog.Builder(this).setTitle("Info Code: "+XMLfunctions.errorMessage.code)
			.setMessage(XMLfunctions.errorMessage.description)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(id);
					// Only code "600" moves the entered account into the validation form; any
					// other code only closes the dialog.
					if(XMLfunctions.errorMessage.code.equals("600")){
						storeCredentials();
					}
				}
				
			})
			.create();
		alertInfoMessage.show();
	}
	
	public void showInfoMessageForAccountCreationWithResendEmailRequest(){
		AlertDialog alertInfoMessage;
		alertInfoMessage = 
			new AlertDialog.Builder(this).setTitle("Info Code: "+XMLfunctions.errorMessage.code)
			.setMessage(XMLfunctions.errorMessage.description)
			.setPositiveButton("Resend eMail", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(id);
					// Replaces task with the resend request, so onDestroy cancels that one.
					task = new ResendEmailTask().execute();
				}
				
			})
			.setNeutralButton("Dismiss", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(id);
					// Dismissing still stores the entered credentials and switches to the
					// validation form.
					storeCredentials();
				}
				
			})
			.create();
		alertInfoMessage.show();
	}
	
	
    public void showInfoMessageForAccountValidation(){
		AlertDialog alertInfoMessage;
		alertInfoMessage = 
			new AlertDialog.Builder(this).setTitle("Info Code: "+XMLfunctions.errorMessage.code)
			.setMessage(XMLfunctions.errorMessage.description)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(id);
					// Both branches save the typed credentials to Globals and preferences, and
					// only the validated flag differs. Globals are set before the update task
					// starts because getCountriesData reads the username and password from them.
					if(XMLfunctions.errorMessage.code.equals("650")){
						Globals.username = usernameField.getText().toString();
				    	Globals.password = passField.getText().toString();
				    	
				    	SharedPreferences.Editor prefs_editor = prefs.edit();
		                prefs_editor.putString("username", usernameField.getText().toString());
		                prefs_editor.putString("password", passField.getText().toString());
		                prefs_editor.putBoolean("validated", true);
		                prefs_editor.commit();
		                
		                Globals.validated = true;

		                // Chains into the country update right away, which runs only after
		                // validation succeeds.
		                task = new UpdateCountryListTask().execute();
		                
					}else{
						Globals.username = usernameField.getText().toString();
				    	Globals.password = passField.getText().toString();
				    	
				    	SharedPreferences.Editor prefs_editor = prefs.edit();
		                prefs_editor.putString("username", usernameField.getText().toString());
		                prefs_editor.putString("password", passField.getText().toString());
		                prefs_editor.putBoolean("validated", false);
		                prefs_editor.commit();
		                
		                Globals.validated = false;
					}
				}
				
			})
			.create();
		alertInfoMessage.show();
	}
    
    public void showMessage(String title, String message){
		AlertDialog alertErrorMessage;
		alertErrorMessage = 
			new AlertDialog.Builder(this).setTitle(title)
			.setMessage(message)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(id);
					// Matches only when the caller passes a server code as the title, as
					// ResendEmailTask does.
					if(title.equals("630")){
						storeCredentials();
					}
				}
				
			})
			.create();
		alertErrorMessage.show();
	}
    
    public void storeCredentials(){
    	// Switches to the validation form and copies the creation fields into it, so the user can
    	// validate the new account without retyping.
    	creationLayout.setVisibility(View.GONE);
    	validationLayout.setVisibility(View.VISIBLE);
    	usernameField.setText(usernameFieldForCreation.getText().toString());
    	passField.setText(passFieldForCreation.getText().toString());
    	Globals.username = usernameFieldForCreation.getText().toString();
    	Globals.password = passFieldForCreation.getText().toString();
    	
    	SharedPreferences.Editor prefs_editor = prefs.edit();
        prefs_editor.putString("username", usernameFieldForCreation.getText().toString());
        prefs_editor.putString("password", passFieldForCreation.getText().toString());
        // The account is stored as unvalidated until the validation dialog sees code "650".
        prefs_editor.putBoolean("validated", false);
        // Clearing this flag makes the next launch open on the validation form.
        prefs_editor.putBoolean("showCreationLayout", false);
        prefs_editor.commit();
        
        
        Globals.validated = false;

         
    }
    
}
