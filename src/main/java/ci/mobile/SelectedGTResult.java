/*
 * Shows one selected goods result from Globals.gtResult on three swipeable pages: a summary with
 * its description and code, a duties page and a taxes page. Picking a country from an overlay list
 * starts a background request. That request builds an XML message, parses the reply's Duty and Tax
 * elements into foundDuties and foundTaxes, and then, on the UI thread, swaps them into duties and
 * taxes and rebuilds the indicator dots. onTouch records which area a gesture began in before
 * handing it to the shared GestureDetector. onScroll then uses that area to decide whether to move
 * screen, dutyScreen or taxScreen.
 */
package ci.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ci.mobile.db.DBHelper;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Listens for clicks on the done and country buttons and on the overlay, and for touches on the
 * three content areas.
 */
public class SelectedGTResult extends Activity implements OnClickListener, OnTouchListener{
	Button  country,
			indicatorScreen1,
			indicatorScreen2,
			indicatorScreen3;
	ListView countriesList;
	CountriesAdapter countriesAdapter;
	RelativeLayout 	 countriesListLayout,
					 screen1,
					 screen2,
					 screen3,
					 screen2IndicatorLayout,
					 screen3IndicatorLayout,
					 contents;
	ProgressDialog pd;
	AsyncTask<Void, Void, String> task;
	TextView descField,
			 dutiesTaxesField,
			 title,
			 dutyName,
			 dutyTariff,
			 dutyBase,
			 taxName,
			 taxType,
			 taxCalc,
			 taxBase,
			 taxMinMax,
			 taxFormula,
			 taxNotes;
	/**
	 * Set by setSelectedCountry before the request starts; its countryId is sent as both the
	 * origin and the ship-from country.
	 */
	Country selectedCountry = null;
	ArrayList<Country>countries = new ArrayList<Country>();
	/**
	 * Top-level page, 1 to 3; dutyScreen and taxScreen are 1-based positions into duties and
	 * taxes, so entry dutyScreen-1 is the one shown.
	 */
	int screen = 1;
	int taxScreen = 1;
	int dutyScreen = 1;
	GestureDetector gestureScanner;
	/**
	 * handleScroll gates onScroll: it is cleared after each accepted scroll and set again only
	 * once more than 500 ms have passed since lastScrolledTime.
	 */
	boolean handleScroll = true;
	long lastScrolledTime = 0l;
	ArrayList<Duty> duties = new ArrayList<Duty>();
	ArrayList<Tax> taxes = new ArrayList<Tax>();
	/**
	 * Filled on the background thread and read only by onPostExecute, which assigns them to duties
	 * and taxes.
	 */
	ArrayList<Duty> foundDuties;
	ArrayList<Tax> foundTaxes;
	/**
	 * Area the current gesture began in: 1 for the main content, 2 for the duties area, 3 for the
	 * taxes area; onTouch sets it before the detector sees the event.
	 */
	int touch = 1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selected_gt_result);
		// The country list is loaded before the adapter is attached, so the adapter's count covers
		// the whole list from the first layout.
		Globals.dbHelper = DBHelper.getInstance(getApplicationContext());
		countries = Globals.dbHelper.getCountriesList();
		countriesList = (ListView) findViewById(R.id.countriesList);
		countriesAdapter = new CountriesAdapter();
		countriesList.setAdapter(countriesAdapter);
		countriesListLayout = (RelativeLayout)findViewById(R.id.countriesListLayout);
		countriesListLayout.setOnClickListener(this);
		countriesListLayout.setVisibility(RelativeLayout.GONE);
		country = (Button) findViewById(R.id.country);
		country.setOnClickListener(this);
		descField = (TextView) findViewById(R.id.descField);
		// Turns the braced description into lines, for example "{Name|Shoe}{Size|42}" becomes
		// "Name|Shoe\n{Size|42\n", then "Name|Shoe\nSize|42\n", then "Name:Shoe\nSize:42\n".
		String desc = Globals.gtResult.desc.replace("}","\n").replace("{","").replace("|",":");
		descField.setText(desc);
		dutiesTaxesField = (TextView) findViewById(R.id.dutiesTaxesField);
		TextView hsCode = (TextView) findViewById(R.id.code);
		hsCode.setText(Globals.gtResult.hsCode);
		title = (TextView) findViewById(R.id.title);
		dutyName = (TextView) findViewById(R.id.dutyName);
		dutyTariff = (TextView) findViewById(R.id.dutyTariff);
		dutyBase = (TextView) findViewById(R.id.dutyBase);
		taxName = (TextView) findViewById(R.id.taxName);
		taxType = (TextView) findViewById(R.id.taxType);
		taxCalc = (TextView) findViewById(R.id.taxCalc);
		taxBase = (TextView) findViewById(R.id.taxBase);
		taxMinMax = (TextView) findViewById(R.id.taxMinMax);
		taxFormula = (TextView) findViewById(R.id.taxFormula);
		taxNotes = (TextView) findViewById(R.id.taxNotes);
		Button done = (Button) findViewById(R.id.done);
		done.setOnClickListener(this);
		screen1 = (RelativeLayout) findViewById(R.id.screen1);
		screen2 = (RelativeLayout) findViewById(R.id.screen2);
		screen2IndicatorLayout = (RelativeLayout) findViewById(R.id.screen2IndicatorLayout);
		screen3 = (RelativeLayout) findViewById(R.id.screen3);
		screen3IndicatorLayout = (RelativeLayout) findViewById(R.id.screen3IndicatorLayout);
		indicatorScreen1 = (Button) findViewById(R.id.indicatorScreen1);
		indicatorScreen2 = (Button) findViewById(R.id.indicatorScreen2);
		indicatorScreen3 = (Button) findViewById(R.id.indicatorScreen3);
		contents = (RelativeLayout) findViewById(R.id.content);
		// All three areas feed one gesture detector; only the touch value recorded in onTouch
		// tells their scrolls apart.
		contents.setOnTouchListener(this);
		RelativeLayout screen2Contents = (RelativeLayout) findViewById(R.id.screen2Contents);
		screen2Contents.setOnTouchListener(this);
		RelativeLayout screen3Contents = (RelativeLayout) findViewById(R.id.screen3Contents);
		screen3Contents.setOnTouchListener(this);
		// Every view lookup above must finish first, because setUpView touches the title, pages
		// and indicators; with screen at 1 the summary page shows first.
		setUpView();
		createGestureListener();
	}
	
	@Override
	protected void onDestroy() {
		// A request still running would answer a screen that is gone: it is cancelled, and its
		// dialog closed, here.
		if(task != null){
			task.cancel(true);
			pd.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Rebuilds the summary text and both dot rows from the current lists. Both positions are reset
	 * to 1 first, so the first dot of each row starts white and the detail fields show entry 1.
	 */
	public void setUpTaxesDutiesViews(){
		String text = new String();
		screen3IndicatorLayout.removeAllViews();
		screen2IndicatorLayout.removeAllViews();
		dutyScreen = 1;
		taxScreen = 1;
		// With one duty "Import" at "5%" and one tax "VAT" at "20%", the text becomes
		// "Duties\n-Import --> 5%\n\nTaxes\n-VAT --> 20%\n"; a heading appears only when its list
		// is not empty.
		if(duties.size() > 0)
			text+="Duties"+"\n";
		for(int i = 0;i < duties.size();i++){
			text+="-"+duties.get(i).name+" --> "+duties.get(i).tariffCalc+"\n";
			RelativeLayout rl = new RelativeLayout(this);
			// Duty wrappers take ids 200 onward and their dots 2000 onward; taxes use 100 and 1000
			// onward. setTaxesDutiesText finds the dots again through these ids.
			rl.setId(i+200);
			rl.setPadding(0, 0, 10, 0);
			// Each 20x10 wrapper holds a 10x10 dot with 10 px of right padding, and from the
			// second one on it sits RIGHT_OF the previous wrapper, so the dots form one row.
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(20, 10);
			if(i>0)
				lp1.addRule(RelativeLayout.RIGHT_OF,i-1+200);
			screen2IndicatorLayout.addView(rl,lp1);
			RelativeLayout oval = new RelativeLayout(this);
			oval.setId(i+2000);
			if(dutyScreen == (i+1))
				oval.setBackgroundColor(Color.WHITE);
			else
				oval.setBackgroundColor(Color.LTGRAY);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(10, 10);
			rl.addView(oval,lp);
		}
		if(taxes.size() > 0)
			text+="\nTaxes"+"\n";
		for(int i = 0;i < taxes.size();i++){
			text+="-"+taxes.get(i).name+" --> "+taxes.get(i).calc+"\n";
			RelativeLayout rl = new RelativeLayout(this);
			rl.setId(i+100);
			rl.setPadding(0, 0, 10, 0);
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(20, 10);
			if(i>0)
				lp1.addRule(RelativeLayout.RIGHT_OF,i-1+100);
			screen3IndicatorLayout.addView(rl,lp1);
			RelativeLayout oval = new RelativeLayout(this);
			oval.setId(i+1000);
			if(taxScreen == (i+1))
				oval.setBackgroundColor(Color.WHITE);
			else
				oval.setBackgroundColor(Color.LTGRAY);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(10, 10);
			rl.addView(oval,lp);
		}
		dutiesTaxesField.setText(text);
		// Fills the detail fields for entry 1 and recolours the dots just built.
		setTaxesDutiesText();
	}
	
	/**
	 * Shows the entry at dutyScreen and at taxScreen and turns only their dots white. An empty
	 * list leaves its fields showing whatever they held before.
	 */
	public void setTaxesDutiesText(){
			if(duties.size()>0){
				dutyName.setText(duties.get(dutyScreen-1).name);
				dutyTariff.setText(duties.get(dutyScreen-1).tariffCalc);
				dutyBase.setText(duties.get(dutyScreen-1).calcBase);
			}
			
			if(taxes.size()>0){
				taxName.setText(taxes.get(taxScreen-1).name);
				taxType.setText(taxes.get(taxScreen-1).type);
				taxCalc.setText(taxes.get(taxScreen-1).calc);
				taxBase.setText(taxes.get(taxScreen-1).calcBase);
				// Minimum and maximum share one field, for example "10/100".
				taxMinMax.setText(taxes.get(taxScreen-1).min+"/"+taxes.get(taxScreen-1).max);
				taxFormula.setText(taxes.get(taxScreen-1).formula);
				taxNotes.setText(taxes.get(taxScreen-1).notes);
			}
			for(int i = 0;i < taxes.size();i++){
				RelativeLayout oval = (RelativeLayout)findViewById(i+1000);
				if(taxScreen == (i+1))
					oval.setBackgroundColor(Color.WHITE);
				else
					oval.setBackgroundColor(Color.LTGRAY);
			}
			for(int i = 0;i < duties.size();i++){
				RelativeLayout oval = (RelativeLayout)findViewById(i+2000);
				if(dutyScreen == (i+1))
					oval.setBackgroundColor(Color.WHITE);
				else
					oval.setBackgroundColor(Color.LTGRAY);
			}
	}
	
	
	
	/**
	 * Shows only the page matching screen and sets the title, the background and the three
	 * indicators to match. The summary has a white background and the other two the striped
	 * drawable. A value outside 1 to 3 changes nothing.
	 */
	public void setUpView(){
		switch(screen){
			case 1:
				title.setText("Summary");
				contents.setBackgroundColor(Color.WHITE);
				screen1.setVisibility(RelativeLayout.VISIBLE);
				screen2.setVisibility(RelativeLayout.GONE);
				screen3.setVisibility(RelativeLayout.GONE);
				indicatorScreen1.setBackgroundColor(Color.WHITE);
				indicatorScreen2.setBackgroundColor(Color.GRAY);
				indicatorScreen3.setBackgroundColor(Color.GRAY);
				break;
			case 2:
				title.setText("Duties");
				contents.setBackgroundResource(R.drawable.stripped_bg);
				screen2.setVisibility(RelativeLayout.VISIBLE);
				screen1.setVisibility(RelativeLayout.GONE);
				screen3.setVisibility(RelativeLayout.GONE);
				indicatorScreen2.setBackgroundColor(Color.WHITE);
				indicatorScreen3.setBackgroundColor(Color.GRAY);
				indicatorScreen1.setBackgroundColor(Color.GRAY);
				break;
			case 3:
				title.setText("Taxes");
				contents.setBackgroundResource(R.drawable.stripped_bg);
				screen3.setVisibility(RelativeLayout.VISIBLE);
				screen1.setVisibility(RelativeLayout.GONE);
				screen2.setVisibility(RelativeLayout.GONE);
				indicatorScreen3.setBackgroundColor(Color.WHITE);
				indicatorScreen2.setBackgroundColor(Color.GRAY);
				indicatorScreen1.setBackgroundColor(Color.GRAY);
				break;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId()){
			case R.id.content:
				touch = 1;
			break;
			case R.id.screen2Contents:
				touch = 2;
			break;
			case R.id.screen3Contents:
				touch = 3;
			break;
		}
		// The detector's onDown returns true, so this returns true on the first touch and the view
		// goes on receiving the rest of the gesture.
		return getGestureScanner().onTouchEvent(event);
	}
	
	protected void createGestureListener() {
		setGestureScanner(new GestureDetector(new OnGestureListener() {
			public boolean onDown(MotionEvent event) { 
				return true;
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return true;
			}

			public void onLongPress(MotionEvent event) {
				
			}

			// Horizontal scrolls switch pages; further scrolls are ignored for 500 ms after a switch
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) {
				// Any accepted scroll starts a new 500 ms window, even one too small to move a
				// page, so one drag moves at most one step.
				if(handleScroll)
					lastScrolledTime = System.currentTimeMillis();
				else {
					if((System.currentTimeMillis()-lastScrolledTime) > 500){
						handleScroll = true;
						lastScrolledTime = System.currentTimeMillis();
					}
				}
				if(handleScroll){
					handleScroll = false;
					if(touch == 1){
						// distX is the previous x minus the current x, so dragging left by more
						// than 6 px gives distX above 6 and moves forward; from screen 1 that
						// shows Duties.
						if(distX>6&&screen<3){
							screen++;
							setUpView();
						}
						else{
							if(distX<-6&&screen>1){
							screen--;
							setUpView();
							}
						}
					}
					else if(touch == 2){
						// Keeps dutyScreen between 1 and duties.size(); with no duties neither
						// branch runs and nothing changes.
						if(distX>6&&dutyScreen<duties.size()){
							dutyScreen++;
							setTaxesDutiesText();
						}
						else{
							if(distX<-6&&dutyScreen>1){
							dutyScreen--;
							setTaxesDutiesText();
							}
						}
					}
					else if(touch == 3){
						// Same bounds for taxes: with three taxes, taxScreen moves only within 1
						// to 3.
						if(distX>6&&taxScreen<taxes.size()){
							taxScreen++;
							setTaxesDutiesText();
						}
						else{
							if(distX<-6&&taxScreen>1){
							taxScreen--;
							setTaxesDutiesText();
							}
						}
					}
				}
				return true;
			}

			public void onShowPress(MotionEvent event) {
				
			}

			public boolean onSingleTapUp(MotionEvent event) {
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
	
	/**
	 * Hides the overlay, shows the chosen code in upper case and starts a request for that
	 * country. task holds the latest request so onDestroy can cancel it.
	 */
	public void setSelectedCountry(int position){
		countriesListLayout.setVisibility(RelativeLayout.GONE);
		country.setText(countries.get(position).countryCd.toUpperCase());
		selectedCountry = countries.get(position);
		task = new GetDutiesTaxesTask().execute();
	}
	
	/**
	 * Runs on the background thread. It fills foundDuties and foundTaxes from the response, which
	 * onPostExecute puts in place of duties and taxes, and returns "error" or "Success";
	 * onPostExecute compares against these exact strings.
	 */
	public String GetDutiesTaxes() {
		String dutiesTaxesData = getDutiesTaxesData();
		
		// Success is judged from the static XMLfunctions.error flag left by the parse, not from
		// doc itself.
		Document doc = XMLfunctions.GetXMLfromString(dutiesTaxesData);
		if(!XMLfunctions.error){
			NodeList nodes = doc.getElementsByTagName("Duty");
			// Made only after a parse without error, so a failed request leaves the previous
			// country's results in place.
			foundDuties = new ArrayList<Duty>();
			for (int i = 0; i < nodes.getLength(); i++) {
				Duty d = new Duty();
				Node n = nodes.item(i);
				NodeList childNodes = n.getChildNodes();
				for(int j = 0; j < childNodes.getLength();j++){
					// Each child is matched by element name and its text is read from the "value"
					// attribute. Children with other names, such as whitespace text nodes, are
					// skipped, and a duty lacking one of these elements keeps that field at its
					// default.
					if(childNodes.item(j).getNodeName().equals("duty_long_name")) {
						d.name = childNodes.item(j).getAttributes().getNamedItem("value").getNodeValue();
					}
					else if(childNodes.item(j).getNodeName().equals("tariff_calculation")) {
						d.tariffCalc = childNodes.item(j).getAttributes().getNamedItem("value").getNodeValue();
					}
					else if(childNodes.item(j).getNodeName().equals("calculation_base")) {
						d.calcBase = childNodes.item(j).getAttributes().getNamedItem("value").getNodeValue();
					}
				}
				foundDuties.add(d);
			}
			
			// Taxes are read the same way from the same document, with eight element names mapped
			// to Tax fields.
			nodes = doc.getElementsByTagName("Tax");
			foundTaxes = new ArrayList<Tax>();
			for (int i = 0; i < nodes.getLength(); i++) {
				Tax t = new Tax();
				Node n = nodes.item(i);
				NodeList childNodes = n.getChildNodes();
				for(int j = 0; j < childNodes.getLength();j++){
					if(childNodes.item(j).getNodeName().equals("tax_calculation")) {
						t.calc = childNodes.item(j).getAttributes().getNamedItem("value").getNodeValue();
					}
					else if(childNodes.item(j).getNodeName().equals("tax_calculation_base")) {
						t.calcBase = childNodes.item(j).getAttributes().getNamedItem("value").getNodeValue();
					}
					else if(childNodes.item(j).getNodeName().equals("formula")) {
						t.formula = childNodes.item(j).getAttributes().getNamedItem("value").getNodeValue();
					}
					else if(childNodes.item(j).getNodeName().equals("tax_type")) {
						t.type = childNodes.item(j).getAttributes().getNamedItem("value").getNodeValue();
					}
					else if(childNodes.item(j).getNodeName().equals("notes")) {
						t.notes = childNodes.item(j).getAttributes().getNamedItem("value").getNodeValue();
					}
					else if(childNodes.item(j).getNodeName().equals("tax_name")) {
						t.name = childNodes.item(j).getAttributes().getNamedItem("value").getNodeValue();
					}
					else if(childNodes.item(j).getNodeName().equals("tax_min")) {
						t.min = childNodes.item(j).getAttributes().getNamedItem("value").getNodeValue();
					}
					else if(childNodes.item(j).getNodeName().equals("tax_max")) {
						t.max = childNodes.item(j).getAttributes().getNamedItem("value").getNodeValue();
					}
				}
				foundTaxes.add(t);
			}
		}
		else
			return "error";
		
		return "Success";
	}
	
	/**
	 * Backs the overlay list with the countries field. It recycles row views through a ViewHolder
	 * and binds each row's click to setSelectedCountry.
	 */
	public class CountriesAdapter extends BaseAdapter{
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
			ViewHolder holder;
			// A row is inflated only when no recycled view is offered; its two text views are
			// cached in the tag so later binds skip the lookups.
			if(convertView == null) {
				convertView = newView(position,parent);
				holder = new ViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.name);
				holder.code = (TextView) convertView.findViewById(R.id.code);
				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder)convertView.getTag();
			holder.name.setText(countries.get(position).countryName);
			holder.code.setText(countries.get(position).countryCd.toUpperCase());
			// The listener is replaced on every bind, so a recycled row selects the position it
			// now shows, not the one it was made for.
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setSelectedCountry(position);
				}
			});
			return convertView;
		}
		
		class ViewHolder{
			public TextView name,code;
		}
		
		private View newView(int position, ViewGroup parent){
			return getLayoutInflater().inflate(R.layout.countries_row, parent, false);
		}
	}

	/**
	 * onPreExecute shows a cancelable progress dialog on the UI thread, doInBackground runs the
	 * request and parse, and onPostExecute closes the dialog and applies the result.
	 */
	private class GetDutiesTaxesTask extends AsyncTask<Void, Void, String> {
		@Override
		public String doInBackground(Void... params) {
			return GetDutiesTaxes();
		}
		
		@Override
		public void onPreExecute() {
			pd = ProgressDialog.show(SelectedGTResult.this, "Please Wait..",
					"Retrieving Results ...", true, true);
		}

		@Override
		public void onPostExecute(String result) {
			pd.dismiss();
			if(result.equals("error"))
				showErrorMessage();
			else {
				// The lists are replaced as a whole before the views are rebuilt, because
				// setUpTaxesDutiesViews reads duties and taxes directly.
				duties = foundDuties;
				taxes = foundTaxes;
				setUpTaxesDutiesViews();
			}
		}
	}
	
	/**
	 * Builds the request as an outer CIMessage whose inner request sits inside CDATA. The
	 * credentials, the code and the country ids are passed through xmlAttr. The destination comes
	 * from Globals.selectedCountry, while origin and ship-from both come from the country picked
	 * here.
	 */
	public String getDutiesTaxesData(){
		String countryId = null;
		if(Globals.selectedCountry!=null)
			countryId = Globals.selectedCountry.countryId;
		String xml = "<?xml version= \"1.0\"?><!DOCTYPE CI_Message_Request><CIMessage EncryptionMethod=\"0\" CIXMLVer=\"1\" RequestType=\"0\">"+
		"<message><![CDATA[<?xml version= \"1.0\"?><ci_gt_tax_duty_request><params user=\""+xmlAttr(Globals.username)+"\" password=\""+xmlAttr(Globals.password)+"\" methodname=\"ci_gt_tax_duty_request\">"+
		"<query><hs_code value=\""+xmlAttr(Globals.gtResult.hsCode)+"\"/><country_destination value=\""+xmlAttr(countryId)+"\"/><country_origin value=\""+xmlAttr(selectedCountry.countryId)+"\"/>"+
		"<country_ship_from value=\""+xmlAttr(selectedCountry.countryId)+"\"/></query></params></ci_gt_tax_duty_request>]]></message></CIMessage>";
		// The finished message goes to XMLfunctions.getXML with this activity, and its string
		// answer is what GetDutiesTaxes parses.
		return XMLfunctions.getXML(this, xml);
	}

	/**
	 * Escapes markup characters for attribute use, for example "A&B" becomes "A&amp;B". Null stays
	 * null, which string concatenation writes as the text null.
	 */
	private static String xmlAttr(String value){
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	@Override
	public void onClick(View v) {
		// Done closes the activity; the country button only shows the overlay, and choosing a row
		// is what starts a request.
		switch(v.getId()){
			case R.id.done:
				finish();
				break;
			case R.id.country:
				countriesListLayout.setVisibility(RelativeLayout.VISIBLE);
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// While the country overlay is open, Back closes it instead of leaving the activity; every
		// other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && countriesListLayout.getVisibility() == RelativeLayout.VISIBLE) {
			countriesListLayout.setVisibility(RelativeLayout.GONE);
			ret = true;
		}
		else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}

	/**
	 * Shows the code and description that XMLfunctions.errorMessage holds from the failed request,
	 * with a single OK button.
	 */
	public void showErrorMessage(){
		new AlertDialog.Builder(this)
		.setTitle("Error Code: " + XMLfunctions.errorMessage.code)
		.setMessage(XMLfunctions.errorMessage.description)
		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				removeDialog(id);
			}
		}).create().show();
	}
}
