package com.torrenix.panoptic.iab;

/**
 * A purchase with its token, kept until the backend has taken it and billing can finish it.
 */
public class PurchaseResult {
	public String token;
	public Purchase purchase;

	public PurchaseResult token(String token) {
		this.token = token;
		return this;
	}

	public PurchaseResult purchase(Purchase purchase) {
		this.purchase = purchase;
		return this;
	}
}
