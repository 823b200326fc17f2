package ci.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import ciapi.CiXmlApi;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android would, against the API stand-in on this machine, and prints what the
 * first screen shows. Run with: mvn -B -q test -Dtest=Start. It asserts nothing and is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		// Port 0 lets the system pick a free port, and url() then reports the port actually bound.
		CiXmlApi api = CiXmlApi.start(0);
		// Set before the activity is built, so it is already in place when the activity's first
		// lifecycle calls run.
		System.setProperty("ci.api.url", api.url());
		try {
			Main main = Robolectric.buildActivity(Main.class).setup().get();
			System.out.println("CI Mobile, API at " + api.url());
			// Reads the shadow's private tabSpecs field by reflection, because TabHost itself does
			// not list its specs.
			List<TabHost.TabSpec> tabs = ReflectionHelpers.getField(shadowOf(main.getTabHost()), "tabSpecs");
			StringBuilder line = new StringBuilder("Tabs:");
			for (TabHost.TabSpec tab : tabs) {
				line.append(" [").append(shadowOf(tab).getIndicatorLabel()).append(" -> ")
						.append(shadowOf(tab).getContentAsIntent().getComponent().getShortClassName()).append("]");
			}
			System.out.println(line);
			System.out.println("Current tab: " + main.getTabHost().getCurrentTabTag());
			Dialog dialog = ShadowDialog.getLatestDialog();
			// getLatestDialog gives null when no dialog was ever shown, and isShowing skips one
			// that was already dismissed.
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Dialog: " + ((TextView) dialog.findViewById(R.id.TextView01)).getText());
				System.out.println("  buttons: [" + ((Button) dialog.findViewById(R.id.create)).getText() + "] ["
						+ ((Button) dialog.findViewById(R.id.validate)).getText() + "] ["
						+ ((Button) dialog.findViewById(R.id.skip)).getText() + "]");
			}
		} finally {
			// Done in finally so the port is released even when setup throws.
			api.stop();
		}
	}
}
