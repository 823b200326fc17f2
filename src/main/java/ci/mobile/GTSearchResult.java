/*
 * Holds one search hit's code, descriptions and child count, defaulting to empty and zero.
 */
package ci.mobile;

public class GTSearchResult {
	
	public String hsCode = "";
	public String hsDesc = "";
	public String desc = "";
	public int children = 0;
	
	public GTSearchResult() {
	}

}
