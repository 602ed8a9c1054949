/*
 * Queues dialog and ad-credit requests from any thread onto a Handler and runs them there,
 * reporting user choices back through native methods. Each public static entry builds a Message
 * whose what code selects one private builder in handleMessage, with a DialogMessage title and
 * text or a null payload. The constructor must run before any static call, because it stores the
 * activity and handler in static fields; a later construction replaces both. The ad-credit flows
 * share mCredits: the point balance is read first, then TnkSession callbacks pass it along with
 * count and point to commitAdvertiseCount or applyCreditsToModel.
 */
package kr.syrivan.zaparay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.tnkfactory.ad.ServiceCallback;
import com.tnkfactory.ad.TnkSession;

@SuppressLint("ParserError")
public class DialogBox {
	/**
	 * Message what codes. Each must match one case in handleMessage, or the switch ignores the
	 * posted message.
	 */
	static private final int HANDLER_SHOW_DIALOG_WITH_OK = 1;
	static private final int HANDLER_SHOW_DIALOG_DELETE_PLAYER_WITH_OK_CANCEL = 2;
	static private final int HANDLER_SHOW_DIALOG_INAPPBILLING_WITH_OK_CANCEL = 3;
	static private final int HANDLER_SHOW_DIALOG_NOCREDITS_WITH_OK_CANCEL_TO_GO_INAPPBILLING = 4;
	static private final int HANDLER_SHOW_DIALOG_WRONG_PHONENUMBER = 5;
	static private final int HANDLER_QUERY_TNKAD_ADVERTISE_COUNT = 6;
	static private final int HANDLER_QUERY_TNKAD_SHOW = 7;
	static private final int HANDLER_SHOW_NOTICE = 8;

	/**
	 * Shared by all static methods. It holds the activity from the most recent constructor call
	 * and is the Context for every dialog, TnkSession call and intent.
	 */
	static Activity mActivity;
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that runs the constructor. It stays null until the first construction, so the static posters
	 * fail before then.
	 */
	static private Handler mhandler;

	public DialogBox(Activity activity) {
		mActivity = activity;
		
		// Dialogs are created on the UI thread through this handler
		mhandler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
				// msg.obj is cast to DialogMessage only for the codes whose posters attach one.
				// The codes posted with a null obj go to builders that take no arguments.
				switch(msg.what) {
				case HANDLER_SHOW_DIALOG_WITH_OK:
					_showWithOk(((DialogMessage)msg.obj).title, ((DialogMessage)msg.obj).message);
					break;
				case HANDLER_SHOW_DIALOG_DELETE_PLAYER_WITH_OK_CANCEL:
					_showWithOkCancelForDeletePlayer(((DialogMessage)msg.obj).title, ((DialogMessage)msg.obj).message);
					break;
				case HANDLER_SHOW_DIALOG_INAPPBILLING_WITH_OK_CANCEL:
					_showWithOkCancelForInAppBilling(((DialogMessage)msg.obj).title, ((DialogMessage)msg.obj).message);
					break;
				case HANDLER_SHOW_DIALOG_NOCREDITS_WITH_OK_CANCEL_TO_GO_INAPPBILLING:
					_showWithOkCancelForNoCreditsToGoInAppBilling(((DialogMessage)msg.obj).title, ((DialogMessage)msg.obj).message);
					break;
				case HANDLER_SHOW_DIALOG_WRONG_PHONENUMBER:
					_showWithOKToExitOfWrongPhoneNumber();
					break;
				case HANDLER_QUERY_TNKAD_ADVERTISE_COUNT:
					_queryAdvertiseCount();
					break;
				case HANDLER_QUERY_TNKAD_SHOW:
					_showTnkAd();
					break;
				case HANDLER_SHOW_NOTICE:
					_showNotice();
					break;
				}
		    }
		};
	}

	/**
	 * Point balance last read from TnkSession. _queryAdvertiseCount and _showTnkAd overwrite it,
	 * and the receive button passes it to consumeTnkAdAllCredits.
	 */
	static private int mCredits = 0;
	/**
	 * Amount reported by the withdrawal callback. It is kept static so the nested count query,
	 * which runs later, can still pass it to applyCreditsToModel.
	 */
	static int mWithdrawnCredits = 0;
	
	private static void _showNotice()
	{
		// The dialog is resolved by the activity's onCreateDialog, not here.
		mActivity.showDialog(VenomBlastActivity.CUSTOM_DIALOG);
	}
	
	public static void showNotice()
	{
		Message msg = new Message();
		msg.what = HANDLER_SHOW_NOTICE;
		msg.obj = null;
		mhandler.sendMessage(msg);
	}
	
	/**
	 * Reads the point balance synchronously, then asks for the ad count asynchronously. The
	 * callback reads mCredits when it fires, so an overwrite in between changes the base credits
	 * passed to native code.
	 */
	public void _queryAdvertiseCount()
	{
		LogUtils.printDebug("TnkAD", "Count Check");
		
		mCredits = TnkSession.queryPoint(mActivity);
		TnkSession.queryAdvertiseCount(mActivity, false, new ServiceCallback() {
			public void onReturn(Context context, Object returnValue) {
				// The returned value is an int array with the advertise count at index 0 and the
				// point value at index 1.
				int ret[] = (int[]) returnValue;
				int count = ret[0];
				int point = ret[1];
				LogUtils.printDebug("TnkAD", "Count = " + count + ", point = " + point);
				
				DialogBox.commitAdvertiseCount(count, point, mCredits);
			}
		});
	}
	
	public static void queryAdvertiseCount()
	{
		Message msg = new Message();
		msg.what = HANDLER_QUERY_TNKAD_ADVERTISE_COUNT;
		msg.obj = null;
		mhandler.sendMessage(msg);
	}
	
	/**
	 * Chooses the dialog by balance: with zero credits only the charge button is offered,
	 * otherwise a receive button also withdraws the whole balance. Example: a balance of 0 shows
	 * the one-button dialog, while 30 shows both buttons and receive passes 30 on.
	 */
	public void _showTnkAd()
	{
		String msg = null;

		mCredits = TnkSession.queryPoint(mActivity);
		if(mCredits == 0)
			msg = "チャージされたクレジットがありません。";
		else
			msg = "現在 " + mCredits + " クレジットがチャージされています。";

		if(mCredits == 0)
		{
			Dialog dialog = new AlertDialog.Builder(mActivity).setTitle("無料クレジット")
		    .setMessage(msg + "\n\nクレジットをチャージするには[チャージ]を選択して下さい。")
		    .setPositiveButton("チャージ", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
					TnkSession.showAdList(mActivity, "無料クレジットチャージ");
		        }
		    })
		    .create();
			dialog.show();			
		}
		else
		{
			Dialog dialog = new AlertDialog.Builder(mActivity).setTitle("無料クレジット")
		    .setMessage(msg + "\n\nクレジットをチャージするには[チャージ]を選択し、\nチャージしたクレジットを現在のスロットに受ける場合には[受信]を選択して下さい。")
		    .setPositiveButton("チャージ", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
					TnkSession.showAdList(mActivity, "無料クレジットチャージ");
		        }
		    })
		    .setNegativeButton("受信", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	// Reads mCredits at click time. That is the balance read when this dialog was
		        	// built, unless another query has overwritten it since.
		        	consumeTnkAdAllCredits(mCredits);
		        }
		    })
		    .create();
			dialog.show();
		}
	}
	
	public static void showTnkAd()
	{
		Message msg = new Message();
		msg.what = HANDLER_QUERY_TNKAD_SHOW;
		msg.obj = null;
		mhandler.sendMessage(msg);
	}

	/**
	 * Does nothing for zero or negative credits. Otherwise it withdraws points and stores the
	 * amount the callback returns, and only then queries the count again, so count and point are
	 * read after the withdrawal has returned; all three go to applyCreditsToModel.
	 */
	private static void consumeTnkAdAllCredits(int credits)
	{
		mCredits = credits;
		if(mCredits > 0)
		{
			TnkSession.withdrawPoints(mActivity, "クレジットを使用", false, new ServiceCallback() {
				public void onReturn(Context context, Object returnValue) {
					mWithdrawnCredits = (Integer)returnValue;
					LogUtils.printDebug("TnkAD", "GET CREDITS = " + mWithdrawnCredits);
					
					TnkSession.queryAdvertiseCount(mActivity, false, new ServiceCallback() {
						public void onReturn(Context context, Object returnValue) {
							int ret[] = (int[]) returnValue;
							int count = ret[0];
							int point = ret[1];
							LogUtils.printDebug("TnkAD", "Count = " + count + ", point = " + point);
							
							applyCreditsToModel(mWithdrawnCredits, count, point);
						}
					});
				}
			});
		}
	}

	/**
	 * JNI methods that need their native library loaded before the first call.
	 * commitAdvertiseCount receives the count, the queried point value and the balance read before
	 * the query.
	 */
	public static native void commitAdvertiseCount(int count, int credits, int baseCredits);
	public static native void applyCreditsToModel(int credits, int count, int logicalPoint);
	
	/**
	 * Posts the request and returns at once. The dialog appears when the handler runs, and the
	 * choice arrives later through response.
	 */
	public static void showWithOk(String title, String message)
	{
		Message msg = new Message();
		msg.what = HANDLER_SHOW_DIALOG_WITH_OK;
		msg.obj = new DialogMessage(title, message);
		mhandler.sendMessage(msg);
	}
	
	public static void showWithOkCancelForDeletePlayer(String title, String message)
	{
		Message msg = new Message();
		msg.what = HANDLER_SHOW_DIALOG_DELETE_PLAYER_WITH_OK_CANCEL;
		msg.obj = new DialogMessage(title, message);
		mhandler.sendMessage(msg);
	}	
	
	public static void showWithOkCancelForInAppBilling(String title, String message)
	{
		Message msg = new Message();
		msg.what = HANDLER_SHOW_DIALOG_INAPPBILLING_WITH_OK_CANCEL;
		msg.obj = new DialogMessage(title, message);
		mhandler.sendMessage(msg);
	}
	
	/**
	 * Takes no text, because the builder uses a fixed title and message.
	 */
	public static void showWithOKToExitOfWrongPhoneNumber()
	{
		Message msg = new Message();
		msg.what = HANDLER_SHOW_DIALOG_WRONG_PHONENUMBER;
		msg.obj = null;
		mhandler.sendMessage(msg);
	}

	public static void showWithOkCancelForNoCreditsToGoInAppBilling(String title, String message)
	{
		Message msg = new Message();
		msg.what = HANDLER_SHOW_DIALOG_NOCREDITS_WITH_OK_CANCEL_TO_GO_INAPPBILLING;
		msg.obj = new DialogMessage(title, message);
		mhandler.sendMessage(msg);
	}	
	
	/**
	 * Ends the whole process with System.exit(0) whether the user presses the button or cancels,
	 * so no native callback is made.
	 */
	private void _showWithOKToExitOfWrongPhoneNumber()
	{
		Dialog dialog = new AlertDialog.Builder(mActivity).setTitle("終了します。")
			    .setMessage("認証エラーでゲームを実行できません。詳しい事項は(WWW.GAMEVENDOR.EXAMPLE)の認証エラー案内を参考して下さい。")
			    .setPositiveButton("確認", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	System.exit(0);
			        }
			    })	        
		        .setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						System.exit(0);
					}
				})
			.create();
		
		dialog.show();
	}	

	/**
	 * Reports 0 to response both on the button and on cancel, so native code sees the same value
	 * either way.
	 */
	private void _showWithOk(String title, String message)
	{
		Dialog dialog = new AlertDialog.Builder(mActivity).setTitle(title)
		    .setMessage(message)
		    .setPositiveButton("確認", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	response(0);
		        }
		    })	        
	        .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					response(0);
				}
			})	        
		.create();
		dialog.show();
	}	

	/**
	 * Reports 1 for the yes button and 0 for no or cancel. The two yes/no builders below follow
	 * the same 1/0 rule, each with its own native callback.
	 */
	private void _showWithOkCancelForDeletePlayer(String title, String message)
	{
		Dialog dialog = new AlertDialog.Builder(mActivity).setTitle(title)
		    .setMessage(message)
		    .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	responseForDeletePlayer(0);
		        }
		    })
		    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	responseForDeletePlayer(1);
		        }
		    })
	        .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					responseForDeletePlayer(0);
				}
			})	        
		.create();
		dialog.show();
	}
	
	private void _showWithOkCancelForInAppBilling(String title, String message)
	{
		Dialog dialog = new AlertDialog.Builder(mActivity).setTitle(title)
		    .setMessage(message)
		    .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	responseForInAppBilling(0);
		        }
		    })
		    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	responseForInAppBilling(1);
		        }
		    })
	        .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					responseForInAppBilling(0);
				}
			})	        
		.create();
		dialog.show();
	}
	
	private void _showWithOkCancelForNoCreditsToGoInAppBilling(String title, String message)
	{
		Dialog dialog = new AlertDialog.Builder(mActivity).setTitle(title)
		    .setMessage(message)
		    .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	responseForNoCreditToGoInAppBilling(0);
		        }
		    })
		    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	responseForNoCreditToGoInAppBilling(1);
		        }
		    })
	        .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					responseForNoCreditToGoInAppBilling(0);
				}
			})	        
		.create();
		dialog.show();
	}
	
	/**
	 * Runs directly on the calling thread rather than through the handler, and starts a viewing
	 * activity for a fixed web address.
	 */
	public static void getMoreGames()
	{
		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri .parse("http://moregames.example/d/index.php")));		
	}

	/**
	 * Native receivers of dialog choices. They are instance methods, so each listener calls them
	 * on the DialogBox instance whose handler built the dialog.
	 */
	public native void response(int input);
	public native void responseForDeletePlayer(int input);
	public native void responseForInAppBilling(int input);
	public native void responseForNoCreditToGoInAppBilling(int input);
}
