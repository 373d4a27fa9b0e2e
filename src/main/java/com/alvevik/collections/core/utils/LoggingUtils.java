package com.alvevik.collections.core.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.alvevik.collections.core.model.User;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utils for writing logs to firebase and analytics messages.  Firebase logs are written as logs/[category]/Y/M/D/UID
 */
public class LoggingUtils {

	/**
	 * Category name for error logs.
	 */
	public static String defaultCategory = "error";

	/**
	 * @return an array with the Y-M-D information for today's date
	 */
	private static String[] getTodayDateParts() {
		String pattern = "yyyy-MM-dd";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
		// Splitting the "yyyy-MM-dd" text gives three parts: the year, then a zero-padded
		// two-digit month and day.
		return simpleDateFormat.format(new Date()).split("-");
	}

	/**
	 * Log messages to firebase
	 * @param category Log category to write the message into
	 * @param message Message to write
	 */
	public static void writeLog(String category, String message) {
		DatabaseReference reference = CollectionManager.getFirebase().getReference();
		String[] yearMonthDay = getTodayDateParts();
		reference.child("logs")
				.child(category)
				.child(yearMonthDay[0])
				.child(yearMonthDay[1])
				.child(yearMonthDay[2])
				.child(UserUtils.getCurrentUid())
				.setValue(message);
	}

	public static void logAnalyticsEvent(Context context, String eventName) {
		logAnalyticsEventWithParam(context, eventName, null, null);
	}

	/**
	 * Does nothing if context or eventName is null. With no paramName an empty Bundle is sent, and
	 * paramValue may be null.
	 */
	public static void logAnalyticsEventWithParam(Context context, String eventName, String paramName, String paramValue) {
		if (context != null && eventName != null) {
			Bundle params = new Bundle();
			if (paramName != null) {
				params.putString(paramName, paramValue);
			}
			FirebaseAnalytics
					.getInstance(context)
					.logEvent(eventName, params);
		}
	}

	/**
	 * Write to the stats table that the user has logged in
	 */
	public static void logLoggedIn() {
		DatabaseReference reference = CollectionManager.getFirebase().getReference();
		String[] yearMonthDay = getTodayDateParts();

		// Record today's login
		reference.child("stats/logged-in")
				.child(yearMonthDay[0])
				.child(yearMonthDay[1])
				.child(yearMonthDay[2])
				.child(UserUtils.getCurrentUid())
				.setValue(User.getDisplayName());
	}
}
