package ci.mobile;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;

/**
 * The launcher: one tab per screen. Until an account is validated, a first-run dialog offers to
 * create or validate one in Settings.
 */
public class Main extends TabActivity implements View.OnClickListener {

	Dialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab);

		TabHost tabHost = getTabHost();
		// Tabs show in the order added; Items is first and opens by default.
		tabHost.addTab(tabHost.newTabSpec("items").setIndicator("Items").setContent(new Intent(this, Items.class)));
		tabHost.addTab(tabHost.newTabSpec("tariffs").setIndicator("Tariffs").setContent(new Intent(this, Tariffs.class)));
		tabHost.addTab(tabHost.newTabSpec("rulings").setIndicator("Rulings").setContent(new Intent(this, Rulings.class)));
		tabHost.addTab(tabHost.newTabSpec("dpl").setIndicator("DPL").setContent(new Intent(this, DPLList.class)));
		tabHost.addTab(tabHost.newTabSpec("settings").setIndicator("Settings").setContent(new Intent(this, Settings.class)));

		// The account saved by Settings stays validated across starts.
		SharedPreferences prefs = getSharedPreferences("preferences", MODE_PRIVATE);
		Globals.validated = prefs.getBoolean("validated", false);
		Globals.username = prefs.getString("username", "");
		Globals.password = prefs.getString("password", "");

		// Skip leaves the account unvalidated, so this dialog comes back on the next start.
		if (!Globals.validated) {
			dialog = new Dialog(this);
			dialog.setTitle(R.string.app_name);
			dialog.setContentView(R.layout.dialog);
			((Button) dialog.findViewById(R.id.create)).setOnClickListener(this);
			((Button) dialog.findViewById(R.id.validate)).setOnClickListener(this);
			((Button) dialog.findViewById(R.id.skip)).setOnClickListener(this);
			dialog.show();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create:
		case R.id.validate:
			// Settings reads this when it is created: the creation form for Create, the validation form for Validate.
			getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean("showCreationLayout", v.getId() == R.id.create).commit();
			// The flag is committed before the switch, because the switch may be what creates
			// Settings.
			getTabHost().setCurrentTabByTag("settings");
			break;
		}
		// Every button closes the dialog; Skip does nothing else.
		dialog.dismiss();
	}
}
