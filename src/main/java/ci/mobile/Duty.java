/*
 * Holds a duty's name and calculation fields as text, all defaulting to empty.
 */
package ci.mobile;

public class Duty {

	public String name = "";
	public String tariffCalc = "";
	public String calcBase = "";
}
