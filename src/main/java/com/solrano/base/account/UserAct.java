/*
 * Shows the stored user's profile and offers these actions: downloads, favourites, shares,
 * password change, sign-out and signature editing. setupViews reads the user from BllData; when
 * none is stored it opens LoginAct and finishes, so the other actions assume a user exists. Every
 * click goes through one shared listener. The password and signature actions open SimpleDialog
 * forms and then start background tasks without handling their results on this screen.
 */
package com.solrano.base.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.account.bean.CUser;
import com.solrano.base.account.bll.BllData;
import com.solrano.base.account.task.LoginTask;
import com.solrano.base.task.BaseTask;
import com.solrano.base.ui.BaseActivity;
import com.solrano.base.ui.view.AsyncImageView;
import com.solrano.base.ui.window.SimpleDialog;
import com.solrano.base.utils.ViewHelper;
import com.solrano.soft.FavAct;
import com.solrano.soft.MyDownAct;
import com.solrano.soft.bll.BllSign;

public class UserAct extends BaseActivity {

	@Override
	protected void createView() {
		setContentView(R.layout.act_user);

		findViewById(R.id.mn_down).setOnClickListener(mClickListener);
		findViewById(R.id.mn_fav).setOnClickListener(mClickListener);
		findViewById(R.id.mn_share).setOnClickListener(mClickListener);
		findViewById(R.id.mn_modify).setOnClickListener(mClickListener);
		findViewById(R.id.btn_exit).setOnClickListener(mClickListener);
		findViewById(R.id.layout_sign).setOnClickListener(mClickListener);

		setupViews();
	}

	View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mn_down: {
				startActivity(new Intent(UserAct.this, MyDownAct.class));
			}
				break;
			case R.id.mn_fav: {
				goFav(false);
			}
				break;
			// Shares open the same FavAct as favourites; only the isshare extra differs.
			case R.id.mn_share: {
				goFav(true);
			}
				break;
			case R.id.mn_modify: {
				final SimpleDialog dia = new SimpleDialog(UserAct.this).setEdit(
						getString(R.string.user_old_psw), "").addEdit(
						getString(R.string.user_new_pws), "").setTitle(
						getString(R.string.user_modify), -1, -1);
				// Both dialog fields are masked as passwords.
				dia.mEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				dia.mEdit2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				dia.setDialogOnClickListener(new SimpleDialog.DialogClickListener() {

					@Override
					public boolean OnButtonClick(boolean isOkClick) {
						if (!isOkClick) {
							return true;
						} else {
							String oldstr = dia.mEdit.getText().toString();
							if (TextUtils.isEmpty(oldstr)) {
								dia.mEdit.setError(getString(R.string.login_error_empty));
							} else {
								String newstr = dia.mEdit2.getText().toString();
								if (TextUtils.isEmpty(newstr)) {
									dia.mEdit2
											.setError(getString(R.string.login_error_empty));
								} else {
									// type 2: change password
									new LoginTask(UserAct.this, oldstr,
											newstr, 2,
											false).exec();
									return true;
								}
							}
						}
						return false;
					}
				});
				dia.show();
			}
				break;
			case R.id.btn_exit: {
				new SimpleDialog(UserAct.this)
						.setTitle(getString(R.string.hit), -1, 0)
						.setContentText(getString(R.string.user_exit_confirm))
						.setDialogOnClickListener(
								new SimpleDialog.DialogClickListener() {

									@Override
									public boolean OnButtonClick(
											boolean isOkClick) {
										if (isOkClick) {
											// Deleting the stored user means the next setupViews
											// finds none and redirects to LoginAct.
											BllData.DeleteUser();
											finish();
										}
										return true;
									}
								}).show();
			}
				break;
			case R.id.layout_sign: {
				// 修改签名
				final EditText edit = new EditText(UserAct.this);
				// The value 12 is converted by ViewHelper.getDimension and used as the margin on
				// all four sides of the edit box.
				int offsett = (int) ViewHelper
						.getDimension(UserAct.this, 12f);
				edit.setMaxLines(3);
				edit.setLines(3);
				edit.setTextColor(Color.BLACK);
				edit.setGravity(Gravity.TOP | Gravity.LEFT);
				LinearLayout.LayoutParams param = ViewHelper.getLLParam(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				param.setMargins(offsett, offsett, offsett, offsett);
				edit.setLayoutParams(param);
				new SimpleDialog(UserAct.this).setTitle(
						getString(R.string.user_modify_sign),
						-1, -1)
						.addContentView(edit)
						.setDialogOnClickListener(
								new SimpleDialog.DialogClickListener() {

									@Override
									public boolean OnButtonClick(boolean isOkey) {
										if (isOkey) {
											// The label is updated before the task runs, so it
											// shows the new text even if the server update fails.
											String signstr = edit.getText()
													.toString();
											((TextView) findViewById(R.id.text_sign))
													.setText(signstr);
											new SignTask(UserAct.this, signstr)
													.exec();
										}
										return true;
									}
								}).show();
			}
				break;
			default:
				break;
			}
		}
	};

	void goFav(boolean isShare) {
		Intent intent = new Intent(this, FavAct.class);
		intent.putExtra("isshare", isShare);
		startActivity(intent);
	}

	void setupViews() {
		CUser user = BllData.GetUser();
		// A null user sends the user to LoginAct and closes this screen, so none of the profile
		// fields below are filled.
		if (user == null) {
			startActivity(new Intent(this, LoginAct.class));
			finish();
		} else {
			((AsyncImageView) findViewById(R.id.image)).setUrl(
					user.getIconUrl(), 1);
			((TextView) findViewById(R.id.text_name)).setText(user.getNick());
			((TextView) findViewById(R.id.text_email)).setText(user.getEmail());
			((TextView) findViewById(R.id.text_time)).setText(user
					.getLastLogin());
			((TextView) findViewById(R.id.text_register)).setText(user
					.getRegType());
			((TextView) findViewById(R.id.text_sign)).setText(user.getSign());
			((TextView) findViewById(R.id.text_brith)).setText(user.getBrith());
			((TextView) findViewById(R.id.text_phone)).setText(user.getPhone());
			((TextView) findViewById(R.id.text_qq)).setText(user.getQQ());
			((TextView) findViewById(R.id.text_msn)).setText(user.getMSN());
		}
	}

	/**
	 * Sends the new signature in the background through BllSign.modifySign, then leaves the rest
	 * of the work to BaseTask. The result is not checked, and onPostExecute only defers to the
	 * base class.
	 */
	class SignTask extends BaseTask {

		String mContent;
		BllSign mBll;

		public SignTask(Context con, String signstr) {
			super(con);
			mContent = signstr;
		}

		@Override
		protected String doInBackground(String... params) {
			BllSign bll = new BllSign();
			// mContext comes from BaseTask and is the context given to the constructor.
			bll.modifySign(mContext, mContent);
			return super.doInBackground(params);
		}

		@Override
		protected void onPostExecute(String filename) {
			super.onPostExecute(filename);
		}
	}
}
