/*
 * Formats dates for display, mainly as compact relative ages such as "5min" or "+2d", measured
 * between two dates in whole seconds. The other methods format single fields or full dates, some
 * with Configuration's device locale and some with the JVM default locale.
 */
package com.dravodex.adianteapps.lib.core.helper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	/**
	 * Durations in seconds, matching the seconds delta computed in stringRelative.
	 */
	static final int SECOND = 1;
    static final int MINUTE = 60 * SECOND;
    static final int HOUR = 60 * MINUTE;
    static final int DAY = 24 * HOUR;
    
    /**
     * Returns same date relative to (computed against) relativeTo
     */
    static DateFormat dateFormat;
    public static String stringRelative(final Date dateToCompute, final Date relativeTo) {
    	// Created lazily from Configuration's context on the first call, even when both dates are
    	// null, so setContext must already have run. Later calls reuse it.
    	if (dateFormat == null) {
    		dateFormat = android.text.format.DateFormat.getDateFormat(Configuration.getContext());
    	}

    	if ((dateToCompute == null) ||
        	(relativeTo == null)) {
        	return "";
        } 
        
        // Positive when dateToCompute is in the past; milliseconds are truncated to whole seconds.
        long delta = (relativeTo.getTime() - dateToCompute.getTime()) / 1000;
        boolean relevant = false;        
        boolean future = false;
        if (delta < 0) {
        	future = true;
        	delta *= -1;        	
        }
        
        String ret = null;
        // Buckets by size: 150 s gives "2min", 3000 s gives "1h", 5400 s gives 5400 / 3600 = 1 and
        // so "1h", 100000 s gives "1d", and 200000 s gives 2 and so "2d".
        if (delta < 1*MINUTE) {
        	// 10s, 59s
        	ret = delta + "s";
        	relevant = true;
        } else if (delta < 2*MINUTE) {
        	ret = "1min";
        	relevant = true;
        } else if (delta < 45*MINUTE) {
        	// 2min, 44min
            ret = (delta / MINUTE) + "min";
            relevant = true;
        } else if (delta < 90*MINUTE) {
        	// 45min, 89min
            ret = "1h";
            relevant = true;
        } else if (delta < 24*HOUR) {
        	// 2h, 23h
            ret = (delta / HOUR) + "h";
            relevant = true;
        } else if (delta < 48*HOUR) {
        	// 1d, 
            ret = "1d";
            relevant = true;
        } else if (delta < 30*24*HOUR) {
        	// 2d, 29d
            ret = (delta / DAY) + "d";
            relevant = true;
        } else {
        	// At 30 days or more, the age is replaced by the locale's short date, and no "+" is
        	// added even for a future date.
        	ret = dateFormat.format(dateToCompute);
        }
        
        if (relevant && future) {        	
        	ret = "+" + ret;
        }
        
        return ret;        
    }

    public static String stringRelativeToNow(final Date date) {
    	final Date now = new Date();
    	return stringRelative(date, now);
    }
    
    /**
     * Builds a new SimpleDateFormat on each call, using Configuration's device locale.
     */
    private static String _format(final Date date, final String format) {
    	return new SimpleDateFormat(format, Configuration.getDeviceLocale()).format(date);
    }

    public static String dayOfMonth(final Date date) {
    	return _format(date, "d");
    }
    
    public static String threeLetterMonth(final Date date) {
    	return _format(date, "MMM");
    }
    
    public static String time(final Date date) {
    	// This method and the next two use the JVM default locale and time zone, not
    	// Configuration.
    	return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }
    
    public static String fullDateTime(final Date date) {
    	return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(date);
    }
    
    public static String fullDateWithDayOfWeek(final Date date) {
    	return DateFormat.getDateInstance(DateFormat.FULL).format(date);
    }
    
    /**
     * Reads the year in the default time zone.
     */
    public static int yearInt(final Date date) {
    	final Calendar calendar = Calendar.getInstance();
    	calendar.setTime(date);
    	
    	return calendar.get(Calendar.YEAR);
    }
    
}
