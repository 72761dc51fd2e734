/*
 * Relays in-app billing callbacks to one static observer and runs a two-step licence check against
 * a remote server. preparePurchase sends the product id and a short device hash. A reply starting
 * with 'S' stores a key at once; any other reply is kept as a purchase hash, and a purchase is
 * requested. purchaseResponse records the order id and time of a purchased item, and stage2 reads
 * those with the fields preparePurchase set, sends a digest of them and stores the returned key.
 * verifyKey later checks the stored key and its signature-bound hash, and loads an ad when the
 * check fails.
 */
package com.pelmetro.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelmetro.businfo.android.pro.R;
import com.pelmetro.donationhelper.DonationHelper;
import com.pelmetro.utils.AdUtil;

import java.io.DataInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Forwards billing results to the registered {@link PurchaseObserver} and
 * handles the licence key check.
 */
public class ResponseHandler {
	private static final String TAG = "ResponseHandler";
	/**
	 * The single observer that receives callbacks. Each relay method checks it for null, so
	 * callbacks are dropped while no UI is registered.
	 */
	private static PurchaseObserver sPurchaseObserver;
	/**
	 * Set by preparePurchase and purchaseResponse, then read by stage2, so stage2 sees whatever
	 * the latest of those calls stored.
	 */
	private static String _productId;
	private static String _purchaseHash;
	private static String _orderId;
	private static long _purchaseTime;
	/**
	 * Handler kept from preparePurchase. stage2 and the error paths post their dialogs through it.
	 */
	private static Handler _handler;

	/**
	 * Registers the specified purchase observer to receive purchase state
	 * updates.
	 * 
	 * @param observer
	 *            the purchase observer to register
	 */
	public static synchronized void register(PurchaseObserver observer) {
		// Replaces any earlier observer, since only one is held at a time.
		sPurchaseObserver = observer;
	}

	/**
	 * Clears the purchase observer that was previously registered using
	 * {@link #register(PurchaseObserver)}, whatever observer is passed.
	 * 
	 * @param observer
	 *            the purchase observer to unregister
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		sPurchaseObserver = null;
	}

	public static void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onBillingSupported(supported);
		}
	}

	public static void buyPageIntentResponse(PendingIntent pendingIntent,
			Intent intent) {
		// Reads the field once so the null check and the call use the same reference.
		PurchaseObserver observer = sPurchaseObserver;
		if (observer == null) {
			Log.d(TAG, "UI is not running");
		} else {
			observer.startBuyPageActivity(pendingIntent, intent);
		}
	}

	/**
	 * Shows the progress dialog on the calling thread, does the network work on a new thread, and
	 * always returns false straight away. The outcome arrives later as a dialog or a purchase
	 * request.
	 */
	public static boolean preparePurchase(final Context context,
			final Handler handler, final String productId,
			final BillingService service) {
		final ProgressDialog pd = ProgressDialog.show(context,
				context.getString(R.string.lm_wait_title),
				context.getString(R.string.lm_wait_checking));
		_handler = handler;
		_productId = productId;
		new Thread() {
			@Override
			public void run() {
				try {
					// The random query value gives each request a distinct URL.
					URL url = new URL(
							"http://www.vendor.example/tools/devprep.php?rand="
									+ Math.random());
					URLConnection conn = url.openConnection();
					conn.addRequestProperty("Product", productId);
					conn.addRequestProperty("UserHash", getUserHash(context));
					conn.connect();
					DataInputStream dis = new DataInputStream(
							conn.getInputStream());
					// The buffer is sized from the Content-Length header, so the reply is read
					// into exactly that many bytes.
					byte[] tmp = new byte[conn.getContentLength()];
					// i counts the bytes read so far, and e is the space left. For example, a
					// 10-byte reply read in a 4-byte chunk leaves i=4 and e=6.
					int i = 0, e = tmp.length, t;
					long time = System.currentTimeMillis();
					// Read the reply, giving up after one minute
					while (-1 != (t = dis.read(tmp, i, e))) {
						i += t;
						e = tmp.length - i;
						if (System.currentTimeMillis() - time > 60 * 1000) {
							Log.e("RH", "Anti-lock triggered");
							break;
						}
					}
					dis.close();
					String content = new String(tmp, 0, i);
					// An empty reply skips both branches below.
					if (content.length() > 0) {
						// A leading 'S' marks the rest of the reply as the licence key.
						if (content.charAt(0) == 'S') {
							SharedPreferences.Editor prefs = context
									.getSharedPreferences("SKLM", 0).edit();
							prefs.putString("lm_key", content.substring(1));
							try {
								// Hex form of the hashCode of the app's first signing signature.
								// Combining it with the key ties the stored hash to this signing
								// certificate, which verifyKey recomputes.
								String sig = Integer.toHexString(context
										.getPackageManager()
										.getPackageInfo(
												context.getPackageName(),
												PackageManager.GET_SIGNATURES).signatures[0]
										.hashCode());
								prefs.putInt("lm_hash", (content.substring(1)
										+ sig).hashCode());
							} catch (PackageManager.NameNotFoundException e1) {
								// Won't get here
							}
							// commit writes synchronously, which is acceptable here because this
							// runs off the UI thread.
							prefs.commit();
							// The dialog is posted through the handler so it is built on the
							// handler's thread rather than this worker thread.
							handler.post(new Runnable() {
								@Override
								public void run() {
									pd.dismiss();
									new AlertDialog.Builder(context)
											.setTitle(R.string.lm_title)
											.setMessage(
													R.string.lm_wait_verified)
											.setIcon(
													android.R.drawable.ic_dialog_info)
											.setPositiveButton(
													android.R.string.ok, null)
											.show();
								}
							});
							// Returning here skips the purchase request, because the key is
							// already stored.
							return;
						}
						// Keeps the whole reply for stage2's digest.
						_purchaseHash = content;
						pd.dismiss();
						// Requests the fixed item "fullversion" with an empty payload, whatever
						// productId was passed.
						service.requestPurchase("fullversion", "");
					}
				} catch (final Exception e) {
					e.printStackTrace();
					// Any failure, from network errors to parsing, ends in an error dialog that
					// shows the exception message.
					_handler.post(new Runnable() {
						@Override
						public void run() {
							pd.dismiss();
							new AlertDialog.Builder(context)
									.setTitle(R.string.lm_title)
									.setMessage(
											context.getString(R.string.lm_wait_error)
													+ "\n" + e.getMessage())
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setPositiveButton(android.R.string.ok,
											null).show();
						}
					});
				}
			}
		}.start();
		return false;
	}

	/**
	 * Returns the first four MD5 bytes of the device id as eight hex digits, or null. For example,
	 * a digest starting 1a 2b 3c 4d gives "1a2b3c4d".
	 */
	private static String getUserHash(Context context) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			String uid = AdUtil.getDeviceId(context);
			// A missing device id goes through the same catch, so the result is null.
			if (uid == null)
				throw new NoSuchAlgorithmException("uid=NULL");
			byte[] bytes = md.digest(uid.getBytes());
			return String.format("%02x%02x%02x%02x", bytes[0], bytes[1],
					bytes[2], bytes[3]);
		} catch (NoSuchAlgorithmException e) {
			// MD5 unavailable or no device id
			e.printStackTrace();
		}
		return null;
	}

	public static void stage2(final Context context) {
		final ProgressDialog pd = ProgressDialog.show(context,
				context.getString(R.string.lm_wait_title),
				context.getString(R.string.lm_wait_handling));
		new Thread() {
			@Override
			public void run() {
				// Java string concatenation turns a null user hash into the text "null" inside
				// this string.
				String hashString = _productId + getUserHash(context)
						+ _purchaseHash;
				try {
					MessageDigest md = MessageDigest.getInstance("MD5");
					byte[] digest = md.digest(hashString.getBytes());
					StringBuilder sb = new StringBuilder();
					// Hex-encodes the whole digest as 32 characters.
					for (byte b : digest)
						sb.append(String.format("%02x", b));
					URL url = new URL(
							"http://www.vendor.example/tools/devprep.php?rand="
									+ Math.random());
					URLConnection conn = url.openConnection();
					String prev = sb.toString();
					// Sends the digest with the order id and purchase time stored by
					// purchaseResponse.
					conn.addRequestProperty("Order", prev);
					conn.addRequestProperty("OrderId", _orderId);
					conn.addRequestProperty("PurchaseTime",
							Long.toString(_purchaseTime));
					conn.connect();
					DataInputStream dis = new DataInputStream(
							conn.getInputStream());
					byte[] tmp = new byte[conn.getContentLength()];
					int i = 0, e = tmp.length, t;
					long time = System.currentTimeMillis();
					// Read the reply, giving up after one minute
					while (-1 != (t = dis.read(tmp, i, e))) {
						i += t;
						e = tmp.length - i;
						if (System.currentTimeMillis() - time > 60 * 1000) {
							Log.e("RH", "Anti-lock triggered");
							break;
						}
					}
					String content = new String(tmp, 0, i);
					dis.close();
					// The same 'S' prefix marks success, and the key is stored exactly as in
					// preparePurchase.
					if (tmp[0] == 'S') {
						SharedPreferences.Editor prefs = context
								.getSharedPreferences("SKLM", 0).edit();
						prefs.putString("lm_key", content.substring(1));
						try {
							String sig = Integer.toHexString(context
									.getPackageManager()
									.getPackageInfo(context.getPackageName(),
											PackageManager.GET_SIGNATURES).signatures[0]
									.hashCode());
							prefs.putInt("lm_hash",
									(content.substring(1) + sig).hashCode());
						} catch (PackageManager.NameNotFoundException e1) {
							// Won't get here
						}
						prefs.commit();
						// Uses the handler kept from preparePurchase, so that method must have run
						// first.
						_handler.post(new Runnable() {
							@Override
							public void run() {
								pd.dismiss();
								new AlertDialog.Builder(context)
										.setTitle(R.string.lm_title)
										.setMessage(R.string.lm_wait_verified)
										.setIcon(
												android.R.drawable.ic_dialog_info)
										.setPositiveButton(
												android.R.string.ok, null)
										.show();
							}
						});
					} else
						_handler.post(new Runnable() {
							@Override
							public void run() {
								pd.dismiss();
								new AlertDialog.Builder(context)
										.setTitle(R.string.lm_title)
										.setMessage(R.string.lm_wait_error)
										.setIcon(
												android.R.drawable.ic_dialog_alert)
										.setPositiveButton(
												android.R.string.ok, null)
										.show();
							}
						});
				} catch (Exception e) {
					// Exceptions thrown in this block end in an error dialog that includes the
					// exception message.
					_handler.post(new Runnable() {
						@Override
						public void run() {
							pd.dismiss();
							new AlertDialog.Builder(context)
									.setTitle(R.string.lm_title)
									.setMessage(
											context.getString(R.string.lm_wait_error)
													+ "\n" + e.getMessage())
									.setIcon(
											android.R.drawable.ic_dialog_alert)
									.setPositiveButton(android.R.string.ok,
											null).show();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * A purchased state stores the order data for stage2. Any other state removes lm_key from the
	 * preferences file named after the product.
	 */
	public static void purchaseResponse(Context context,
			final Consts.PurchaseState purchaseState, final String productId,
			final String orderId, final long purchaseTime,
			final String developerPayload) {
		if (purchaseState == Consts.PurchaseState.PURCHASED) {
			_orderId = orderId;
			_purchaseTime = purchaseTime;
		} else {
			SharedPreferences.Editor prefs = context.getSharedPreferences(
					productId, 0).edit();
			prefs.remove("lm_key");
			prefs.commit();
		}
		// Takes the same lock as register and unregister, so the observer cannot be cleared
		// between the check and the call.
		synchronized (ResponseHandler.class) {
			if (sPurchaseObserver != null) {
				// The quantity is always reported as 1.
				sPurchaseObserver.postPurchaseStateChange(purchaseState,
						productId, 1, purchaseTime, developerPayload);
			}
		}
	}

	/**
	 * The two overloads are chosen by request type, and each forwards to the matching observer
	 * callback.
	 */
	public static void responseCodeReceived(Context context,
			BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
		}
	}

	public static void responseCodeReceived(Context context,
			BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRestoreTransactionsResponse(request,
					responseCode);
		}
	}

	/**
	 * Returns DonationHelper's value c when the view at adImage1 plus c is gone, -1 when no key is
	 * stored, and -2 when the key does not match. Otherwise it returns the Integer.compareTo
	 * result of the stored and recomputed signature hashes, which is 0 only when they are equal.
	 */
	public static int verifyKey(Context context, String donationHelperKey) {
		boolean isActivity = context instanceof Activity;
		if (isActivity) {
			DonationHelper dh = new DonationHelper(context, donationHelperKey);
			int c = dh.verifyKey((Activity) context, context.getString(R.string.admob_publisher_id));
			// The looked-up view id is adImage1 offset by c.
			if (((Activity) context).findViewById(R.id.adImage1 + c).getVisibility() == View.GONE) {
				// is using DonationHelper IAP
				return c;
			}
		}
		String uhash = getUserHash(context);
		SharedPreferences prefs = context.getSharedPreferences("SKLM", 0);
		String serverkey = prefs.getString("lm_key", null);
		if (serverkey == null) {
			if (isActivity)
				((AdView) ((Activity) context).findViewById(R.id.ad)).loadAd(new AdRequest.Builder().build());
			return -1;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The expected key is the first four MD5 bytes, in hex, of the DonationHelper key, the
			// publisher id string and the user hash.
			byte[] dig = md.digest((donationHelperKey + context.getString(R.string.admob_publisher_id) + uhash).getBytes());
			String result = String.format("%02x%02x%02x%02x", dig[0], dig[1], dig[2], dig[3]);
			int compare = serverkey.compareTo(result);
			if (compare == 0) {
				if (context instanceof Activity)
					((Activity) context).findViewById(R.id.adImage1 + compare).setVisibility(View.GONE);
				// Defaults to 0 when no hash is stored.
				Integer prev = new Integer(prefs.getInt("lm_hash", 0));
				// Recomputes the hash the same way preparePurchase stored it, from the key and the
				// hex signature hashCode.
				return prev.compareTo((serverkey + Integer.toHexString(context.getPackageManager()
								.getPackageInfo(context.getPackageName(),
										PackageManager.GET_SIGNATURES).signatures[0]
								.hashCode())).hashCode());
			}
		} catch (NoSuchAlgorithmException na) {
			// Won't get here
		} catch (PackageManager.NameNotFoundException na) {
			// Won't get here
		}
		// Reached on a key mismatch. An ad is loaded before returning -2.
		if (isActivity)
			((AdView) ((Activity) context).findViewById(R.id.ad)).loadAd(new AdRequest.Builder().build());
		return -2;
	}
}
