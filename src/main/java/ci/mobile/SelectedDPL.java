/*
 * Fills the detail screen from the static dpl once, in onCreate: the party's fields go into fixed
 * TextViews, then one inflated row per address is appended to a LinearLayout. Done closes the
 * screen.
 */
package ci.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the party that DPLList put in the static field dpl, with one row per address.
 */
public class SelectedDPL extends Activity implements View.OnClickListener {

	/**
	 * Must be set before the screen starts; nothing here clears it afterwards.
	 */
	public static DPL dpl;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selected_dpl);

		((TextView) findViewById(R.id.name)).setText(dpl.party_name);
		((TextView) findViewById(R.id.type)).setText(dpl.party_type);
		((TextView) findViewById(R.id.effective)).setText(dpl.effective_date);
		((TextView) findViewById(R.id.expiry)).setText(dpl.expiration_date);
		((TextView) findViewById(R.id.source)).setText(dpl.source_desc);

		LinearLayout addresses = (LinearLayout) findViewById(R.id.LinearLayout01);
		for (Address ad : dpl.party_addresses) {
			// Inflated against the parent for its layout parameters but not attached, because
			// addView attaches it below.
			View row = getLayoutInflater().inflate(R.layout.address_row, addresses, false);
			((TextView) row.findViewById(R.id.address)).setText(ad.address + "\n" + ad.city + ", " + ad.state_province + " "
					+ ad.postal_code + "\n" + ad.country + "\nAdded: " + ad.date_added);
			addresses.addView(row);
		}

		Button done = (Button) findViewById(R.id.done);
		done.setOnClickListener(this);
	}

	public void onClick(View v) {
		finish();
	}
}
