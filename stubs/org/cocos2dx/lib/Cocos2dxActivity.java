/*
 * Stand-in for the cocos2d-x engine's activity (the engine itself is not rebuilt here).
 * It holds only what VenomBlastActivity uses: the package name handed to the engine and the
 * size of the GL view.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

	public static int screenWidth;
	public static int screenHeight;

	private static String packageName;

	protected void setPackageName(String packageName) {
		// Only stores the name, where cocos2d-x also passes the APK path to native code.
		Cocos2dxActivity.packageName = packageName;
	}
}
