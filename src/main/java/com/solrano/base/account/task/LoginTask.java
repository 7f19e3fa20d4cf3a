/*
 * Runs a login, registration or password change in the background, chosen by the task type, and
 * hands the resulting BllLogin back as Message.obj in getResult. A null result means the object
 * was never produced.
 */
package com.solrano.base.account.task;

import android.app.Activity;
import android.os.Message;

import com.solrano.base.account.bll.BllLogin;
import com.solrano.base.task.Task;

public class LoginTask extends Task {
	private BllLogin mBllLogin;
	private Activity mAct;
	private String mPwd;
	private boolean mSave;
	private String mAccount;

	public LoginTask(Activity act, String account, String pwd, int taskType,
			boolean isSave) {
		super(act, taskType);

		mAct = act;
		mPwd = pwd;
		mSave = isSave;
		mAccount = account;
	}

	public LoginTask(Activity act, String account, String pwd, boolean isSave) {
		this(act, account, pwd, 0, isSave);
	}

	/**
	 * Defaults to task type 0 (login) and does not save the user.
	 */
	public LoginTask(Activity act, String account, String pwd) {
		this(act, account, pwd, false);
	}
 
	@Override
	protected Message getResult() {
		Message msg = Message.obtain();
		// Still null if getResult runs before doInBackground has finished.
		msg.obj = mBllLogin;
		return msg;
	}
 
	@Override
	protected String doInBackground(String... params) {
		// 0: login, 1: register, otherwise: change password
		if (mTaskType == 0) {
			mBllLogin = login();
		} else if (mTaskType == 1) {
			mBllLogin = regester();
		} else {
			// For a password change, the account and password fields carry the old and new
			// passwords.
			mBllLogin = BllLogin.modyfyPsw(mAct,mAccount, mPwd);
		}

		return "";
	}

	private BllLogin login() {
		return BllLogin.Login(mAct, mAccount, mPwd, mSave);
	}

	private BllLogin regester() {
		return BllLogin.regester(mAct, mAccount, mPwd);
	}
}
