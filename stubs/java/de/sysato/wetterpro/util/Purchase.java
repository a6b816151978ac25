// A stand-in for a purchase record of in-app billing: the SKU, its Play purchase state and the developer payload.
package de.sysato.wetterpro.util;

/**
 * One purchase as the store keeps it. Purchase state 0 is purchased, 1 cancelled, 2 refunded.
 */
public class Purchase
{
	private final String sku;
	private final int purchaseState;
	private final String developerPayload;

	/**
	 * The Google sample parses purchase JSON and a signature here instead.
	 */
	public Purchase(String sku, int purchaseState, String developerPayload)
	{
		this.sku = sku;
		this.purchaseState = purchaseState;
		this.developerPayload = developerPayload;
	}

	public String getSku()
	{
		return sku;
	}

	public int getPurchaseState()
	{
		return purchaseState;
	}

	public String getDeveloperPayload()
	{
		return developerPayload;
	}
}
