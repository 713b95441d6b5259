// Stand-in for the carrier billing SDK's PayGBox, which is not in this repository: every purchase is answered unpaid.
package android.pay;

import android.app.Activity;
import android.util.Log;

import cn.garmetor.CBubble.CBubble;

public class PayGBox {
	public static final String TAG = "PayGBox";

	public PayGBox(Activity activity) {
	}

	// 未付费：按计费回调的路径把失败交回游戏
	public void payGame(int id) {
		CBubble.sendMsg(CBubble.GAME_PAY_FAIL, id);
	}

	public static void payOK(int id) {
		Log.i(TAG, "payOK " + id);
	}

	public static void payFail(int id) {
		Log.i(TAG, "payFail " + id);
	}
}
