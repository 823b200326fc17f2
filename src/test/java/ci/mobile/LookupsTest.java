/*
 * Robolectric tests that drive the tariff, duties-and-taxes, rulings and denied-party screens and
 * check what they show after each search. Most tests first call validate, because an unvalidated
 * search only raises the "You must validate your account first" dialog. The helpers enter and
 * pickCountry type or choose a value and then call finishTasks, so the assertions after them read
 * the finished result. Results pass between screens through Globals (gtResult, ruling,
 * selectedCountry), which some tests set directly before building a screen without an intent.
 * AddItem is paused while a lookup screen is open and resumed after it closes, and its fields are
 * read only after the resume.
 */
package ci.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Tariffs, duties and taxes, rulings and denied parties against the API stand-in. */
public class LookupsTest extends AppTestBase {

	/**
	 * Pre-incremented in validate, so the first account is "user1", the next "user2", and so on.
	 * It is static and nothing shown resets it, so no two calls in one run create the same name;
	 * SettingsTest shows that creating an existing name leads to a different dialog (Info Code
	 * 610).
	 */
	static int accounts = 0;

	/**
	 * Creates and validates a fresh account through the Settings screens, then asserts the
	 * validation reached Globals, so every search after it runs as a validated user.
	 */
	static void validate() {
		SettingsTest.validatedAccount("user" + (++accounts));
		assertTrue(Globals.validated);
	}

	/**
	 * Reads a text field of a whole screen by delegating to CatalogueTest; the overload below does
	 * the same inside one list row.
	 */
	static String text(Activity a, int id) {
		return CatalogueTest.text(a, id);
	}

	/**
	 * Throws ClassCastException if the id is not a TextView, which makes a wrong id fail loudly.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Sets the text and sends only a key-down Enter event, so the screens are expected to start
	 * their search on key down. finishTasks runs before returning, because every caller reads the
	 * list or a dialog right afterwards.
	 */
	static void enter(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
		a.findViewById(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		finishTasks();
	}

	/**
	 * Counts adapter entries, not laid-out children, so heading rows count too: the 7 entries for
	 * "8471" include the heading at position 0.
	 */
	static int count(Activity a, int listId) {
		return ((ListView) a.findViewById(listId)).getAdapter().getCount();
	}

	/**
	 * With a null tariff the flag is ignored and a plain intent is returned, which opens the
	 * screen in its ordinary tab mode. Otherwise, for example tariffs("6109",
	 * "fromAddItemScreen"), the intent carries fromAddItemScreen=true and tariff="6109".
	 */
	static Intent tariffs(String tariff, String flag) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Tariffs.class);
		return tariff == null ? i : i.putExtra(flag, true).putExtra("tariff", tariff);
	}

	/**
	 * Opens the country chooser by clicking the country field and requires its list layout to
	 * become visible before searching it.
	 */
	static void pickCountry(Activity a, String code) {
		a.findViewById(R.id.country).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.countriesListLayout).getVisibility());
		ListView list = (ListView) a.findViewById(R.id.countriesList);
		// populateItems makes the ListView create its child views, without which getChildCount
		// would find no rows to scan.
		shadowOf(list).populateItems();
		// Matches on the code column (e.g. "CA"), not the country name, clicks the first match and
		// waits for its work to finish; a missing code fails the test with an AssertionError
		// naming it.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i), R.id.code).equals(code)) {
				list.getChildAt(i).performClick();
				finishTasks();
				return;
			}
		}
		throw new AssertionError("no country " + code);
	}

	@Test
	public void searchTariffsByCodeOrDescriptionInTheChosenCountry() {
		Tariffs t = Robolectric.buildActivity(Tariffs.class, tariffs(null, null)).setup().get();
		// Before validation the search yields only the error dialog; the screen is then rebuilt
		// after validate and shows "-----" until a country is picked.
		enter(t, R.id.searchTariff, "8471");
		assertEquals("Error!: You must validate your account first", SettingsTest.titleAndMessage());

		validate();
		t = Robolectric.buildActivity(Tariffs.class, tariffs(null, null)).setup().get();
		assertEquals("-----", text(t, R.id.country));
		enter(t, R.id.searchTariff, "8471");
		assertEquals(7, count(t, R.id.list));
		// Row 0 is a heading with its parentRow shown; row 2 is an item row with its childRow
		// shown and a full ten-digit style code.
		View heading = CatalogueTest.row(t, R.id.list, 0);
		assertEquals(View.VISIBLE, heading.findViewById(R.id.parentRow).getVisibility());
		assertEquals("8471", text(heading, R.id.parentCode));
		View line = CatalogueTest.row(t, R.id.list, 2);
		assertEquals(View.VISIBLE, line.findViewById(R.id.childRow).getVisibility());
		assertEquals("8471.30.0100", text(line, R.id.code));
		assertTrue(text(line, R.id.desc).contains("laptop"));

		pickCountry(t, "CA");
		assertEquals("CA", text(t, R.id.country));
		assertEquals("Canada", Globals.selectedCountry.countryName);
		// The tariff field is cleared before the description search, and the test checks that a
		// text search opens no detail screen.
		enter(t, R.id.searchTariff, "");
		enter(t, R.id.searchText, "t-shirts cotton");
		assertEquals(3, count(t, R.id.list));
		assertTrue(shadowOf(t).getNextStartedActivity() == null);

		enter(t, R.id.searchText, "");
		// A complete code entered into the tariff field skips the list and opens SelectedGTResult
		// straight away, with the code placed in Globals.gtResult.
		enter(t, R.id.searchTariff, "8471.30.00.00");
		Intent detail = shadowOf(t).getNextStartedActivity();
		assertEquals(SelectedGTResult.class.getName(), detail.getComponent().getClassName());
		assertEquals("8471.30.00.00", Globals.gtResult.hsCode);
	}

	@Test
	public void aRowPicksTheCodeForTheItem() {
		validate();
		ActivityController<AddItem> controller = Robolectric.buildActivity(AddItem.class).setup();
		AddItem add = controller.get();
		// The code typed into AddItem goes to Tariffs as the "tariff" extra of the intent its icon
		// starts.
		CatalogueTest.type(add, R.id.htsField, "6109");
		tap(add.findViewById(R.id.htsIcon));
		Intent intent = shadowOf(add).getNextStartedActivity();
		assertEquals("6109", intent.getStringExtra("tariff"));
		// AddItem is paused while Tariffs is open and resumed afterwards; no activity result is
		// delivered in this test, so the chosen code must reach AddItem through what it reads on
		// resume.
		controller.pause();
		Tariffs t = Robolectric.buildActivity(Tariffs.class, intent).setup().get();
		finishTasks();
		// Opened from AddItem, Tariffs searches the passed code at once, and its clear button
		// reads "Cancel"; clicking an item row then finishes the screen with that row's code.
		assertEquals("Cancel", text(t, R.id.clear));
		assertEquals(6, count(t, R.id.list));
		CatalogueTest.row(t, R.id.list, 2).findViewById(R.id.childRow).performClick();
		assertTrue(t.isFinishing());
		controller.resume();
		assertEquals("6109.10.0004", text(add, R.id.htsField));
	}

	/** Searches the tariffs to the United States and opens the third row's duties and taxes. */
	static SelectedGTResult thirdRowToTheUnitedStates(String code) {
		// The US is picked as destination before the search; the "more" button of row 2, not the
		// row itself, starts SelectedGTResult, which is then built from the intent Tariffs
		// started.
		Tariffs t = Robolectric.buildActivity(Tariffs.class, tariffs(null, null)).setup().get();
		pickCountry(t, "US");
		enter(t, R.id.searchTariff, code);
		CatalogueTest.row(t, R.id.list, 2).findViewById(R.id.more).performClick();
		return Robolectric.buildActivity(SelectedGTResult.class, shadowOf(t).getNextStartedActivity()).setup().get();
	}

	@Test
	public void dutiesAndTaxesForTheChosenOrigin() {
		validate();
		SelectedGTResult g = thirdRowToTheUnitedStates("6109");
		assertEquals("6109.10.0004", text(g, R.id.code));
		// The search text is passed as the failure message so a mismatch shows the whole
		// description.
		assertTrue(text(g, R.id.descField), text(g, R.id.descField).contains("General rate:16.5%\n"));

		// Picking an origin on the detail screen refills the summary with that origin's duties and
		// taxes.
		pickCountry(g, "MX");
		assertEquals("MX", text(g, R.id.country));
		String summary = text(g, R.id.dutiesTaxesField);
		assertTrue(summary, summary.startsWith("Duties\n-Customs duty --> Free (USMCA preference)\n"));
		assertTrue(summary, summary.contains("Taxes\n-Merchandise Processing Fee --> Exempt\n-Harbor Maintenance Fee --> 0.125%\n"));

		// Each leftward swipe of 200 on the content area moves one page: first from the summary to
		// the Duties page, then to the Taxes page.
		swipe(g.findViewById(R.id.content), -200);
		assertEquals("Duties", text(g, R.id.title));
		assertEquals("Customs duty", text(g, R.id.dutyName));
		swipe(g.findViewById(R.id.content), -200);
		assertEquals("Taxes", text(g, R.id.title));
		assertEquals("Merchandise Processing Fee", text(g, R.id.taxName));
		// Swiping inside the Taxes page's own contents steps from one tax to the next, here from
		// the processing fee to the harbor fee with its formula.
		swipe(g.findViewById(R.id.screen3Contents), -200);
		assertEquals("Harbor Maintenance Fee", text(g, R.id.taxName));
		assertEquals("value x 0.125%", text(g, R.id.taxFormula));

		// Changing the origin again updates the Duties and Taxes pages in place.
		pickCountry(g, "JP");
		assertEquals("16.5% ad valorem", text(g, R.id.dutyTariff));
		assertEquals("31.67/614.35", text(g, R.id.taxMinMax));
	}

	@Test
	public void swipingDutiesWhileAnotherOriginLoadsKeepsToTheShownOnes() {
		validate();
		SelectedGTResult g = thirdRowToTheUnitedStates("8471");
		pickCountry(g, "JP");
		swipe(g.findViewById(R.id.content), -200);
		assertEquals("Duties", text(g, R.id.title));
		// The work started by picking CN is captured in held and run only by runHeld, so its reply
		// arrives while the Duties page opened for JP is already showing; the two swipes then step
		// through the duties shown after that reply.
		List<Runnable> held = holdTasks();
		pickCountry(g, "CN");
		runHeld(held);
		swipe(g.findViewById(R.id.screen2Contents), -200);
		assertEquals("Customs duty", text(g, R.id.dutyName));
		swipe(g.findViewById(R.id.screen2Contents), -200);
		assertEquals("Section 301 additional duty", text(g, R.id.dutyName));
	}

	@Test
	public void dutiesWithoutADestinationShowTheServerError() {
		validate();
		// No destination country is picked in this test; the screen is built without an intent and
		// reads the item from Globals.gtResult, and picking an origin then shows the server's
		// error 200 dialog.
		Globals.gtResult = new GTSearchResult();
		Globals.gtResult.hsCode = "6109.10.0004";
		SelectedGTResult g = Robolectric.buildActivity(SelectedGTResult.class).setup().get();
		pickCountry(g, "MX");
		assertTrue(SettingsTest.titleAndMessage(), SettingsTest.titleAndMessage().startsWith("Error Code: 200"));
	}

	@Test
	public void searchRulingsAndPickOneForTheItem() {
		validate();
		Rulings r = Robolectric.buildActivity(Rulings.class).setup().get();
		enter(r, R.id.search, "keyboard");
		// Results and the results layout appear only after a search that returns rows.
		assertEquals("Results: 2", text(r, R.id.results));
		assertEquals(View.VISIBLE, r.findViewById(R.id.resultsLayout).getVisibility());
		View first = CatalogueTest.row(r, R.id.list, 0);
		assertEquals("N302468", text(first, R.id.number));
		// Opened as a tab, clicking a ruling row does not close the screen; a search of only
		// spaces empties the list.
		first.performClick();
		assertFalse(r.isFinishing());
		enter(r, R.id.search, "  ");
		assertEquals(0, count(r, R.id.list));

		ActivityController<AddItem> controller = Robolectric.buildActivity(AddItem.class).setup();
		// Opened from AddItem's ruling icon, Rulings closes on a row click and AddItem, once
		// resumed, shows that row's ruling number (row 1 for "t-shirts").
		tap(controller.get().findViewById(R.id.rulingIcon));
		controller.pause();
		r = Robolectric.buildActivity(Rulings.class, shadowOf(controller.get()).getNextStartedActivity()).setup().get();
		enter(r, R.id.search, "t-shirts");
		CatalogueTest.row(r, R.id.list, 1).performClick();
		assertTrue(r.isFinishing());
		controller.resume();
		assertEquals("N297531", text(controller.get(), R.id.rulingField));
	}

	@Test
	public void rulingDetailShowsTheTextAndItsCodes() {
		validate();
		Rulings r = Robolectric.buildActivity(Rulings.class).setup().get();
		enter(r, R.id.search, "N301234");
		// Searching a ruling number and pressing "more" opens its detail screen, which loads the
		// ruling text and needs finishTasks before it is read.
		CatalogueTest.row(r, R.id.list, 0).findViewById(R.id.more).performClick();
		SelectedRuling s = Robolectric.buildActivity(SelectedRuling.class, shadowOf(r).getNextStartedActivity()).setup().get();
		finishTasks();
		assertEquals("N301234", text(s, R.id.number));
		String desc = text(s, R.id.description);
		assertTrue(desc, desc.contains("TARIFF NO.: 8471.30.0100; 8471.41.0150") && desc.contains("weighs 1.4 kg"));
		// The same ruling text is loaded into the WebView through loadDataWithBaseURL, which the
		// shadow records.
		assertEquals(desc, shadowOf((WebView) s.findViewById(R.id.descWeb)).getLastLoadDataWithBaseURL().data);
		// The "use" button stays hidden when the detail screen was not reached from AddItem.
		assertEquals(View.GONE, s.findViewById(R.id.use).getVisibility());
		ViewGroup buttons = (ViewGroup) s.findViewById(R.id.buttonsLayout);
		// Two buttons, matching the two codes after "TARIFF NO."; the second carries 8471.41.0150.
		assertEquals(2, buttons.getChildCount());
		assertEquals("8471.41.0150", ((Button) buttons.getChildAt(1)).getText().toString());

		// Tapping a code button shows the options panel for that code, and its lookup opens
		// Tariffs flagged fromRulingScreen, which searches that code and finds one row.
		tap(buttons.getChildAt(1));
		assertEquals(View.VISIBLE, s.findViewById(R.id.optionsLayout).getVisibility());
		assertEquals("8471.41.0150", text(s, R.id.optionText));
		tap(s.findViewById(R.id.lookup));
		Intent lookup = shadowOf(s).getNextStartedActivity();
		assertEquals(Tariffs.class.getName(), lookup.getComponent().getClassName());
		assertTrue(lookup.getBooleanExtra("fromRulingScreen", false));
		Tariffs t = Robolectric.buildActivity(Tariffs.class, lookup).setup().get();
		finishTasks();
		assertEquals(1, count(t, R.id.list));

		// Swiping the detail screen moves to its web page, where the WebView is visible.
		swipe(s.findViewById(R.id.content), -200);
		assertEquals("Web View", text(s, R.id.title));
		assertEquals(View.VISIBLE, s.findViewById(R.id.descWeb).getVisibility());
	}

	@Test
	public void useFillsTheItemsCodeAndRuling() {
		validate();
		ActivityController<AddItem> add = Robolectric.buildActivity(AddItem.class).setup();
		// The ruling number typed into AddItem is searched at once by the Rulings screen its icon
		// opens, shown by the "Cancel" label.
		CatalogueTest.type(add.get(), R.id.rulingField, "N298765");
		tap(add.get().findViewById(R.id.rulingIcon));
		add.pause();
		ActivityController<Rulings> rulings = Robolectric.buildActivity(Rulings.class, shadowOf(add.get()).getNextStartedActivity()).setup();
		finishTasks();
		assertEquals("Cancel", text(rulings.get(), R.id.clear));
		CatalogueTest.row(rulings.get(), R.id.list, 0).findViewById(R.id.more).performClick();
		// Each screen in the chain is paused before the next is built and resumed in reverse
		// order, so the closing cascades from SelectedRuling to Rulings to AddItem.
		rulings.pause();
		SelectedRuling s = Robolectric.buildActivity(SelectedRuling.class, shadowOf(rulings.get()).getNextStartedActivity()).setup().get();
		finishTasks();
		tap(((ViewGroup) s.findViewById(R.id.buttonsLayout)).getChildAt(0));
		assertEquals(View.VISIBLE, s.findViewById(R.id.use).getVisibility());
		// "use" appears only after a code button is tapped; tapping it closes the detail screen,
		// and on resume Rulings closes too, leaving AddItem with both the code and the ruling.
		tap(s.findViewById(R.id.use));
		assertTrue(s.isFinishing());
		rulings.resume();
		assertTrue(rulings.get().isFinishing());
		add.resume();
		assertEquals("6109.10.0004", text(add.get(), R.id.htsField));
		assertEquals("N298765", text(add.get(), R.id.rulingField));
	}

	@Test
	public void anUnknownRulingShowsTheServerError() {
		validate();
		// SelectedRuling built without an intent reads the number from Globals.ruling; an unknown
		// number yields the server's error 300 dialog.
		Globals.ruling = new Ruling();
		Globals.ruling.rulingNumber = "X000000";
		Robolectric.buildActivity(SelectedRuling.class).setup();
		finishTasks();
		assertTrue(SettingsTest.titleAndMessage(), SettingsTest.titleAndMessage().startsWith("Error Code: 300"));
	}

	@Test
	public void deniedPartiesAreSearchedByNameAndOpened() {
		DPLList d = Robolectric.buildActivity(DPLList.class).setup().get();
		// Unvalidated, the denied-party search only shows the validation error.
		enter(d, R.id.lastNameField, "almanov");
		assertEquals("Error!: You must validate your account first", SettingsTest.titleAndMessage());

		validate();
		d = Robolectric.buildActivity(DPLList.class).setup().get();
		((TextView) d.findViewById(R.id.firstNameField)).setText("viktor");
		enter(d, R.id.lastNameField, "almanov");
		assertEquals(1, count(d, R.id.list));
		View row = CatalogueTest.row(d, R.id.list, 0);
		assertEquals("Viktor Almanov", text(row, R.id.name));
		assertEquals("2014-06-10", text(row, R.id.effectiveDate));
		row.performClick();
		SelectedDPL s = Robolectric.buildActivity(SelectedDPL.class, shadowOf(d).getNextStartedActivity()).setup().get();
		assertEquals("Viktor Almanov", text(s, R.id.name));
		assertEquals("Individual", text(s, R.id.type));
		assertEquals("Denied Persons List (fictional)", text(s, R.id.source));
		// The address container holds two children; child 1 holds the address text, checked up to
		// the country line.
		ViewGroup addresses = (ViewGroup) s.findViewById(R.id.LinearLayout01);
		assertEquals(2, addresses.getChildCount());
		assertTrue(text(addresses.getChildAt(1), R.id.address).startsWith("88 Mill Street\nEastbrook, North District 55120\nSylvania"));
		s.findViewById(R.id.done).performClick();
		assertTrue(s.isFinishing());

		// Clear empties the name fields and the result list.
		d.findViewById(R.id.clear).performClick();
		assertEquals("", text(d, R.id.firstNameField));
		assertEquals(0, count(d, R.id.list));
	}

	@Test
	public void aFlagWithoutACodeOpensTheScreenWithoutASearch() {
		// The flag is set without a "tariff" extra, so the screen opens without a search and its
		// clear button closes it.
		Intent flagOnly = new Intent(RuntimeEnvironment.getApplication(), Tariffs.class).putExtra("fromAddItemScreen", true);
		Tariffs t = Robolectric.buildActivity(Tariffs.class, flagOnly).setup().get();
		assertEquals(0, count(t, R.id.list));
		t.findViewById(R.id.clear).performClick();
		assertTrue(t.isFinishing());
		// setClass changes flagOnly itself and returns it, so Rulings receives the same flag extra
		// and must also open empty and close on clear.
		Rulings r = Robolectric.buildActivity(Rulings.class, flagOnly.setClass(RuntimeEnvironment.getApplication(), Rulings.class)).setup().get();
		assertEquals(0, count(r, R.id.list));
		r.findViewById(R.id.clear).performClick();
		assertTrue(r.isFinishing());
	}

	@Test
	public void closingAScreenBeforeItsReplyDropsTheReply() {
		validate();
		// holdTasks is called once, before any request starts, and the same held list is passed
		// for all five screens.
		List<Runnable> held = holdTasks();
		Globals.ruling = new Ruling();
		Globals.ruling.rulingNumber = "X000000";
		closeBeforeTheReply(Robolectric.buildActivity(SelectedRuling.class).setup(), held);

		// Each screen here starts a request on creation, on Enter, from its intent extras or on
		// picking an origin, and is then closed before its reply.
		ActivityController<DPLList> d = Robolectric.buildActivity(DPLList.class).setup();
		enter(d.get(), R.id.lastNameField, "o");
		closeBeforeTheReply(d, held);

		closeBeforeTheReply(Robolectric.buildActivity(Tariffs.class, tariffs("6109", "fromAddItemScreen")).setup(), held);
		Intent ruling = new Intent(RuntimeEnvironment.getApplication(), Rulings.class).putExtra("ruling", "coffee");
		closeBeforeTheReply(Robolectric.buildActivity(Rulings.class, ruling).setup(), held);

		Globals.gtResult = new GTSearchResult();
		Globals.gtResult.hsCode = "6109.10.0004";
		ActivityController<SelectedGTResult> g = Robolectric.buildActivity(SelectedGTResult.class).setup();
		pickCountry(g.get(), "MX");
		closeBeforeTheReply(g, held);
	}

	/** A second search whose list is laid out after the background part and before the delivery. */
	static void searchAndLayOutBeforeDelivery(Activity a, int id, String text) throws Exception {
		((TextView) a.findViewById(id)).setText(text);
		// Only the key-down event is sent, as in enter, but finishTasks is delayed until after the
		// layout below.
		a.findViewById(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		List<Future<?>> running;
		// The futures are copied while holding the lock on tasks, so the waits below do not hold
		// it; each wait throws after 20 seconds, failing the test if the background part hangs.
		synchronized (tasks) {
			running = new ArrayList<Future<?>>(tasks);
		}
		for (Future<?> f : running) f.get(20, TimeUnit.SECONDS);
		ListView list = (ListView) a.findViewById(R.id.list);
		// Making the list 120 pixels taller forces a new layout, so the ListView asks its adapter
		// for rows after the background part but before finishTasks lets the delivery run.
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 120);
		finishTasks();
	}

	@Test
	public void aSecondSearchChangesTheListOnlyWhenItIsDelivered() throws Exception {
		validate();
		Tariffs t = Robolectric.buildActivity(Tariffs.class, tariffs(null, null)).setup().get();
		// Each pair searches once normally, then again with the forced layout, and checks the list
		// changes only to the second search's result: 6 to 3 tariff rows, 2 to 1 rulings, 1 to 6
		// parties.
		enter(t, R.id.searchTariff, "6109");
		assertEquals(6, count(t, R.id.list));
		searchAndLayOutBeforeDelivery(t, R.id.searchTariff, "6109.10");
		assertEquals(3, count(t, R.id.list));

		Rulings r = Robolectric.buildActivity(Rulings.class).setup().get();
		enter(r, R.id.search, "computer");
		assertEquals(2, count(r, R.id.list));
		searchAndLayOutBeforeDelivery(r, R.id.search, "coffee");
		assertEquals("Results: 1", text(r, R.id.results));

		DPLList d = Robolectric.buildActivity(DPLList.class).setup().get();
		((TextView) d.findViewById(R.id.firstNameField)).setText("Viktor");
		enter(d, R.id.lastNameField, "Almanov");
		assertEquals(1, count(d, R.id.list));
		((TextView) d.findViewById(R.id.firstNameField)).setText("");
		searchAndLayOutBeforeDelivery(d, R.id.lastNameField, "o");
		assertEquals(6, count(d, R.id.list));
	}
}
