/*
 * Hosts the game's Cocos2d-x GL view and wires it to in-app billing. onCreate loads the layout,
 * reads the view's size once it has been laid out, creates the dialog and network helpers, and
 * registers a purchase observer with ResponseHandler so billing callbacks are delivered through
 * the shared Handler. requestPurchase starts a purchase for an item id, and the observer passes
 * each PURCHASED state change to completePurchasedItem. The back key asks for confirmation before
 * sending the task to the back and killing the process.
 */
package kr.syrivan.zaparay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.pictosoft.webtest.CustomDialog;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class VenomBlastActivity extends Cocos2dxActivity {

	private final static String TAG = "VenomBlastActivity";
	private final static String TAG_KIMTHWIND = "kimthwind";
	public static String url = "http://notice.example/link/sNotice/venomblast_free.php";
	private BillingService mBillingService;
	private PurchaseDatabase mPurchaseDatabase;
	private VenomBlastPurchaseObserver mVenomBlastPurchaseObserver;

	/**
	 * Public and static, and reassigned on every onCreate, so it refers to the most recently
	 * created activity's main-thread handler.
	 */
	public static Handler mHandler;

	
    private GLSurfaceView mGLView;

	static {
		System.loadLibrary("");
        // Native libraries load once when the class is initialised, before any onCreate, so the
        // native game code is present when the GL view starts.
        System.loadLibrary("cocosdenshion");
        System.loadLibrary("chipmunk");
		System.loadLibrary("zaparayx");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG_KIMTHWIND, "onCreate()");
		String packagename = getApplication().getPackageName();
		super.setPackageName(packagename);

		setContentView(R.layout.main);
		
		mGLView = (Cocos2dxGLSurfaceView) findViewById(R.id.gl_surfaceview);

        // Posting to the view delays the size read until after layout; read directly in onCreate,
        // getWidth and getHeight would still return 0.
        mGLView.post( new Runnable() {
            @Override
            public void run() {
                //Screen Height 설정.
                screenHeight = mGLView.getHeight();
                screenWidth = mGLView.getWidth();
            }
        });

	
		// The created objects are not kept in fields here; each constructor receives this
		// activity.
		new DialogBox(this);
		new PictosoftNetwork(this);

		// Handler Initialization
		mHandler = new Handler();

		// ResponseHandler keeps a single static observer and drops any callback that arrives while
		// none is registered, so the observer is built and registered before checkBillingSupported
		// runs; registering again replaces the previous observer.
		mVenomBlastPurchaseObserver  = new VenomBlastPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);
		ResponseHandler.register(mVenomBlastPurchaseObserver);
		
		// A false result is only logged; the activity carries on either way.
		if(mBillingService.checkBillingSupported()){
			 
		}
		else{
			Log.d(TAG_KIMTHWIND, "Cannot Connet ID");

		}
		
		mHandler.post(new Runnable() {
			public void run() {
				Log.d(TAG_KIMTHWIND, "mHandler.post(new Runnable()");
			}
		});

	}

	final public static int CUSTOM_DIALOG = 1;

	/**
	 * The id argument is ignored, so every id produces the same custom dialog.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		customBuilder
				.setMessage("Custom body")
				.setTitle("")
				.setPositiveButton("確認", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// CUSTOM_DIALOG is dismissed regardless of which id showed the dialog.
						dismissDialog(CUSTOM_DIALOG);
						dialog.cancel();
					}
				});
		return customBuilder.create();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The GL view is paused and resumed along with the activity so its rendering stops while
		// the activity is in the background.
		mGLView.onPause();
	}

	protected void onResume() {
		super.onResume();
		mGLView.onResume();
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only the back key is consumed and returns true; every other key goes to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Dialog ad = new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage("VenomBlast\u3092\u7d42\u4e86\u3057\u307e\u3059\u304b?")
					.setNegativeButton("いいえ",
							new DialogInterface.OnClickListener() {

								// The negative button has an empty handler, so choosing it just
								// closes the dialog.
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}

							})
					.setPositiveButton("はい",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Killing the process ends the app at once, without going
									// through the normal finish path of the activity.
									moveTaskToBack(true);
									android.os.Process
											.killProcess(android.os.Process
													.myPid());
								}

							}).create();
			ad.show();
		} else {
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}

	// ---------------------------------------------------------------------------
	// 아이템 구매 함수
	public void requestPurchase(String mItemname) {
		Log.d(TAG_KIMTHWIND, "requestPurchase():" + mItemname);
		// Item purchases always use the "inapp" type.
		mBillingService.requestPurchase(mItemname, "inapp", "");
	}

	/**
	 * An {@link PurchaseObserver} is used to get callbacks when Android Market
	 * sends messages to this application so that we can update the UI.
	 */
	private class VenomBlastPurchaseObserver extends PurchaseObserver {
		public VenomBlastPurchaseObserver(Handler handler) {
			super(VenomBlastActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {
			Log.d(TAG_KIMTHWIND, "onBillingSupported()");
			// Every branch returns without doing anything, whatever the type.
			if (type == null || type.equals("inapp")) {
				return;
				// 기본 디폴트 동작
			} else if (type.equals("subs")) {
				return;
				// do nothing
			} else {
				return;
				// do nothing
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			Log.d(TAG_KIMTHWIND, "onPurchaseStateChange()");

			// Only the PURCHASED state reports the item; every other state is logged and ignored.
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				PictosoftNetwork.completePurchasedItem(itemId);
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			Log.d(TAG_KIMTHWIND, "onRequestPurchaseResponse()");

			// Both checked codes lead to empty branches, so the response is only logged.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
			}
		}

		@Override
		public void onRestoreTransactionsResponse(
				BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			Log.d(TAG_KIMTHWIND, "onRestoreTransactionsResponse()");
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				final SharedPreferences prefs = VenomBlastActivity.this.getPreferences(MODE_PRIVATE);
				final SharedPreferences.Editor edit = prefs.edit();
				// The editor is committed without any changes, so the stored preferences stay as
				// they were.
				edit.commit();
			}
		}

	}

}
