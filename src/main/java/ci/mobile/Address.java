package ci.mobile;

/**
 * One address of a denied party.
 */
public class Address {

	/**
	 * Fields start as empty strings, so joined address text never shows null.
	 */
	public String address = "";
	public String city = "";
	public String state_province = "";
	public String postal_code = "";
	public String country = "";
	public String date_added = "";
}
