/*
 * Sends log calls to logcat and, once enableLogging has run, also to a file on external storage.
 * It also installs a crash handler that writes a device report. Lines go to a temp file named
 * "tmp-" plus the given name. Only the crash handler closes that file and renames it to the given
 * name, so the final file appears only after an uncaught exception. The handler also copies the
 * report to the clipboard, shows a notice screen and then hands over to the handler that was in
 * place before it.
 */
package com.pelmetro.businfo.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.ClipboardManager;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Log {
	/**
	 * Non-null while file logging is on; every level method checks it before writing.
	 */
	private static BufferedWriter _bw;
	private final static String LOGTAG = "SK-Log";
	private static String logfile;
	private static String tmplogfile;
	private static Thread.UncaughtExceptionHandler _ueh;
	
	/**
	 * Only a call made while no writer is open creates one. The false argument truncates any temp
	 * file left from an earlier run.
	 */
	public static void enableLogging(String fname) {
		try {
			if (_bw == null) {
			    logfile = Environment.getExternalStorageDirectory() + "/" + fname;
			    tmplogfile = Environment.getExternalStorageDirectory() + "/tmp-" + fname;
				_bw = new BufferedWriter(new FileWriter(tmplogfile, false));
				android.util.Log.w(LOGTAG, "External logging enabled to " + logfile);
			} else {
				android.util.Log.w(LOGTAG, "External logging already enabled!");
			}
		} catch (Exception e) {
			android.util.Log.e(LOGTAG, "Failed to enable external logging", e);
		}
	}
	
	private static void _logToFile(String level, String tag, String msg) {
		try {
			_bw.write("[" + level + "]" + tag + ": " + msg + "\n");
			// Flushing after each line keeps the file complete up to the last message if the
			// process dies.
			_bw.flush();
		} catch (Exception e) {
			// If the write fails, the line still reaches logcat, under a tag built from the level
			// and the tag.
			android.util.Log.i("[" + level + "]" + tag, msg);			
		}
	}
	
	public static int i(String tag, String msg) {
		if (_bw != null)
			_logToFile("INFO", tag, msg);
		return android.util.Log.i(tag, msg);
	}
	public static int w(String tag, String msg) {
		if (_bw != null)
			_logToFile("WARN", tag, msg);
		return android.util.Log.w(tag, msg);
	}
	public static int w(String tag, String msg, Exception e) {
		// The file line carries e.toString() appended to the message. Logcat gets a plain entry
		// from w(tag, msg) and then a second entry with the full trace.
		w(tag, msg + "\n" + e.toString());
		return (android.util.Log.w(tag, msg, e));
	}
	public static int e(String tag, String msg) {
		if (_bw != null)
			_logToFile("ERR", tag, msg);
		return android.util.Log.e(tag, msg);
	}
	public static int e(String tag, String msg, Exception e) {
		e(tag, msg + "\n" + e.toString());
		return (android.util.Log.e(tag, msg, e));
	}
	
	public static void enableExceptionHandler(final Context context) {
		// _ueh keeps the previous default handler so the new handler can call it last.
		if (_ueh == null) {
			_ueh = Thread.getDefaultUncaughtExceptionHandler();
			Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable exception) {
					StringWriter stackTrace = new StringWriter();
					PrintWriter printWriter = new PrintWriter(stackTrace);
					PackageManager pm = context.getPackageManager();
					PackageInfo pi = null;
					try {
						pi = pm.getPackageInfo(context.getPackageName(), 0);
					} catch (Exception e) {
						exception.printStackTrace();
						return;
					}
					exception.printStackTrace(printWriter);
					printWriter.println("-------------------------------");
					printWriter.println("--- Application Information ---");
					printWriter.println("Package Name: " + pi.packageName);
					printWriter.println("Version Name: " + pi.versionName);
					printWriter.println("Version Code: " + pi.versionCode);
					printWriter.println("-------------------------------");
					printWriter.println("------ Device Information -----");
					printWriter.println("Brand: " + Build.BRAND);
					printWriter.println("Device: " + Build.DEVICE);
					printWriter.println("Model: " + Build.MODEL);
					printWriter.println("Id: " + Build.ID);
					printWriter.println("Product: " + Build.PRODUCT);
					printWriter.println("-------------------------------");
					printWriter.println("----- Firmware Information ----");
					printWriter.println("SDK: " + Build.VERSION.SDK);
					printWriter.println("Release: " + Build.VERSION.RELEASE);
					printWriter.println("Incremental: " + Build.VERSION.INCREMENTAL);
					printWriter.println("-------------------------------");
					printWriter.println("End of report.");
					String stackTraceString = stackTrace.toString();
					// Closing and nulling _bw ends file logging, and the rename gives the log its
					// final name with the report at its end.
					if (_bw != null) {
						try {
							_bw.write(stackTraceString);
							_bw.close();
							_bw = null;
							File tmp = new File(tmplogfile);
							tmp.renameTo(new File(logfile));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					System.out.println(stackTraceString);
					ClipboardManager clipboard = (ClipboardManager)
							context.getSystemService(Context.CLIPBOARD_SERVICE);
				    clipboard.setText(stackTraceString);
					// A Toast needs a thread with a Looper, so a new thread prepares one, shows
					// the notice and starts AlertDialogActivity. FLAG_ACTIVITY_NEW_TASK lets the
					// start work from a context that is not a running activity.
					new Thread(new Runnable() {
						@Override
						public void run() {
							Looper.prepare();
							Toast.makeText(context, "Application cause unhandled exception. More information can be found in /sdcard/skbilog.txt", Toast.LENGTH_LONG).show();
							Intent i = new Intent(context, AlertDialogActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.putExtra("title", "Unhandled Exception");
							i.putExtra("msg", "Application cause unhandled exception. More information can be found in /sdcard/skbilog.txt");
							i.putExtra("icon", android.R.drawable.ic_dialog_alert);
							context.startActivity(i);
							Looper.loop();
							Looper.myLooper().quit();
							System.out.println("Thread end");
						}
					}).start();
					System.out.println("Before default exception");
					// The previous handler runs last, after the report has been saved and shown.
					if (_ueh != null)
						_ueh.uncaughtException(thread, exception);
				}
			};
			Thread.setDefaultUncaughtExceptionHandler(handler);
			w(LOGTAG, "Exception handler installed");
		} else {
			w(LOGTAG, "Exception handler already installed!");
		}
	}
}
