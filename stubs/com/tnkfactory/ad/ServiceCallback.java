/*
 * Stand-in for the ad-reward SDK's callback (the ad service is not rebuilt here): TnkSession
 * hands each answer to onReturn.
 */
package com.tnkfactory.ad;

import android.content.Context;

public interface ServiceCallback {
	void onReturn(Context context, Object returnValue);
}
