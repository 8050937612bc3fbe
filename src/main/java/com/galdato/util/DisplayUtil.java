/*
 * Static helpers that turn epoch milliseconds and second counts into the strings screens show.
 * Each call builds its own formatter, so no formatter instance is shared between threads.
 */
package com.galdato.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Texts for times, durations and runtimes as the screens show them.
 */
public class DisplayUtil {
	public static final String DISPLAY_TIME_FORMAT = "yyyy-MM-dd HH:mm";
	public static final String FULL_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String getDisplayTime(long time) {
		// Uses the default time zone and drops seconds.
		return new SimpleDateFormat(DISPLAY_TIME_FORMAT).format(new Date(time));
	}

	/**
	 * The time is epoch milliseconds written as text.
	 */
	public static String getDisplayTime(String time) {
		// Long.parseLong throws NumberFormatException for null, empty or non-numeric text, and
		// nothing here catches it.
		return getDisplayTime(Long.parseLong(time));
	}

	public static String getFullTimeDesc(long time) {
		return new SimpleDateFormat(FULL_TIME_FORMAT).format(new Date(time));
	}

	/**
	 * Seconds as hours with one decimal, in the list cells' two-line form: 5400 gives "1.5\n小时".
	 */
	public static String getRuntimeDesc(int runtime) {
		DecimalFormat df = new DecimalFormat("#0.0\n小时");
		// DecimalFormat rounds half-even to one place, so 3000 seconds (0.833 h) gives "0.8\n小时"
		// and 0 gives "0.0\n小时".
		return df.format(runtime / 3600.0);
	}

	/**
	 * Seconds as hours, minutes and seconds, leaving out leading zero parts: 3725 gives "1小时2分5秒",
	 * 65 gives "1分5秒".
	 */
	public static String getDurationDesc(int duration) {
		int hours = duration / 3600;
		int minutes = duration % 3600 / 60;
		int seconds = duration % 60;
		StringBuilder builder = new StringBuilder();
		if (hours > 0) {
			builder.append(hours).append("小时");
		}
		// Minutes appear whenever hours do, even at zero: 3600 gives "1小时0分0秒", and 0 gives "0秒".
		if (hours > 0 || minutes > 0) {
			builder.append(minutes).append("分");
		}
		return builder.append(seconds).append("秒").toString();
	}
}
