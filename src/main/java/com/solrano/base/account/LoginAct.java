/*
 * Collects a user name and password, runs a LoginTask to either sign in or register, and on
 * success hands the user back to the caller with RESULT_OK under the "user" extra before
 * finishing. One shared click listener handles every button: the login and register buttons go
 * through performLogin's validation, and the four other-account buttons open ShareAccountAct and
 * wait for its result. That result is passed on unchanged, so both paths end the same way for the
 * caller. The name used for the last sign-in attempt is kept in preferences and filled back in on
 * the next createView.
 */
package com.solrano.base.account;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.account.bll.BllLogin;
import com.solrano.base.account.task.LoginTask;
import com.solrano.base.task.BaseTask;
import com.solrano.base.ui.BaseActivity;
import com.solrano.base.ui.window.SimpleDialog;
import com.solrano.base.utils.UConvert;
import com.solrano.base.utils.UPreference;

/**
 * 帐号登陆
 */
public class LoginAct extends BaseActivity {

	/**
	 * Request code for otherLogin; onActivityResult reacts only to this code.
	 */
	static final int LOGIN_OTHER_REQUEST = 1;

	@Override
	protected void createView() {
		setContentView(R.layout.act_login);

		findViewById(R.id.btn_login).setOnClickListener(mClickListener);
		findViewById(R.id.btn_register).setOnClickListener(mClickListener);
		findViewById(R.id.login_qq).setOnClickListener(mClickListener);
		findViewById(R.id.login_renren).setOnClickListener(mClickListener);
		findViewById(R.id.login_sina).setOnClickListener(mClickListener);
		findViewById(R.id.login_tencent).setOnClickListener(mClickListener);

		// The "" default means the name field is left as the layout set it when nothing was saved.
		String lastName = UPreference.getString(this, "lastLoginName", "");
		if (!TextUtils.isEmpty(lastName)) {
			((TextView) findViewById(R.id.text_user)).setText(lastName);
		}
	}

	/**
	 * isLogin true signs in and false registers. The user field is checked before the password, so
	 * only the first empty field gets an error and no task runs; with both empty, only the name
	 * field is marked.
	 */
	void performLogin(boolean isLogin) {
		TextView text_user = (TextView) findViewById(R.id.text_user);
		String name = text_user.getText().toString();
		if (TextUtils.isEmpty(name)) {
			text_user.setError(getString(R.string.login_error_empty));
		} else {
			TextView text_psw = (TextView) findViewById(R.id.text_psw);
			String psw = text_psw.getText().toString();
			if (TextUtils.isEmpty(psw)) {
				text_psw.setError(getString(R.string.login_error_empty));
			} else {
				if (isLogin) {
					boolean isCheck = ((CheckBox) findViewById(R.id.check))
							.isChecked();
					// Saved before the task runs, so the name is remembered even when the sign-in
					// fails.
					UPreference.putString(this, "lastLoginName", name);
					// Sign-in passes the password through UConvert.getMD5 along with the checkbox
					// state, while the register call below passes the typed text as is.
					new LoginTask(this, name, UConvert.getMD5(psw), isCheck)
							.setDialog(true, getString(R.string.login_ready))
							.setTaskListener(mTaskListener).exec();
				} else {
					// type 1: register
					new LoginTask(this, name, psw, 1, false)
							.setDialog(true,
									getString(R.string.login_register_ready))
							.setTaskListener(mTaskListener).exec();
				}
			}
		}
	}

	void otherLogin(int which) {
		Intent intent = new Intent(this, ShareAccountAct.class);
		intent.putExtra(ShareAccountAct.KEY_WHICH_ACCOUNT, which);
		startActivityForResult(intent, LOGIN_OTHER_REQUEST);
	}

	BaseTask.TaskListener mTaskListener = new BaseTask.TaskListener() {

		@Override
		public void onTaskStart(int taskId, boolean isQuery) {

		}

		@Override
		public void onTaskEnd(int taskId, boolean isQuery, Message msg) {
			BllLogin bllLogin = (BllLogin) msg.obj;
			// This branch needs task id 1, a successful result and an mShowMsgCode other than 1.
			// It shows the returned email and password in a dialog whose button runs
			// performLogin(true) again with whatever the fields then hold. Any other success
			// returns the user at once, and a failure does nothing here.
			if (taskId == 1
					&& bllLogin.mResult.isSucceed()
					&& bllLogin.mResult.mShowMsgCode != 1) {
				Button btn_ok = new Button(LoginAct.this, null,
						R.attr.dialogButtonStyle);
				btn_ok.setText(R.string.login_reg_back);
				SimpleDialog dia = new SimpleDialog(LoginAct.this)
						.setTitle(LoginAct.this.getString(R.string.login_reg_hit))
						.setContentText(
								String.format(LoginAct.this
										.getString(R.string.login_reg_msg),
										bllLogin.user.getEmail(),
										bllLogin.user.getUserpwd()))
						.setTABState(true, false).addContentView(btn_ok);
				dia.show();
				btn_ok.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						performLogin(true);
					}
				});
			} else if (bllLogin.mResult.isSucceed() && !isFinishing()) {
				// The !isFinishing() check keeps a late task result from setting a result on a
				// screen that is already closing.
				Intent intent = new Intent();
				intent.putExtra("user", bllLogin.user);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	};

	View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The codes passed to otherLogin must match the cases in ShareAccountAct.onClick: 0
			// sina, 1 tencent, 2 qq, 3 renren.
			switch (v.getId()) {
			case R.id.btn_login:
				performLogin(true);
				break;
			case R.id.btn_register:
				performLogin(false);
				break;
			case R.id.login_sina:
				otherLogin(0);
				break;
			case R.id.login_tencent:
				otherLogin(1);
				break;
			case R.id.login_renren:
				otherLogin(3);
				break;
			case R.id.login_qq:
				otherLogin(2);
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result other than RESULT_OK from ShareAccountAct leaves this screen open so the user
		// can try again.
		if (requestCode == LOGIN_OTHER_REQUEST) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}
}
