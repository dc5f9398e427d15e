/*
 * Turns server timestamps in "yyyy-MM-dd HH:mm:ss" form into short labels. formatElapsedTime
 * parses the text in the default time zone, measures the gap to now with computeTimeUnits, and
 * reports only the largest non-zero unit. formatDate reformats the same input for display.
 */
package com.android.slidingmenu.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@SuppressLint("SimpleDateFormat")
public class TimeUtils {

	/**
	 * Reports the largest non-zero unit: a gap of 2 days 3 hours gives "2 día(s)", and 45 days
	 * gives "1 mes(es)" by whole 30-day blocks. A gap under one second, null or empty input, or a
	 * parse failure gives "".
	 */
	@SuppressLint("SimpleDateFormat")
	public static String formatElapsedTime(String datein) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String elapsedLabel = "";
		try {
			if(datein != null && !datein.isEmpty()) {
				Date startDate = formatter.parse(datein);

				Date endDate = new Date();
				Map<TimeUnit,Long> result = computeTimeUnits(startDate, endDate);
				if(result.get(TimeUnit.DAYS) == 0 && result.get(TimeUnit.HOURS) == 0 && result.get(TimeUnit.MINUTES) == 0 && result.get(TimeUnit.SECONDS) != 0) {
					elapsedLabel = result.get(TimeUnit.SECONDS) + " s";

				} else if(result.get(TimeUnit.DAYS) == 0 && result.get(TimeUnit.HOURS) == 0 && result.get(TimeUnit.MINUTES) != 0) {
					elapsedLabel = result.get(TimeUnit.MINUTES) + " m";
				}  else if(result.get(TimeUnit.DAYS) == 0 && result.get(TimeUnit.HOURS) != 0) {
					elapsedLabel = result.get(TimeUnit.HOURS) + " hora(s)";
				} else if(result.get(TimeUnit.DAYS) > 0 && result.get(TimeUnit.DAYS) < 30) {
					elapsedLabel = result.get(TimeUnit.DAYS) + " día(s)";
				} else if(result.get(TimeUnit.DAYS) >= 30) {
					elapsedLabel = (result.get(TimeUnit.DAYS) / 30) + " mes(es)";
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
		return elapsedLabel;
	}

	/**
	 * A server date ("yyyy-MM-dd HH:mm:ss") as day, short month and time (default locale): for
	 * example "2016-03-05 18:07:00" gives "05 Mar 18:07". Null or unreadable text gives "".
	 */
	public static String formatDate(String datein) {
		try {
			if(datein != null && !datein.isEmpty()) {
				Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(datein);
				return new SimpleDateFormat("dd MMM HH:mm").format(date);
			}
		} catch (Exception e) { e.printStackTrace(); }
		return "";
	}

	/**
	 * Splits the gap into whole units from DAYS down to NANOSECONDS, each unit taking what it can
	 * from the remainder. For example, 90,061,000 ms gives 1 day, 1 hour, 1 minute, 1 second and 0
	 * for every smaller unit. The map keeps that descending order and holds every TimeUnit, and a
	 * begin date after the end date yields negative counts.
	 */
	public static Map<TimeUnit,Long> computeTimeUnits(Date beginDate, Date endDate) {
		long diff = endDate.getTime() - beginDate.getTime();
		List<TimeUnit> units = new ArrayList<TimeUnit>(EnumSet.allOf(TimeUnit.class));
		Collections.reverse(units);
		Map<TimeUnit,Long> result = new LinkedHashMap<TimeUnit,Long>();
		long milliesRest = diff;
		for ( TimeUnit unit : units ) {
			long diffInMillies = unit.convert(milliesRest,TimeUnit.MILLISECONDS);
			long diffInMilliesRest = unit.toMillis(diffInMillies);
			milliesRest = milliesRest - diffInMilliesRest;
			result.put(unit,diffInMillies);
		}
		return result;
	}

}
