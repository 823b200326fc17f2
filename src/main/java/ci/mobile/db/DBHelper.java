/*
 * Gives the app one shared handle on a prebuilt SQLite file shipped in the app's assets, and reads
 * and writes its items, filter names and countries tables. On first construction it lets
 * SQLiteOpenHelper create the file, copies the asset over it once (guarded by a shared-preferences
 * flag), then reopens the file read-write into the database field that every data method uses.
 * Reads turn cursor rows into Item or Country objects, catch SQLiteException and report failure as
 * null, or -1 for the count. Writes use ContentValues inside a transaction, and the list-replacing
 * methods first empty the table and VACUUM before inserting each entry. Every read reuses the
 * shared query and cursor fields instead of locals.
 */
package ci.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;

import ci.mobile.Country;
import ci.mobile.Item;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DBHelper {

    /**
     * Directory of the database file with a trailing slash, so appending DATABASE_NAME gives the
     * full path used for copying and opening.
     */
    private final String DATABASE_PATH;
    private final String DATABASE_NAME = "CiMobile.sqlite";
    private static final int DATABASE_VERSION = 1;
    private Context context = null;
    private SQLiteDatabase database = null;
    OpenHelper openHelper = null;
    
    /**
     * Shared by every read method; each call replaces both before use.
     */
    StringBuilder query = null;
    Cursor cursor = null;
    
    /**
     * Table names concatenated straight into the SQL strings below.
     */
    String COUNTRIES = "countries";
    String ITEMS = "items";
    String FILTERS = "filter_selection";

    
	/** UTIL METHODS * */

	private DBHelper(Context context){
		this.context = context;
		// The device's database folder, where the helper opens its file.
		DATABASE_PATH = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
		
		// getWritableDatabase makes SQLiteOpenHelper create the file if it is absent, so the
		// database directory exists before the asset copy writes into it.
		openHelper = new OpenHelper(this.context);
		database = openHelper.getWritableDatabase();
		
		try {
			// Order matters: the copy must finish before openDataBase, which replaces the helper's
			// handle in database with one opened on the copied file.
			createDataBase();
			openDataBase();
		} catch (IOException e) {

			e.printStackTrace();
		}

    }
	
	public static DBHelper dbHelper = null;
	/**
	 * Lazily creates the single instance; once it exists, the context passed to later calls is
	 * ignored.
	 */
	public static DBHelper getInstance(Context context) 
	{
		if(dbHelper == null)
		{
			dbHelper = new DBHelper(context);
		}
		return dbHelper;
	}
	
	/**
	 * Fails with SQLException if the file at DATABASE_PATH + DATABASE_NAME cannot be opened
	 * read-write.
	 */
	public void openDataBase() throws SQLException{	 
    	//Open the database
        database = SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
	}
	
	/**
	 * Copies the bundled asset only while the preference flag is false, so a fresh install copies
	 * once and later launches keep the on-device data and its edits.
	 */
	public void createDataBase() throws IOException{
		openHelper.getReadableDatabase();

    	boolean dbExist = getDBAlreadyCopiedToDeviceOnceFlag(context);
    	if(!dbExist){
    		try { 
    			copyDataBase();  
    			// The flag is set only after copyDataBase returns, so a failed copy is retried on
    			// the next launch.
    			setDBAlreadyCopiedToDeviceOnceFlag(context);
    		} 
    		catch (IOException e) { 
    			e.printStackTrace();
    			// Turns a copy failure into an Error, which the constructor's IOException handler
    			// does not catch.
    			throw new Error("Error copying database"); 
    		} 
    	}
    }
	
	private boolean checkDataBase(){
		SQLiteDatabase checkDB = null;
 
		try{
			checkDB = SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
		}
		catch(SQLiteException e){}
 
		if(checkDB != null){
 
			checkDB.close();
 
		}
 
		return checkDB != null ? true : false;
	}
	
	
	/**
	 * Overwrites the file the helper created with the asset's bytes.
	 */
	private void copyDataBase() throws IOException{ 
    	//Open the local db as the input stream 
    	InputStream myInput = context.getAssets().open(DATABASE_NAME); 
    	// Path to the just created empty db 
    	String outFileName = DATABASE_PATH + DATABASE_NAME; 
    	//Open the empty db as the output stream 
    	OutputStream myOutput = new FileOutputStream(outFileName); 
    	//transfer bytes from the inputfile to the outputfile 
    	byte[] buffer = new byte[1024]; 
    	int length; 
    	// read returns -1 at end of stream, which ends the loop; each pass writes only the bytes
    	// actually read, so a final partial chunk of, say, 300 bytes is written as 300, not 1024.
    	while ((length = myInput.read(buffer))>0){ 
    		myOutput.write(buffer, 0, length); 
    	} 
    	//Close the streams 
    	myOutput.flush(); 
    	myOutput.close(); 
    	myInput.close(); 
    }
	
	public void setDBAlreadyCopiedToDeviceOnceFlag(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isDBAlreadyCopiedToDeviceOnce", true);
		// commit writes the flag synchronously, so it is stored before createDataBase returns.
		editor.commit();
	}
	
	// returns the saved flag: true or false
	public boolean getDBAlreadyCopiedToDeviceOnceFlag(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean("isDBAlreadyCopiedToDeviceOnce", false);
	}
	
	/**
	 * Both callbacks are empty because the tables come from the copied asset file, not from SQL
	 * run here; with version 1 fixed, onUpgrade is not reached.
	 */
	private class OpenHelper extends SQLiteOpenHelper {
		
		SQLiteStatement insertStmt;

		public OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			
		}
	}
	
	
	
	/** ITEMS DB METHODS **/
	
	public ArrayList<Item> getItemsList() {
    	// An empty table yields an empty list; null is returned only when a SQLiteException is
    	// caught.
    	ArrayList<Item> itemList = new ArrayList<Item>();
    	try {
    		
    		query = new StringBuilder();
    		query.append("select * from ");
    		query.append(ITEMS);
    		
    		cursor = database.rawQuery(query.toString(), null);
    		if (cursor.moveToFirst()) {
				do {
					Item item = new Item();
					// item_id is read as an int and kept as text, e.g. 42 becomes "42", matching
					// the String id that getItem and updateItem bind.
					item.id =""+cursor.getInt(cursor.getColumnIndex("item_id"));
					item.name = cursor.getString(cursor.getColumnIndex("name"));
					item.category = cursor.getString(cursor.getColumnIndex("category"));
					item.description = cursor.getString(cursor.getColumnIndex("description"));
					item.destination = cursor.getString(cursor.getColumnIndex("destination"));
					item.hts = cursor.getString(cursor.getColumnIndex("hts"));
					item.material = cursor.getString(cursor.getColumnIndex("material"));
					item.shortDescription = cursor.getString(cursor.getColumnIndex("shortDesc"));
					item.photos = cursor.getString(cursor.getColumnIndex("photos"));
					item.recordings = cursor.getString(cursor.getColumnIndex("recordings"));
					item.ruling = cursor.getString(cursor.getColumnIndex("ruling"));

					
					itemList.add(item);
	
		        } while (cursor.moveToNext());
    		}
    		
    		if (cursor!=null && !cursor.isClosed()) {
    			cursor.close();
	        }
		    
    	} catch (SQLiteException e) {
    		e.printStackTrace();
			return null;
    	}
    	return itemList;
    }
	
	public Item getItem(String id){
    	// When no row matches, this Item is returned with its fields left unset rather than null;
    	// null means a SQLiteException was caught.
    	Item item = new Item();
    	try {
    		
    		query = new StringBuilder();
    		query.append("select * from ");
    		query.append(ITEMS);
    		query.append(" where item_id=?");
    		
    		// The id is bound as a parameter, so its text is never spliced into the SQL.
    		cursor = database.rawQuery(query.toString(), new String[]{String.valueOf(id)});
    		if (cursor.moveToFirst()) {
    			item.id =""+cursor.getInt(cursor.getColumnIndex("item_id"));
				item.name = cursor.getString(cursor.getColumnIndex("name"));
				item.category = cursor.getString(cursor.getColumnIndex("category"));
				item.description = cursor.getString(cursor.getColumnIndex("description"));
				item.destination = cursor.getString(cursor.getColumnIndex("destination"));
				item.hts = cursor.getString(cursor.getColumnIndex("hts"));
				item.material = cursor.getString(cursor.getColumnIndex("material"));
				item.shortDescription = cursor.getString(cursor.getColumnIndex("shortDesc"));
				item.photos = cursor.getString(cursor.getColumnIndex("photos"));
				item.recordings = cursor.getString(cursor.getColumnIndex("recordings"));
				item.ruling = cursor.getString(cursor.getColumnIndex("ruling"));
    		}
    		
    		if (cursor!=null && !cursor.isClosed()) {
    			cursor.close();
	        }
		    
    	} catch (SQLiteException e) {
    		e.printStackTrace();
			return null;
    	}
    	return item;
    }
	
	/**
	 * item.id is not written, so the row gets whatever item_id the table gives new rows.
	 */
	public void addItem(Item item) {
		database.beginTransaction();
		try {
			
		    ContentValues values = new ContentValues();
		    values.put("name", item.name);
		    values.put("material", item.material);
		    values.put("hts", item.hts);
		    values.put("shortDesc", item.shortDescription);
		    values.put("description", item.description);
		    values.put("destination", item.destination);
		    values.put("recordings", item.recordings);
		    values.put("photos", item.photos);
		    values.put("category", item.category);
		    values.put("ruling", item.ruling);

		    database.insert(ITEMS, null, values);
		    

			// Marks the transaction for commit only when no exception was thrown; endTransaction
			// in finally then commits, or rolls back when this was skipped.
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			database.endTransaction();
		}
    }
	
	public void updateItem(Item item) {
		database.beginTransaction();
		try {
			
			ContentValues values = new ContentValues();
			
			values.put("name", item.name);
		    values.put("material", item.material);
		    values.put("hts", item.hts);
		    values.put("shortDesc", item.shortDescription);
		    values.put("description", item.description);
		    values.put("destination", item.destination);
		    values.put("recordings", item.recordings);
		    values.put("photos", item.photos);
		    values.put("category", item.category);
		    values.put("ruling", item.ruling);
		    
			// Matches on item.id; if no row has that id, nothing changes and no error is raised.
			database.update(ITEMS, values,"item_id=?", new String[]{item.id});
			
			
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
    }
	
	public void deleteItem(String id) {
		try {
			// VACUUM then rebuilds the file to reclaim freed space; it runs outside any
			// transaction because SQLite rejects VACUUM inside one.
			database.execSQL("DELETE FROM " + ITEMS+" where item_id=?", new Object[]{id});
	        database.execSQL("VACUUM");
	    } catch (SQLiteException e) {
	    	e.printStackTrace();
	    }
    }
	
	/** FILTERS DB METHODS **/
	public ArrayList<String> getFiltersList() {
		
		ArrayList<String> filtersList = new ArrayList<String>();
    	try {
    		
    		query = new StringBuilder();
    		query.append("select * from ");
    		query.append(FILTERS);
    		
    		cursor = database.rawQuery(query.toString(), null);
    		if (cursor.moveToFirst()) {
				do {
					// Only the name column is read from each row.
					filtersList.add(cursor.getString(cursor.getColumnIndex("name")));
		        } while (cursor.moveToNext());
    		}
    		
    		if (cursor!=null && !cursor.isClosed()) {
    			cursor.close();
	        }
		    
    	} catch (SQLiteException e) {
    		e.printStackTrace();
			return null;
    	}
    	return filtersList;
    }
	
	/**
	 * Replaces the stored filter set: the clearing commits on its own before the transaction
	 * starts, so a failed insert rolls back only the inserts. Duplicate strings are inserted as
	 * separate rows, and an empty list just leaves the table empty.
	 */
	public void addFilters(ArrayList<String> filtersList) {
		deleteFiltersList();
		database.beginTransaction();
		try {
			for(String filtersString : filtersList){
				ContentValues values = new ContentValues();
			    values.put("name", filtersString);
				database.insert(FILTERS, null, values);
			}
			
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			database.endTransaction();
		}
    }
	
	public void deleteFiltersList() {
		try {
			database.execSQL("DELETE FROM " + FILTERS);
	        database.execSQL("VACUUM");
	    } catch (SQLiteException e) {
	    	e.printStackTrace();
	    }
    }
	
	
	/** COUNTRIES DB METHODS **/
	public int getCountriesCount() {
		// Stays -1 when the query throws, so callers can tell failure from an empty table's 0.
		int count = -1;
		try {
    		query = new StringBuilder();
    		query.append("select * from ");
    		query.append(COUNTRIES);
    		
    		cursor = database.rawQuery(query.toString(), null);
    		// Counts by loading every row of the table into the cursor.
    		count = cursor.getCount();
    		cursor.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return count;
	}
	
	public Country getCountry(String id) {
    	// Stays null when no row matches or the query throws; only the first matching row is used.
    	Country country = null;
    	try {
    		
    		query = new StringBuilder();
    		query.append("select * from ");
    		query.append(COUNTRIES);
    		query.append(" where country_id=?");
    		
    		cursor = database.rawQuery(query.toString(), new String[]{String.valueOf(id)});
    		if (cursor.moveToFirst()) {
					country = new Country();
					country.countryName = cursor.getString(cursor.getColumnIndex("country_name"));
					country.countryId = cursor.getString(cursor.getColumnIndex("country_id"));
					country.countryCd = cursor.getString(cursor.getColumnIndex("country_cd"));
					country.tariffCountryId = cursor.getString(cursor.getColumnIndex("tariff_country_id"));
					country.tariffCountryCd = cursor.getString(cursor.getColumnIndex("tariff_country_cd"));
    		}
    		
    		if (cursor!=null && !cursor.isClosed()) {
    			cursor.close();
	        }
		    
    	} catch (SQLiteException e) {
    		e.printStackTrace();
    	}
    	return country;
    }
	
	
	public ArrayList<Country> getCountriesList() {
    	ArrayList<Country> countryList = new ArrayList<Country>();
    	try {
    		
    		query = new StringBuilder();
    		query.append("select * from ");
    		query.append(COUNTRIES);
    		
    		cursor = database.rawQuery(query.toString(), null);
    		if (cursor.moveToFirst()) {
    			// Each row adds one element, so i always equals the list size and add(i, ...)
    			// appends, while a "United States" row (leading or trailing spaces ignored) goes
    			// to the front. For rows A, United States, B: [A], then [United States, A], then
    			// [United States, A, B].
    			int i = 0;
				do {
					Country country = new Country();
					country.countryName = cursor.getString(cursor.getColumnIndex("country_name"));
					country.countryId = cursor.getString(cursor.getColumnIndex("country_id"));
					country.countryCd = cursor.getString(cursor.getColumnIndex("country_cd"));
					country.tariffCountryId = cursor.getString(cursor.getColumnIndex("tariff_country_id"));
					country.tariffCountryCd = cursor.getString(cursor.getColumnIndex("tariff_country_cd"));
					if(country.countryName.trim().equals("United States"))
						countryList.add(0,country);
					else
						countryList.add(i, country);
					
					i++;
		        } while (cursor.moveToNext());
    		}
    		
    		if (cursor!=null && !cursor.isClosed()) {
    			cursor.close();
	        }
		    
    	} catch (SQLiteException e) {
    		e.printStackTrace();
			return null;
    	}
    	return countryList;
    }
	
	/**
	 * Returns every row whose country_id matches, in cursor order, without moving any row to the
	 * front.
	 */
	public ArrayList<Country> getCountriesList(String id) {
    	ArrayList<Country> countryList = new ArrayList<Country>();
    	try {
    		
    		query = new StringBuilder();
    		query.append("select * from ");
    		query.append(COUNTRIES);
    		query.append(" where country_id=?");
    		
    		cursor = database.rawQuery(query.toString(), new String[]{String.valueOf(id)});
    		if (cursor.moveToFirst()) {
				do {
					Country country = new Country();
					country.countryName = cursor.getString(cursor.getColumnIndex("country_name"));
					country.countryId = cursor.getString(cursor.getColumnIndex("country_id"));
					country.countryCd = cursor.getString(cursor.getColumnIndex("country_cd"));
					country.tariffCountryId = cursor.getString(cursor.getColumnIndex("tariff_country_id"));
					country.tariffCountryCd = cursor.getString(cursor.getColumnIndex("tariff_country_cd"));
					
					countryList.add(country);
	
		        } while (cursor.moveToNext());
    		}
    		
    		if (cursor!=null && !cursor.isClosed()) {
    			cursor.close();
	        }
		    
    	} catch (SQLiteException e) {
    		e.printStackTrace();
			return null;
    	}
    	return countryList;
    }
	
	/**
	 * Replaces the whole table with the given list; the delete and VACUUM commit before the
	 * transaction begins, so they are not undone if an insert fails.
	 */
	public void updateCountriesList(ArrayList<Country> countryList) {
		deleteCountriesList();
		database.beginTransaction();
		try {
			
			
			for(Country country : countryList){
				ContentValues values = new ContentValues();
				values.put("country_name", country.countryName);
			    values.put("country_id", country.countryId);
			    values.put("country_cd", country.countryCd);
			    values.put("tariff_country_id", country.tariffCountryId);
			    values.put("tariff_country_cd", country.tariffCountryCd);
				database.insert(COUNTRIES, null, values);
			}
			
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			database.endTransaction();
		}
    }
	
	/**
	 * Used by updateCountriesList before it inserts; clears every row and then compacts the file.
	 */
	public void deleteCountriesList() {
		try {
			database.execSQL("DELETE FROM " + COUNTRIES);
	        database.execSQL("VACUUM");
	    } catch (SQLiteException e) {
	    	e.printStackTrace();
	    }
    }
	

}
