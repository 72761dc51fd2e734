/*
 * Checks and manages a device license that removes ads, against a remote license server, local
 * shared preferences and a license.dat file in the user's Google Drive app folder. DonationHelper
 * builds an 8-hex-digit device hash at construction, and every check compares against it.
 * verifyKeyOnly checks the stored keys locally. showRemoveDialog starts either a server check or a
 * Google sign-in. handleGoogleDriveClientResponse finishes the sign-in by reading, transferring or
 * backing up the Drive license. Server checks run on an AsyncTask wrapped in a Play services Task,
 * so Drive and server steps chain through continueWithTask and end in dialog callbacks on the UI
 * thread.
 */
package com.pelmetro.donationhelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.pelmetro.businfo.android.pro.R;
import com.pelmetro.utils.AdUtil;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Holds the context, app name and device hash for one screen's license handling. The Google
 * sign-in client is created lazily and reused between showRemoveDialog and
 * handleGoogleDriveClientResponse, so both must be called on the same instance.
 */
public class DonationHelper 
{
	private final static String LOGTAG = DonationHelper.class.getSimpleName();
	private static final boolean DEBUG = false;

    /**
     * Static, so the background invalidation check in verifyKey runs at most once per process,
     * however many activities create a helper.
     */
    private static boolean sInvalidationChecked = false;

	/**
	 * Context used for shared preferences and for most dialogs, so it must be able to host an
	 * AlertDialog.
	 */
	Context mContext;
	String mAppName;
	/**
	 * Stays null when no device id is available; then verifyKeyOnly always returns 0 and
	 * showRemoveDialog only shows the incompatible message.
	 */
	String mUserHash = null;

	/**
	 * Request codes for startActivityForResult. The host activity must pass the matching result to
	 * handleGoogleDriveClientResponse. READ restores a license from Drive; WRITE backs one up.
	 */
	public final static int REQUEST_GOOGLECLIENT_READ = 1;
	public final static int REQUEST_GOOGLECLIENT_WRITE = 2;

	// message indices
	private static int MSG_ID_TEXT_LANDING = 0;
	/**
	 * Each MSG_ID value is an index into all three message arrays, so the arrays must keep the
	 * same order and hold 17 entries, indices 0 to 16.
	 */
	private static int MSG_ID_BUTTON_CONFIRM = 1;
	private static int MSG_ID_TEXT_CHECKING = 2;
	private static int MSG_ID_TEXT_NOT_REGISTERED = 3;
	private static int MSG_ID_TEXT_REGISTERED = 4;
	private static int MSG_ID_TEXT_CHECKING_FAILED = 5;
	private static int MSG_ID_TEXT_INCOMPATIBLE = 6;
	private static int MSG_ID_BUTTON_LINK_GOOGLE = 7;
	private static int MSG_ID_TEXT_LANDING_2_SLAVE = 8;
	private static int MSG_ID_TEXT_LANDING_2_MASTER = 9;
	private static int MSG_ID_TEXT_LM_KEY_CHANGED = 10;
	private static int MSG_ID_TEXT_TRANSFER = 11;
	private static int MSG_ID_BUTTON_YES = 12;
	private static int MSG_ID_BUTTON_NO = 13;
	private static int MSG_ID_TEXT_TRANSFER_COMPLETE = 14;
	private static int MSG_ID_TEXT_BACKUP_COMPLETE = 15;
	private static int MSG_ID_TEXT_LICENSE_INVALIDATED = 16;

	// messages for zhTW
	private String[] str_zhTW = {
		"如果您已有去除廣告的權限，您可以按「確認此裝置」或「連結 Google 帳號」。\n注意：如因系統重設或更換手機而無法確認，請連絡開發者以轉移授權 (僅適用於未連結 Google 帳號時)。\n\n支援用裝置代碼：",
		"確認此裝置",
		"正在確認裝置，請稍候...",
		"您的裝置並未被登記。請注意處理您的請求需要數日時間。",
		"您的裝置已被確認。當您下次執行此程式時將不會再看到廣告。",
		"確認失敗。請檢查您的網際網路連線，然後再試一次。",
		"此功能無法於您的裝置上使用。",
		"連結 Google 帳號",
		"感謝您的捐助！目前裝置已連結到 ",
		"感謝您的捐助！現在您可以將授權備份於 Google 帳號以便變更裝置時可自動轉移授權，請按「連結 Google 帳號」進行備份。",
		"Google 帳號上的授權與授權伺服器的並不相符。授權伺服器上的授權已被轉移，請使用轉移後的裝置重新連結。",
		"Google 帳號上的授權目前並非用於此裝置，是否進行授權轉移？\n\n注意：轉移授權會撤銷原有裝置的授權。",
		"是", "否",
		"授權轉移完成。當您下次執行此程式時將不會再看到廣告。",
		"授權備份完成。",
		"此裝置上的授權已經失效。",
	};

	// messages for zhCN
	private String[] str_zhCN = {
		"\u5982\u679c\u60a8\u5df2\u6709\u53bb\u9664\u5e7f\u544a\u7684\u6743\u9650\uff0c\u60a8\u53ef\u4ee5\u6309\u300c\u786e\u8ba4\u6b64\u8bbe\u5907\u300d\u6216\u201c\u8fde\u7ed3 Google \u5e10\u53f7\u201d\u3002\n\u6ce8\u610f\uff1a\u5982\u56e0\u7cfb\u7edf\u91cd\u8bbe\u6216\u66f4\u6362\u624b\u673a\u800c\u65e0\u6cd5\u786e\u8ba4\uff0c\u8bf7\u8054\u7cfb\u5f00\u53d1\u8005\u4ee5\u8f6c\u79fb\u6388\u6743 (\u4ec5\u9002\u7528\u4e8e\u672a\u8fde\u7ed3 Google \u5e10\u53f7\u65f6)\u3002\n\n\u652f\u6301\u7528\u8bbe\u5907\u4ee3\u7801\uff1a",
		"\u786e\u8ba4\u6b64\u8bbe\u5907",
		"\u6b63\u5728\u786e\u8ba4\u8bbe\u5907\uff0c\u8bf7\u7a0d\u5019...",
		"\u60a8\u7684\u8bbe\u5907\u5e76\u672a\u88ab\u767b\u8bb0\u3002\u8bf7\u6ce8\u610f\u5904\u7406\u60a8\u7684\u8bf7\u6c42\u9700\u8981\u6570\u65e5\u65f6\u95f4\u3002",
		"\u60a8\u7684\u8bbe\u5907\u5df2\u88ab\u786e\u8ba4\u3002\u5f53\u60a8\u4e0b\u6b21\u8fd0\u884c\u6b64\u7a0b\u5e8f\u65f6\u5c06\u4e0d\u4f1a\u518d\u770b\u5230\u5e7f\u544a\u3002",
		"\u786e\u8ba4\u5931\u8d25\u3002\u8bf7\u68c0\u67e5\u60a8\u7684\u4e92\u8054\u7f51\u8fde\u7ebf\uff0c\u7136\u540e\u518d\u8bd5\u4e00\u6b21\u3002",
		"\u6b64\u529f\u80fd\u65e0\u6cd5\u4e8e\u60a8\u7684\u8bbe\u5907\u4e0a\u4f7f\u7528\u3002",
		"\u8fde\u7ed3 Google \u5e10\u53f7",
		"\u611f\u8c22\u60a8\u7684\u6350\u52a9\uff01\u76ee\u524d\u8bbe\u5907\u5df2\u8fde\u7ed3\u5230 ",
		"\u611f\u8c22\u60a8\u7684\u6350\u52a9\uff01\u73b0\u5728\u4f60\u53ef\u4ee5\u5c06\u8bb8\u53ef\u8bc1\u5907\u4efd\u4e8e Google \u5e10\u53f7\u4ee5\u4fbf\u66f4\u6362\u8bbe\u5907\u65f6\u53ef\u81ea\u52a8\u8f6c\u79fb\u8bb8\u53ef\u8bc1\uff0c\u8bf7\u6309\u201c\u8fde\u7ed3 Google \u5e10\u53f7\u201d\u8fdb\u884c\u5907\u4efd\u3002",
		"Google \u5e10\u53f7\u4e0a\u7684\u8bb8\u53ef\u8bc1\u4e0e\u8bb8\u53ef\u670d\u52a1\u5668\u7684\u5e76\u4e0d\u76f8\u7b26\u3002\u8bb8\u53ef\u670d\u52a1\u5668\u4e0a\u7684\u8bb8\u53ef\u8bc1\u5df2\u88ab\u8f6c\u79fb\uff0c\u8bf7\u4f7f\u7528\u8f6c\u79fb\u540e\u7684\u8bbe\u5907\u91cd\u65b0\u8fde\u7ed3\u3002",
		"Google \u5e10\u53f7\u4e0a\u7684\u8bb8\u53ef\u8bc1\u5f53\u524d\u5e76\u975e\u7528\u4e8e\u6b64\u8bbe\u5907\uff0c\u662f\u5426\u8fdb\u884c\u8bb8\u53ef\u8f6c\u79fb\uff1f\n\n\u6ce8\u610f\uff1a\u8f6c\u79fb\u8bb8\u53ef\u8bc1\u4f1a\u64a4\u9500\u539f\u6709\u8bbe\u5907\u7684\u8bb8\u53ef\u3002",
		"\u662f", "\u5426",
		"\u8bb8\u53ef\u8bc1\u8f6c\u79fb\u5b8c\u6210\u3002\u5f53\u60a8\u4e0b\u6b21\u8fd0\u884c\u6b64\u7a0b\u5e8f\u65f6\u5c06\u4e0d\u4f1a\u518d\u770b\u5230\u5e7f\u544a\u3002",
		"\u8bb8\u53ef\u8bc1\u5907\u4efd\u5b8c\u6210\u3002",
		"\u6b64\u8bbe\u5907\u4e0a\u7684\u8bb8\u53ef\u8bc1\u5df2\u7d93\u5931\u6548\u3002",
	};

	// messages for en-US
	private String[] str_enUS = {
		"If you have the right to remoe AD, click 'Verify' or 'Link with Google Account'.\nNOTE: If you are unable to verify due to system hard reset or change of device, contact developer for license transfer (Only applicable when not linked with Google Account).\n\nDevice ID for support: ",
		"Verify",
		"Verifying device...",
		"Your device is not registered. Note that it takes a few days to process your request.",
		"Your device has been verified. The AD will be removed next time you launch the program.",
		"Verification Failed. Check your connecton and try again.",
		"This function is not availabe on your device.",
		"Link with Google Account",
		"Thanks for your donation! Current device has been linked to ",
		"Thanks for your donation! You can now backup your license to Google Account so that when your device is changed, the license can be transferred automatically. Click 'Link with Google Account' to perform backup.",
		"The license stored in Google Account doesn't match with the one in License Server. The license in License Server has been transferred. Please re-link the account with the transferred device.",
		"The license stored in Google Account is not for this device, perform License Tranfer?\n\nNOTE: Transferring license will revoke the license on original device.",
		"Yes", "No",
		"License Transfer completed. The AD will be removed next time you launch the program.",
		"License Backup completed.",
		"The License in this device is no longer valid.",
	};

	/**
	 * Marker exceptions that fail a task chain so the completion listeners can tell the cases
	 * apart with instanceof.
	 */
	private static class InvalidKeyException extends Exception {}
	private static class InvalidResponseException extends Exception {}
	private static class InvalidDeviceException extends Exception {}
	private static class InvalidConsistencyException extends Exception {}

	/**
	 * Null until a link button is pressed. handleGoogleDriveClientResponse throws
	 * IllegalStateException if it is still null, so the sign-in must start from this same
	 * instance.
	 */
	GoogleSignInClient mGoogleSignInClient;

	public DonationHelper(Context ctx, String appName)
	{
		mContext = ctx;
		mAppName = appName;

		// Get user hash here
		try {
			// The device hash is the first four bytes of the MD5 of the device id, as lowercase
			// hex.
			MessageDigest md = MessageDigest.getInstance("MD5");
			String uid = AdUtil.getDeviceId(mContext);
			if (uid == null) {
				// A null device id reuses the NoSuchAlgorithmException path, so both failures
				// leave mUserHash null instead of throwing from the constructor.
				throw new NoSuchAlgorithmException("uid=NULL");
			}
			byte[] digest = md.digest(uid.getBytes());
			// A byte argument formatted with %02x is treated as unsigned, so each byte gives
			// exactly two digits. For example, bytes -1, 16, 0, 127 give "ff10007f", and the
			// result is always 8 characters.
			String userhash = String.format("%02x%02x%02x%02x", digest[0], digest[1], digest[2], digest[3]);
			mUserHash = userhash;
		} catch (NoSuchAlgorithmException e) {
		}
	}

	/**
	 * Shows an indeterminate spinner centred over the content view. It must be paired with
	 * removeProgressDialog once the work finishes.
	 */
	private void addProgressDialog(Activity activity) {
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
		ProgressBar progressBar = new ProgressBar(activity);
		progressBar.setIndeterminate(true);
		ViewGroup window = (ViewGroup) activity.getWindow().findViewById(android.R.id.content);
		window.addView(progressBar, param);
	}

	private void removeProgressDialog(Activity activity) {
		ViewGroup window = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
		// Removes the last child of the content view, assuming the spinner added earlier is still
		// the newest child. Any view added in between would be removed instead.
		window.removeViewAt(window.getChildCount()-1);
	}
	public void showRemoveDialog(final Activity activity, Handler handler)
	{
		final String[] messages;
    	// Only exact zh_TW and zh_CN locales match. Any other locale, zh_HK for example, gets the
    	// English messages.
    	Locale locale = java.util.Locale.getDefault();
    	if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
    		messages = str_zhTW;
    	} else if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
    		messages = str_zhCN;
    	} else {
    		messages = str_enUS;
    	}

		if (mUserHash != null) {
			// A result of 0 means no valid local key, so the user is offered server verification
			// or Drive restore. Otherwise the license exists and the dialog offers backup or shows
			// the linked account.
			if (verifyKeyOnly(mContext, "SKBI") == 0) {
				// Not registered, prompt dialog
				new AlertDialog.Builder(mContext)
				    .setMessage(messages[MSG_ID_TEXT_LANDING] + mAppName + ":" + mUserHash)
				    .setPositiveButton(android.R.string.ok, null)
					.setNeutralButton(messages[MSG_ID_BUTTON_CONFIRM], new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The spinner stays up until the server answers; the completion
							// listener removes it before any result dialog.
							addProgressDialog(activity);

							// With a null key, the server check saves the key the server returns
							// as lm_key and clears lm_key2 and lm_key3. That makes this device a
							// legacy, unlinked license.
							validateStoredKeyTask(null, mUserHash).addOnCompleteListener(new OnCompleteListener<String[]>() {
								@Override
								public void onComplete(Task<String[]> task) {
									removeProgressDialog(activity);

									if (task.isSuccessful()) {
										// A non-empty result means the server accepted the device
										// hash. The ad view is hidden at once if this layout has
										// one.
										if (task.getResult().length > 0) {
											View ad = activity.findViewById(R.id.ad);
											if (ad != null) ad.setVisibility(View.GONE);
											new AlertDialog.Builder(mContext)
													.setMessage(messages[MSG_ID_TEXT_REGISTERED])
													.setIcon(android.R.drawable.ic_dialog_info)
													.setPositiveButton(android.R.string.ok, null)
													.show();
										} else {
											new AlertDialog.Builder(mContext)
													.setMessage(messages[MSG_ID_TEXT_NOT_REGISTERED])
													.setIcon(android.R.drawable.ic_dialog_alert)
													.setPositiveButton(android.R.string.ok, null)
													.show();
										}
									} else {
										new AlertDialog.Builder(mContext)
												.setMessage(messages[MSG_ID_TEXT_CHECKING_FAILED])
												.setIcon(android.R.drawable.ic_dialog_alert)
												.setPositiveButton(android.R.string.ok, null)
												.show();
									}
								}
							});
						}
					})
					.setNegativeButton(messages[MSG_ID_BUTTON_LINK_GOOGLE], new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The same lazy creation appears in the backup button, so whichever
							// button is pressed first creates the shared client.
							if (mGoogleSignInClient == null) {
								mGoogleSignInClient = buildGoogleSignInClient(mContext);
							}

							final Intent intent = mGoogleSignInClient.getSignInIntent();
							FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT,
									Gravity.CENTER);
							ProgressBar progressBar = new ProgressBar(activity);
							progressBar.setIndeterminate(true);
							ViewGroup window = (ViewGroup) activity.getWindow().findViewById(android.R.id.content);
							// This spinner is removed in handleGoogleDriveClientResponse,
							// including when the sign-in returns a result other than RESULT_OK.
							window.addView(progressBar, param);

							activity.startActivityForResult(intent, REQUEST_GOOGLECLIENT_READ);
						}
					})
					.show();
			} else {
				// Already registered, sync up with Google account
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				// Without lm_key3 the license has never been linked to Drive, so this device is
				// offered a backup. With lm_key3 the dialog just names the signed-in account.
				boolean isMaster = !prefs.contains("lm_key3");
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				if (isMaster) {
					builder.setMessage(messages[MSG_ID_TEXT_LANDING_2_MASTER]);
					builder.setPositiveButton(messages[MSG_ID_BUTTON_LINK_GOOGLE], new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mGoogleSignInClient == null) {
								mGoogleSignInClient = buildGoogleSignInClient(mContext);
							}

							final Intent intent = mGoogleSignInClient.getSignInIntent();

							FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT,
									Gravity.CENTER);
							ProgressBar progressBar = new ProgressBar(activity);
							progressBar.setIndeterminate(true);
							ViewGroup window = (ViewGroup) activity.getWindow().findViewById(android.R.id.content);
							window.addView(progressBar, param);

							// The WRITE code sends the sign-in result to the backup branch, which
							// uploads the local license to Drive.
							activity.startActivityForResult(intent, REQUEST_GOOGLECLIENT_WRITE);
						}
					});
				} else {
					builder.setMessage(messages[MSG_ID_TEXT_LANDING_2_SLAVE] + GoogleSignIn.getLastSignedInAccount(mContext).getDisplayName());
				}

				builder.setNegativeButton(android.R.string.ok, null);
				builder.show();
			}
		} else {
			// Incompatible, prompt dialog
			new AlertDialog.Builder(mContext)
			    .setMessage(messages[MSG_ID_TEXT_INCOMPATIBLE])
				.setIcon(android.R.drawable.ic_dialog_alert)
			    .setPositiveButton(android.R.string.ok, null)
			    .show();
		}
	}

    /**
     * Builds a Drive client for the last signed-in Google account. Each Drive step calls this
     * again, so the account must already be signed in.
     */
    public DriveResourceClient getDriveResourceClient(Activity activity) {
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(activity);
        DriveResourceClient client = Drive.getDriveResourceClient(activity, signInAccount);
        return client;
    }

	/**
	 * Finishes a Google sign-in started by showRemoveDialog. READ restores a license from the
	 * Drive file and may offer a transfer to this device. WRITE saves the local license into the
	 * Drive app folder. Any failure anywhere in a chain falls through to the failed-check dialog,
	 * unless it is one of the marked cases.
	 */
	public void handleGoogleDriveClientResponse(final Activity activity, int requestCode, int resultCode, Intent intent) {
        final String[] messages;
		Configuration config = activity.getResources().getConfiguration();
		// Unlike the other methods, this takes the locale from the activity's resources
		// configuration rather than Locale.getDefault().
		Locale locale = config.locale;
		if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
			messages = str_zhTW;
		} else if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
			messages = str_zhCN;
		} else {
			messages = str_enUS;
		}

        if (requestCode == REQUEST_GOOGLECLIENT_READ) {
            if (mGoogleSignInClient == null) throw new IllegalStateException("Google SignIn Client is not initialized!");

        	if (resultCode == Activity.RESULT_OK) {
        		GoogleSignIn.getSignedInAccountFromIntent(intent)
                        .continueWithTask(task -> queryForFileTask(activity, "license.dat"))
                        .continueWithTask(task -> openFileTask(activity, task.getResult()))
                        .continueWithTask(task -> {
                            // The Drive file holds three UTF strings and an int written by an
                            // ObjectOutputStream, so they are read back in the same order. Keys
                            // "a", "b", "c" store "abc".hashCode(), which is 96354.
                            DriveContents contents = task.getResult();
                            ObjectInputStream inputStream = new ObjectInputStream(contents.getInputStream());
                            String lm_key = inputStream.readUTF();
                            String lm_key2 = inputStream.readUTF();
                            String lm_key3 = inputStream.readUTF();
                            int calcHash = inputStream.readInt();
                            if ((lm_key + lm_key2 + lm_key3).hashCode() != calcHash) throw new InvalidConsistencyException();
                            // A file whose third key is another device's hash fails the chain with
                            // InvalidDeviceException, which the listener turns into a transfer
                            // offer.
                            if (!lm_key3.equals(mUserHash)) throw new InvalidDeviceException();

                            // The server is asked whether lm_key is still the key for the device
                            // hash stored as lm_key2. That hash can belong to a different device
                            // than the current one.
                            return validateStoredKeyTask(lm_key, lm_key2);
                        })
                        .addOnCompleteListener(new OnCompleteListener<String[]>() {
                            @Override
                            public void onComplete(Task<String[]> task) {
                                removeProgressDialog(activity);
                                if (task.isSuccessful()) {
                                	// An empty array means the server no longer returns this key
                                	// for that hash: the license moved after the Drive copy was
                                	// written.
                                	if (task.getResult().length == 0) {
                                        new AlertDialog.Builder(activity)
                                                .setMessage(messages[MSG_ID_TEXT_LM_KEY_CHANGED])
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show();
                                	} else {
                                        // Success.
                                        PreferenceManager.getDefaultSharedPreferences(mContext)
                                                .edit()
                                                .putString("lm_key", task.getResult()[0])
                                                .putString("lm_key2", task.getResult()[1])
                                                .putString("lm_key3", mUserHash)
                                                .commit();
                                        // The stored keys now mark this device as linked, with
                                        // lm_key3 set to its own hash, which verifyKeyOnly
                                        // requires.
                                        new AlertDialog.Builder(activity)
                                                .setMessage(messages[MSG_ID_TEXT_REGISTERED])
                                                .setIcon(android.R.drawable.ic_dialog_info)
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show();
                                    }
                                } else {
                                	if (task.getException() instanceof InvalidDeviceException) {
                                        new AlertDialog.Builder(activity)
                                                .setMessage(messages[MSG_ID_TEXT_TRANSFER])
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setPositiveButton(messages[MSG_ID_BUTTON_YES], new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        addProgressDialog(activity);

                                                        // The transfer reads the Drive file again and
                                                        // rewrites it with this device's hash, so the
                                                        // license moves here.
                                                        queryForFileTask(activity, "license.dat")
                                                                .continueWithTask(task1 -> rewriteLicenseTask(activity, task1.getResult()))
                                                                .addOnCompleteListener(new OnCompleteListener<DriveFile>() {
                                                                    @Override
                                                                    public void onComplete(Task<DriveFile> task) {
                                                                        removeProgressDialog(activity);
                                                                        if (task.isSuccessful()) {
                                                                            new AlertDialog.Builder(activity)
                                                                                    .setMessage(messages[MSG_ID_TEXT_TRANSFER_COMPLETE])
                                                                                    .setIcon(android.R.drawable.ic_dialog_info)
                                                                                    .setPositiveButton(android.R.string.ok, null)
                                                                                    .show();
                                                                        } else if (task.getException() instanceof InvalidKeyException) {
                                                                            new AlertDialog.Builder(activity)
                                                                                    .setMessage(messages[MSG_ID_TEXT_LM_KEY_CHANGED])
                                                                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                                                                    .setPositiveButton(android.R.string.ok, null)
                                                                                    .show();
                                                                        } else {
                                                                            new AlertDialog.Builder(mContext)
                                                                                    .setMessage(messages[MSG_ID_TEXT_CHECKING_FAILED])
                                                                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                                                                    .setPositiveButton(android.R.string.ok, null)
                                                                                    .show();
                                                                        }
                                                                    }
                                                                });
                                                    }
                                                })
                                                .setNegativeButton(messages[MSG_ID_BUTTON_NO], null)
                                                .show();
                                    } else {
										new AlertDialog.Builder(mContext)
												.setMessage(messages[MSG_ID_TEXT_CHECKING_FAILED])
												.setIcon(android.R.drawable.ic_dialog_alert)
												.setPositiveButton(android.R.string.ok, null)
												.show();
                                    }
                                }
                            }
                        });
        	} else {
        		// A cancelled or failed sign-in only removes the spinner that the link button
        		// added.
        		removeProgressDialog(activity);
        	}
        } else if (requestCode == REQUEST_GOOGLECLIENT_WRITE) {
            // Handle the response from the Google SignIn Activity by writing the license to the drive App Folder
            if (mGoogleSignInClient == null) throw new IllegalStateException("Google SignIn Client is not initialized!");

            if (resultCode == Activity.RESULT_OK) {
                GoogleSignIn.getSignedInAccountFromIntent(intent)
                        .continueWithTask(task -> queryForFileTask(activity, "license.dat"))
                        .continueWithTask(task -> {
                            // continueWithTask also runs on failure, so the failure is re-thrown
                            // to reach the listener's failed-check dialog.
                            if (task.isSuccessful()) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                                MetadataBuffer buffer = task.getResult();
                                // A locally valid license with neither lm_key2 nor lm_key3 is a
                                // legacy one that has never been backed up. It is uploaded with
                                // this device's hash in both hash slots.
                                if (verifyKeyOnly(activity, "SKBI") == 1 && !prefs.contains("lm_key2") && !prefs.contains("lm_key3")) {
                                    // For those already had license but not backuped, write current key to drive
                                    buffer.release();
                                    String lm_key = prefs.getString("lm_key", null);
                                    String lm_key2 = mUserHash;
                                    String lm_key3 = mUserHash;
                                    // Because lm_key2 equals lm_key3 here, writeLicenseTask skips
                                    // its local save, so local preferences stay in legacy form.
                                    return writeLicenseTask(activity, lm_key, lm_key2, lm_key3);
                                } else {
                                    // Otherwise exactly one license.dat must already exist. Zero
                                    // or several matches fail with IllegalArgumentException and
                                    // show the failed-check dialog.
                                    if (buffer.getCount() == 1) {
                                        return rewriteLicenseTask(activity, buffer);
                                    } else {
                                        buffer.release();
                                        throw new IllegalArgumentException("Attempt to write invalid license");
                                    }
                                }
                            } else {
                                throw task.getException();
                            }
                        })
                        .addOnCompleteListener(new OnCompleteListener<DriveFile>() {
                            @Override
                            public void onComplete(Task<DriveFile> task) {
                                removeProgressDialog(activity);
                                if (task.isSuccessful()) {
                                    new AlertDialog.Builder(activity)
                                            .setMessage(messages[MSG_ID_TEXT_BACKUP_COMPLETE])
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .setPositiveButton(android.R.string.ok, null)
                                            .show();
                                } else {
                                    new AlertDialog.Builder(mContext)
                                            .setMessage(messages[MSG_ID_TEXT_CHECKING_FAILED])
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setPositiveButton(android.R.string.ok, null)
                                            .show();
                                }
                            }
                        });
            } else {
                removeProgressDialog(activity);
            }
        }
	}

	/**
	 * Searches Drive by title only. The result buffer must be released by whoever consumes it, as
	 * openFileTask and writeLicenseTask's branch do.
	 */
	private Task<MetadataBuffer> queryForFileTask(Activity activity, String filetitle) {
        Log.i(LOGTAG, "queryForFileTask");
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, filetitle)).build();
        Task<MetadataBuffer> queryTask = getDriveResourceClient(activity).query(query);
        return queryTask;
    }

	private Task<DriveContents> openFileTask(Activity activity, MetadataBuffer buffer) throws Exception {
		Log.i(LOGTAG, "openFileTask: count=" + buffer.getCount());
        if (buffer == null || buffer.getCount() == 0) {
            buffer.release();
            throw new FileNotFoundException();
        }
        // When several files share the title, the loop keeps the one with the latest modified
        // date.
        Metadata metadata = buffer.get(0);
        for (Metadata data : buffer) {
            if (data.getModifiedDate().after(metadata.getModifiedDate())) metadata = data;
        }
        DriveFile file = metadata.getDriveId().asDriveFile();
        // The buffer is released before opening the file, after the chosen DriveId has been taken
        // from it.
        buffer.release();
        return getDriveResourceClient(activity).openFile(file, DriveFile.MODE_READ_ONLY);
    }

	private Task<Void> deleteLicenseTask(Activity activity) {
        Log.i(LOGTAG, "deleteLicenseTask");
        // Finds every license.dat and deletes them in parallel. The returned task completes when
        // all deletes are done, so the new file written next is the only copy.
        return queryForFileTask(activity, "license.dat")
                .continueWithTask(task -> {
                    MetadataBuffer buffer = task.getResult();
                    Task<Void>[] deleteTasks = new Task[buffer.getCount()];
                    Log.i(LOGTAG, "Delete " + buffer.getCount() + " files");
                    for (int i = 0; i < buffer.getCount(); i ++) {
                    	deleteTasks[i] = getDriveResourceClient(activity).delete(buffer.get(i).getDriveId().asDriveResource());
                    }
                    return Tasks.whenAll(deleteTasks);
                });
    }

    private Task<DriveFile> writeLicenseTask(Activity activity, String lm_key, String lm_key2, String lm_key3) {
	    Log.i(LOGTAG, "writeLicenseTask");
        // The app folder lookup and the empty contents are requested together, and whenAll waits
        // for both before using their results.
        Task<DriveFolder> rootFolder = getDriveResourceClient(activity).getAppFolder();
        Task<DriveContents> driveContentsTask = getDriveResourceClient(activity).createContents();
        return Tasks.whenAll(rootFolder, driveContentsTask)
                .continueWithTask(task -> deleteLicenseTask(activity))
                .continueWithTask(task -> {
                    ObjectOutputStream outputstream = new ObjectOutputStream(driveContentsTask.getResult().getOutputStream());
                    outputstream.writeUTF(lm_key);
                    outputstream.writeUTF(lm_key2);
                    outputstream.writeUTF(lm_key3);
                    // The trailer is the String hashCode of the three keys joined together, which
                    // readers recompute to detect a damaged or mismatched file.
                    outputstream.writeInt((lm_key + lm_key2 + lm_key3).hashCode());
                    outputstream.flush();

                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle("license.dat")
                            .setMimeType("binary/octet-stream").build();
                    return getDriveResourceClient(activity)
                            .createFile(rootFolder.getResult(), changeSet, driveContentsTask.getResult())
                            .continueWithTask(createTask -> {
                                // Local preferences are updated only when lm_key2 differs from
                                // lm_key3, which is a linked license. The legacy backup path
                                // passes equal values and keeps its local form.
                                if (createTask.isSuccessful() && !lm_key2.equals(lm_key3)) {
                                    // Save the same key to local store
                                    PreferenceManager.getDefaultSharedPreferences(mContext)
                                            .edit()
                                            .putString("lm_key", lm_key)
                                            .putString("lm_key2", lm_key2)
                                            .putString("lm_key3", lm_key3)
                                            .commit();
                                }
                                return createTask;
                            });
                });
    }

    /**
     * Reads the newest Drive license, checks its hash trailer, confirms the key with the server
     * against the stored lm_key2 hash, and writes it back with this device's hash as lm_key3.
     */
    private Task<DriveFile> rewriteLicenseTask(Activity activity, MetadataBuffer buffer) throws Exception {
	    Log.i(LOGTAG, "rewriteLicenseTask");
	    return openFileTask(activity, buffer)
        .continueWithTask(task -> {
            DriveContents contents = task.getResult();
            ObjectInputStream inputStream = new ObjectInputStream(contents.getInputStream());
            String lm_key = inputStream.readUTF();
            String lm_key2 = inputStream.readUTF();
            String lm_key3 = inputStream.readUTF();
            int calcHash = inputStream.readInt();
            if ((lm_key + lm_key2 + lm_key3).hashCode() != calcHash) throw new InvalidConsistencyException();

            // The device hash in the file is not compared here, so this path also takes over a
            // license that was written by another device.
            return validateStoredKeyTask(lm_key, lm_key2);
        }).continueWithTask(task -> {
            if (task.isSuccessful() && task.getResult().length > 0) {
                // The validate result is [keyin, userhash], so the key and its original lm_key2
                // are kept and only the third slot becomes this device.
                return writeLicenseTask(activity, task.getResult()[0], task.getResult()[1], mUserHash);
            } else {
                // An empty result has no exception, so it is turned into InvalidKeyException for
                // the transfer listener.
                throw task.getException() != null ? task.getException() : new InvalidKeyException();
            }
        });
    }

    /**
     * Asks the server whether userhash holds a license for this app, and returns a Task completed
     * on the UI thread by onPostExecute.
     */
    private Task<String[]> validateStoredKeyTask(final String keyin, final String userhash) {
        Log.i(LOGTAG, "validateStoredKeyTask");
	    TaskCompletionSource<String[]> taskCompletionSource = new TaskCompletionSource<>();

        // AsyncTask to check the key against the license server.
        // When no key is given, the key returned by the server is inserted into local store.
        // //////////////////////////////////////////
        // Return Type: Task<String[]>
        // Success: String[] is [lm_key, lm_key2] for success; empty array when the key is rejected
        // Failed: Exception
        // //////////////////////////////////////////
        new AsyncTask<String, Void, Boolean>() {
            // This field shadows the local completion source. setTaskCompletionSource fills it
            // before execute, because onPostExecute needs it.
            private TaskCompletionSource<String[]> taskCompletionSource;
            private Exception exception = null;

            @Override
            protected Boolean doInBackground(String... strings) {
                try {
                    URL lmUrl = new URL("http://license.example/tools/devcheck.php?rand=" + Math.random());
                    HttpURLConnection connection = (HttpURLConnection) lmUrl.openConnection();
                    // The product name and device hash travel as request headers, and a random
                    // number is added to the query string.
                    connection.addRequestProperty("Product", mAppName);
                    connection.addRequestProperty("UserHash", userhash);
                    connection.connect();
                    DataInputStream istream = new DataInputStream(connection.getInputStream());

                    byte response[] = new byte[64];
                    int len = 0;
                    // Reads until 64 bytes arrive or the stream ends. For example, a 9-byte reply
                    // leaves len at 9, and a longer reply is cut at 64 bytes.
                    for (; len < 64;) {
                        int ret = istream.read(response, len, 64-len);
                        if (ret == -1) break;
                        len += ret;
                    }
                    String retStr = new String(response, 0, len);
                    istream.close();
                    connection.disconnect();

                    // A reply starting with "E" is a rejection, and it gives an empty array rather
                    // than a failed task.
                    if (retStr.startsWith("E")) {
                        return false;
                    } else if (retStr.startsWith("S")) {
                        if (keyin != null) {
                            // With a key given, the text after "S" must match it exactly. For
                            // example, "Sab12cd34" is accepted only when keyin is "ab12cd34".
                            if (!keyin.equals(retStr.substring(1))) {
                                return false;
                            }
                        } else {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("lm_key", retStr.substring(1));
                            edit.remove("lm_key2");
                            edit.remove("lm_key3");
                            edit.commit();
                        }
                        return true;
                    } else {
                        // Any other first character, an empty reply included, fails the task
                        // through the catch below.
                        throw new InvalidResponseException();
                    }
                } catch (Exception e) {
                    exception = e;
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (exception == null) {
                    // For the null-key path the result is [null, userhash], which is still
                    // non-empty, so callers only test the length.
                    taskCompletionSource.setResult(aBoolean ? new String[] {keyin, userhash} : new String[] {});
                } else {
                    taskCompletionSource.setException(exception);
                }
            }

            public AsyncTask<String, Void, Boolean> setTaskCompletionSource(TaskCompletionSource<String[]> taskCompletionSource) {
                this.taskCompletionSource = taskCompletionSource;
                return this;
            }
        }.setTaskCompletionSource(taskCompletionSource).execute(keyin);

	    return taskCompletionSource.getTask();
    }

    /**
     * The sign-in asks only for the Drive app-folder scope, which is where license.dat is created
     * and searched.
     */
    private GoogleSignInClient buildGoogleSignInClient(Context context) {
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .build();
        return GoogleSignIn.getClient(context, signInOptions);
    }

	public int verifyKey(Activity activity, String SVC_KEY) {
		int result = verifyKeyOnly(activity, SVC_KEY);
		if (result == 1) {
			// With result 1, the id expression resolves to R.id.ad0, the view that is hidden.
			activity.findViewById(R.id.ad0 + result - 1).setVisibility(View.GONE);

			if (!sInvalidationChecked) {
				sInvalidationChecked = true;

				// The listener is tied to the activity, and it runs only when the check succeeds.
				// A device with no local registration fails the task, so nothing happens.
				checkInvalidationTask(activity).addOnSuccessListener(activity, isValid -> {
                    Log.i(LOGTAG, "Validation result=" + isValid);
                    // false means the server or Drive no longer backs the local license, so all
                    // three local keys are removed and the user is told.
                    if (!isValid) {
                        final String[] messages;
                        Locale locale = Locale.getDefault();
                        if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
                            messages = str_zhTW;
                        } else if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
                            messages = str_zhCN;
                        } else {
                            messages = str_enUS;
                        }
                        // Dispose invalid local storage
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                        editor.remove("lm_key");
                        editor.remove("lm_key2");
                        editor.remove("lm_key3");
                        editor.commit();
                        new AlertDialog.Builder(mContext)
                                .setMessage(messages[MSG_ID_TEXT_LICENSE_INVALIDATED])
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                });
			}
		}
		return 0;
	}

	// return 0 for invalid; 1 for valid
	public int verifyKeyOnly(Context ctx, String SVC_KEY)
	{
		if (mUserHash == null) return 0;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		String lm_key = prefs.getString("lm_key", null);
		String lm_key2 = prefs.getString("lm_key2", null);
		String lm_key3 = prefs.getString("lm_key3", null);
		if (lm_key == null) {
			return 0;
		}
		// A linked license copied from another device fails here, because its lm_key3 names that
		// device.
		if (lm_key3 != null && !lm_key3.equals(mUserHash)) {
			return 0;
		}

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Concatenates the app name, a fixed salt and the chosen hash. Its MD5 is then cut to
			// 8 hex digits, the same way as the device hash in the constructor.
			String enterKey = mAppName + "LICENSE_SALT_PLACEHOLDER" + ((lm_key2 == null || lm_key3 == null) ? mUserHash : lm_key2);
			byte[] digest = md.digest(enterKey.getBytes());

			String userHash = String.format("%02x%02x%02x%02x", digest[0], digest[1], digest[2], digest[3]);
			int compared = lm_key.compareTo(userHash);
			if (compared == 0) {
				// compared is 0 at this point, so the method returns 1.
				return compared + 1;
			}
		} catch (NoSuchAlgorithmException e) {
		}

		return 0;
	}

	/**
	 * Resolves true to keep the license and false to drop it. A server check that fails with an
	 * error resolves true, so network trouble never revokes a license.
	 */
	private Task<Boolean> checkInvalidationTask(Activity activity) {
	    Log.i(LOGTAG, "checkInvalidationTask");

	    final TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource<>();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		String lm_key = prefs.getString("lm_key", null);
		String lm_key2 = prefs.getString("lm_key2", null);
		String lm_key3 = prefs.getString("lm_key3", null);

		// device not registered
		if (lm_key == null || (lm_key3 != null && !lm_key3.equals(mUserHash))) {
			// An unregistered or foreign local license fails the task rather than resolving false,
			// so verifyKey's success listener never clears it.
			taskCompletionSource.setException(new InvalidDeviceException());
			return taskCompletionSource.getTask();
		}

		// still legacy license
		if (lm_key2 == null || lm_key3 == null) {
		    // A legacy license is checked against this device's own hash. An empty server result
		    // resolves false.
		    return validateStoredKeyTask(lm_key, mUserHash)
                    .continueWithTask(task -> {
                        if (task.isSuccessful()) {
                            taskCompletionSource.setResult(task.getResult().length > 0);
                        } else {
                            taskCompletionSource.setResult(true);
                        }
                        return taskCompletionSource.getTask();
                    });
        }

        return validateStoredKeyTask(lm_key, lm_key2)
                .continueWithTask(task -> {
                    if (task.isSuccessful()) {
						if (task.getResult().length == 0) {
							taskCompletionSource.setResult(false);
                        } else {
							// A linked license also needs the signed-in account's Drive copy to
							// match. With no signed-in account the result is false.
							if (GoogleSignIn.getLastSignedInAccount(activity) != null) {
								return queryForFileTask(activity, "license.dat")
										.continueWithTask(task1 -> openFileTask(activity, task1.getResult()))
										.continueWithTask(task1 -> {
											DriveContents contents = task1.getResult();
											ObjectInputStream inputStream = new ObjectInputStream(contents.getInputStream());
											String driveKey = inputStream.readUTF();
											String driveKey2 = inputStream.readUTF();
											String driveKey3 = inputStream.readUTF();
											int calcHash = inputStream.readInt();

											if ((driveKey + lm_key2 + lm_key3).hashCode() != calcHash) {
												taskCompletionSource.setResult(false);
											} else if (!lm_key.equals(driveKey)
													|| !lm_key2.equals(driveKey2)
													|| !lm_key3.equals(driveKey3)) {
												taskCompletionSource.setResult(false);
											} else {
												taskCompletionSource.setResult(true);
											}
											return taskCompletionSource.getTask();
										});
							} else {
								taskCompletionSource.setResult(false);
							}
						}
                    } else {
                        taskCompletionSource.setResult(true);
                    }
                    // A Drive read error fails the returned chain instead, so the success listener
                    // does not fire and the local keys stay.
                    return taskCompletionSource.getTask();
			    });
    }
}
