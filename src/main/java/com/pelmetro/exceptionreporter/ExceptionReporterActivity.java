/*
 * Shows a crash notice for an error captured elsewhere, reading the app name, dump file path and
 * report text from the launching intent's extras. The activity itself stays invisible. A first
 * dialog explains where the report went, and its neutral button opens a second dialog holding the
 * full report. Either Close button ends the activity.
 */
package com.pelmetro.exceptionreporter;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class ExceptionReporterActivity extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Hidden so that only the dialogs appear on screen.
    	setVisible(false);

    	final Bundle bundle = getIntent().getExtras();
    	
    	System.out.println("setup");
		new AlertDialog.Builder(this)
			.setTitle("Sorry!")
			.setMessage(
					bundle.getString("name") + " has trigger an unhandled exception.\n\n" +
					"Stacktrace has been copied to clipboard, and a copy has also been written to:\n" + 
					bundle.getString("dumpfile") + "\n\n" +
					"Please submit to support@mail.example for support, thanks."
			)
			.setPositiveButton("Close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ExceptionReporterActivity.this.finish();
				}
			})
			.setNeutralButton("View Stacktrace", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
		    		// Opened on top of the first dialog, which AlertDialog dismisses when its
		    		// button is pressed.
		    		new AlertDialog.Builder(ExceptionReporterActivity.this)
		    			.setTitle("Stacktrace")
				    	.setMessage(bundle.getString("stacktrace"))
				    	.setPositiveButton("Close", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								ExceptionReporterActivity.this.finish();
							}
						})
						.show();
				}
			})
		    .show();
		  
	}
}
