// A stand-in for the Google Play in-app billing helper: no store can be reached here, so it answers unpaid unless a test sets the store's answers.
package de.sysato.wetterpro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Billing as the app sees it. Answers arrive later on the main thread, as the store's would.
 * The store keeps the user's purchases by SKU: empty (unpaid) until a test calls {@link #setStore};
 * in a purchase flow the buyer cancels until a test calls {@link #setBuyerPays}.
 */
public class IabHelper
{
	/** Play response codes used here. */
	static final int RESPONSE_OK = 0;
	static final int RESPONSE_USER_CANCELED = 1;
	static final int RESPONSE_ITEM_ALREADY_OWNED = 7;

	private static final String TAG = "IabHelper";

	private static final Map<String, Purchase> store = new HashMap<String, Purchase>();
	private static boolean buyerPays = false;

	private final Handler handler;
	private boolean debugLogging = false;
	private boolean disposed = false;

	// the purchase flow waiting for its activity result
	private OnIabPurchaseFinishedListener pendingListener;
	private int pendingRequestCode;
	private String pendingSku;
	private String pendingPayload;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * @param base64PublicKey key to verify purchase signatures with; purchases here carry no signature
	 */
	public IabHelper(Context ctx, String base64PublicKey)
	{
		// The key goes unused here; the Google sample helper keeps it to verify purchase
		// signatures.
		handler = new Handler(ctx.getMainLooper());
	}

	/** For tests: the purchases the store holds for this user from now on; none means unpaid. */
	public static synchronized void setStore(Purchase... purchases)
	{
		store.clear();
		for(Purchase p : purchases)
		{
			store.put(p.getSku(), p);
		}
	}

	/** For tests: whether the buyer pays in the purchase flows from now on (else the buyer cancels). */
	public static synchronized void setBuyerPays(boolean pays)
	{
		buyerPays = pays;
	}

	public void enableDebugLogging(boolean enable)
	{
		debugLogging = enable;
	}

	private void logDebug(String msg)
	{
		if(debugLogging)
		{
			Log.d(TAG, msg);
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		logDebug("Starting in-app billing setup.");
		post(new Runnable()
		{
			public void run()
			{
				// Setup always succeeds here; the Google sample helper answers billing unavailable
				// when it cannot bind the Play service.
				listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		logDebug("Querying inventory.");
		post(new Runnable()
		{
			public void run()
			{
				Inventory inv;
				synchronized(IabHelper.class)
				{
					inv = new Inventory(store);
				}
				listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	/**
	 * Starts buying the SKU. For an SKU the store holds as purchased the flow ends with "already
	 * owned"; otherwise the store's purchase screen (none here, so act starts nothing) answers with
	 * the buyer's choice as the activity result of requestCode, which {@link #handleActivityResult}
	 * turns into the listener's answer.
	 */
	public void launchPurchaseFlow(Activity act, final String sku, final int requestCode,
			final OnIabPurchaseFinishedListener listener, final String extraData)
	{
		logDebug("Launching purchase flow for " + sku);
		final Purchase held;
		final boolean pays;
		synchronized(IabHelper.class)
		{
			held = store.get(sku);
			pays = buyerPays;
		}
		if(held != null && held.getPurchaseState() == 0)
		{
			post(new Runnable()
			{
				public void run()
				{
					listener.onIabPurchaseFinished(new IabResult(RESPONSE_ITEM_ALREADY_OWNED, "Item Already Owned"), null);
				}
			});
			return;
		}

		pendingListener = listener;
		pendingRequestCode = requestCode;
		pendingSku = sku;
		pendingPayload = extraData;
		post(new Runnable()
		{
			public void run()
			{
				handleActivityResult(requestCode, pays ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
			}
		});
	}

	/**
	 * Ends the waiting purchase flow if requestCode is its request code.
	 * @return true if the result belonged to the purchase flow
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(pendingListener == null || requestCode != pendingRequestCode)
		{
			return false;
		}
		OnIabPurchaseFinishedListener listener = pendingListener;
		pendingListener = null;
		logDebug("Purchase flow result: " + resultCode);

		// Here any result but OK counts as a cancel with code 1; the Google sample helper reports
		// its own code -1005 for a cancel.
		if(resultCode != Activity.RESULT_OK)
		{
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_USER_CANCELED, "User canceled."), null);
			return true;
		}
		// data is never read here; the Google sample helper reports a bad response for null data
		// and otherwise parses the purchase from it.
		Purchase purchase = new Purchase(pendingSku, 0, pendingPayload);
		synchronized(IabHelper.class)
		{
			store.put(pendingSku, purchase);
		}
		listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Success"), purchase);
		return true;
	}

	/** Stops the helper: answers not yet delivered are dropped. */
	public void dispose()
	{
		logDebug("Disposing.");
		disposed = true;
		pendingListener = null;
	}

	private void post(final Runnable answer)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				if(!disposed)
				{
					answer.run();
				}
			}
		});
	}
}
