package com.android.slidingmenu.model;

/**
 * A pack of likes or a gold plan of the store.
 */
public class CreditProduct {

	public int id;
	public int imageResource;
	public String title;
	public String subtitle;
	public String counter;
	public String price;

	public CreditProduct(int id, int imageResource, String title, String subtitle, String counter, String price) {
		this.id = id;
		this.imageResource = imageResource;
		this.title = title;
		this.subtitle = subtitle;
		this.counter = counter;
		this.price = price;
	}
}
