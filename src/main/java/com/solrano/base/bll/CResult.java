package com.solrano.base.bll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.solrano.base.account.LoginAct;
import com.solrano.base.utils.UMessage;

import java.io.Serializable;

/**
 * 请求结果: the network state from UHttp and the server's &lt;resultinfo&gt;.
 */
public class CResult implements Serializable {

	private static final long serialVersionUID = -2880519233906745362L;

	public boolean mIsError;
	public String mErrorMsg;
	public boolean mHaveNet;
	public String mNetType;
	public String mAPNType;
	public String mIP;
	/** 1 = success, 0 = failure */
	public int mResultCode;
	public String mResultmsg;
	/** 1 = the user must log in */
	public int mGotoLogin;
	/** 1 = show mResultmsg to the user */
	public int mShowMsgCode;

	public boolean isSucceed() {
		return !mIsError && mResultCode == 1;
	}

	/**
	 * -1 = the request succeeded; 1 = no network, 2 = the request or the reading of its answer
	 * failed, 3 = the server answered a failure code.
	 */
	public int getRequestState() {
		if (mIsError) {
			return mHaveNet ? 2 : 1;
		}
		return mResultCode == 1 ? -1 : 3;
	}

	/**
	 * May run off the main thread: shows the server's message when it asks to, opens the login
	 * screen when it asks to, and tells whether the request succeeded.
	 */
	public static boolean isSuccess(final Context context, CResult result) {
		if (result.mIsError) {
			return false;
		}
		if (result.mShowMsgCode == 1) {
			UMessage.showTask(context, result.mResultmsg);
		}
		if (result.mGotoLogin == 1) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Intent intent = new Intent(context, LoginAct.class);
					if (!(context instanceof Activity)) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					context.startActivity(intent);
				}
			});
		}
		return result.mResultCode == 1;
	}
}
