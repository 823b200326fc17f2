/*
 * Holds an error's code and description text, both defaulting to empty strings.
 */
package ci.mobile;

public class ErrorMessage {

	public String code = "";
	public String description = "";
	
	public ErrorMessage() {
	}
}
