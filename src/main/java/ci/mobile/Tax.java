/*
 * Holds one tax's fields as text, each starting empty rather than null.
 */
package ci.mobile;

public class Tax {

	public String 	name = "",
					type = "",
					min = "",
					max = "",
					calc = "",
					calcBase = "",
					formula = "",
					notes = "";
}
