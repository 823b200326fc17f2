/*
 * A four-page form for creating or editing an item: general info, description, pictures and
 * recordings. Every registered view sends its touches to one GestureDetector; single taps act
 * according to the touched view's id, and horizontal scrolls move between the pages. When intent
 * extras are present, the item is loaded from the database and its fields are filled in. Opening
 * the tariff, ruling or filter screens sets a flag, and onResume copies the chosen value back from
 * Globals. Photos and recordings are kept as comma-joined lists with the literal "null" for empty
 * slots, and Done writes them back through DBHelper.
 */
package ci.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ci.mobile.db.DBHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the touch listener for almost every view, so all input reaches the single gesture
 * detector built in createGestureListener.
 */
public class AddItem extends Activity implements View.OnTouchListener {
	TextView title, recPath;

	EditText nameField, destField, htsField, rulingField, materialField,
		shortDescField, catField, descField, rec1Field, rec2Field, rec3Field;

	Button recB1, recB2, recB3, indicatorScreen1, indicatorScreen2,
			indicatorScreen3, indicatorScreen4, stopRecB, rec1DelB, rec2DelB,
			rec3DelB, yes, no;

	RelativeLayout screen1, screen2, screen3, screen4, stopRecLayout,
			rulingLayout;

	ListView countriesList;

	CountriesAdapter adapter;

	RelativeLayout countriesListLayout;

	RelativeLayout removeImageLayout;

	TextView removeImageText;

	/**
	 * Nine photo slots; index i matches photoPaths[i] and the layout ids cam1 to cam9.
	 */
	ImageView[] cams = new ImageView[9];

	String selectedCountry = "";

	/**
	 * A slot is empty when its entry is null or "". setPhotos turns stored "null" entries into
	 * null, and removeImage sets "".
	 */
	String[] photoPaths = new String[9];

	/**
	 * Each flag is set just before another screen starts; onResume handles only the first set
	 * flag, in this order, and clears it.
	 */
	boolean fromTariffScreen = false;
	boolean fromRulingsScreen = false;
	boolean fromFiltersScreen = false;

	/**
	 * Milliseconds after a page change during which further scroll events cannot change the page
	 * again.
	 */
	public int DELAY = 500;

	/**
	 * Current page, from 1 to 4; setUpView ignores any other value.
	 */
	int screen = 1;

	ArrayList<Country> countries = new ArrayList<Country>();

	boolean handleScroll = true;
	long lastScrolledTime = 0;

	/**
	 * selectedImage is the photo slot (0 to 8) waiting for the camera or the remove dialog;
	 * selectedRecB is the recording slot (1 to 3) being recorded.
	 */
	int selectedImage = 0, selectedRecB = 0;

	/**
	 * Request code that onActivityResult matches to recognise the camera's answer.
	 */
	private final static int PIC_REQUEST = 1337;

	/**
	 * Holds the file of the latest recording or camera capture; onPhotoTaken decodes whatever path
	 * holds when the camera returns.
	 */
	String path = "", fileName = "";
	/**
	 * Four orderings of the same four rates; startRecording reads only the last row.
	 */
	private static final int[][] sampleRates = new int[][] { { 44100, 22050, 11025, 8000 }, { 22050, 11025, 8000, 44100 }, { 11025, 8000, 22050, 44100 }, { 8000, 11025, 22050, 44100 } };
	private WavAudioRecorder recorder = null;

	/**
	 * Set from extras; decides whether Done updates or adds the item, and whether Delete does
	 * anything.
	 */
	boolean editMode = false;

	boolean swipe = false;

	/**
	 * Stays null for a new item until Done creates one.
	 */
	Item item = null;

	/**
	 * view is the target of the current touch and previousView the one before it; taps dispatch on
	 * view, and showKeyBoard hides the keyboard of previousView.
	 */
	View view;
	View previousView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_item);

		// Runs before any audio or picture path is built from SDCardMgr directories.
		SDCardMgr.getSDCardStatusAndCreate();

		// Kept in Globals so every database call in this class uses the same helper instance.
		Globals.dbHelper = DBHelper.getInstance(getApplicationContext());

		// Loaded before the adapter is attached, because getCount reads this list.
		countries = Globals.dbHelper.getCountriesList();

		countriesList = (ListView) findViewById(R.id.countriesList);
		adapter = new CountriesAdapter();
		countriesList.setAdapter(adapter);

		countriesListLayout = (RelativeLayout) findViewById(R.id.countriesListLayout);
		countriesListLayout.setOnTouchListener(this);
		// Hidden until destIcon is tapped; choosing a country or pressing back hides it again.
		countriesListLayout.setVisibility(View.GONE);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			editMode = b.getBoolean("edit");
			screen = b.getInt("screen");
			// getInt returns 0 when the "screen" extra is absent, so a missing value opens the
			// first page.
			if(screen == 0){
				screen = 1;
			}
			// The item is looked up by id whenever extras exist, in edit mode or not.
			item = Globals.dbHelper.getItem(b.getString("id"));

			Log.e(" ID", "AddItem onCreate: " + item.id);
		}

		screen1 = (RelativeLayout) findViewById(R.id.screen1);
		screen2 = (RelativeLayout) findViewById(R.id.screen2);
		screen3 = (RelativeLayout) findViewById(R.id.screen3);
		screen4 = (RelativeLayout) findViewById(R.id.screen4);

		RelativeLayout content = (RelativeLayout) findViewById(R.id.content);
		// The content area and indicator bar are registered too, so swipes on empty space also
		// change the page.
		content.setOnTouchListener(this);

		RelativeLayout indicatorLayoutOuter = (RelativeLayout) findViewById(R.id.indicatorLayoutOuter);
		indicatorLayoutOuter.setOnTouchListener(this);

		title = (TextView) findViewById(R.id.title);
		title.setOnTouchListener(this);

		recPath = (TextView) findViewById(R.id.pathText);
		recPath.setOnTouchListener(this);

		nameField = (EditText) findViewById(R.id.nameField);
		nameField.setOnTouchListener(this);

		materialField = (EditText) findViewById(R.id.materialField);
		materialField.setOnTouchListener(this);

		destField = (EditText) findViewById(R.id.destField);
		destField.setOnTouchListener(this);

		htsField = (EditText) findViewById(R.id.htsField);
		htsField.setOnTouchListener(this);

		rulingField = (EditText) findViewById(R.id.rulingField);
		rulingField.setOnTouchListener(this);

		rulingLayout = (RelativeLayout) findViewById(R.id.rulingLayout);
		rulingLayout.setOnTouchListener(this);
		// The ruling row is shown only for a United States destination.
		rulingLayout.setVisibility(View.GONE);

		shortDescField = (EditText) findViewById(R.id.shortDescField);
		shortDescField.setOnTouchListener(this);

		catField = (EditText) findViewById(R.id.catField);
		catField.setOnTouchListener(this);

		descField = (EditText) findViewById(R.id.descField);
		descField.setOnTouchListener(this);

		rec1Field = (EditText) findViewById(R.id.rec1Field);
		rec1Field.setOnTouchListener(this);

		rec2Field = (EditText) findViewById(R.id.rec2Field);
		rec2Field.setOnTouchListener(this);

		rec3Field = (EditText) findViewById(R.id.rec3Field);
		rec3Field.setOnTouchListener(this);

		recB1 = (Button) findViewById(R.id.rec1Record);
		recB1.setOnTouchListener(this);

		rec1DelB = (Button) findViewById(R.id.rec1Delete);
		rec1DelB.setOnTouchListener(this);
		// Delete buttons stay hidden until stopRecording fills their slot.
		rec1DelB.setVisibility(View.GONE);

		recB2 = (Button) findViewById(R.id.rec2Record);
		recB2.setOnTouchListener(this);

		rec2DelB = (Button) findViewById(R.id.rec2Delete);
		rec2DelB.setOnTouchListener(this);
		rec2DelB.setVisibility(View.GONE);

		recB3 = (Button) findViewById(R.id.rec3Record);
		recB3.setOnTouchListener(this);

		rec3DelB = (Button) findViewById(R.id.rec3Delete);
		rec3DelB.setOnTouchListener(this);
		rec3DelB.setVisibility(View.GONE);

		stopRecB = (Button) findViewById(R.id.stop);
		stopRecB.setOnTouchListener(this);

		stopRecLayout = (RelativeLayout) findViewById(R.id.stopRecordingLayout);
		stopRecLayout.setVisibility(View.GONE);

		ImageView destIcon = (ImageView) findViewById(R.id.destIcon);
		destIcon.setOnTouchListener(this);

		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnTouchListener(this);

		Button done = (Button) findViewById(R.id.done);
		done.setOnTouchListener(this);
		
		Button delete = (Button) findViewById(R.id.delete);
		delete.setOnTouchListener(this);

		Button hts = (Button) findViewById(R.id.htsIcon);
		hts.setOnTouchListener(this);

		Button ruling = (Button) findViewById(R.id.rulingIcon);
		ruling.setOnTouchListener(this);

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

		removeImageLayout = (RelativeLayout) findViewById(R.id.removeImageLayout);
		removeImageLayout.setOnTouchListener(this);
		removeImageLayout.setVisibility(View.GONE);

		removeImageText = (TextView) findViewById(R.id.removeImageText);

		yes = (Button) findViewById(R.id.yes);
		yes.setOnTouchListener(this);

		no = (Button) findViewById(R.id.no);
		no.setOnTouchListener(this);

		catField = (EditText) findViewById(R.id.catField);
		catField.setOnTouchListener(this);

		indicatorScreen1 = (Button) findViewById(R.id.indicatorScreen1);
		indicatorScreen1.setOnTouchListener(this);

		indicatorScreen2 = (Button) findViewById(R.id.indicatorScreen2);
		indicatorScreen2.setOnTouchListener(this);

		indicatorScreen3 = (Button) findViewById(R.id.indicatorScreen3);
		indicatorScreen3.setOnTouchListener(this);

		indicatorScreen4 = (Button) findViewById(R.id.indicatorScreen4);
		indicatorScreen4.setOnTouchListener(this);
		// In edit mode the item's stored values fill the form before the first page is shown.
		if (editMode) {
			nameField.setText(item.name);
			materialField.setText(item.material);
			destField.setText(item.destination);
			htsField.setText(item.hts);
			// Here the stored destination name is compared, while setSelectedCountry checks the
			// country code "US".
			if (item.destination.equals("United States")) {
				rulingLayout.setVisibility(View.VISIBLE);
				rulingField.setText(item.ruling);
			} else {
				rulingLayout.setVisibility(View.GONE);
			}
			shortDescField.setText(item.shortDescription);
			catField.setText(item.category);
			descField.setText(item.description);
			// Recordings are stored as three names, for example "a.mp3,null,null", which fills
			// only rec1Field; the code reads indexes 0 to 2.
			String[] recArray = item.recordings.split(",");
			if (!recArray[0].equals("null")) {
				rec1Field.setText(recArray[0]);
			} else {
				rec1Field.setText("");
			}
			if (!recArray[1].equals("null")) {
				rec2Field.setText(recArray[1]);
			} else {
				rec2Field.setText("");
			}
			if (!recArray[2].equals("null")) {
				rec3Field.setText(recArray[2]);
			} else {
				rec3Field.setText("");
			}
			setPhotos();
		}

		setUpView();
		createGestureListener();

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (fromTariffScreen) {
			fromTariffScreen = false;
			htsField.setText(Globals.hsNumber);
		} else if (fromRulingsScreen) {
			fromRulingsScreen = false;
			// A ruling picked with useItemSelected also supplies its HTS number; otherwise only
			// the ruling number is copied back.
			if (Globals.useItemSelected) {
				htsField.setText(Globals.hsNumber);
				rulingField.setText(Globals.rulingNumber);
				Globals.useItemSelected = false;
			} else {
				rulingField.setText(Globals.rulingNumber);
			}
		} else if (fromFiltersScreen) {
			fromFiltersScreen = false;
			catField.setText(Globals.filtersText);
		}
	}

	public void setPhotos() {
		// Up to nine comma-separated paths, with "null" for empty slots; entry i goes to cams[i].
		photoPaths = item.photos.split(",");

		for (int i = 0; i < photoPaths.length; i++) {
			if (!photoPaths[i].equals("null")) {

				Bitmap bitmapImage = null;
				// The doubling happens before each read, so the first try uses 8, and the tries
				// run 8, 16, 32 and so on up to 1024, eight in all.
				int sampleSize = 4;
				// Keep doubling the sample size until the image can be decoded, up to 1024; a
				// missing or broken file then leaves the slot's placeholder.
				while (bitmapImage == null && sampleSize < 1024) {
					sampleSize *= 2;
					bitmapImage = readBitmap(photoPaths[i], sampleSize);
				}
				if (bitmapImage != null) {
					cams[i].setImageBitmap(bitmapImage);
				}

			} else {
				// Stored "null" becomes Java null, so Done and selectImage treat the slot as
				// empty.
				photoPaths[i] = null;
			}
		}
	}

	/**
	 * Decodes the file at the given inSampleSize; for example, 8 keeps one pixel in eight along
	 * each side, which is 1/64 of the pixels. It returns null when the decode fails or runs out of
	 * memory, which lets setPhotos retry with a larger sample.
	 */
	public Bitmap readBitmap(String path, int samplesize) {
		Bitmap bm = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = samplesize;
		try {
			bm = BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bm;
	}

	/**
	 * Shows only the page for screen, sets the title, and marks its indicator white with the
	 * others gray.
	 */
	public void setUpView() {
		switch (screen) {
		case 1:
			title.setText("General Info");
			screen1.setVisibility(View.VISIBLE);
			screen2.setVisibility(View.GONE);
			screen3.setVisibility(View.GONE);
			screen4.setVisibility(View.GONE);
			indicatorScreen1.setBackgroundColor(Color.WHITE);
			indicatorScreen4.setBackgroundColor(Color.GRAY);
			indicatorScreen2.setBackgroundColor(Color.GRAY);
			indicatorScreen3.setBackgroundColor(Color.GRAY);
			break;
		case 2:
			title.setText("Description");
			screen2.setVisibility(View.VISIBLE);
			screen1.setVisibility(View.GONE);
			screen3.setVisibility(View.GONE);
			screen4.setVisibility(View.GONE);
			indicatorScreen2.setBackgroundColor(Color.WHITE);
			indicatorScreen4.setBackgroundColor(Color.GRAY);
			indicatorScreen1.setBackgroundColor(Color.GRAY);
			indicatorScreen3.setBackgroundColor(Color.GRAY);
			break;
		case 3:
			title.setText("Pictures");
			screen3.setVisibility(View.VISIBLE);
			screen1.setVisibility(View.GONE);
			screen2.setVisibility(View.GONE);
			screen4.setVisibility(View.GONE);
			indicatorScreen3.setBackgroundColor(Color.WHITE);
			indicatorScreen4.setBackgroundColor(Color.GRAY);
			indicatorScreen2.setBackgroundColor(Color.GRAY);
			indicatorScreen1.setBackgroundColor(Color.GRAY);
			break;
		case 4:
			title.setText("Import/Export");
			screen4.setVisibility(View.VISIBLE);
			screen2.setVisibility(View.GONE);
			screen3.setVisibility(View.GONE);
			screen1.setVisibility(View.GONE);
			indicatorScreen4.setBackgroundColor(Color.WHITE);
			indicatorScreen1.setBackgroundColor(Color.GRAY);
			indicatorScreen2.setBackgroundColor(Color.GRAY);
			indicatorScreen3.setBackgroundColor(Color.GRAY);
			break;
		}
	}

	/**
	 * Returning true skips the view's own touch handling, which is why taps on text fields open
	 * the keyboard through showKeyBoard instead.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Both fields are updated before the detector runs, so the callbacks see the view that
		// received this event.
		previousView = view;
		view = v;

		return getGestureScanner().onTouchEvent(event);
	}

	GestureDetector gestureScanner;

	protected void createGestureListener() {
		setGestureScanner(new GestureDetector(
				new GestureDetector.OnGestureListener() {

					@Override
					public boolean onSingleTapUp(MotionEvent event) {
						// Dispatches on the view that received the latest touch, as recorded by
						// onTouch.
						switch (view.getId()) {
						case R.id.done:
							// Saving needs both a name and an HTS number; if either is empty, the
							// tap does nothing.
							if (nameField.getText().toString().length() > 0 && htsField.getText().toString().length() > 0) {
								if (item == null) {
									item = new Item();
								}
								item.name = nameField.getText().toString();
								
								item.category = catField.getText().toString();
								item.description = descField.getText().toString();
								item.destination = destField.getText().toString();
								item.hts = htsField.getText().toString();
								item.ruling = rulingField.getText().toString();
								item.material = materialField.getText().toString();
								item.shortDescription = shortDescField.getText().toString();
								// An empty recording field is saved as "null", so a later split
								// still yields three entries.
								String rec1 = "null";
								String rec2 = "null";
								String rec3 = "null";
								if (rec1Field.getText().toString().length() > 0) {
									rec1 = rec1Field.getText().toString();
								}
								if (rec2Field.getText().toString().length() > 0) {
									rec2 = rec2Field.getText().toString();
								}
								if (rec3Field.getText().toString().length() > 0) {
									rec3 = rec3Field.getText().toString();
								}

								item.recordings = rec1 + "," + rec2 + "," + rec3;

								// Always writes nine entries; for example, only slot 1 filled
								// gives "null,/p.jpg,null,null,null,null,null,null,null".
								String photoStr = "";
								for (int j = 0; j < 9; j++) {
									if (!(photoPaths[j] == null || photoPaths[j].length() == 0)) {
										if (j == 0) {
											photoStr = photoPaths[j];
										} else {
											photoStr += "," + photoPaths[j];
										}
									} else {
										if (j == 0) {
											photoStr = "null";
										} else {
											photoStr += ",null";
										}
									}
								}
								item.photos = photoStr;

								// After an edit, the item's detail screen opens with its id and
								// the current page; a new item simply closes this screen.
								if (editMode) {
									Globals.dbHelper.updateItem(item);

									Intent intent = new Intent(AddItem.this, SelectedItem.class);
									intent.putExtra("id", item.id);
									Log.e(" ID","AddItem onClick: " + item.id);
									intent.putExtra("screen", screen);
									startActivity(intent);									
									finish();
								} else {
									Globals.dbHelper.addItem(item);
									finish();
								}
							}

							break;
						case R.id.delete:
							
							// Delete acts only on an item loaded in edit mode.
							if(editMode){
								Globals.dbHelper.deleteItem(item.id);
								finish();
							}
							
							break;
						case R.id.cancel:
							finish();
							break;
						case R.id.nameField:
							showKeyBoard(nameField);
							break;
						case R.id.materialField:
							showKeyBoard(materialField);
							break;
						case R.id.destIcon:
							// The icon opens the country list; tapping the field itself allows
							// typing a destination.
							countriesListLayout.setVisibility(View.VISIBLE);
							break;
						case R.id.destField:
							showKeyBoard(destField);
							break;
						case R.id.htsIcon:
							// The flag makes onResume copy Globals.hsNumber into htsField when
							// Tariffs returns.
							fromTariffScreen = true;
							Intent i = new Intent(AddItem.this, Tariffs.class);
							i.putExtra("fromAddItemScreen", true);
							i.putExtra("tariff", htsField.getText().toString());
							startActivity(i);
							break;
						case R.id.htsField:
							showKeyBoard(htsField);
							break;
						case R.id.rulingIcon:
							fromRulingsScreen = true;
							Intent i2 = new Intent(AddItem.this, Rulings.class);
							i2.putExtra("fromAddItemScreen", true);
							i2.putExtra("ruling", rulingField.getText().toString());
							startActivity(i2);
							break;
						case R.id.rulingField:
							showKeyBoard(rulingField);
							break;

						case R.id.shortDescField:
							showKeyBoard(shortDescField);
							break;
						case R.id.catField:
							// Tapping the category field opens filter selection instead of the
							// keyboard; onResume copies Globals.filtersText back.
							fromFiltersScreen = true;
							Intent intent = new Intent(AddItem.this, FilterSelection.class);
							startActivity(intent);
							break;
						case R.id.rec1Record:
							startRecording(1);
							break;
						case R.id.rec1Delete:
							// Deletes the file named in the field from the audio directory, then
							// shows the record button again and clears the name.
							SDCardMgr.deleteFile(SDCardMgr.getDataDir_Audios() + "/" + rec1Field.getText().toString());
							rec1DelB.setVisibility(View.GONE);
							recB1.setVisibility(View.VISIBLE);
							rec1Field.setText("");
							break;
						case R.id.rec1Field:
							showKeyBoard(rec1Field);
							break;
						case R.id.rec2Record:
							startRecording(2);
							break;
						case R.id.rec2Delete:
							SDCardMgr.deleteFile(SDCardMgr.getDataDir_Audios() + "/" + rec2Field.getText().toString());
							rec2DelB.setVisibility(View.GONE);
							recB2.setVisibility(View.VISIBLE);
							rec2Field.setText("");
							break;
						case R.id.rec2Field:
							showKeyBoard(rec2Field);
							break;
						case R.id.rec3Record:
							startRecording(3);
							break;
						case R.id.rec3Delete:
							SDCardMgr.deleteFile(SDCardMgr.getDataDir_Audios() + "/" + rec3Field.getText().toString());
							rec3DelB.setVisibility(View.GONE);
							recB3.setVisibility(View.VISIBLE);
							rec3Field.setText("");
							break;
						case R.id.rec3Field:
							showKeyBoard(rec3Field);
							break;
						case R.id.descField:
							showKeyBoard(descField);
							break;
						case R.id.cam1:
							selectImage(0);
							break;
						case R.id.cam2:
							selectImage(1);
							break;
						case R.id.cam3:
							selectImage(2);
							break;
						case R.id.cam4:
							selectImage(3);
							break;
						case R.id.cam5:
							selectImage(4);
							break;
						case R.id.cam6:
							selectImage(5);
							break;
						case R.id.cam7:
							selectImage(6);
							break;
						case R.id.cam8:
							selectImage(7);
							break;
						case R.id.cam9:
							selectImage(8);
							break;
						case R.id.stop:
							stopRecording();
							break;
						// Confirms removal of the slot chosen in selectImage.
						case R.id.yes:
							removeImageLayout.setVisibility(View.GONE);
							removeImage();
							break;
						case R.id.no:
							removeImageLayout.setVisibility(View.GONE);
							break;

						}
						return true;
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {

						Log.e("Action", "scroll");

						// Throttles paging. The first scroll stamps the time and consumes the
						// gate, whether or not it changes the page. Events within DELAY of that
						// stamp are ignored, and the stamp is not renewed while blocked, so after
						// 500 ms the next scroll reopens the gate.
						if (handleScroll) {
							lastScrolledTime = System.currentTimeMillis();
						} else if ((System
								.currentTimeMillis() - lastScrolledTime) > DELAY) {
							handleScroll = true;
							lastScrolledTime = System.currentTimeMillis();
						}

						if (handleScroll) {
							handleScroll = false;
							// GestureDetector's distanceX is the previous x minus the current x,
							// so a finger moving left gives a positive value and the next page.
							// Moves of 6 pixels or less change nothing.
							if (distanceX > 6) {
								if (screen < 4) {
									Log.e("Action", "scroll next");
									screen++;
									setUpView();
								}
							} else if (distanceX < -6) {
								if (screen > 1) {
									Log.e("Action", "scroll back");
									screen--;
									setUpView();
								}
							}
						}
						return true;
					}

					@Override
					public void onShowPress(MotionEvent e) {
					}

					@Override
					public void onLongPress(MotionEvent e) {
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						Log.e("Action", "fling");
						return true;
					}

					@Override
					public boolean onDown(MotionEvent e) {
						Log.e("Action", "down");
						return true;
					}
				}));
	}

	/**
	 * Takes focus and hides the keyboard of the previously touched view before toggling. Without
	 * that hide, a toggle while the keyboard is open would close it instead of showing it.
	 */
	public void showKeyBoard(EditText e) {
		e.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		if (previousView != null) {
			imm.hideSoftInputFromWindow(previousView.getWindowToken(), 0);
		}

		imm.toggleSoftInputFromWindow(e.getApplicationWindowToken(),InputMethodManager.SHOW_FORCED, 0);
	}

	public GestureDetector getGestureScanner() {
		return gestureScanner;
	}

	public void setGestureScanner(GestureDetector gestureScanner) {
		this.gestureScanner = gestureScanner;
	}

	/**
	 * Shows the stop overlay and names the file from the current time and slot; for example, slot
	 * 2 at time 12345 gives "audio-12345_rec02.mp3".
	 */
	public void startRecording(int recId) {
		stopRecLayout.setVisibility(View.VISIBLE);
		selectedRecB = recId;

		switch (selectedRecB) {
		case 1:
			fileName = "audio-" + System.currentTimeMillis() + "_rec01.mp3";
			break;
		case 2:
			fileName = "audio-" + System.currentTimeMillis() + "_rec02.mp3";
			break;
		case 3:
			fileName = "audio-" + System.currentTimeMillis() + "_rec03.mp3";
			break;
		}
		path = SDCardMgr.getDataDir_Audios() + "/" + fileName;
		// Recording happens only when external storage is mounted; otherwise just the label is
		// set.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			int i = 0;

			do {

				// The recorder from the previous attempt or recording is released before a new one
				// is made.
				if (recorder != null) {
					recorder.release();
				}

				// Each retry takes the next rate of the row that starts at 8000.
				recorder = new WavAudioRecorder(true, MediaRecorder.AudioSource.MIC, sampleRates[3][i], AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);

				i++;

			} while ((i < sampleRates.length & !(recorder.getState() == WavAudioRecorder.State.INITIALIZING)));

			// The output file, prepare and start are applied in this order to the last recorder
			// built.
			recorder.setOutputFile(path);
			recorder.prepare();
			recorder.start();
		}
		recPath.setText(fileName);
	}

	/**
	 * Stops and releases the recorder, then puts fileName in the field of slot selectedRecB and
	 * swaps its record button for the delete button.
	 */
	public void stopRecording() {
		stopRecLayout.setVisibility(View.GONE);
		
		if (recorder != null) {
			recorder.stop();
			recorder.release();
		}

		switch (selectedRecB) {
		case 1:
			rec1Field.setText(fileName);
            recB1.setVisibility(View.GONE);
            rec1DelB.setVisibility(View.VISIBLE);
			break;
		case 2:
			rec2Field.setText(fileName);
            recB2.setVisibility(View.GONE);
            rec2DelB.setVisibility(View.VISIBLE);
			break;
		case 3:
			rec3Field.setText(fileName);
            recB3.setVisibility(View.GONE);
            rec3DelB.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * A filled slot opens the remove dialog. An empty slot starts the camera, which writes to a
	 * new time-stamped JPEG in the pictures directory whose path is kept for onPhotoTaken.
	 */
	protected void selectImage(int id) {
		selectedImage = id;

		if (!(photoPaths[id] == null || photoPaths[id].length() == 0)) {
			removeImageText.setText("The image \n" + photoPaths[id] + "\n will be removed.\n\nDo you want to proceed?");
			removeImageLayout.setVisibility(View.VISIBLE);
		} else {
				path = SDCardMgr.getDataDir_Pictures() + "/image-" + System.currentTimeMillis() + ".jpg";

				File file = new File(path);
				Uri outputFileUri = Uri.fromFile(file);

				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

				startActivityForResult(intent, PIC_REQUEST);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the camera request is handled: OK decodes the photo, cancel is logged, and any
		// other result code is ignored.
		if (requestCode == PIC_REQUEST) {
			switch (resultCode) {
			case Activity.RESULT_OK: {
				onPhotoTaken();
				break;
			}
			case Activity.RESULT_CANCELED: {
				Log.e("MakeMachine", "User cancelled");
				break;
			}
			}
		}
	}

	/**
	 * Decodes the captured file at a quarter of its size along each side, shows it in the chosen
	 * slot, and records the path so Done saves it.
	 */
	protected void onPhotoTaken() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 4;

		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		cams[selectedImage].setImageBitmap(bitmap);
		photoPaths[selectedImage] = path;
	}

	/**
	 * Restores the camera placeholder and marks the slot empty; only the reference is cleared, and
	 * the image file stays on storage.
	 */
	public void removeImage() {
		cams[selectedImage].setImageResource(R.drawable.camera);
		photoPaths[selectedImage] = "";
	}

	/**
	 * Opens the content Uri for reading and decodes it only if the descriptor opened; returns null
	 * on a missing file, a decode failure or running out of memory.
	 */
	public Bitmap readBitmap(Uri selectedImage, int samplesize) {
		Bitmap bm = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = samplesize;
		AssetFileDescriptor fileDescriptor = null;
		try {
			fileDescriptor = this.getContentResolver().openAssetFileDescriptor(selectedImage, "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fileDescriptor != null) {
				try {
					bm = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
					fileDescriptor.close();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bm;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the country list when it is showing; otherwise the default handling
		// applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (countriesListLayout.getVisibility() == View.VISIBLE) {
				countriesListLayout.setVisibility(View.GONE);
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Supplies the country list rows; getItem and getItemId return fixed values because each row's
	 * own click listener does the selection.
	 */
	public class CountriesAdapter extends BaseAdapter {

		public int getCount() {
			return countries.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// New rows are inflated once and reused, with their text views held in the tag.
			if (convertView == null) {
				convertView = newView(position, parent);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.code = (TextView) convertView.findViewById(R.id.code);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.name.setText(countries.get(position).countryName);
			holder.code.setText(countries.get(position).countryCd.toUpperCase());

			// The listener is set on every bind so a reused row selects the country it currently
			// shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setSelectedCountry(position);
				}
			});

			return convertView;
		}

		private View newView(int position, ViewGroup parent) {
			return (getLayoutInflater().inflate(R.layout.countries_row, parent, false));
		}

		class ViewHolder {
			public TextView name, code;
		}
	}

	/**
	 * Hides the list, fills the destination, and shows the ruling row only when the country code,
	 * uppercased, is "US".
	 */
	public void setSelectedCountry(int position) {
		countriesListLayout.setVisibility(View.GONE);
		destField.setText(countries.get(position).countryName);
		selectedCountry = countries.get(position).countryName;
		if (countries.get(position).countryCd.toUpperCase().equals("US")) {
			rulingLayout.setVisibility(View.VISIBLE);
		} else {
			rulingLayout.setVisibility(View.GONE);
		}
	}

}
