package com.torrenix.panoptic.iab;

/**
 * A store catalogue entry, read and written by Gson. The price is in micro-units (1990000 is 1.99).
 */
public class Product {
	public String sku;
	public String name;
	public String sdescription;
	public String ldescription;
	public long price;
	public String icon;
}
