/*
 * Holds shared constants: three US-locale date formats and an array of route type names indexed by
 * numeric route type.
 */
package com.ixrivo.septainstant.helper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class AppConstants {

	/**
	 * Month abbreviation, day and year, then a 12-hour clock with seconds and milliseconds joined
	 * by colons and an AM/PM marker.
	 */
	public static final DateFormat timestampFormat =new SimpleDateFormat("MMM dd yyyy hh:mm:ss:SSSa", Locale.US);

	/**
	 * 24-hour clock with milliseconds after a dot.
	 */
	public static final DateFormat millisFormat =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	public static final DateFormat shortDateTimeFormat =new SimpleDateFormat("MM/dd/yy hh:mm a", Locale.US);

	// route type names, indexed by route type
	public static final String routeTypeNames[] = {"Trolley", "Market Frankford Line", "Rail","Bus", "Broad Street Service", "Norristown High Speed Line", "Owl", "Generic"};
}//class SeptaInstant Constants
