/*
 * Maps each SKU to its owned Purchase and is filled by IabHelper's query. Adding a purchase whose
 * SKU is already present replaces the earlier one, so each SKU holds at most one purchase.
 */
package com.selratra.payment.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases, by SKU.
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
	public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
	public void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
	public void erasePurchase(String sku) { mPurchaseMap.remove(sku); }
}
