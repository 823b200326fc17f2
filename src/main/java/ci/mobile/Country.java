package ci.mobile;

/**
 * One row of the countries table; countryId is the country's own id, tariffCountryId the tariff
 * it is looked up in.
 */
public class Country {

	/**
	 * All fields start as empty strings, never null.
	 */
	public String countryName = "";
	public String countryId = "";
	public String countryCd = "";
	public String tariffCountryId = "";
	public String tariffCountryCd = "";
}
