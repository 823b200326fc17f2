/*
 * Shows every saved item in a list, with its name and HTS code on each row, backed by the items
 * field. onResume refills that field from the shared DBHelper each time the screen comes back, and
 * the adapter reads it directly. Tapping a row passes that item's database id to SelectedItem, and
 * the add button starts AddItem.
 */
package ci.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import ci.mobile.db.DBHelper;

import java.util.ArrayList;

/**
 * Lists the saved items; a row opens it, the add button starts a new one.
 */
public class Items extends Activity implements View.OnClickListener {

	ArrayList<Item> items = new ArrayList<Item>();
	ItemsAdapter adapter;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.items);

		// The helper is kept in Globals, where onResume reads it; onCreate always runs before
		// onResume, so it is set in time.
		Globals.dbHelper = DBHelper.getInstance(getApplicationContext());

		Button add = (Button) findViewById(R.id.add);
		add.setOnClickListener(this);

		adapter = new ItemsAdapter();
		ListView itemsList = (ListView) findViewById(R.id.list);
		itemsList.setAdapter(adapter);
	}

	// Reloaded on every return, so items added, edited or deleted elsewhere show at once.
	protected void onResume() {
		super.onResume();
		// The adapter reads this field through the outer class, so replacing the list and
		// notifying is enough; a tapped position indexes this same list.
		items = Globals.dbHelper.getItemsList();
		adapter.notifyDataSetChanged();
	}

	public void onClick(View v) {
		startActivity(new Intent(this, AddItem.class));
	}

	public void itemSelected(int position) {
		Intent i = new Intent(this, SelectedItem.class);
		// The database id is passed rather than the position, so the opened screen looks the item
		// up itself.
		i.putExtra("id", items.get(position).id);
		startActivity(i);
	}

	public class ItemsAdapter extends BaseAdapter {

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row keeps its ViewHolder as its tag, so the two lookups run only when a
			// row is first inflated.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.items_row, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.hts = (TextView) convertView.findViewById(R.id.hts);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.name.setText(items.get(position).name);
			holder.hts.setText(items.get(position).hts);

			// The listener is replaced on every bind because a recycled row may now show a
			// different position.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					itemSelected(position);
				}
			});
			return convertView;
		}

		class ViewHolder {
			public TextView name, hts;
		}
	}
}
