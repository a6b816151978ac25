// A stand-in for the in-app billing inventory: the purchases the store holds for this user, by SKU.
package de.sysato.wetterpro.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
	private final Map<String, Purchase> purchases;

	Inventory(Map<String, Purchase> purchases)
	{
		this.purchases = new HashMap<String, Purchase>(purchases);
	}

	/** The purchase of the SKU, or null when the user holds none. */
	public Purchase getPurchase(String sku)
	{
		return purchases.get(sku);
	}
}
