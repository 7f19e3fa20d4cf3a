/*
 * Adds an optional indeterminate spinner dialog to BaseTask, shown in onPreExecute when enabled
 * and closed after onPostExecute. Cancelling the dialog through its button or the back key calls
 * finish(), which closes the hosting Activity if the context is one and then closes the dialog.
 * The dialog is built lazily and reused until closeDialog drops it.
 */
package com.solrano.base.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 带进度对话框的异步任务
 * 
 * 
 */
public class Task extends BaseTask {
	protected ProgressDialog mProgressDialog;
	/**
	 * Default message, kept unless setDialog passes a non-null one.
	 */
	String mDialogmsg = "正在打开...";
	protected boolean mDialogShow = false;

	public Task(Activity act) {
		super(act);

	}

	public Task(Activity act, int taskType) {
		super(act, taskType);
	}

	public Task(Context context, boolean isShowDialog) {
		super(context);
		mDialogShow = isShowDialog;
	}

	/**
	 * Must be called before exec so onPreExecute sees the flag; a null msg keeps the earlier
	 * message.
	 */
	public Task setDialog(boolean isShow, String msg) {
		mDialogShow = isShow;
		if (msg != null)
			mDialogmsg = msg;
		return this;
	}

	public void showDialog() {
		// The message is read only when the dialog is built, so a later setDialog message does not
		// change a dialog already created.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// cancel is used rather than dismiss so the OnCancelListener fires and
					// finish() runs.
					dialog.cancel();
				}
			});

			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});

			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(mDialogmsg);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setIndeterminate(true);
		}
		mProgressDialog.show();
	}

	public void closeDialog() {
		if (mProgressDialog != null) {
			// The reference is dropped only when the dialog is showing; a built but hidden dialog
			// stays and is reused by showDialog.
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}

	@Override
	protected void finish() {
		super.finish();
		closeDialog();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mDialogShow)
			showDialog();
	}

	@Override
	protected void onPostExecute(String result) {
		// super runs first, so the listener's onTaskEnd is called while the dialog is still on
		// screen.
		super.onPostExecute(result);
		closeDialog();
	}
}
