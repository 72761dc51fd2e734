/*
 * Shows an alert dialog built from the intent's title, msg and icon extras over the lock screen,
 * plays the chosen notification tone and vibrates. It shares the NavigationService wake lock:
 * pressing OK releases and resets it, cancels the pending release and finishes. If OK is not
 * pressed, a runnable posted for 30 seconds later releases the lock and clears the window flags
 * while the dialog stays open.
 */
package com.pelmetro.businfo.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;

public class AlertDialogActivity extends Activity {

	/**
	 * Runs the delayed release on the main thread; the OK button removes the pending callback from
	 * it.
	 */
	Handler _handler = new Handler();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lets the dialog appear over the keyguard and keeps the screen on until the release
		// runnable clears these flags.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final Runnable releaseRunnable = new Runnable() {
			@Override
			public void run() {
				PowerManager.WakeLock wakeLock = NavigationService.getWakeLock();
				// When the lock was already released elsewhere, the method returns early and the
				// window flags stay set.
				if (wakeLock == null) {
					Log.i("SKBI-ADA", "Wakelock already released");
					return;
				}

				wakeLock.release();
				getWindow()
						.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
								| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
								| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				NavigationService.resetWakeLock();
			}
		};
		Bundle extra = getIntent().getExtras();

		new AlertDialog.Builder(this)
				.setTitle(extra.getString("title"))
				.setMessage(extra.getString("msg"))
				.setIcon(extra.getInt("icon"))
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								PowerManager.WakeLock wakeLock = NavigationService
										.getWakeLock();
								if (wakeLock != null) {
									wakeLock.release();
									NavigationService.resetWakeLock();
								}

								// Cancels the 30-second release so it cannot run after the
								// activity has finished.
								_handler.removeCallbacks(releaseRunnable);
								finish();
							}
						}).show();

		SharedPreferences preferences = getSharedPreferences(
				"BusInfoNG", Context.MODE_PRIVATE);
		// The tone URI comes from the "navigationtone" preference and falls back to the default
		// notification sound.
		Uri ringtoneUri = Uri.parse(preferences.getString(
				"navigationtone",
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
						.toString()));

		MediaPlayer player = new MediaPlayer();
		// Playback failures are only logged; the dialog and vibration still go ahead. The player is
		// released when it completes or fails.
		try {
			player.setDataSource(this, ringtoneUri);
			player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			player.prepare();
			player.setOnCompletionListener(MediaPlayer::release);
			player.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			player.release();
		} catch (IOException e) {
			e.printStackTrace();
			player.release();
		}

		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates once for 2000 ms.
		v.vibrate(2000L);

		// After 30 seconds without OK, the wake lock is released and the window flags are cleared.
		_handler.postDelayed(releaseRunnable,
				30000L);
	}
}
