/*
 * Hosts the native game library and turns requests from it into Java actions through one Handler
 * created in onCreate. A caller passes a request kind and an id to sendMsg, which posts a Message;
 * the handler stores the id in NOW_ID and picks the payment, about, exit or more-game action from
 * the kind. Static fields keep the running activity so that static entry points can reach it,
 * which means onCreate must run before sendMsg, startCustomService or isOpenNetwork. Download
 * state lives in Common: startCustomService fills in its URL and file name and starts
 * DownloadApkService, and getDownLoadFileName reports the name only while Common.isDownload is
 * set.
 */
package cn.garmetor.CBubble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.pay.PayGBox;

import com.umeng.analytics.game.UMGameAgent;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CBubble extends Cocos2dxActivity{
	public static final String TAG = "cocos2d-x debug info";
	private static CBubble _instance = null;
	public static Activity mActivity = null;
	private static Handler gameHandler = null;
	/**
	 * Holds -1 until the first message arrives, then the arg2 of the most recent message.
	 */
	public static int NOW_ID = -1;
	/**
	 * These are the values a sendMsg caller puts in arg1, and each one selects a single case in
	 * the handler.
	 */
	public static final int GAME_PAY = 0;
	public static final int GAME_PAY_OK = 1;
	public static final int GAME_PAY_FAIL = 2;
	public static final int GAME_ABOUT = 3;
	public static final int GAME_EXIT = 4;
	public static final int GAME_MOREGAME = 5;
	public static PayGBox mPayGBox = null;
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _instance = this;
        Common.isDownload = true;
        UMGameAgent.init(this);
        mActivity = this;
        mPayGBox = new PayGBox(mActivity);
        
        // 支付、关于、退出及更多游戏的消息分发
        gameHandler =new Handler(){
        	public void handleMessage(Message msg){
        		// The id is stored before the switch so every case reads the same value. An
        		// unknown arg1 updates NOW_ID and does nothing else.
        		NOW_ID = msg.arg2;
        		switch (msg.arg1) {
				case GAME_PAY:
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mPayGBox.payGame(NOW_ID);
						}
					});
					break;
				case GAME_PAY_OK:
					PayGBox.payOK(NOW_ID);
					break;
				case GAME_PAY_FAIL:
					PayGBox.payFail(NOW_ID);
					break;
				case GAME_ABOUT:
					aboutGame();
					break;
				case GAME_EXIT:
					_instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							exitGame();
						}
					});
					break;
				case GAME_MOREGAME:
					moreGame();
					break;
				}
        	}
        };
    }
	
	@SuppressLint("NewApi") private void aboutGame() {
		String content = "";
		AlertDialog.Builder builder = new AlertDialog.Builder(_instance, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle("关于");
		builder.setMessage(content);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				return;
			}
		});
		builder.create().show();
	}
	
	private void exitGame() {
    	return;
    }
	
	private void moreGame() {
		return;
	}
	
	/**
	 * gameHandler is null until onCreate has run, so an earlier call throws NullPointerException.
	 * For example, sendMsg(0, 7) ends in mPayGBox.payGame(7).
	 */
	public static void sendMsg(int payType, int payId) {
		Message msg = new Message();
		msg.arg1 = payType;
		msg.arg2 = payId;
		gameHandler.sendMessage(msg);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		UMGameAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		UMGameAgent.onPause(this);
	}
	
	static {
		// Loads the native library when the class is initialised, before onCreate runs.
		System.loadLibrary("game");
	}
	
	public static void startCustomService(String url, String file) {
		// These values are written to Common before startService because DownloadApkService reads
		// them from there in onStartCommand, not from the Intent.
		Common.DOWNLOADFILENAME = file;
		Common.DOWNLOADURL = url;
		Intent intent = new Intent(_instance, DownloadApkService.class);
		_instance .startService(intent);
		Common.isDownload = true;
		return;
	}
	
	private static boolean isOpenNetwork() {
        // The method returns true only when an active network exists that is both available and
        // connected. With no active network it returns false.
        ConnectivityManager connManager = (ConnectivityManager)_instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager.getActiveNetworkInfo() != null) {
            return connManager.getActiveNetworkInfo().isAvailable() && connManager.getActiveNetworkInfo().isConnected();
        }
        return false;
    }
	
	public static String getSDPath() {
		// The trailing slash lets callers append a file name directly.
		return Environment.getExternalStorageDirectory() + "/";
	}
	
	public static String getDownLoadFileName() {
		// Returns null once the flag is cleared, either by setDownLoadEnvoriment or by
		// DownloadApkService when a download ends.
		return Common.isDownload ? Common.DOWNLOADFILENAME : null;
	}
	
	public static void setDownLoadEnvoriment() {
		Common.isDownload =  false;
	}
}
