/*
 * Turns an uncaught exception into a text report: the stack trace followed by package, device and
 * firmware details. The report is written to the dump file, put on the clipboard, and passed with
 * the app name and file path to ExceptionReporterActivity. After that, the handler that was the
 * default when this object was built receives the same thread and exception.
 */
package com.pelmetro.exceptionreporter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.ClipboardManager;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionReporterHandler implements Thread.UncaughtExceptionHandler {
	Context gContext;
	String gName;
	String gDumpfile;
	
	/**
	 * Captured in the constructor, so it holds whatever default handler was set at that moment.
	 */
	Thread.UncaughtExceptionHandler gUEH;
	
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter stackTrace = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stackTrace);
		String stacktrace;
		
	    PackageManager manager = gContext.getPackageManager();
	    PackageInfo info;
		// If this lookup throws, the method returns at once: no report, file, clipboard text or
		// dialog is produced and gUEH is never called.
		try {
			info = manager.getPackageInfo(gContext.getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		ex.printStackTrace(printWriter);
	    printWriter.println("-------------------------------");
	    printWriter.println("--- Application Information ---");
	    printWriter.println("Package Name: " + info.packageName);
	    printWriter.println("Version Name: " + info.versionName);
	    printWriter.println("Version Code: " + info.versionCode);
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
		// The same text is used for the file, the clipboard and the intent extra.
		stacktrace = stackTrace.toString();

		
		// dump to file
		try {
			// FileWriter replaces any existing file at this path. A write failure is only printed,
			// and the clipboard and dialog steps still run.
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(gDumpfile));
			bufferedWriter.write(stacktrace);
			bufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// dump to clipboard
		ClipboardManager clip = (ClipboardManager)gContext.getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setText(stacktrace);

		// dialog
		// Starts the activity on a new thread, and waits for it before the previous handler runs.
		Thread starter = new Thread(new Runnable() {
			public void run() {
				Intent i = new Intent(gContext, ExceptionReporterActivity.class);
				i.putExtra("name", gName);
				i.putExtra("dumpfile", gDumpfile);
				i.putExtra("stacktrace", stacktrace);
				
				System.out.println("Before start activity");
				gContext.startActivity(i);
			}
		});
		starter.start();
		try {
			// join only waits for run to finish, which happens once startActivity returns, not
			// once the dialog is on screen.
			starter.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	    System.out.println("Before default exception");
		gUEH.uncaughtException(thread, ex);
	    
	}
	
	public ExceptionReporterHandler(Context context, String name, String dumpfile) {
		gContext = context;
		gName = name;
		gDumpfile = dumpfile;		
		
		gUEH = Thread.getDefaultUncaughtExceptionHandler();
	}
	
}
