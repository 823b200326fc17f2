package ci.mobile;

import java.util.ArrayList;

/**
 * One denied party search result with its addresses.
 */
public class DPL {

	public String party_name = "";
	public String party_type = "";
	public String expiration_date = "";
	public String effective_date = "";
	public String source_desc = "";
	/**
	 * Starts empty, so a party without addresses shows no address rows.
	 */
	public ArrayList<Address> party_addresses = new ArrayList<Address>();
}
