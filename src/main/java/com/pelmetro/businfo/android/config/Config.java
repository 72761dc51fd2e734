package com.pelmetro.businfo.android.config;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Build settings.
 */
public class Config {
	/** End of the trial period of this build; after it the start screen asks for a licence. */
	public static Calendar TRIAL = new GregorianCalendar(2027, Calendar.JUNE, 30);
}
