/*
 * Plain holder for one search result: its number and title, both starting empty.
 */
package ci.mobile;

public class Ruling {
	public String rulingNumber="";
	public String rulingTitle="";
}
