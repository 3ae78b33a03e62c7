package com.torrenix.panoptic.iab;

/**
 * The purchase data JSON that billing hands over for a bought SKU, read by Gson.
 */
public class Purchase {
	public String orderId;
	public String productId;
	public String purchaseToken;
}
