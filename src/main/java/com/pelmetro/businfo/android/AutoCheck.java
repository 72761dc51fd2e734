/*
 * Checks whether a newer copy of the app's database is available, offers it to the user, and
 * downloads and installs it. checkSettings2 reads two preference flags to decide between a silent
 * check and a one-time permission prompt. checkUpdate2 fetches remote config, then a background
 * task compares the remote date against the cached or bundled database date and either forces an
 * app update, offers new data, or passes on a hotlink. Activities implementing Handler.Callback
 * get codes through their private "handler" field, found by reflection; other activities get
 * dialogs. The static fields carry the config instance, the running download and a pending confirm
 * listener between these steps and outside callers.
 */
package com.pelmetro.businfo.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.WindowManager.BadTokenException;

import androidx.appcompat.app.AlertDialog;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.pelmetro.businfo.android.pro.BuildConfig;
import com.pelmetro.businfo.android.pro.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AutoCheck {
	private static final String LOGTAG = "SKBIA-AC";
	/**
	 * Set by checkUpdate2 before its fetch; the tasks, dialogs and listeners below read it later,
	 * so every other path depends on checkUpdate2 having run first.
	 */
	private static FirebaseRemoteConfig sFirebaseRemoteConfig;
	/**
	 * Holds the running download task from its onPreExecute until onCancelled or onPostExecute
	 * clears it, so cancelAsyncTask can reach it from outside.
	 */
	private static AsyncTask storedAsyncTask;
	/**
	 * Holds the download-starting listener while a Callback activity shows its own confirmation
	 * after message code 1; invokeStoredOnClickListener later runs or drops it.
	 */
	private static OnClickListener storedOnClickListener;

	/**
	 * Counts the bytes pulled from the wrapped network stream, so progress reflects compressed
	 * bytes received, which match the connection's content length, rather than the larger unzipped
	 * output.
	 */
	private static class InputStreamWrapper extends InputStream {
		private int _loc;
		private InputStream _is;
		/**
		 * Count saved by mark, so reset can rewind the counter together with the stream.
		 */
		private int _markloc;

		public InputStreamWrapper(InputStream is) {
			_is = is;
			_loc = 0;
			_markloc = 0;
		}

		public int getLocation() {
			return _loc;
		}

		@Override
		public int read() throws IOException {
			int c = _is.read();
			// End of stream (-1) must not be counted as a byte.
			if (c != -1)
				++_loc;
			return c;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			int c = _is.read(buffer);
			if (c != -1)
				_loc += c;
			return c;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			int c = _is.read(buffer, offset, length);
			if (c != -1)
				_loc += c;
			return c;
		}

		@Override
		public long skip(long n) throws IOException {
			long skipped = _is.skip(n);
			// Skipped bytes were consumed from the source, so they count toward the location too.
			_loc += skipped;
			return skipped;
		}

		@Override
		public void reset() throws IOException {
			_loc = _markloc;
			_is.reset();
		}

		@Override
		public void mark(int readlimit) {
			_markloc = _loc;
			_is.mark(readlimit);
		}
	}

	/**
	 * Called by a Callback activity once the user answers its confirmation. Yes runs the stored
	 * listener with a null dialog and 0, neither of which the listener reads; no discards it. A
	 * yes with nothing stored only writes a crash log line.
	 */
	public static void invokeStoredOnClickListener(boolean confirmed) {
		if (confirmed) {
			if (storedOnClickListener != null) {
				storedOnClickListener.onClick(null, 0);
			} else {
				Crashlytics.log("storedOnClickListener == null");
			}
		} else {
			storedOnClickListener = null;
		}
	}

	/**
	 * Cancelling makes the download loop stop at its next buffer and routes the task to
	 * onCancelled, which reports failure; with no task stored nothing happens.
	 */
	public static void cancelAsyncTask() {
		if (storedAsyncTask != null) {
			storedAsyncTask.cancel(true);
		}
	}

	/**
	 * With autocheck on, checks without the "already current" dialog. With it off, asks only if
	 * never asked before, and both answers set autocheckprompted so the question never repeats. If
	 * autocheck is off and the user was already asked, nothing runs at all.
	 */
	public static void checkSettings2(final Activity context) {
		final SharedPreferences sp = context.getSharedPreferences("BusInfoNG", Context.MODE_PRIVATE);
		if (sp.getBoolean("autocheck", false)) {
			checkUpdate2(context, false);
		} else if (!sp.getBoolean("autocheckprompted", false)) {
			// only prompt once
			new AlertDialog.Builder(context).setTitle(R.string.ac_title).setMessage(R.string.ac_prompt)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// commit writes synchronously, so the flags are saved before the check
							// starts.
							sp.edit().putBoolean("autocheck", true).putBoolean("autocheckprompted", true).commit();
							checkUpdate(context, false);
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							sp.edit().putBoolean("autocheck", false).putBoolean("autocheckprompted", true).commit();
							// Declining still runs a non-prompting check, which can force an app
							// update or deliver a hotlink.
							checkUpdate2(context, false);
						}
					}).show();
		}
	}

	/**
	 * prompt true means the user asked for the check: a nothing-new result then shows an "already
	 * current" dialog, and the hotlink step is skipped.
	 */
	public static void checkUpdate2(final Activity context, final boolean prompt) {
		// The result is null when there is nothing to do, "forceupdate" when the app is too old,
		// or otherwise the newer remote date string.
		final AsyncTask task = new AsyncTask<Boolean, Void, String>() {
			@Override
			protected String doInBackground(Boolean... params) {
				try {
					SharedPreferences sp = context.getSharedPreferences("BusInfoNG", Context.MODE_PRIVATE);
					// dbdate is written only after a successful download, with slashes in place of
					// the remote date's hyphens.
					String storedDate = sp.getString("dbdate", null);
					String internalDate = Utility.getInternalDatabaseDate(context);
					if (storedDate != null) {
						long date1 = Date.parse(storedDate), date2 = Date.parse(internalDate);
						Log.i("AC", "date1=" + date1 + " date2=" + date2);
						// When the bundled database is as new as or newer than the downloaded one,
						// the cache entry is dropped and the bundled date is used instead.
						if (date2 >= date1) {
							Log.i("AC", "Internal DB is either same version or newer, remove cache");
							storedDate = internalDate;
							sp.edit().remove("dbdate").commit();
						}
					}
					if (storedDate == null) {
						storedDate = internalDate;
					}

					// params[0] says whether the fetch succeeded; after a failed fetch nothing is
					// activated and the result is null.
					if (params[0]) {
						sFirebaseRemoteConfig.activateFetched();

						if (storedDate != null) {
							String newDateStr = sFirebaseRemoteConfig.getString("dbversion");

							String minVersion = sFirebaseRemoteConfig.getString("minversion");
							if (minVersion != null && minVersion.length() > 0) {
								// A minversion above this build's version code takes precedence
								// over any database offer.
								if (Integer.parseInt(minVersion) > BuildConfig.VERSION_CODE) {
									return "forceupdate";
								}
							}

							// The pattern accepts one- or two-digit months and days; the stored
							// date has its slashes turned back into hyphens so the same pattern
							// parses both values. Only a strictly later remote date is returned;
							// an equal or older one yields null.
							SimpleDateFormat sd = new SimpleDateFormat("yyyy-M-d");

							if (sd.parse(newDateStr).after(sd.parse(storedDate.replace('/', '-')))) {
								return newDateStr;
							}
						}
					}
					return null;
				} catch (ParseException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(final String result) {
				if (result == null) {
					// A finishing activity gets no UI at all.
					if (!context.isFinishing())
						if (prompt) {
							new AlertDialog.Builder(context).setTitle(R.string.ac_title).setMessage(R.string.ac_current)
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setPositiveButton(android.R.string.ok, null).show();
						} else if (context instanceof Callback) {
							// send hotlink message
							String hotlink_url = sFirebaseRemoteConfig.getString("hotlink_url");
							String hotlink_title_en = sFirebaseRemoteConfig.getString("hotlink_title_en");
							// The hotlink is sent only when the English title is set; the URL is
							// optional.
							if (!TextUtils.isEmpty(hotlink_title_en)) {
								try {
									Field field = context.getClass().getDeclaredField("handler");
									field.setAccessible(true);
									Handler handler = (Handler) field.get(context);
									// Code 5 tells the activity's handler to show the hotlink.
									Message msg = Message.obtain(handler, 5, 0, 0);
									Bundle bundle = new Bundle();
									if (!TextUtils.isEmpty(hotlink_url)) bundle.putString("url", hotlink_url);
									bundle.putString("title_en", hotlink_title_en);
									bundle.putString("title_zh",
											sFirebaseRemoteConfig.getString("hotlink_title_zh"));
									msg.setData(bundle);
									handler.sendMessage(msg);
								} catch (NoSuchFieldException e) {
									e.printStackTrace();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								}
							}
						}
					return;
				}
				// The dialog cannot be dismissed, and both buttons end the process; with
				// disableupdate set, only the exit button remains.
				if (result.equals("forceupdate")) {
					String updateText = sFirebaseRemoteConfig.getString("forceupdatetext");
					boolean disableUpdate = sFirebaseRemoteConfig.getBoolean("disableupdate");
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(TextUtils.isEmpty(updateText) ?
							context.getResources().getString(R.string.ac_forceupdate) :
							updateText);
					if (!disableUpdate) {
						builder.setPositiveButton(context.getResources().getString(R.string.ac_update), (dialog, which) -> {
							try {
								context.startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=" + context.getPackageName())));
							} catch (Exception e) {
							} finally {
								// finally exits even when no app can open the market link.
								System.exit(0);
							}
						});
					}
					builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> System.exit(0));
					builder.setCancelable(false);
					builder.show();
					return;
				}

				// The same listener serves both the dialog path and the Callback path, through
				// storedOnClickListener.
				DialogInterface.OnClickListener onClick = new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// download and install the new database
						final String date = result;
						// Cleared so a later confirmation cannot start a second download from the
						// same listener.
						storedOnClickListener = null;

						new AsyncTask<Void, Integer, Boolean>() {
							private Handler _handler;
							private ProgressDialog _pd;

							@Override
							protected void onPreExecute() {
								storedAsyncTask = this;

								_pd = new ProgressDialog(context);
								_pd.setIndeterminate(false);
								_pd.setMessage(context.getString(R.string.ac_downloading));
								_pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								_pd.setCancelable(true);
								_pd.setOnCancelListener(new OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										cancel(true);
									}
								});

								// Callback activities receive progress as code 2 messages instead
								// of the dialog; _pd is still created because onProgressUpdate
								// keeps its max and progress.
								if (context instanceof Callback) {
									try {
										Field field = context.getClass().getDeclaredField("handler");
										field.setAccessible(true);
										_handler = (Handler) field.get(context);
										Message msg = Message.obtain(_handler, 2, 0, 0);
										msg.sendToTarget();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									} catch (NoSuchFieldException e) {
										e.printStackTrace();
									}
								} else {
									_pd.show();
								}
							}

							@Override
							protected void onCancelled() {
								try {
									if (context instanceof Callback) {
										// Code 3 reports a failed or cancelled download.
										Message.obtain(_handler, 3).sendToTarget();
									} else {
										new AlertDialog.Builder(context).setTitle(R.string.ac_title)
												.setMessage(R.string.ac_failed)
												.setIcon(android.R.drawable.ic_dialog_info)
												.setPositiveButton(android.R.string.ok, null).show();
									}
								} catch (BadTokenException e) {
									Log.w(LOGTAG, e.getLocalizedMessage());
								}
								storedAsyncTask = null;
							}

							@Override
							protected Boolean doInBackground(Void... params) {
								ArrayList<String> files = new ArrayList<String>();
								try {
									// The "data" key gives a direct archive URL; when it is empty,
									// the URL is built from a fixed base, the lowercase hex MD5 of
									// "a" followed by the date, and ".zip".
									String compressed_db_url = sFirebaseRemoteConfig.getString("data");
									URL u;
									if (TextUtils.isEmpty(compressed_db_url)) {
										MessageDigest md = MessageDigest.getInstance("MD5");
										md.update(("a" + date).getBytes());
										byte[] digest = md.digest();
										StringBuffer sb = new StringBuffer();
										for (int i = 0; i < digest.length; ++i) {
											// OR-ing with 0x100 and dropping the first character
											// keeps leading zeros: byte 0x0a becomes "10a", then
											// "0a".
											sb.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1));
										}
										String subpart = new String(Base64.decode(
														"aHR0cHM6Ly93d3cuc3R1ZGlva3VtYS5jb20vYnVzaW5mb25nL3VwZGF0ZXMv",
														Base64.DEFAULT), "UTF-8");
										String s = subpart
												+ sb.toString() + ".zip";

										u = new URL(s);
									} else {
										u = new URL(compressed_db_url);
									}

									URLConnection conn = u.openConnection();
									conn.setConnectTimeout(10000);
									// The first progress value is the total content length, which
									// onProgressUpdate takes as the bar's maximum.
									publishProgress(conn.getContentLength());

									InputStream is = conn.getInputStream();
									InputStreamWrapper isw = new InputStreamWrapper(is);
									ZipInputStream zis = new ZipInputStream(isw);
									ZipEntry ze = zis.getNextEntry();
									byte[] buffer = new byte[65536];
									while (ze != null) {
										// Entries are written to ".tmp" files, so the live files
										// are only replaced after the whole archive has been read.
										FileOutputStream fos = context.openFileOutput(ze.getName() + ".tmp", Context.MODE_PRIVATE);
										files.add(ze.getName());
										long decompressedSize = ze.getSize();
										// A size of -1 is unknown: the entry is read until it ends.
										for (long read = 0; read < decompressedSize || decompressedSize == -1;) {
											int r = zis.read(buffer);
											if (r == -1) break;
											read += r;
											fos.write(buffer, 0, r);
											publishProgress(isw.getLocation());
											// Cancellation is checked after each buffer; returning
											// false leaves the live files unchanged and skips the
											// date update.
											if (isCancelled()) {
												if (context instanceof Activity) {
													// Get tracker.
													BusInfoNGApplication.TrackerWrapper t = ((BusInfoNGApplication) context.getApplication())
															.getDefaultTracker();
													t.send(new HitBuilders.EventBuilder().setCategory("info")
															.setAction("autocheck").setLabel("cancel").build());
												}
												fos.close();
												zis.close();
												return false;
											}
										}
										fos.close();
										ze = zis.getNextEntry();
									}
									zis.close();
									// Each live file is deleted and then replaced by its finished
									// ".tmp" copy.
									for (String file : files) {
										context.getFileStreamPath(file).delete();
										context.getFileStreamPath(file + ".tmp").renameTo(
												context.getFileStreamPath(file));
									}

									// Stores the new date with slashes, the form checkUpdate2
									// reads back as dbdate.
									context.getSharedPreferences("BusInfoNG", Context.MODE_PRIVATE)
											.edit()
											.putString("dbdate",
													date.replace('-', '/')).commit();
									// let content provider to close its
									// connections
									context.getContentResolver().query(DatabaseProvider.Contract.getUri("db/close"),
											null, null, null, null);

									if (context instanceof Activity) {
										// Get tracker.
										BusInfoNGApplication.TrackerWrapper t = ((BusInfoNGApplication) context.getApplication()).getDefaultTracker();
										t.send(new HitBuilders.EventBuilder().setCategory("info").setAction("autocheck")
												.setLabel("success/" + date).build());
									}

									return true;
								} catch (NoSuchAlgorithmException e) {
									e.printStackTrace();
								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
									if (context instanceof Activity) {
										BusInfoNGApplication.TrackerWrapper t = ((BusInfoNGApplication) context.getApplication()).getDefaultTracker();
										t.send(new HitBuilders.EventBuilder().setCategory("error")
												.setAction("autocheck").setLabel(e.getMessage()).build());
									}
								}
								return false;
							}

							@Override
							protected void onProgressUpdate(Integer... progress) {
								// ProgressDialog's max starts at 100, so the first call, carrying
								// the content length, sets the real max and restarts at 0; later
								// calls carry bytes received. The percentage is bytes times 100
								// over max, for example 300000 of 1200000 gives 25.
								if (_pd.getMax() == 100 || _pd.getMax() == 0) { // first invocation
									_pd.setMax(progress[0]);
									_pd.setProgress(0);
									// Zeroing the value makes the Callback message report 0
									// percent for the first call instead of the length.
									progress[0] = 0;
								} else {
									_pd.setProgress(progress[0]);
								}
								if (context instanceof Callback) {
									Message.obtain(_handler, 2, _pd.getMax() == 0 ? 0 : progress[0] * 100
											/ _pd.getMax(), 0).sendToTarget();
								}
							}

							@Override
							protected void onPostExecute(final Boolean result) {
								// Dismissing can throw once the dialog's window is gone, so that
								// exception is ignored.
								try {
									if (_pd != null) {
										if (_pd.isShowing())
											_pd.dismiss();
									}
								} catch (IllegalArgumentException e) {
								}

								_pd = null;
								if (context instanceof Callback) {
									// Code 4 reports success and code 3 failure.
									Message msg = Message.obtain(_handler, result ? 4 : 3);
									msg.sendToTarget();
								} else {
									if (result) {
										if (!context.isFinishing())
											new AlertDialog.Builder(context)
													.setTitle(R.string.ac_title)
													.setMessage(R.string.ac_updated)
													.setIcon(android.R.drawable.ic_dialog_info)
													.setPositiveButton(android.R.string.ok, (dialog, which) -> {
														// A RouteSearch activity restarts itself so the
														// screen reloads from the new data.
														if (context instanceof RouteSearch) {
															BaseActivity
																	.resetRootActivityCreated();
															Intent myIntent = new Intent(context
																	.getApplicationContext(), RouteSearch.class);
															myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
															context
																	.getBaseContext().startActivity(myIntent);
															context.finish();
														}
													}).show();
									} else {
										if (!context.isFinishing())
											new AlertDialog.Builder(context).setTitle(R.string.ac_title)
													.setMessage(R.string.ac_failed)
													.setIcon(android.R.drawable.ic_dialog_info)
													.setPositiveButton(android.R.string.ok, null).show();
									}
								}
								storedAsyncTask = null;
							}

						}.execute();
					}
				};
				// Code 1 carries the new date with slashes; the listener is stored before sending
				// so the activity can run it through invokeStoredOnClickListener.
				if (context instanceof Callback) {
					try {
						Field field = context.getClass().getDeclaredField("handler");
						field.setAccessible(true);
						Handler handler = (Handler) field.get(context);
						Message msg = Message.obtain(handler, 1, 0, 0);
						Bundle bundle = new Bundle();
						bundle.putString("date", result.replace('-', '/'));
						msg.setData(bundle);
						storedOnClickListener = onClick;
						handler.sendMessage(msg);
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				} else {
					if (!context.isFinishing())
						new AlertDialog.Builder(context)
								.setTitle(R.string.ac_title)
								.setMessage(
										context.getString(R.string.ac_question,
												result.replace('-', '/')))
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(android.R.string.yes, onClick)
								.setNegativeButton(android.R.string.no, null).show();
				}
			}
		};

		// Config is set up before the fetch, with developer mode off.
		sFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
				.setDeveloperModeEnabled(false)
				.build();
		sFirebaseRemoteConfig.setConfigSettings(configSettings);
		// Records this build's version code as a user property for analytics.
		FirebaseAnalytics.getInstance(context).setUserProperty("versioncode", Integer.toString(BuildConfig.VERSION_CODE));
		// fetch 15 minutes
		sFirebaseRemoteConfig.fetch(900).addOnCompleteListener((task1) -> {
			if (!task1.isSuccessful()) {
				task1.getException().printStackTrace();
			}
			task.execute(new Boolean[]{task1.isSuccessful()});
		});
	}

	/**
	 * Delegates to checkSettings2 unchanged.
	 */
	public static void checkSettings(final Activity context) {
		checkSettings2(context);
	}

	/**
	 * Delegates to checkUpdate2 unchanged; the permission prompt's yes button comes through here.
	 */
	public static void checkUpdate(final Activity context, final boolean prompt) {
		checkUpdate2(context, prompt);
	}
}
