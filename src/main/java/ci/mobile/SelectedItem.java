/*
 * Shows one stored item across five pageable screens, all filled once in onCreate from the item
 * found by the id extra. Every interactive view sends its touches through onTouch into one shared
 * GestureDetector. Horizontal scrolls page between the screens. Taps act on whichever view was
 * touched last: they play or stop one of three recordings, choose which sections go into an
 * outgoing mail, open the editor or close the screen. The player and currentlyPlaying are shared
 * by the tap handlers, the prepared and completion callbacks, the handler messages and the
 * ringing-call listener, and stopAudio runs before each new player replaces the old one.
 */
package ci.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ci.mobile.db.DBHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * Registers itself as the touch listener of the views set up in onCreate and as the completion
 * listener of each new AudioPlayer.
 */
public class SelectedItem extends Activity implements View.OnTouchListener, MediaPlayer.OnCompletionListener {
	RelativeLayout screen0, screen1, screen2, screen3,screen4;
	TextView title0, title1, title2, title3, title4;
	TextView materialScreen0, materialScreen1;
	/**
	 * Nine thumbnail slots; photo entry i of item.photos is drawn into cams[i].
	 */
	ImageView[] cams = new ImageView[9];
	ImageView image;
	Button email;
	TextView title, desc, notes, rec1, rec2, ruling, rec3, shortDesc, cat;
	Button playRec1, stopRec1, playRec2, stopRec2, playRec3, stopRec3;
	Button indicatorScreen0, indicatorScreen1, indicatorScreen2, indicatorScreen3, indicatorScreen4;
	RelativeLayout includeGeneralInfoLayout, includeDescLayout, includeRecLayout, includePicLayout, rulingLayout;
	TextView includeGeneralInfoText, includeDescText, includeRecText, includePicText;
	Button checkGeneralInfo, checkDesc, checkRec, checkPic;

	TextView  destScreen0 , destScreen1 ;
	TextView  htsScreen0 , htsScreen1 ; 
	Button destIcon, htsIcon;
	Item item;
	/**
	 * Index of the visible screen, 0 to 4. It starts from the screen extra and changes only in
	 * onScroll, which keeps it inside that range.
	 */
	int screen = 0;
	/**
	 * Last view whose touch reached onTouch. onSingleTapUp switches on its id because the shared
	 * detector does not pass the view on.
	 */
	View view;
	View prevView;
	/**
	 * Together with lastScrolledTime, allows one page change per scroll burst; see onScroll.
	 */
	boolean handleScroll = true;
	/**
	 * Set once the first photo that decodes has also been placed in the large image.
	 */
	boolean imageSet = false;
	long lastScrolledTime = 0;
	
	private AudioPlayer player = null;
	/**
	 * Recording row (1 to 3) that was started last. It stays 0 before any play, and then
	 * setAudioButtons changes nothing.
	 */
	int currentlyPlaying = 0;
	String[] photoPaths;
	
	/**
	 * Runs when the player reports that it is prepared: it sets full volume and starts playback
	 * unless the player is already playing. Any exception is swallowed.
	 */
	MediaPlayer.OnPreparedListener preparedlistener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			try {
				if(player.isInitialized()) {
					if (!player.isPlaying() ) {
						player.setVolume(1.0f);
						start();
						
					}
				}
			} catch(Exception e) {}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.item);
		SDCardMgr.getSDCardStatusAndCreate();
		// The helper goes into Globals.dbHelper first because the item lookup on the next lines
		// goes through that field.
		Globals.dbHelper = DBHelper.getInstance(getApplicationContext());
		
		// The extras must carry an id string. screen is optional and defaults to 0, the summary.
		Bundle b = getIntent().getExtras();
		item = Globals.dbHelper.getItem(b.getString("id"));
		Log.e(" ID", "SelectedItem onCreate: " + item.id);
		screen = b.getInt("screen", 0);

		
		screen0 = (RelativeLayout) findViewById(R.id.screen0);
		screen1 = (RelativeLayout) findViewById(R.id.screen1);
		screen2 = (RelativeLayout) findViewById(R.id.screen2);
		screen3 = (RelativeLayout) findViewById(R.id.screen3);
		screen4 = (RelativeLayout) findViewById(R.id.screen4);
		
		includeGeneralInfoLayout = (RelativeLayout) findViewById(R.id.includeGeneralInfoLayout);
		includeGeneralInfoLayout.setOnTouchListener(this);
		includeDescLayout = (RelativeLayout) findViewById(R.id.includeDescLayout);
		includeDescLayout.setOnTouchListener(this);
		includeRecLayout = (RelativeLayout) findViewById(R.id.includeRecLayout);
		includeRecLayout.setOnTouchListener(this);
		includePicLayout = (RelativeLayout) findViewById(R.id.includePicLayout);
		includePicLayout.setOnTouchListener(this);

		rulingLayout = (RelativeLayout) findViewById(R.id.rulingLayout);
		rulingLayout.setOnTouchListener(this);
				
		
		title = (TextView) findViewById(R.id.title);
		
		// The item name is set on every screen's title view, so it stays visible while the user
		// pages.
		title0 = (TextView) findViewById(R.id.titleText);
		title0.setText(item.name);
		title0.setOnTouchListener(this);
		title1 = (TextView) findViewById(R.id.titleTextScreen1);
		title1.setText(item.name);
		title1.setOnTouchListener(this);
		title2 = (TextView) findViewById(R.id.titleTextScreen2);
		title2.setText(item.name);
		title2.setOnTouchListener(this);
		title3 = (TextView) findViewById(R.id.titleTextScreen3);
		title3.setText(item.name);
		title3.setOnTouchListener(this);
		title4 = (TextView) findViewById(R.id.titleTextScreen4);
		title4.setText(item.name);
		title4.setOnTouchListener(this);
		
		//item image
		image = (ImageView) findViewById(R.id.image);
		image.setOnTouchListener(this);

		// Material, destination and HTS appear on both the summary and the general-info screens,
		// so each value is set twice.
		materialScreen0 = (TextView) findViewById(R.id.material);
		materialScreen0.setText(item.material);
		materialScreen0.setOnTouchListener(this);
		materialScreen1 = (TextView) findViewById(R.id.materialScreen1);
		materialScreen1.setText(item.material);
		materialScreen1.setOnTouchListener(this);


		destScreen0 = (TextView ) findViewById(R.id.dest);
		destScreen0.setOnTouchListener(this);
		destScreen1 = (TextView ) findViewById(R.id.destScreen1);
		destScreen1.setOnTouchListener(this);
		
		destScreen0.setText(item.destination);
		destScreen1.setText(item.destination);

		ruling = (TextView ) findViewById(R.id.ruling);
		ruling.setOnTouchListener(this);
		// The ruling row appears only when the destination is exactly "United States". The
		// comparison is case-sensitive, so any other value hides it.
		if(item.destination.equals("United States")){
			rulingLayout.setVisibility(View.VISIBLE);
			ruling.setText(item.ruling);
		} else {
			rulingLayout.setVisibility(View.GONE);
		}
		
		htsScreen0 = (TextView ) findViewById(R.id.hts);
		htsScreen0.setText(item.hts);
		htsScreen0.setOnTouchListener(this);
		htsScreen1 = (TextView ) findViewById(R.id.htsScreen1);
		htsScreen1.setText(item.hts);
		htsScreen1.setOnTouchListener(this);
		
		
		notes = (TextView) findViewById(R.id.notes);
		// Notes always start empty; no item field fills them.
		notes.setText("");
		notes.setOnTouchListener(this);
		shortDesc = (TextView) findViewById(R.id.shortDescScreen1);
		shortDesc.setText(item.shortDescription);
		shortDesc.setOnTouchListener(this);
		cat = (TextView) findViewById(R.id.catScreen1);
		cat.setText(item.category);
		cat.setOnTouchListener(this);

		//recordings
		String[] recArray = item.recordings.split(",");
		// item.recordings holds comma-separated file names for the three rows, with the literal
		// text "null" in an empty slot. The text shown here is read back by playAudio as the file
		// name.
		rec1 = (TextView) findViewById(R.id.rec1);
		rec1.setOnTouchListener(this);
		if(!recArray[0].equals("null"))
			rec1.setText(recArray[0]);
		else
			rec1.setText("");
		rec2 = (TextView) findViewById(R.id.rec2);
		rec2.setOnTouchListener(this);
		if(!recArray[1].equals("null"))
			rec2.setText(recArray[1]);
		else
			rec2.setText("");
		rec3 = (TextView) findViewById(R.id.rec3);
		rec3.setOnTouchListener(this);
		if(!recArray[2].equals("null"))
			rec3.setText(recArray[2]);
		else
			rec3.setText("");

		//description
		desc = (TextView) findViewById(R.id.desc);
		desc.setText(item.description);
		desc.setOnTouchListener(this);
		
		
		//camera imgs
		cams[0] = (ImageView) findViewById(R.id.cam1);
		cams[0].setOnTouchListener(this);
		cams[1] = (ImageView) findViewById(R.id.cam2);
		cams[1].setOnTouchListener(this);
		cams[2] = (ImageView) findViewById(R.id.cam3);
		cams[2].setOnTouchListener(this);
		cams[3] = (ImageView) findViewById(R.id.cam4);
		cams[3].setOnTouchListener(this);
		cams[4] = (ImageView) findViewById(R.id.cam5);
		cams[4].setOnTouchListener(this);
		cams[5] = (ImageView) findViewById(R.id.cam6);
		cams[5].setOnTouchListener(this);
		cams[6] = (ImageView) findViewById(R.id.cam7);
		cams[6].setOnTouchListener(this);
		cams[7] = (ImageView) findViewById(R.id.cam8);
		cams[7].setOnTouchListener(this);
		cams[8] = (ImageView) findViewById(R.id.cam9);
		cams[8].setOnTouchListener(this);
		// Photos are decoded only after all nine thumbnail views are found, because setPhotos
		// writes into cams by index.
		setPhotos();

		// Every include label starts grey. onSingleTapUp turns it black when its check button is
		// shown.
		includeGeneralInfoText = (TextView) findViewById(R.id.includeGeneralInfoText);
		includeGeneralInfoText.setTextColor(Color.GRAY);
		includeGeneralInfoText.setOnTouchListener(this);
		includeDescText = (TextView) findViewById(R.id.includeDescText);
		includeDescText.setTextColor(Color.GRAY);
		includeDescText.setOnTouchListener(this);
		includeRecText = (TextView) findViewById(R.id.includeRecText);
		includeRecText.setTextColor(Color.GRAY);
		includeRecText.setOnTouchListener(this);
		includePicText = (TextView) findViewById(R.id.includePicText);
		includePicText.setTextColor(Color.GRAY);
		includePicText.setOnTouchListener(this);

		destIcon = (Button) findViewById(R.id.destIcon);
		destIcon.setOnTouchListener(this);
		htsIcon = (Button) findViewById(R.id.htsIcon);
		htsIcon.setOnTouchListener(this);

		playRec1 = (Button) findViewById(R.id.rec1Play);
		playRec1.setOnTouchListener(this);
		stopRec1 = (Button) findViewById(R.id.rec1Stop);
		stopRec1.setOnTouchListener(this);
		// At first each row shows only its play button; play and stop swap visibility as playback
		// starts and ends.
		stopRec1.setVisibility(Button.GONE);
		
		playRec2 = (Button) findViewById(R.id.rec2Play);
		playRec2.setOnTouchListener(this);
		stopRec2 = (Button) findViewById(R.id.rec2Stop);
		stopRec2.setOnTouchListener(this);
		stopRec2.setVisibility(Button.GONE);
		
		playRec3 = (Button) findViewById(R.id.rec3Play);
		playRec3.setOnTouchListener(this);
		stopRec3 = (Button) findViewById(R.id.rec3Stop);
		stopRec3.setOnTouchListener(this);
		stopRec3.setVisibility(Button.GONE);
		
		email = (Button) findViewById(R.id.email);
		email.setOnTouchListener(this);

		// These check buttons get no touch listener. Their visibility is itself the include flag
		// that onSingleTapUp toggles and email reads.
		checkGeneralInfo = (Button) findViewById(R.id.includeGeneralInfoCheck);
		checkDesc = (Button) findViewById(R.id.includeDescCheck);
		checkRec = (Button) findViewById(R.id.includeRecCheck);
		checkPic = (Button) findViewById(R.id.includePicCheck);
		
		
		indicatorScreen0 = (Button) findViewById(R.id.indicatorScreen0);
		indicatorScreen1 = (Button) findViewById(R.id.indicatorScreen1);
		indicatorScreen2 = (Button) findViewById(R.id.indicatorScreen2);
		indicatorScreen3 = (Button) findViewById(R.id.indicatorScreen3);
		indicatorScreen4 = (Button) findViewById(R.id.indicatorScreen4);

		Button done = (Button) findViewById(R.id.done);
		done.setOnTouchListener(this);
		Button edit = (Button) findViewById(R.id.edit);
		edit.setOnTouchListener(this);
		
		// Plain containers get the listener too, so a swipe that starts anywhere on the content
		// can page between screens.
		RelativeLayout indicatorLayoutOuter = (RelativeLayout) findViewById(R.id.indicatorLayoutOuter);
		indicatorLayoutOuter.setOnTouchListener(this);
		RelativeLayout content = (RelativeLayout) findViewById(R.id.content);
		content.setOnTouchListener(this);
		RelativeLayout descLayout = (RelativeLayout) findViewById(R.id.descLayout);
		descLayout.setOnTouchListener(this);
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.titleLayout);
		titleLayout.setOnTouchListener(this);
		RelativeLayout materialLayout = (RelativeLayout) findViewById(R.id.materialLayout);
		materialLayout.setOnTouchListener(this);
		RelativeLayout destLayout = (RelativeLayout) findViewById(R.id.destLayout);
		destLayout.setOnTouchListener(this);
		RelativeLayout htsLayout = (RelativeLayout) findViewById(R.id.htsLayout);
		htsLayout.setOnTouchListener(this);
		RelativeLayout notesLayout = (RelativeLayout) findViewById(R.id.notesLayout);
		notesLayout.setOnTouchListener(this);
		RelativeLayout imageLayout = (RelativeLayout) findViewById(R.id.imageLayout);
		imageLayout.setOnTouchListener(this);
		
		// setUpView shows the screen chosen by the extra. The gesture detector is built right
		// after it, before any touch can arrive.
		setUpView(); 
		createGestureListener();

		// Listens for call-state changes so that a ringing call can pause playback.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	@Override
	protected void onDestroy() {
		// Playback ends with the screen: the player is stopped and released here.
		stopAudio();
		super.onDestroy();
	}
	
	/**
	 * Decodes each listed photo into the thumbnail slot at its position and uses the first success
	 * as the large image. If nothing decodes, the large view gets the default drawable as its
	 * background. Example: photos "a.jpg,null,b.jpg" fill cams[0] and cams[2], leave cams[1] empty
	 * and show a.jpg large.
	 */
	public void setPhotos() {
		Bitmap bitmapImage = null;
		// item.photos is a comma-separated list of file paths, with the literal "null" in an empty
		// slot.
		photoPaths = item.photos.split(",");
		for(int i = 0; i <photoPaths.length; i++)
		{
			if(!photoPaths[i].equals("null"))
			{
				bitmapImage = null;
				// Starting from 4 gives at most eight decodes, with sample sizes from 8 up to
				// 1024.
				int sampleSize = 4;
				// retry with a coarser sample size until the bitmap can be decoded, up to 1024; a
				// missing or broken file is then skipped
				while(bitmapImage == null && sampleSize < 1024)
				{
					// The sample size doubles before every attempt, so the first decode uses 8 and
					// later ones use 16, 32 and so on. Each step halves the width and height,
					// which cuts memory to a quarter.
					sampleSize *= 2;
					bitmapImage = readBitmap(photoPaths[i], sampleSize);
				}
				if(bitmapImage != null)
				{
					cams[i].setImageBitmap(bitmapImage);
					if(!imageSet)
					{
						image.setImageBitmap(bitmapImage);
						imageSet = true;
					}
				}
			}
		}
		if(!imageSet)
			image.setBackgroundResource(R.drawable.item_big);
	}
	
	/**
	 * Returns null when the file cannot be decoded or memory runs out. OutOfMemoryError is caught
	 * here, so setPhotos can retry with a larger sample size instead of failing.
	 */
	public Bitmap readBitmap(String path, int samplesize) {
		Bitmap bm = null;
		BitmapFactory.Options options = new BitmapFactory.Options();

		// inSampleSize n keeps every nth pixel in each direction, so a sample size of 8 turns a
		// 2048x1536 photo into 256x192.
		options.inSampleSize = samplesize;
		try {
			bm = BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return bm;
	}
	
	/**
	 * Shows exactly one of the five screen layouts for the current screen value. It sets the
	 * header text, paints that screen's indicator white and paints the other four grey. A value
	 * outside 0 to 4 changes nothing.
	 */
	public void setUpView(){
		switch(screen){
		case 0://main screen
			title.setText("Summary");
			screen0.setVisibility(View.VISIBLE);
			screen1.setVisibility(View.GONE);
			screen2.setVisibility(View.GONE);
			screen3.setVisibility(View.GONE);
			screen4.setVisibility(View.GONE);

			indicatorScreen0.setBackgroundColor(Color.WHITE);
			indicatorScreen1.setBackgroundColor(Color.GRAY);
			indicatorScreen2.setBackgroundColor(Color.GRAY);
			indicatorScreen3.setBackgroundColor(Color.GRAY);
			indicatorScreen4.setBackgroundColor(Color.GRAY);
			break;
		case 1://general info
			title.setText("General Info");
			screen0.setVisibility(View.GONE);
			screen1.setVisibility(View.VISIBLE);
			screen2.setVisibility(View.GONE);
			screen3.setVisibility(View.GONE);
			screen4.setVisibility(View.GONE);

			indicatorScreen1.setBackgroundColor(Color.WHITE);
			indicatorScreen0.setBackgroundColor(Color.GRAY);
			indicatorScreen2.setBackgroundColor(Color.GRAY);
			indicatorScreen3.setBackgroundColor(Color.GRAY);
			indicatorScreen4.setBackgroundColor(Color.GRAY);
			break;
		case 2://description
			title.setText("Description");
			screen0.setVisibility(View.GONE);
			screen2.setVisibility(View.VISIBLE);
			screen1.setVisibility(View.GONE);
			screen3.setVisibility(View.GONE);
			screen4.setVisibility(View.GONE);

			indicatorScreen2.setBackgroundColor(Color.WHITE);
			indicatorScreen1.setBackgroundColor(Color.GRAY);
			indicatorScreen0.setBackgroundColor(Color.GRAY);
			indicatorScreen3.setBackgroundColor(Color.GRAY);
			indicatorScreen4.setBackgroundColor(Color.GRAY);
			break;
		case 3://pictures
			title.setText("Pictures");
			screen0.setVisibility(View.GONE);
			screen3.setVisibility(View.VISIBLE);
			screen1.setVisibility(View.GONE);
			screen2.setVisibility(View.GONE);
			screen4.setVisibility(View.GONE);

			indicatorScreen3.setBackgroundColor(Color.WHITE);
			indicatorScreen1.setBackgroundColor(Color.GRAY);
			indicatorScreen2.setBackgroundColor(Color.GRAY);
			indicatorScreen0.setBackgroundColor(Color.GRAY);
			indicatorScreen4.setBackgroundColor(Color.GRAY);
			break;
		case 4:
			title.setText("Import/Export");
			screen0.setVisibility(View.GONE);
			screen4.setVisibility(View.VISIBLE);
			screen2.setVisibility(View.GONE);
			screen3.setVisibility(View.GONE);
			screen1.setVisibility(View.GONE);

			indicatorScreen4.setBackgroundColor(Color.WHITE);
			indicatorScreen1.setBackgroundColor(Color.GRAY);
			indicatorScreen2.setBackgroundColor(Color.GRAY);
			indicatorScreen3.setBackgroundColor(Color.GRAY);
			indicatorScreen0.setBackgroundColor(Color.GRAY);
			break;
		}
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		view = v;
		return getGestureScanner().onTouchEvent(event); 
	}
	GestureDetector gestureScanner;

	
	/**
	 * Builds the one detector used by all views. Scroll pages between screens and a single tap
	 * acts on the saved view; fling is consumed, and long press and show press do nothing.
	 */
	protected void createGestureListener() {
		setGestureScanner(new GestureDetector( new GestureDetector.OnGestureListener() {

			// Returning true makes onTouch report the down event as handled, so the view keeps
			// receiving the rest of the touch sequence.
			public boolean onDown(MotionEvent e) {
				return true;
			}
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				
				return true;
			}
			public void onLongPress(MotionEvent e) {
				
			}
			// Pages at most once per scroll burst. The first event with handleScroll true records
			// the time and clears the flag; it moves one screen only if the horizontal step is
			// larger than 6, and a smaller step still uses up the window. Later events are ignored
			// until one arrives more than 500 ms after the recorded time. Example: events at 0,
			// 200 and 450 ms page once, at 0; an event at 600 ms re-arms the flag and may page
			// again.
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if(handleScroll){
					lastScrolledTime =  System.currentTimeMillis();
				}else if(System.currentTimeMillis() - lastScrolledTime > 500){
					handleScroll = true;
					lastScrolledTime =  System.currentTimeMillis();
				}
				if(handleScroll){
					handleScroll = false;
					// distanceX is the previous x minus the current x, so a finger moving left
					// gives a positive value and shows the next screen. The bounds 0 and 4 stop
					// paging at the ends.
					if(distanceX > 6 && screen < 4){
						screen ++;
						setUpView();
					} else if(distanceX < -6 && screen > 0){
						screen --;
						setUpView();
					}
				}
				return true;
			}
			public void onShowPress(MotionEvent e) {

			}
			// Acts on the id of the view saved by onTouch. Taps on views with no case here do
			// nothing.
			public boolean onSingleTapUp(MotionEvent e) {
				switch(view.getId()){
				case R.id.done:
					finish();
					break;
				// Opens the editor with the current screen and the item id, then finishes this
				// activity so that the editor takes its place.
				case R.id.edit:
					Intent i = new Intent(SelectedItem.this, AddItem.class);
					i.putExtra("edit",true);
					i.putExtra("screen",screen);
					i.putExtra("id",item.id);
					startActivity(i);
					finish();
					break;
				case R.id.rec1Play:
					// currentlyPlaying is set before playAudio, so the completion callback, the
					// handler messages and the error dialog reset this row's buttons.
					currentlyPlaying = 1;
					playAudio(rec1.getText().toString());
					playRec1.setVisibility(Button.GONE);
					stopRec1.setVisibility(Button.VISIBLE);
					break;
				case R.id.rec1Stop:
					// Stopping also releases the player; playAudio builds a fresh one on the next
					// play.
					stopAudio();
					playRec1.setVisibility(Button.VISIBLE);
					stopRec1.setVisibility(Button.GONE);
					break;
					
				case R.id.rec2Play:
					currentlyPlaying = 2;
					playAudio(rec2.getText().toString());
					playRec2.setVisibility(Button.GONE);
					stopRec2.setVisibility(Button.VISIBLE);
					break;
				case R.id.rec2Stop:
					stopAudio();
					playRec2.setVisibility(Button.VISIBLE);
					stopRec2.setVisibility(Button.GONE);
					break;
					
				case R.id.rec3Play:
					currentlyPlaying = 3;
					playAudio(rec3.getText().toString());
					playRec3.setVisibility(Button.GONE);
					stopRec3.setVisibility(Button.VISIBLE);
					break;
				case R.id.rec3Stop:
					stopAudio();
					playRec3.setVisibility(Button.VISIBLE);
					stopRec3.setVisibility(Button.GONE);
					break;
				case R.id.email:
					// Mail is composed only when at least one include check is shown. With none
					// selected, the tap does nothing.
					if(checkDesc.getVisibility() == Button.VISIBLE || checkGeneralInfo.getVisibility() == Button.VISIBLE ||
							checkPic.getVisibility() == Button.VISIBLE || checkRec.getVisibility() == Button.VISIBLE)
						email();
					break;
				
				case R.id.includeGeneralInfoLayout:
					// The check button's visibility is the selection state. A tap flips it and
					// turns the label grey or black to match.
					if(checkGeneralInfo.getVisibility() == Button.VISIBLE){
						checkGeneralInfo.setVisibility(Button.GONE);
						includeGeneralInfoText.setTextColor(Color.GRAY);
					} else {
						checkGeneralInfo.setVisibility(Button.VISIBLE);
						includeGeneralInfoText.setTextColor(Color.BLACK);
					}
					break;
				case R.id.includeDescLayout:
					if(checkDesc.getVisibility() == Button.VISIBLE){
						checkDesc.setVisibility(Button.GONE);
						includeDescText.setTextColor(Color.GRAY);
					} else {
						checkDesc.setVisibility(Button.VISIBLE);
						includeDescText.setTextColor(Color.BLACK);
					}
					break;
				case R.id.includeRecLayout:
					if(checkRec.getVisibility() == Button.VISIBLE){
						checkRec.setVisibility(Button.GONE);
						includeRecText.setTextColor(Color.GRAY);
					} else {
						checkRec.setVisibility(Button.VISIBLE);
						includeRecText.setTextColor(Color.BLACK);
					}
					break;
				case R.id.includePicLayout:
					if(checkPic.getVisibility() == Button.VISIBLE){
						checkPic.setVisibility(Button.GONE);
						includePicText.setTextColor(Color.GRAY);
					} else {
						checkPic.setVisibility(Button.VISIBLE);
						includePicText.setTextColor(Color.BLACK);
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
	
	/**
	 * Sends the item to a fixed compose component with ACTION_SEND_MULTIPLE. General info and
	 * description go into the text body, while recordings and pictures become stream attachments;
	 * each part is included only when its check is shown.
	 */
	public void email(){
		String packageName = "com.google.android.gm";
		String className = "com.google.android.gm.ComposeActivityGmail";

		// An explicit component sends the intent to that one app, without a chooser.
		ComponentName name = new ComponentName(packageName, className);
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setComponent(name);

		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Tradewise\u2019s CI mobile Android...");

		String body = "This email was sent to you from the Ci Mobile Android application!\nWebsite: http://www.tradewise.example\n"+
		"\n================\n"+
		"=============";

		// Sections are appended in a fixed order: header, general info, description, footer.
		if(checkGeneralInfo.getVisibility() == Button.VISIBLE)
			body += "\n\n\nGeneral Information\n==========\n\n" +
				"Item Name: " + item.name +"\n" +
				"Material: " + item.material + "\n" +
				"Destination: " + item.destination + "\n" +
				"HTS#: " + item.hts;

		if(checkDesc.getVisibility() == Button.VISIBLE)
			body += "\n\n\nDescription\n==========\n\n" + item.description;
		body += "\n==========\n\n\n Sent from my Android phone";
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		emailIntent.setType("text/plain");

		// attach the selected recordings and pictures
		if(checkRec.getVisibility() == Button.VISIBLE || checkPic.getVisibility() == Button.VISIBLE)
		{
			ArrayList<Uri> uris = new ArrayList<Uri>( );
			if(checkRec.getVisibility() == Button.VISIBLE)
			{
				// Recording entries are bare file names, so each one is joined to the audio
				// directory; "null" slots are skipped.
				String[] recordings = item.recordings.split(",");
				for(String file : recordings) {
					if(!file.equals("null")) {
						file = SDCardMgr.getDataDir_Audios() + "/" + file;
						uris.add(Uri.fromFile(new File(file)));
					}
				}
			}
			if(checkPic.getVisibility() == Button.VISIBLE)
			{
				// Photo entries are already full paths and are used as they stand.
				String[] pics = item.photos.split(",");
				for(String file : pics) {
					if(!file.equals("null")) {
						uris.add(Uri.fromFile(new File(file)));
					}
				}
			}
			// EXTRA_STREAM is put only when recordings or pictures were chosen. With both of those
			// checks off, the intent carries text alone.
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		
		startActivity(emailIntent);
	}
	
	/**
	 * fileName is the text of a recording row, and the path is the audio directory, then "/", then
	 * that name. Example: rec1.m4a becomes the audio directory followed by /rec1.m4a. Any
	 * exception is swallowed here.
	 */
	public void playAudio(String fileName)
	{
		try {		
			// A fresh player is created for each play request, after the one before it is stopped
			// and released. The listeners are attached only after playFromLocation has already
			// called start on it.
			stopAudio();
			player = new AudioPlayer();
			playFromLocation(SDCardMgr.getDataDir_Audios() + "/" + fileName);
			player.setHandler(mHandlerAudioPlayer);
			player.setOnCompletionListener(this);
			player.setOnPreparedListener(preparedlistener);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Pauses only a player that is playing. If there is no player, the exception inside the try is
	 * ignored.
	 */
	private void pauseMediaPlayer() {
		try {
			if (player.isPlaying()) {
				player.pause();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * If the player is already initialized, this only resumes it (when it is not playing) and
	 * ignores path. Otherwise it sets path as the data source, seeks to the start and starts.
	 * Errors in either stage are swallowed, and an error in the first check falls through to
	 * loading the path.
	 */
	public void playFromLocation(String path)  {
		try {
			if (player.isInitialized()) {			
				if (!player.isPlaying()) {				
					start();
				}
				return;
			}
		} catch(Exception e) {}
		
		try {
			
			player.setDataSource(path);
			player.seek(0);
			start();
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Guarded start shared by the prepared listener and playFromLocation. It calls player.start
	 * only when the player is initialized and not already playing, so repeated calls do not
	 * restart playback.
	 */
	public void start() {
		if(player.isInitialized() && !player.isPlaying()) {
			try {	
				player.start();
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Receives the messages of the AudioPlayer it is attached to in playAudio. Code 2 only
	 * restores the current row's play button, and code 4 first shows the error dialog; other codes
	 * are ignored. It is created with the activity, so it runs on the main thread, where the
	 * button changes are allowed.
	 */
	protected final Handler mHandlerAudioPlayer = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 2: {
					setAudioButtons();
				}
				break;
				
				case 4: {
					showError();
					setAudioButtons();
				}
				break;
			}
		}
	};
	
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (player.position() >= player.duration() - 100) {
			setAudioButtons();
		}
	}
	
	/**
	 * Shows play and hides stop for the row held in currentlyPlaying. Values other than 1 to 3
	 * change nothing.
	 */
	public void setAudioButtons() {
		switch(currentlyPlaying) {
			case 1:
				playRec1.setVisibility(Button.VISIBLE);
				stopRec1.setVisibility(Button.GONE);
				break;
			case 2:
				playRec2.setVisibility(Button.VISIBLE);
				stopRec2.setVisibility(Button.GONE);
				break;
			case 3:
				playRec3.setVisibility(Button.VISIBLE);
				stopRec3.setVisibility(Button.GONE);
				break;
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so the user must press Ok, which resets the row's buttons
	 * again and dismisses it.
	 */
	private void showError() {
		AlertDialog.Builder altBld = new AlertDialog.Builder(this);
		altBld.setMessage("Unable to Play Audio File");
		altBld.setCancelable(false);
		altBld.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
						try {
							setAudioButtons();
							dialog.dismiss();
						} catch (Exception e) {
						}
					}
				});
		altBld.show();
	}
	
	/**
	 * Reacts only to the ringing state. Playback is paused when the ring volume is above 0, so a
	 * ring volume of 0 leaves audio playing. Nothing here resumes playback after the call.
	 */
	protected PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				AudioManager am = (AudioManager) SelectedItem.this.getSystemService(Context.AUDIO_SERVICE);

				int ringvolume = am.getStreamVolume(AudioManager.STREAM_RING);
				if( ringvolume > 0 ) {
					pauseMediaPlayer();
				}
			}
		}
	};
	
	/**
	 * Stop and release each sit in their own try, so a failing stop still leads to a release.
	 * Before the first play the player is null; both exceptions are swallowed and the call does
	 * nothing.
	 */
	public void stopAudio() {
		try {
			player.stop();
		} catch(Exception e) {}
		try {
			player.release();
		} catch(Exception e) {}
	}
	
}
