/*
 * Starts the activity through the base class and checks what it sets up: the GL view's size
 * matching the engine's statics, the activity handed to DialogBox and PictosoftNetwork, and the
 * billing handler's log lines. Further tests cover the back-key exit dialog, the notice dialog and
 * LogUtils' output. findButton serves the notice test by searching a dialog's view tree.
 */
package kr.syrivan.zaparay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pictosoft.webtest.CustomDialog;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

public class StartTest extends AppTestCase {

	@Test
	public void startsTheGameAndItsBridges() {
		View view = activity.findViewById(R.id.gl_surfaceview);
		assertTrue(view instanceof Cocos2dxGLSurfaceView);
		// A positive width stops the two equalities below from passing on a view that has not been
		// laid out, where every size is zero.
		assertTrue(view.getWidth() > 0);
		assertEquals(view.getWidth(), Cocos2dxActivity.screenWidth);
		assertEquals(view.getHeight(), Cocos2dxActivity.screenHeight);
		assertSame(activity, DialogBox.mActivity);
		assertSame(activity, PictosoftNetwork.mActivity);
		assertTrue(logged("kimthwind_handler", "register()"));
		assertTrue(logged("kimthwind_handler", "checkBillingSupportedResponse()"));

		// pause and resume reach the GL view
		controller.pause().resume();
	}

	@Test
	public void backKeyAsksBeforeExit() {
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = latestAlert();
		assertEquals("いいえ", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		// Choosing いいえ must only close the dialog and leave the process running.
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// A second back press raises a new dialog, which the test uses for the positive path.
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		dialog = latestAlert();
		assertEquals("はい", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/**
	 * Searches depth-first through the children in index order, returning the first Button it
	 * meets, or null when the tree holds none.
	 */
	static Button findButton(View view) {
		if (view instanceof Button)
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button button = findButton(((ViewGroup) view).getChildAt(i));
				if (button != null)
					return button;
			}
		return null;
	}

	@Test
	public void noticeShowsCustomDialogUntilConfirmed() {
		DialogBox.showNotice();
		idle();
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice instanceof CustomDialog);
		assertTrue(notice.isShowing());
		Button ok = findButton(notice.getWindow().getDecorView());
		assertEquals("確認", ok.getText().toString());
		ok.performClick();
		idle();
		assertFalse(notice.isShowing());
	}

	@Test
	public void logUtilsMainDumpsZero() {
		// Passes an empty argument array, and both checks look only for fixed fragments in the
		// "cocos2d-x debug info" log.
		LogUtils.main(new String[0]);
		assertTrue(logged("cocos2d-x debug info", "0x00000001\t30"));
		assertTrue(logged("cocos2d-x debug info", "==00"));
	}
}
