/*
 * Robolectric tests for the start screen: the tab host, the first-run dialog and the Items list.
 * TABS and SCREENS are parallel arrays, one entry per tab position, checked against each tab's
 * label and intent. The dialog tests seed or read the "preferences" file through prefs and reset
 * ShadowDialog between builds, so getLatestDialog only sees the newest Main. item fills every Item
 * field so the database accepts it.
 */
package ci.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

/** The start: the tabs, the first-run dialog and the Items list. */
public class MainTest extends AppTestBase {

	/**
	 * TABS[i] is the label of the tab whose intent opens SCREENS[i]; both arrays must keep the
	 * same order and length.
	 */
	static final String[] TABS = { "Items", "Tariffs", "Rulings", "DPL", "Settings" };
	static final Class<?>[] SCREENS = { Items.class, Tariffs.class, Rulings.class, DPLList.class, Settings.class };

	@Test
	public void startShowsTheFiveTabsInOrderAndEachScreenOpens() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TabHost host = main.getTabHost();
		ShadowTabHost tabs = shadowOf(host);
		for (int i = 0; i < TABS.length; i++) {
			host.setCurrentTab(i);
			assertEquals(i, host.getCurrentTab());
			assertEquals(TABS[i], shadowOf(tabs.getCurrentTabSpec()).getIndicatorLabel());
			Intent intent = shadowOf(tabs.getCurrentTabSpec()).getContentAsIntent();
			assertEquals(SCREENS[i].getName(), intent.getComponent().getClassName());
			// The unchecked cast lets each screen class be built from the tab's own intent; a
			// screen that closes itself on start fails the assertion.
			Activity screen = Robolectric.buildActivity((Class<Activity>) SCREENS[i], intent).setup().get();
			assertFalse(screen.isFinishing());
		}
		// tabSpecs is read from the shadow by reflection, so a tab added beyond the five would
		// fail the count.
		assertEquals(TABS.length, ((java.util.List<?>) ReflectionHelpers.getField(tabs, "tabSpecs")).size());
	}

	@Test
	public void theFirstRunDialogShowsUntilTheAccountIsValidated() {
		Robolectric.buildActivity(Main.class).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// With no stored preferences the first-run dialog is shown and offers account creation.
		assertTrue(((TextView) dialog.findViewById(R.id.TextView01)).getText().toString().contains("Create an account"));

		// Resetting the dialog shadow makes a null latest dialog below prove the second Main
		// showed none.
		ShadowDialog.reset();
		// A stored validated flag makes Main skip the dialog and copy the stored username and
		// password into Globals.
		prefs().edit().putBoolean("validated", true).putString("username", "ann").putString("password", "pw").commit();
		Robolectric.buildActivity(Main.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(Globals.validated);
		assertEquals("ann", Globals.username);
		assertEquals("pw", Globals.password);
	}

	@Test
	public void createOpensTheCreationFormInSettings() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Create closes the dialog, switches to the "settings" tab, and the next Settings opens on
		// the creation form.
		dialog.findViewById(R.id.create).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("settings", main.getTabHost().getCurrentTabTag());
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.creationLayout).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.validationLayout).getVisibility());
	}

	@Test
	public void validateAfterAnEarlierCreateOpensTheValidationFormAndSkipStaysOnItems() {
		Robolectric.buildActivity(Main.class).setup();
		ShadowDialog.getLatestDialog().findViewById(R.id.create).performClick();
		ShadowDialog.reset();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// After an earlier create, validate switches to settings with showCreationLayout stored as
		// false, so Settings opens on the validation form.
		ShadowDialog.getLatestDialog().findViewById(R.id.validate).performClick();
		assertEquals("settings", main.getTabHost().getCurrentTabTag());
		assertFalse(prefs().getBoolean("showCreationLayout", false));
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.validationLayout).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.creationLayout).getVisibility());

		ShadowDialog.reset();
		main = Robolectric.buildActivity(Main.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Skip closes the dialog and leaves the "items" tab current.
		dialog.findViewById(R.id.skip).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("items", main.getTabHost().getCurrentTabTag());
	}

	@Test
	public void itemsListsTheSavedItemsAndOpensThem() {
		ActivityController<Items> controller = Robolectric.buildActivity(Items.class).setup();
		Items items = controller.get();
		ListView list = (ListView) items.findViewById(R.id.list);
		assertEquals(0, list.getAdapter().getCount());

		Globals.dbHelper.addItem(item("Laptop", "8471.30.0100"));
		Globals.dbHelper.addItem(item("T-shirt", "6109.10.0004"));
		// The list is reloaded by the pause and resume, and populateItems creates the row views;
		// rows keep insertion order, so row 1 is the T-shirt.
		controller.pause().resume();
		shadowOf(list).populateItems();
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getChildAt(1);
		assertEquals("T-shirt", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("6109.10.0004", ((TextView) row.findViewById(R.id.hts)).getText().toString());

		row.performClick();
		Intent opened = shadowOf(items).getNextStartedActivity();
		assertEquals(SelectedItem.class.getName(), opened.getComponent().getClassName());
		// The "id" extra is a string equal to the id of the second item in the database list.
		assertEquals(Globals.dbHelper.getItemsList().get(1).id, opened.getStringExtra("id"));
		SelectedItem selected = Robolectric.buildActivity(SelectedItem.class, opened).setup().get();
		assertEquals("T-shirt", ((TextView) selected.findViewById(R.id.titleText)).getText().toString());

		items.findViewById(R.id.add).performClick();
		Intent add = shadowOf(items).getNextStartedActivity();
		assertEquals(AddItem.class.getName(), add.getComponent().getClassName());
		// The add button opens AddItem with no extras at all.
		assertNull(add.getExtras());
	}

	/**
	 * Every text field is set to "" rather than left null, recordings holds three comma-separated
	 * "null" entries and photos nine, as the screens expect lists of those lengths.
	 */
	static Item item(String name, String hts) {
		Item item = new Item();
		item.name = name;
		item.hts = hts;
		item.material = "";
		item.destination = "";
		item.ruling = "";
		item.shortDescription = "";
		item.description = "";
		item.category = "";
		item.recordings = "null,null,null";
		item.photos = "null,null,null,null,null,null,null,null,null";
		return item;
	}

	/**
	 * The same file the app uses for "validated", "username", "showCreationLayout" and
	 * "dateUpdated"; SettingsTest and MainTest both seed and check it here.
	 */
	static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
	}
}
