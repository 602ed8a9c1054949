/*
 * Prints the activity's component name and GL view size rather than asserting anything. The server
 * is built, with its one gift, before startApp(true), so it is already listening when the app
 * connects. It is closed only after the print.
 */
package kr.syrivan.zaparay;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.Test;

/**
 * The app's start in its host, not a test: the stand-in game server listens on 127.0.0.1 with
 * one gift pending, the stand-in Market is handed to the billing bind, and Robolectric creates
 * VenomBlastActivity. The README gives the command; the log goes to standard output.
 */
public class Start extends AppTestCase {

	@Override
	@Before
	public void startApp() {
	}

	@Test
	public void start() throws Exception {
		GameServer server = new GameServer();
		server.addGift(3, 1, "Welcome");
		startApp(true);
		System.out.println("VenomBlastActivity started: " + activity.getComponentName().flattenToShortString()
				+ ", GL view " + org.cocos2dx.lib.Cocos2dxActivity.screenWidth + "x"
				+ org.cocos2dx.lib.Cocos2dxActivity.screenHeight);
		server.close();
	}
}
