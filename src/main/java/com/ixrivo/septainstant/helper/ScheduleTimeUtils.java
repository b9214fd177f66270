package com.ixrivo.septainstant.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ScheduleTimeUtils {
	/**
	 * Hours 0-2 belong to the previous service day and are written as hours 24-26; example 01:05
	 * gives "25:05:00".
	 */
	public static String formatScheduleTime(Calendar time){
		if(time.getTime()!=null){
			String normalizedTime = "";
			String minutes = "";
			int hour = time.get(Calendar.HOUR_OF_DAY);

			// Pads single-digit minutes, e.g. 7 becomes "07".
			if(time.get(Calendar.MINUTE) < 10){
				minutes = "0" + Integer.toString(time.get(Calendar.MINUTE));
			}
			else {
				minutes = Integer.toString(time.get(Calendar.MINUTE));
			}

			if(hour==0){
				 normalizedTime = String.format("24:%s:00", minutes);
			}else if(hour==1){
				normalizedTime = String.format("25:%s:00", minutes);
			}else if(hour==2){
				normalizedTime = String.format("26:%s:00", minutes);
			}else{
				// Other hours are formatted in New York time, while hours 0-2 come from the
				// calendar's own fields.
				SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("America/New_York"));
				normalizedTime = format.format(time.getTime());
			}
			return normalizedTime;
		}
		return "3:00:00";
	}

	//Rolls the service day back by one day when the current time is before 3am.
	//@param time Calendar data containing the actual, current time.
	//@param serviceDay Calendar data that holds the service day.
	//@return Calendar the service day, or null if either argument is null
	public static Calendar rollBackToServiceDay(Calendar time, Calendar serviceDay){
		if(serviceDay!=null && time!=null){
			if(time.get(Calendar.HOUR_OF_DAY)<3){
				// Mutates the passed serviceDay and returns that same object, not a copy.
				serviceDay.add(Calendar.DAY_OF_YEAR, -1);  //roll back one count to take care of next day.
			}
			return serviceDay;
		}
		return null;
	}

	//Calculates the service ids for the relevant day
	//@param time current time
	//@param routeType Route type
	//@return a list containing one or two service id values.
	public static List<String> getServiceIdsForDay(Calendar time,int routeType){
		List<String> serviceIds = new ArrayList<String>();
		// A null time gives an empty list.
		if (time!=null) {
			// Works on a fresh New York calendar so the caller's time is left unchanged.
			Calendar servicedate = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"), Locale.US);
			servicedate.setTime(time.getTime());
			//reduce the date by one  to generate a service id from previous day if time is < 3am
			if (servicedate.get(Calendar.HOUR_OF_DAY) < 3)
				servicedate.add(Calendar.DATE, -1);
			// Route type 2 gets the M-prefixed ids. Example: Saturday 01:30 counts as Friday, so
			// route type 2 gets M1 and M2.
			if (servicedate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
				if (routeType == 2)
					serviceIds.add("M3");
				else
					serviceIds.add("5");
			} else if (servicedate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				if (routeType == 2)
					serviceIds.add("M4");
				else
					serviceIds.add("7");
			} else {
				if (servicedate.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
					if (routeType == 2) {
						serviceIds.add("M1");
						serviceIds.add("M2");
					} else {
						serviceIds.add("1");
					}
				} else {
					if (routeType == 2) {
						serviceIds.add("M1");
						serviceIds.add("M5");
					} else {
						serviceIds.add("1");
					}
				}
			}
		}
		return serviceIds;
}//Service Day Utils

}
