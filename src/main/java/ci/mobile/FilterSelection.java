/*
 * Lets the user check, uncheck and add text filters, then publishes the checked ones. Filters load
 * from DBHelper on create as strings that end in "<::check::>" or "<::uncheck::>", and that marker
 * is the only record of their state. Tapping a row flips the marker through setCheck, and the
 * inline add panel appends a new unchecked entry. onPause writes the whole list back with
 * addFilters, and Done joins the checked names with ", " into Globals.filtersText before
 * finishing.
 */
package ci.mobile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ci.mobile.db.DBHelper;

import java.util.ArrayList;

public class FilterSelection extends Activity implements View.OnClickListener {

	FiltersAdapter adapter;
	ArrayList<String> filters;
	ListView filtersList;
	
	RelativeLayout addFilterLayout;
	EditText filterField;

	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_selection);
       
        // Stores the shared helper instance globally so other screens use the same database
        // object.
        Globals.dbHelper = DBHelper.getInstance(getApplicationContext());
        
        filters = Globals.dbHelper.getFiltersList();
        
        Button done = (Button) findViewById(R.id.done);
        done.setOnClickListener(this);

        Button add = (Button) findViewById(R.id.add);
        add.setOnClickListener(this);
        
        Button addFilterCancel = (Button) findViewById(R.id.addFilterCancel);
        addFilterCancel.setOnClickListener(this);
        
        Button addFilterOk = (Button) findViewById(R.id.addFilterDone);
        addFilterOk.setOnClickListener(this);
               
        filterField = (EditText) findViewById(R.id.filterField);
        
        filtersList = (ListView) findViewById(R.id.list);
       
        adapter = new FiltersAdapter();
        filtersList.setAdapter(adapter);
        
        addFilterLayout = (RelativeLayout) findViewById(R.id.addFilterLayout);
        addFilterLayout.setVisibility(View.GONE);
     
    }
	
	public void onPause() {
		super.onPause();
		
		// Saves on every pause, including the one that follows Done's finish, so added entries and
		// check states persist.
		Globals.dbHelper.addFilters(filters);
	}
	
	public void setCheck(int position) {
    	String filter = filters.get(position);
    	
    	// For example, "Steel<::uncheck::>" becomes "Steel<::check::>" and back again; replace
    	// changes every occurrence of the marker, not only the suffix.
    	if (filter.endsWith("<::check::>")) {
    		filter = filter.replace("<::check::>", "<::uncheck::>");
    	}
    	else {
    		filter = filter.replace("<::uncheck::>", "<::check::>");
    	}
    	
    	filters.set(position, filter);

    	adapter.notifyDataSetChanged();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.done:
			
			// Get checked filters
			String checked = "";
			// With "A<::check::>", "B<::uncheck::>" and "C<::check::>", this builds ", A, C" and
			// then stores "A, C"; with nothing checked, it stores an empty string.
			for (int i = 0; i < filters.size(); i++) {
				if (filters.get(i).endsWith("<::check::>")) {
					// Builds ", a, b"; the check below removes the leading ", ", giving "a, b".
					checked = checked + ", " + filters.get(i).replace("<::check::>", "");
				}
			}
			
			if (checked.startsWith(", "))
				checked = checked.substring(2);
			
			Globals.filtersText = checked;
			
			finish();
			
			break;
		case R.id.add:
			
			addFilterLayout.setVisibility(View.VISIBLE);
			break;
			
		case R.id.addFilterCancel:
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(filterField.getWindowToken(), 0);
			
			addFilterLayout.setVisibility(View.GONE);
			
			break;
		case R.id.addFilterDone:
			
			imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(filterField.getWindowToken(), 0);
			
			addFilterLayout.setVisibility(View.GONE);
			// Empty text is still added as an entry, and the field is not cleared, so reopening
			// the panel shows the last text typed.
			filters.add(filterField.getText().toString() + "<::uncheck::>");
			adapter.notifyDataSetChanged();
			break;
		}
	}
    
    public class FiltersAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return filters.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		class ViewHolder {
			  public TextView title;
			  public Button check;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
			convertView = newView(position, parent);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.check = (Button) convertView.findViewById(R.id.check);
			convertView.setTag(holder);
			} else {
			holder = (ViewHolder) convertView.getTag();
			}
			
			// The checkmark button shows the marker's state, and both markers are then stripped so
			// only the name is displayed.
			String filter = filters.get(position);
			
			if (filter.endsWith("<::check::>")) {
				holder.check.setVisibility(View.VISIBLE);
			}
			else {
				holder.check.setVisibility(View.GONE);
			}
			
			filter = filter.replace("<::check::>", "");
			filter = filter.replace("<::uncheck::>", "");
			
			holder.title.setText(filter);
			     
			// Tapping anywhere on the row toggles that position and redraws the list.
			convertView.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	setCheck(position);	        	
		        }
	      });
       
			return convertView;
		}
		
		private View newView(final int position, ViewGroup parent) {
			   return (getLayoutInflater().inflate(R.layout.filters_row, parent, false));
		}
    }
}
