/*
 * Stand-in for the ad-reward SDK's session (the ad service is not rebuilt here). It holds a point
 * balance, the number of ads on offer and the points those ads pay, all 0 until a test's own call
 * sets them. No ad is shown and no server is reached.
 */
package com.tnkfactory.ad;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class TnkSession {

	private static int points;
	private static int advertiseCount;
	private static int advertisePoints;

	/** For tests: the balance, and the ads on offer with the points they pay. */
	public static void setPoints(int balance) {
		points = balance;
	}

	public static void setAdvertise(int count, int pointsPaid) {
		advertiseCount = count;
		advertisePoints = pointsPaid;
	}

	public static int queryPoint(Context context) {
		return points;
	}

	/** Answers int[]{number of ads on offer, points those ads pay}. */
	public static void queryAdvertiseCount(Context context, boolean showProgress, ServiceCallback callback) {
		// Answers at once on the caller's thread, where the Tnk SDK first asks its server.
		callback.onReturn(context, new int[] { advertiseCount, advertisePoints });
	}

	/** Withdraws the whole balance and answers the Integer withdrawn. */
	public static void withdrawPoints(Context context, String description, boolean showProgress, ServiceCallback callback) {
		int withdrawn = points;
		points = 0;
		callback.onReturn(context, Integer.valueOf(withdrawn));
	}

	public static void showAdList(Activity activity, String title) {
		// Only logs the title, where the Tnk SDK opens its ad list screen.
		Log.i("TnkSession", "showAdList: " + title);
	}
}
