/*
 * Drives the item screens the way a user would. Items, AddItem, FilterSelection and SelectedItem
 * are built with Robolectric, each started from the intent the previous screen recorded, and
 * checked against what Globals.dbHelper stored. Fields are filled by setting their text. Buttons
 * are pressed with performClick, or with tap and swipe where the screen answers touch events.
 * Photos are real PNG files under the pictures folder, so screens decode them as on a device.
 * savedItem puts a complete item straight into the database for the view, email and edit tests.
 */
package ci.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ci.mobile.db.DBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

/** The item catalogue: add, view, email, edit and delete through the screens. */
public class CatalogueTest extends AppTestBase {

	/**
	 * Reads the current text of a TextView as a plain String.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Sets the text directly, with no key events, as if the user had already typed it.
	 */
	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	/**
	 * populateItems makes the ListView lay out its rows, so getChildAt returns a real row; with
	 * the list unscrolled, the child index equals the adapter position.
	 */
	static View row(Activity a, int listId, int position) {
		ListView list = (ListView) a.findViewById(listId);
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	/**
	 * Writes a 64x48 single-colour PNG to the path, so screens that load the file decode a real
	 * image.
	 */
	static Bitmap photoAt(String path) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return bitmap;
	}

	/**
	 * Seeds two countries through the shared helper; the destination test expects the United
	 * States row first and its code in capitals, so the screen does not show them in this order or
	 * this case.
	 */
	static void countries() {
		Globals.dbHelper = DBHelper.getInstance(RuntimeEnvironment.getApplication());
		ArrayList<Country> list = new ArrayList<Country>();
		for (String[] c : new String[][] { { "Canada", "124", "ca", "2" }, { "United States", "840", "us", "1" } }) {
			Country country = new Country();
			country.countryName = c[0];
			country.countryId = c[1];
			country.countryCd = c[2];
			country.tariffCountryId = c[3];
			list.add(country);
		}
		Globals.dbHelper.updateCountriesList(list);
	}

	@Test
	public void addSavesOnlyWithANameAndCodeAndTheListShowsIt() {
		// setup runs onCreate through onResume, so the list is already loaded, empty here.
		ActivityController<Items> controller = Robolectric.buildActivity(Items.class).setup();
		Items items = controller.get();
		items.findViewById(R.id.add).performClick();
		AddItem add = Robolectric.buildActivity(AddItem.class, shadowOf(items).getNextStartedActivity()).setup().get();
		// A first Done with no fields, then one with only a name, must both save nothing and leave
		// the screen open.
		tap(add.findViewById(R.id.done));
		type(add, R.id.nameField, "Laptop");
		tap(add.findViewById(R.id.done));
		assertFalse(add.isFinishing());
		assertEquals(0, Globals.dbHelper.getItemsList().size());

		type(add, R.id.htsField, "8471.30.0100");
		type(add, R.id.materialField, "Aluminium");
		tap(add.findViewById(R.id.done));
		assertTrue(add.isFinishing());
		// Pausing and resuming runs Items.onResume, which reloads the list from the database.
		controller.pause().resume();
		assertEquals("Laptop", ((TextView) row(items, R.id.list, 0).findViewById(R.id.name)).getText().toString());
		Item saved = Globals.dbHelper.getItemsList().get(0);
		assertEquals("Aluminium", saved.material);
		// With nothing recorded or taken, the three recording slots and nine photo slots are each
		// stored as the text null.
		assertEquals("null,null,null", saved.recordings);
		assertEquals("null,null,null,null,null,null,null,null,null", saved.photos);
	}

	@Test
	public void destinationListsTheCountriesAndTheUnitedStatesShowsTheRulingRow() {
		// The countries must be in the database before AddItem builds its list.
		countries();
		AddItem add = Robolectric.buildActivity(AddItem.class).setup().get();
		// The ruling row stays hidden until United States is chosen, and hides again for any other
		// country.
		assertEquals(View.GONE, visibility(add, R.id.rulingLayout));
		tap(add.findViewById(R.id.destIcon));
		assertEquals(View.VISIBLE, visibility(add, R.id.countriesListLayout));
		View first = row(add, R.id.countriesList, 0);
		assertEquals("United States", ((TextView) first.findViewById(R.id.name)).getText().toString());
		assertEquals("US", ((TextView) first.findViewById(R.id.code)).getText().toString());

		// Choosing a row fills the destination field and closes the list.
		row(add, R.id.countriesList, 1).performClick();
		assertEquals("Canada", text(add, R.id.destField));
		assertEquals(View.GONE, visibility(add, R.id.countriesListLayout));
		assertEquals(View.GONE, visibility(add, R.id.rulingLayout));
		tap(add.findViewById(R.id.destIcon));
		row(add, R.id.countriesList, 0).performClick();
		assertEquals("United States", text(add, R.id.destField));
		assertEquals(View.VISIBLE, visibility(add, R.id.rulingLayout));
	}

	@Test
	public void categoryJoinsTheTickedFiltersWhichAreKept() {
		ActivityController<AddItem> controller = Robolectric.buildActivity(AddItem.class).setup();
		AddItem add = controller.get();
		// Tapping the category field opens FilterSelection instead of editing text; pausing
		// AddItem here lets the later resume refresh the field.
		tap(add.findViewById(R.id.catField));
		Intent intent = shadowOf(add).getNextStartedActivity();
		assertEquals(FilterSelection.class.getName(), intent.getComponent().getClassName());
		controller.pause();

		ActivityController<FilterSelection> filters = Robolectric.buildActivity(FilterSelection.class, intent).setup();
		FilterSelection f = filters.get();
		for (String name : new String[] { "Electronics", "Fragile", "Gifts" }) {
			// Each round opens the add-filter panel, types a name and confirms, so three filters
			// are added in order.
			f.findViewById(R.id.add).performClick();
			assertEquals(View.VISIBLE, visibility(f, R.id.addFilterLayout));
			type(f, R.id.filterField, name);
			f.findViewById(R.id.addFilterDone).performClick();
		}
		// Rows 0 and 2 are ticked and row 1 is left unticked, so only two check marks show.
		row(f, R.id.list, 0).performClick();
		row(f, R.id.list, 2).performClick();
		assertEquals(View.VISIBLE, row(f, R.id.list, 2).findViewById(R.id.check).getVisibility());
		assertEquals(View.GONE, row(f, R.id.list, 1).findViewById(R.id.check).getVisibility());
		f.findViewById(R.id.done).performClick();
		assertTrue(f.isFinishing());
		// The filter list is checked after the screen is paused, as a finishing activity would be.
		filters.pause();
		// Each filter is stored as its name followed by a check or uncheck marker, in the order
		// the filters were added.
		assertEquals(Arrays.asList("Electronics<::check::>", "Fragile<::uncheck::>", "Gifts<::check::>"), Globals.dbHelper.getFiltersList());

		controller.resume();
		// On resume AddItem joins the ticked names with a comma and a space.
		assertEquals("Electronics, Gifts", text(add, R.id.catField));
	}

	/** The device's media scanner, which Android asks for the Uri of a camera's output file. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Whatever method is asked for, it answers with a file Uri for the path given in arg,
		 * under EXTRA_STREAM.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * The remaining methods hold no data and return null, zero or true.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	@Test
	public void photosAreTakenWithTheCameraAndCanBeRemoved() throws Exception {
		// Registered under the media authority so the screen can resolve the camera's output file.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		AddItem add = Robolectric.buildActivity(AddItem.class).setup().get();
		// An empty photo slot starts the camera with an output file under the pictures folder
		// named image- and something after.
		tap(add.findViewById(R.id.cam2));
		Intent capture = shadowOf(add).getNextStartedActivity();
		assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		String path = output.getPath();
		assertTrue(path, path.startsWith(SDCardMgr.getDataDir_Pictures() + "/image-"));
		// The test writes the photo where the camera would, then returns RESULT_OK, after which
		// the slot shows the decoded bitmap.
		photoAt(path);
		shadowOf(add).receiveResult(capture, Activity.RESULT_OK, null);
		assertTrue(((ImageView) add.findViewById(R.id.cam2)).getDrawable() instanceof BitmapDrawable);

		tap(add.findViewById(R.id.cam5));
		Intent second = shadowOf(add).getNextStartedActivity();
		photoAt(((Uri) second.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(add).receiveResult(second, Activity.RESULT_OK, null);
		// Tapping a slot that holds a photo starts no camera; it opens the remove prompt instead.
		tap(add.findViewById(R.id.cam5));
		assertNull(shadowOf(add).getNextStartedActivity());
		assertEquals(View.VISIBLE, visibility(add, R.id.removeImageLayout));
		tap(add.findViewById(R.id.yes));
		assertEquals(View.GONE, visibility(add, R.id.removeImageLayout));
		ImageView cam5 = (ImageView) add.findViewById(R.id.cam5);
		// After removal the slot shows the camera icon again.
		assertEquals(R.drawable.camera, shadowOf(cam5.getDrawable()).getCreatedFromResId());

		type(add, R.id.nameField, "Camera");
		type(add, R.id.htsField, "8525.80");
		tap(add.findViewById(R.id.done));
		// The photos string has nine comma-separated slots: cam2's path at index 1, and null at
		// index 4 where cam5's photo was removed.
		assertEquals("null," + path + ",null,null,null,null,null,null,null", Globals.dbHelper.getItemsList().get(0).photos);
	}

	@Test
	public void swipesMoveBetweenTheFourPages() {
		AddItem add = Robolectric.buildActivity(AddItem.class).setup().get();
		View content = add.findViewById(R.id.content);
		assertEquals("General Info", text(add, R.id.title));
		// Four swipes left from General Info: the last one is past the final page, so it stays on
		// Import/Export.
		String[] pages = { "Description", "Pictures", "Import/Export", "Import/Export" };
		int[] screens = { R.id.screen2, R.id.screen3, R.id.screen4, R.id.screen4 };
		for (int i = 0; i < pages.length; i++) {
			// swipe waits over half a second first, because the screens take at most one page
			// change per half second.
			swipe(content, -200);
			assertEquals(pages[i], text(add, R.id.title));
			assertEquals(View.VISIBLE, visibility(add, screens[i]));
		}
		assertEquals(View.GONE, visibility(add, R.id.screen1));
		// A swipe right goes back one page.
		swipe(content, 200);
		assertEquals("Pictures", text(add, R.id.title));
	}

	/** An item to the United States with a recording and two photos, the first in slot 2. */
	static SelectedItem savedItem() throws Exception {
		// Creates the app folders so the photo files can be written.
		SDCardMgr.getSDCardStatusAndCreate();
		Globals.dbHelper = DBHelper.getInstance(RuntimeEnvironment.getApplication());
		Item item = MainTest.item("Laptop", "8471.30.0100");
		item.material = "Aluminium";
		item.destination = "United States";
		item.ruling = "N301234";
		item.description = "A 14 inch laptop";
		// Recordings are stored as bare file names; the email test expects them resolved under the
		// audio folder.
		item.recordings = "note.wav,null,null";
		String first = SDCardMgr.getDataDir_Pictures() + "/a.png", second = SDCardMgr.getDataDir_Pictures() + "/b.png";
		photoAt(first);
		photoAt(second);
		// Photos sit in slots 2 and 4 (indices 1 and 3), so cam2 and cam4 show them and the others
		// stay empty.
		item.photos = "null," + first + ",null," + second + ",null,null,null,null,null";
		Globals.dbHelper.addItem(item);
		// The screen is opened by database id, as Items.itemSelected does.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), SelectedItem.class).putExtra("id", Globals.dbHelper.getItemsList().get(0).id);
		return Robolectric.buildActivity(SelectedItem.class, open).setup().get();
	}

	@Test
	public void anItemWhosePhotoFileIsGoneStillOpensAndEdits() throws Exception {
		// Without this, Robolectric would return a bitmap even for a missing file, and the missing
		// photo would seem to load.
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device: no bitmap from a missing file
		SDCardMgr.getSDCardStatusAndCreate();
		Globals.dbHelper = DBHelper.getInstance(RuntimeEnvironment.getApplication());
		String kept = SDCardMgr.getDataDir_Pictures() + "/kept.png";
		photoAt(kept);
		Item item = MainTest.item("Laptop", "8471.30.0100");
		// Slot 1 names a file that is never written; slot 2 holds a real photo.
		item.photos = SDCardMgr.getDataDir_Pictures() + "/gone.png," + kept + ",null,null,null,null,null,null,null";
		Globals.dbHelper.addItem(item);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), SelectedItem.class).putExtra("id", Globals.dbHelper.getItemsList().get(0).id);
		SelectedItem s = Robolectric.buildActivity(SelectedItem.class, open).setup().get();
		// The missing photo leaves cam1 empty, and the large image falls to the first photo that
		// did load, cam2's.
		assertNull(((ImageView) s.findViewById(R.id.cam1)).getDrawable());
		Bitmap big = ((BitmapDrawable) ((ImageView) s.findViewById(R.id.image)).getDrawable()).getBitmap();
		assertSame(((BitmapDrawable) ((ImageView) s.findViewById(R.id.cam2)).getDrawable()).getBitmap(), big);

		tap(s.findViewById(R.id.edit));
		AddItem edit = Robolectric.buildActivity(AddItem.class, shadowOf(s).getNextStartedActivity()).setup().get();
		assertTrue(((ImageView) edit.findViewById(R.id.cam2)).getDrawable() instanceof BitmapDrawable);
		tap(edit.findViewById(R.id.done));
		// Saving the edit keeps the photos string as it was, the missing path included.
		assertEquals(item.photos, Globals.dbHelper.getItemsList().get(0).photos);
	}

	@Test
	public void viewShowsTheSavedValuesOnFivePages() throws Exception {
		SelectedItem s = savedItem();
		// SelectedItem opens on a Summary page before the four pages AddItem has, five in all.
		assertEquals("Summary", text(s, R.id.title));
		assertEquals("Laptop", text(s, R.id.titleText));
		assertEquals("Aluminium", text(s, R.id.material));
		assertEquals("United States", text(s, R.id.dest));
		assertEquals("8471.30.0100", text(s, R.id.hts));
		assertEquals(View.VISIBLE, visibility(s, R.id.rulingLayout));
		assertEquals("N301234", text(s, R.id.ruling));
		assertEquals("A 14 inch laptop", text(s, R.id.desc));
		assertEquals("note.wav", text(s, R.id.rec1));
		Bitmap big = ((BitmapDrawable) ((ImageView) s.findViewById(R.id.image)).getDrawable()).getBitmap();
		// The large image is the first stored photo, the same bitmap cam2 shows.
		assertSame(((BitmapDrawable) ((ImageView) s.findViewById(R.id.cam2)).getDrawable()).getBitmap(), big);
		assertNotNull(((ImageView) s.findViewById(R.id.cam4)).getDrawable());

		String[] pages = { "General Info", "Description", "Pictures", "Import/Export" };
		int[] screens = { R.id.screen1, R.id.screen2, R.id.screen3, R.id.screen4 };
		for (int i = 0; i < pages.length; i++) {
			swipe(s.findViewById(R.id.content), -200);
			assertEquals(pages[i], text(s, R.id.title));
			assertEquals(View.VISIBLE, visibility(s, screens[i]));
		}
	}

	@Test
	public void emailSendsTheTickedSections() throws Exception {
		SelectedItem s = savedItem();
		tap(s.findViewById(R.id.email));
		// With no section ticked, Email starts nothing.
		assertNull(shadowOf(s).getNextStartedActivity());

		tap(s.findViewById(R.id.includeGeneralInfoLayout));
		tap(s.findViewById(R.id.includeRecLayout));
		tap(s.findViewById(R.id.includePicLayout));
		// Description is tapped twice, so its tick is removed again and that text stays out of the
		// body.
		tap(s.findViewById(R.id.includeDescLayout));
		tap(s.findViewById(R.id.includeDescLayout));
		assertEquals(View.GONE, visibility(s, R.id.includeDescCheck));
		tap(s.findViewById(R.id.email));
		Intent mail = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("General Information") && body.contains("Item Name: Laptop") && body.contains("HTS#: 8471.30.0100"));
		assertFalse(body, body.contains("A 14 inch laptop"));
		// Attachments come in order: recordings first, then photos in slot order, each as a file
		// Uri.
		ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Arrays.asList(Uri.fromFile(new File(SDCardMgr.getDataDir_Audios() + "/note.wav")),
				Uri.fromFile(new File(SDCardMgr.getDataDir_Pictures() + "/a.png")),
				Uri.fromFile(new File(SDCardMgr.getDataDir_Pictures() + "/b.png"))), attached);
	}

	@Test
	public void editUpdatesTheItemAndDeleteRemovesIt() throws Exception {
		SelectedItem s = savedItem();
		// Two swipes go from Summary to the Description page.
		swipe(s.findViewById(R.id.content), -200);
		swipe(s.findViewById(R.id.content), -200);
		tap(s.findViewById(R.id.edit));
		// Edit closes the viewing screen and opens AddItem on the same page it was showing.
		assertTrue(s.isFinishing());
		Intent editIntent = shadowOf(s).getNextStartedActivity();
		AddItem edit = Robolectric.buildActivity(AddItem.class, editIntent).setup().get();
		assertEquals("Description", text(edit, R.id.title));
		assertEquals("Laptop", text(edit, R.id.nameField));
		assertEquals("N301234", text(edit, R.id.rulingField));
		assertEquals(View.VISIBLE, visibility(edit, R.id.rulingLayout));

		type(edit, R.id.nameField, "Notebook");
		tap(edit.findViewById(R.id.done));
		assertTrue(edit.isFinishing());
		// Saving an edit updates the row rather than adding a second one.
		assertEquals(1, Globals.dbHelper.getItemsList().size());
		SelectedItem reopened = Robolectric.buildActivity(SelectedItem.class, shadowOf(edit).getNextStartedActivity()).setup().get();
		assertEquals("Notebook", text(reopened, R.id.titleText));
		// After saving, the item screen reopens on the page the edit was on.
		assertEquals("Description", text(reopened, R.id.title));

		tap(reopened.findViewById(R.id.edit));
		AddItem again = Robolectric.buildActivity(AddItem.class, shadowOf(reopened).getNextStartedActivity()).setup().get();
		tap(again.findViewById(R.id.delete));
		assertTrue(again.isFinishing());
		Items items = Robolectric.buildActivity(Items.class).setup().get();
		// Delete finishes the editor, and a freshly built Items list shows no rows.
		assertEquals(0, ((ListView) items.findViewById(R.id.list)).getAdapter().getCount());
	}
}
