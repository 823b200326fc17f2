/*
 * Static state shared by all screens: the database helper, current selections, the filter text,
 * and the credentials with the validated flag that DPLList checks before searching.
 */
package ci.mobile;

import ci.mobile.db.DBHelper;

public class Globals {

	public static DBHelper dbHelper;
	
	public static Country selectedCountry = null;
	
	public static String hsNumber = "";
	
	public static Ruling ruling;
	
	public static String rulingNumber = "";
	
	public static GTSearchResult gtResult;
	
	public static String filtersText = "";
	
	public static boolean useItemSelected = false;
	
	public static String username = "";
	public static String password = "";
	
	public static boolean validated = false;
}
