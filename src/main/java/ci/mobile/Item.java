/*
 * Holds one item's descriptive text fields, an optional bitmap with an imageSet flag that starts
 * false, and an id string.
 */
package ci.mobile;

import android.graphics.Bitmap;

public class Item {
	
	public String name;
	public String description;
	public String shortDescription;
	
	public String hts;
	
	public String category;
	public String material;
	public String destination;
	
	public String ruling;
	public String photos;
	public String recordings;

	
	public Bitmap b;
	public boolean imageSet = false;
	public String id;
	
	public Item() {
	}

}
