/*
 * Robolectric tests for the Settings screen: creating and validating an account, loading the
 * country list, the tutorial PDF and the email intent. open chooses the creation or validation
 * form through the showCreationLayout preference before building the screen. click and press run
 * finishTasks after each click so the next dialog is already shown, and titleAndMessage reads the
 * latest alert dialog as one string. validatedAccount chains create, the info dialog, validate and
 * its dialog, and LookupsTest uses it to get a validated account with countries loaded.
 */
package ci.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Settings against the API stand-in: the account, the country list, the tutorial and email. */
public class SettingsTest extends AppTestBase {

	static Settings open(boolean creation) {
		// commit writes synchronously, and the preference must be written before the build because
		// Settings reads it when created.
		MainTest.prefs().edit().putBoolean("showCreationLayout", creation).commit();
		return Robolectric.buildActivity(Settings.class).setup().get();
	}

	/**
	 * Only sets the text; no key event is sent and nothing waits, unlike click.
	 */
	static void type(Settings s, int id, String text) {
		((TextView) s.findViewById(id)).setText(text);
	}

	static void click(Settings s, int id) {
		s.findViewById(id).performClick();
		finishTasks();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Joins title and message with ": ", so an empty-password error reads "Error!: Username and
	 * Password fields must not be empty".
	 */
	static String titleAndMessage() {
		ShadowAlertDialog shadow = shadowOf(dialog());
		return shadow.getTitle() + ": " + shadow.getMessage();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		finishTasks();
	}

	/**
	 * Uses the same password for both fields so the match check passes.
	 */
	static Settings create(String name, String password) {
		Settings s = open(true);
		type(s, R.id.usernameFieldForCreation, name);
		type(s, R.id.passwordFieldForCreation, password);
		type(s, R.id.confirmPasswordFieldForCreation, password);
		click(s, R.id.create);
		return s;
	}

	/** Creates and validates an account through the screens; the country list is then loaded. */
	static Settings validatedAccount(String name) {
		// The first press dismisses the creation info dialog, after which the validation form
		// already holds the new name and password, so validate needs no typing; the second press
		// dismisses the validation dialog.
		Settings s = create(name, "secret");
		press(AlertDialog.BUTTON_NEUTRAL);
		click(s, R.id.validate);
		press(AlertDialog.BUTTON_NEUTRAL);
		return s;
	}

	@Test
	public void createChecksTheFormThenCreatesTheAccount() {
		Settings s = open(true);
		assertEquals(View.VISIBLE, s.findViewById(R.id.creationLayout).getVisibility());
		type(s, R.id.usernameFieldForCreation, "ann");
		click(s, R.id.create);
		// The form is checked in order: empty fields first, then mismatched passwords, then the
		// server's 600 reply.
		assertEquals("Error!: Username and Password fields must not be empty", titleAndMessage());
		type(s, R.id.passwordFieldForCreation, "one");
		type(s, R.id.confirmPasswordFieldForCreation, "two");
		click(s, R.id.create);
		assertEquals("Error!: Passwords do not match.", titleAndMessage());

		type(s, R.id.confirmPasswordFieldForCreation, "one");
		click(s, R.id.create);
		assertTrue(titleAndMessage(), titleAndMessage().startsWith("Info Code: 600"));
		press(AlertDialog.BUTTON_NEUTRAL);
		// Dismissing the 600 info switches to the validation form, prefilled with the new name and
		// password and with the name stored in preferences.
		assertEquals(View.GONE, s.findViewById(R.id.creationLayout).getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.validationLayout).getVisibility());
		assertEquals("ann", ((TextView) s.findViewById(R.id.usernameField)).getText().toString());
		assertEquals("one", ((TextView) s.findViewById(R.id.passwordField)).getText().toString());
		assertEquals("ann", MainTest.prefs().getString("username", ""));
	}

	@Test
	public void creatingAnExistingAccountOffersToResendTheEmail() {
		create("bob", "pw");
		press(AlertDialog.BUTTON_NEUTRAL);
		Settings s = create("bob", "pw");
		// A second create of the same name yields 610; the positive button asks for the email
		// again, giving 630, and the account is still stored as the current one.
		assertTrue(titleAndMessage(), titleAndMessage().startsWith("Info Code: 610"));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(titleAndMessage(), titleAndMessage().startsWith("630"));
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(View.VISIBLE, s.findViewById(R.id.validationLayout).getVisibility());
		assertEquals("bob", Globals.username);
		assertEquals("bob", MainTest.prefs().getString("username", ""));
	}

	@Test
	public void validateAcceptsOnlyTheRightPasswordAndThenLoadsTheCountries() {
		create("cy", "right");
		press(AlertDialog.BUTTON_NEUTRAL);
		Settings s = open(false);
		click(s, R.id.update);
		// Update is refused before validation with its own dialog title.
		assertEquals("Validation Required: You must validate your account first", titleAndMessage());
		type(s, R.id.usernameField, "");
		click(s, R.id.validate);
		assertEquals("Error!: Username and Password fields must not be empty", titleAndMessage());

		type(s, R.id.usernameField, "cy");
		type(s, R.id.passwordField, "wrong");
		click(s, R.id.validate);
		// A wrong password yields 660 and leaves the account unvalidated in Globals and
		// preferences, with no countries stored and the database helper's cursor closed.
		assertTrue(titleAndMessage(), titleAndMessage().startsWith("Info Code: 660"));
		press(AlertDialog.BUTTON_NEUTRAL);
		assertFalse(Globals.validated);
		assertFalse(MainTest.prefs().getBoolean("validated", true));
		assertEquals(0, Globals.dbHelper.getCountriesCount());
		assertTrue(((Cursor) ReflectionHelpers.getField(Globals.dbHelper, "cursor")).isClosed());

		type(s, R.id.passwordField, "right");
		click(s, R.id.validate);
		// The right password yields 650, stores the validated flag and loads six countries with
		// the United States first.
		assertTrue(titleAndMessage(), titleAndMessage().startsWith("Info Code: 650"));
		press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(Globals.validated);
		assertTrue(MainTest.prefs().getBoolean("validated", false));
		ArrayList<Country> countries = Globals.dbHelper.getCountriesList();
		assertEquals("United States", countries.get(0).countryName);
		assertEquals(6, countries.size());
		String date = ((TextView) s.findViewById(R.id.date)).getText().toString();
		// The update time is shown as year/month/day with a 12-hour time and AM or PM, and the
		// same text is stored as "dateUpdated".
		assertTrue(date, date.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d [AP]M"));
		assertEquals(date, MainTest.prefs().getString("dateUpdated", ""));
	}

	@Test
	public void closingSettingsBeforeTheReplyDropsIt() {
		// The account "eve" is never created; the reply to validate is held and the screen closed
		// before it arrives.
		ActivityController<Settings> s = Robolectric.buildActivity(Settings.class).setup();
		type(s.get(), R.id.usernameField, "eve");
		type(s.get(), R.id.passwordField, "pw");
		List<Runnable> held = holdTasks();
		s.get().findViewById(R.id.validate).performClick();
		closeBeforeTheReply(s, held);
	}

	@Test
	public void updateWithTheServerUnreachableShowsTheError() {
		Settings s = validatedAccount("dee");
		// Port 1 on loopback makes the request fail; finally restores the server address even if
		// the click throws, so later tests still reach it.
		System.setProperty("ci.api.url", "http://127.0.0.1:1/cixmlapi/query.aspx");
		try {
			click(s, R.id.update);
		} finally {
			System.setProperty("ci.api.url", api.url());
		}
		// A failed update shows error 0 and keeps the six countries loaded before it.
		assertEquals("Error Code: 0: Unable to fetch data.", titleAndMessage());
		assertEquals(6, Globals.dbHelper.getCountriesCount());
	}

	@Test
	public void tutorialCopiesThePdfAndOpensIt() throws Exception {
		Settings s = open(false);
		s.findViewById(R.id.btn_tutorial).performClick();
		// The tutorial asset is copied byte for byte to the CI-Mobile folder under
		// SDCardMgr.SDCARD_DIR.
		File pdf = new File(SDCardMgr.SDCARD_DIR + "/CI-Mobile/cimobile.pdf");
		try (InputStream asset = s.getAssets().open("cimobile.pdf")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(pdf.toPath()));
		}
		// It is then opened with a view intent typed application/pdf and pointing at the copied
		// file.
		Intent view = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(pdf), view.getData());
	}

	@Test
	public void emailTellsAFriend() {
		Settings s = open(false);
		// Email starts a send intent whose text contains the invitation line.
		s.findViewById(R.id.email).performClick();
		Intent send = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Check out this application"));
	}
}
