/*
 * Ties store purchases to feature flags. Each configured SKU carries a mask of flags, and owned
 * purchases OR that mask into the shared static ownedFlags, which isAvailableForCode consults.
 * dispatchResult lazily sets up the billing helper and queries the inventory. It records owned and
 * expired SKUs in a timestamp cache and reports OK. If setup or the query fails, SKUs the cache
 * still holds as fresh are granted and FALLBACK is reported. Purchase flows are started per
 * request code or SKU. They end in onPurchaseFinished, which grants the SKU only when the payload
 * matches this device's id.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import androidx.fragment.app.FragmentActivity;
import android.util.SparseArray;
import android.widget.Toast;

import com.miberen.billing.R;
import com.miberen.mapapp.util.AppLog;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles all the IAB
 */
class InAppBillingManager extends AbstractServiceCheck implements BillingHelper.OnPurchaseFinishedListener {

	/**
	 * Small holder for if a sku is a subscription or not and which SKU.
	 */
	static class SkuEntry {
		final String sku;
		/**
		 * Chooses between the subscription flow and the one-time purchase flow in
		 * showNotImplementedMessage.
		 */
		private final boolean subscription;

		SkuEntry(String inSku, boolean inSub) {
			sku = inSku;
			subscription = inSub;
		}
	}

	private String licenseKey;

	/**
	 * Maps each SKU entry to the mask of feature flags it unlocks. Lookups by SKU string walk
	 * every entry.
	 */
	final HashMap<SkuEntry, Integer> skuFlags;

	/**
	 * Known feature flags, filled by the static initializer. The constructor matches each SKU's
	 * mask against them to index SKUs by flag.
	 */
	static final ArrayList featureFlags = new ArrayList<Integer>();

	private FirebaseAnalytics analytics;

	/** Store to hold the timestamp of new purchases. */
	private PrefsTimestampCache store;

	/**
	 * Union of the flags granted so far. It is static, so all instances share it, and this class's
	 * code only ever ORs bits into it.
	 */
	static int ownedFlags = 0;

	BillingHelper helper;

	/** This particular device id, gotten from the current user running the app on the device. */
	String deviceId;

	/**
	 * Last outcome given to a callback. While the helper is alive, dispatchResult replays it
	 * instead of repeating setup.
	 */
	private ServiceCheck.Result lastResult;

	/** Cached inventory after successful load. */
	private ItemRegistry inventory;

	/** android context. */
	protected final Context appContext;

	/**
	 * Maps one feature flag to a SKU whose mask contains it, so a request code equal to a flag can
	 * open that SKU's purchase flow.
	 */
	private final SparseArray<String> skuByRequestCode;

	InAppBillingManager(Context context, String licKey, int fallbackDays, int retryDays, int fallbackMaxTries, HashMap<SkuEntry, Integer> skus) {
		super(fallbackDays, retryDays, fallbackMaxTries);

		appContext = context.getApplicationContext();
		licenseKey = licKey;
		skuFlags = skus;

		skuByRequestCode = new SparseArray<>();
		// Each listed flag that hasFlag finds in a SKU's mask is indexed to that SKU. When several
		// SKUs match the same flag, the last one in HashMap iteration order wins.
		for (Map.Entry<SkuEntry, Integer> entry : skuFlags.entrySet()) {
			int flag = entry.getValue();
			String sku = entry.getKey().sku;
			for (Object aFeatureFlag : featureFlags) {
				int checkFlag = (int) aFeatureFlag;
				if (hasFlag(flag, checkFlag)) {
					skuByRequestCode.put(checkFlag, sku);
				}
			}
		}

		// A failure here leaves store or analytics null, and each later use checks for that. With
		// a null store, handleSetupError neither grants fallbacks nor calls the callback.
		try {
			store = PrefsTimestampCache.getInstance(context);
			analytics = FirebaseAnalytics.getInstance(context);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	static {
		// The order of these adds is the order in which the constructor scans the flags.
		featureFlags.add(0x02);
		featureFlags.add(0x04);
		featureFlags.add(0x40);
		featureFlags.add(0x0400);

		featureFlags.add(1);
		featureFlags.add(0x10);
		featureFlags.add(0x20);
		featureFlags.add(0x08);
		featureFlags.add(0x0100);
		featureFlags.add(0x80);
		featureFlags.add(0x0200);
	}

	private BillingHelper createHelper(Context context, final String licenseKey) {
		return new BillingHelper(context, licenseKey);
	}

	/**
	 * Runs asynchronously: setup first, then an inventory query. Every failure path ends in
	 * handleSetupError. Success grants the flags of owned SKUs, updates the cache, calls onStart
	 * and reports OK. Exceptions thrown while starting are only logged, and the callback then
	 * never fires.
	 */
	private void setupHelper(final Context context, final String licenseKey, final ServiceCheck.Callback callback) {
		try {
			helper = createHelper(context, licenseKey);
			helper.startSetup(new BillingHelper.OnSetupFinishedListener() {
				@Override
				public void onSetupFinished(ErrorInfo result) {
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						String errMsg = "IAB error: " + result.getMessage();
						handleSetupError(callback, errMsg);
						return;
					}

					// Have we been disposed of in the meantime?
					if (helper == null) {
						handleSetupError(callback, "No connection to store.");
						return;
					}

					AppLog.logInfo("Setup successful. Querying inventory...");
					helper.queryInventory(false, null, new BillingHelper.OnQueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(ErrorInfo result, ItemRegistry inv) {

							// Is it a failure?
							if (result.isFailure()) {
								String errMsg = "Failed to query inventory: " + result.getMessage();
								AppLog.logInfo(errMsg);
								handleSetupError(callback, errMsg);
								return;
							} else if (helper == null) {
								handleSetupError(callback, "No connection to store.");
								return;
							} else if (inv == null) {
								AppLog.logInfo("Inventory is null!!");
								handleSetupError(callback, "Inventory is null!!");
								return;
							}

							inventory = inv;

							AppLog.logInfo("Querying inventory successful.");
							// Only SKUs present in skuFlags are examined. Inventory items outside
							// that map are ignored.
							ArrayList<String> ownedSkus = new ArrayList<>();
							ArrayList<String> expiredSkus = new ArrayList<>();
							for (SkuEntry skuEntry : skuFlags.keySet()) {
								if (inv.hasItem(skuEntry.sku)) {
									final Purchase thePurchase = inv.getItem(skuEntry.sku);
									if (thePurchase != null) {
										// state 0: owned, anything else is treated as expired
										if (thePurchase.getPurchaseState() == 0) {
											ownedFlags |= getSkuFlag(skuEntry.sku);
											ownedSkus.add(skuEntry.sku);
										} else {
											expiredSkus.add(skuEntry.sku);
										}
									}
								}
							}
							if (store != null) {
								try {
									// The cache edits run between suspendSave and flush: owned
									// SKUs are touched and expired ones removed. A failure at any
									// step is only logged.
									store.suspendSave();
									store.touchAll(context, ownedSkus);
									store.remove(context, expiredSkus);
									store.flush(context);

								} catch (Exception pme) {
									AppLog.logException(pme);
								}
							}

							// Only the first owned SKU is reported.
							if (analytics != null && ownedSkus.size() > 0) {
								Bundle bundle = new Bundle();
								bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ownedSkus.get(0));
								analytics.logEvent("PSF", bundle);
							}

							// onStart is called before the OK result is handed to the callback.
							onStart();

							if (callback != null) {
								callback.onResult(lastResult = new ServiceCheck.Result(ServiceCheck.Result.ResultCode.OK));
							}
						}
					});
				}
			});
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	/**
	 * Logs the error, then grants the flags of every configured SKU that the timestamp cache
	 * reports as fresh, then reports FALLBACK carrying the message.
	 */
	private void handleSetupError(ServiceCheck.Callback callback, String msg) {
		if (analytics != null) {
			try {
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, msg);
				analytics.logEvent("IABERR", bundle);
			} catch (Exception e) {
				AppLog.logException(e);
			}
		}
		// fallback handling
		if (store != null) {
			for (SkuEntry skuEntry : skuFlags.keySet()) {
				boolean isFresh = store.isFresh(skuEntry.sku);
				if (isFresh) {
					ownedFlags |= getSkuFlag(skuEntry.sku);
					if (analytics != null) {
						try {
							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.ITEM_ID, skuEntry.sku);
							bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, msg);
							analytics.logEvent("IABFB", bundle);
						} catch (Exception e) {
							AppLog.logException(e);
						}
					}
				}
			}
			if (callback != null) {
				lastResult = new ServiceCheck.Result(ServiceCheck.Result.ResultCode.FALLBACK);
				lastResult.message = msg;
				callback.onResult(lastResult);
			}
		}
	}

	private String getDeviceId(Context context) {
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A constant stands in when Android returns no ID. This value becomes the developer
		// payload that onPurchaseFinished compares.
		if (deviceId == null) deviceId = "defaultId";
		return deviceId;
	}

	/**
	 * An unknown SKU is treated as a one-time product.
	 */
	private boolean isSubscriptionSku(String skuToCheck) {
		boolean isSubscription = false;
		for (Map.Entry<SkuEntry, Integer> entry : skuFlags.entrySet()) {
			final SkuEntry skuEntry = entry.getKey();
			if (skuToCheck.equals(skuEntry.sku)) {
				isSubscription = skuEntry.subscription;
				break;
			}
		}
		return isSubscription;
	}

	private boolean hasSku(String skuToCheck) {
		for (Map.Entry<SkuEntry, Integer> entry : skuFlags.entrySet()) {
			final SkuEntry skuEntry = entry.getKey();
			if (skuEntry.sku.equals(skuToCheck)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Always -1 here. The PurchaseItems built by queryInventory carry this value.
	 */
	int getRequestCodeFor(String sku) { return -1; }

	/**
	 * Returns 0 for an unknown SKU, so ORing the result into ownedFlags changes nothing.
	 */
	private int getSkuFlag(String skuToCheck) {
		for (Map.Entry<SkuEntry, Integer> entry : skuFlags.entrySet()) {
			final SkuEntry skuEntry = entry.getKey();
			if (skuEntry.sku.equals(skuToCheck)) {
				return entry.getValue();
			}
		}
		return 0;
	}

	void onFeatureUnlocked(String sku) {}

	@Override
	void reset() {
		super.reset();
		if (helper != null) {
			try {
				helper.dispose();
			} catch (Exception e) {
				AppLog.logException(e);
			}
		}
		helper = null;
	}

	@Override
	void showNotImplemented(FragmentActivity activity) {
		// 256 equals the 0x0100 feature flag, and the SKU mapped to that flag is the one offered.
		String defaultSku = skuByRequestCode.get(256);
		showNotImplementedMessage(activity, defaultSku);
	}

	@Override
	void showNotImplementedMessage(FragmentActivity activity, String sku) {
		if (sku != null) {
			try {
				// deviceId is stored here so that onPurchaseFinished can match the returned
				// payload against it. If the helper is null, the exception is caught and logged
				// and no flow starts.
				deviceId = getDeviceId(activity);
				helper.endAsyncOperation();
				if (isSubscriptionSku(sku)) {
					// Subscriptions use request code 346 and one-time products 345. handleResult
					// hands these back to the helper.
					helper.launchSubscriptionPurchaseFlow(activity, sku, 346, this, deviceId);
				} else {
					helper.launchPurchaseFlow(activity, sku, 345, this, deviceId);
				}
			} catch (Exception e) {
				AppLog.logException(e);
			}
		}
	}

	@Override
	void dispatchResult(ServiceCheck.Callback callback) {
		// Setup runs until a result exists and the helper is alive. After that, the cached result
		// is replayed.
		if (helper == null || lastResult == null) {
			setupHelper(appContext, licenseKey, callback);
		} else if (callback != null) {
			callback.onResult(lastResult);
		}
	}

	/**
	 * Queries with details for moreSkus and returns one PurchaseItem per requested SKU, in the
	 * same order. Each item holds the details from getGroup and the purchase, if one exists.
	 * moreSkus must be non-null because it is iterated. If the helper was disposed meanwhile, the
	 * listener gets no call.
	 */
	void queryInventory(final InventoryListener listener, final List<String> moreSkus) {
		if (helper == null) {
			listener.onFailure("iab not available!");
			return;
		}

		helper.queryInventory(true, moreSkus, new BillingHelper.OnQueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(ErrorInfo result, ItemRegistry inv) {
				// Is it a failure?
				if (result.isFailure()) {
					AppLog.logInfo("Failed to query inventory: " + result);
					listener.onFailure("Failed to query inventory");
					return;
				} else if (helper == null) {
					return;
				}

				if (inv == null) {
					AppLog.logInfo("Inventory is null!!");
					listener.onFailure("Inventory is null!!");
					return;
				}

				synchronized (this) {
					inventory = inv;
				}

				ArrayList<PurchaseItem> items = new ArrayList<>();
				AppLog.logInfo("Querying inventory successful.");

				for (String sku : moreSkus) {
					PurchaseItem item = new PurchaseItem();
					item.details = inv.getGroup(sku);
					if (inv.hasItem(sku)) {
						final Purchase p = inv.getItem(sku);
						if (p != null) item.purchase = p;
					}
					item.requestCode = getRequestCodeFor(sku);
					items.add(item);
				}
				listener.onInventoryLoaded(items);
			}
		});
	}

	interface InventoryListener {
		void onInventoryLoaded(ArrayList<PurchaseItem> items);

		void onFailure(String msg);
	}

	void onPurchaseConsumed(String sku) {}

	@Override
	public void onPurchaseFinished(ErrorInfo result, Purchase info) {
		// Response 7 shows the already-owned message. Any other failure is silent.
		if (result.isFailure()) {
			if (result.getResponse() == 7) {
				Toast.makeText(appContext, R.string.item_already_owned, Toast.LENGTH_SHORT).show();
			}
		} else if (deviceId.equals(info.getDeveloperPayload())) {
			String sku = info.getSku();
			if (hasSku(sku)) {
				ownedFlags |= getSkuFlag(sku);
				// Even a SKU with no feature is touched in the cache and passed to
				// onPurchaseConsumed.
				if (reporter != null) {
					reporter.reportMessage(sku);
				} else {
					Toast.makeText(appContext, R.string.after_purchase_msg, Toast.LENGTH_SHORT).show();
				}
			} else AppLog.logInfo("No feature for sku " + sku);

			if (store != null) {
				try {
					store.touch(appContext, sku);
				} catch (Exception pme) {
					AppLog.logException(pme);
				}
			}
			onPurchaseConsumed(info.getSku());
		} else {
			Toast.makeText(appContext, R.string.an_error_occurred, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * convenience holder class to return multiple items.
	 */
	static class PurchaseItem {
		SkuDetails details;
		Purchase purchase;
		int requestCode;
	}

	@Override
	boolean handleResult(int requestCode, int resultCode, Intent data) {
		// Returns false while no helper exists, so the result goes unhandled here.
		return helper != null && helper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	boolean isAvailable(Context context) {
		// Available only when the Play Store package offers the in-app billing bind service.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		List<ResolveInfo> list = context.getPackageManager().queryIntentServices(serviceIntent, 0);
		return list != null && !list.isEmpty();
	}

	@Override
	boolean isAvailableForCode(Context context, int requestCode) {
		// The base check decides first. Only when it refuses is the request code tested as a
		// feature flag against ownedFlags.
		if (!super.isAvailableForCode(context, requestCode)) {
			return hasFlag(ownedFlags, requestCode);
		}
		return true;
	}

	@Override
	void showNotImplementedForCode(FragmentActivity activity, int requestCode) {
		String sku = skuByRequestCode.get(requestCode);
		if (sku != null) {
			showNotImplementedMessage(activity, sku);
		}
	}

	@Override
	boolean checkAvailable(Context context) {
		// True only when the given context belongs to the same application context captured at
		// construction.
		return (context != null && appContext != null) ? appContext.equals(context.getApplicationContext()) : false;
	}
}
