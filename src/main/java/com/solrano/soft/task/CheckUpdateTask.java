/*
 * Asks an update server whether a newer build of the app exists, sending a manual-check flag and
 * the installed version name, and parses the XML reply into the inner BllUpdate. doInBackground
 * fills BllUpdate, and onPostExecute then uses its download URL and update type to decide whether
 * to offer an upgrade. When DownloadManager already holds a finished download, that file is
 * reused. upgradeDialog then installs or starts the download, stores a skipped version under the
 * "appcheck" preference, or closes the app when a forced update is declined.
 */
package com.solrano.soft.task;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.Gravity;

import com.talnotor.soft.R;
import com.solrano.base.bll.BllObject;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.bll.CResult;
import com.solrano.base.download.DownloadManager;
import com.solrano.base.download.FileSeed;
import com.solrano.base.task.Task;
import com.solrano.base.ui.BaseActivity;
import com.solrano.base.ui.window.SimpleDialog;
import com.solrano.base.utils.UMessage;
import com.solrano.base.utils.UPreference;

public class CheckUpdateTask extends Task {
	private BllUpdate mBll;
	final String mCheckUrl = "https://update-host.example/cpic/update.aspx";

	public CheckUpdateTask(Activity act) {
		this(act, false);
	}

	public CheckUpdateTask(Activity act, boolean showMessage) {
		super(act);
		setDialog(showMessage, "正在检测···");
	}

	@Override
	protected String doInBackground(String... params) {
		mBll = new BllUpdate();
		// type is 1 when mDialogShow is set and 0 otherwise; vsname is empty when getVersionName's
		// package lookup fails.
		String param = "type=" + (mDialogShow ? 1 : 0) + "&vsname=" + getVersionName(mContext);
		mBll.getUpdateInfo(mContext, mCheckUrl, param);
		return super.doInBackground(params);
	}

	String getVersionName(Context context) {
		String verName = "";
		try {
			verName = context.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return verName;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Nothing is shown unless the request succeeded and the context is an Activity that is not
		// finishing, because the dialogs need a live window.
		if (CResult.isSuccess(mContext, mBll.mResult)
				&& mContext instanceof Activity
				&& !((Activity) mContext).isFinishing()) {
			// An offer needs a download URL and either an update type above 1 or a check with the
			// dialog shown; with type 1, a check without the dialog stays silent.
			if (!TextUtils.isEmpty(mBll.mDownload)
					&& (mBll.updateType > 1 || mDialogShow)) {

				String newVs = mBll.mNewVersion == null ? "" : mBll.mNewVersion;

				// Only a check without the dialog and with type 2 consults the stored skip; if
				// "appcheck" holds the same version, e.g. both "2.1", no dialog appears.
				if (!mDialogShow && mBll.updateType == 2) {
					String userSet = UPreference.getString(mContext,
							"appcheck", "");

					if (userSet.equals(newVs)) {
						return;
					}
				}

				DownloadManager dm = DownloadManager.getInstance();
				// Looks up the software download record by URL, so an APK that has already been
				// fetched can be installed without being downloaded again.
				final FileSeed fileSeed = dm.mRecodeInfo[FileSeed.FileType.SOFT
						.getTypeValue()].isExisted(mBll.mDownload);
				// Type 3 makes the update mandatory, so declining it ends the app in
				// upgradeDialog.
				boolean force = mBll.updateType == 3;
				if (fileSeed != null && fileSeed.isState(FileSeed.DOWNLOAD_FINISH)) {
					upgradeDialog(fileSeed, true, force, newVs);
				} else {
					// The new seed's file name is the app name followed by the new version and
					// ".apk".
					FileSeed softSeed = new FileSeed(
							mBll.mDownload,
							mContext.getString(R.string.app_name) + newVs
									+ ".apk", FileSeed.FileType.SOFT, "-99");
					upgradeDialog(softSeed, false, force, newVs);
				}
			} else {
				if (!mBll.mResult.mIsError && mDialogShow) {
					UMessage.show(mContext, "己是最新版本");
				}
			}
		}
	}

	/**
	 * Opens the downloaded file through DownloadManager only when the confirming button is
	 * pressed.
	 */
	void installDialog(final FileSeed fileSeed) {
		new SimpleDialog(mContext)
				.setTitle("安装提示")
				.setContentText(mContext.getString(R.string.app_name) + "己下载完成，是否安装")
				.setDialogOnClickListener(new SimpleDialog.DialogClickListener() {

					@Override
					public boolean OnButtonClick(boolean success) {
						if (success) {
							DownloadManager.getInstance().openFile(mContext,
									fileSeed);
						}
						return true;
					}
				}).show();
	}

	private void upgradeDialog(final FileSeed softSeed, final boolean isExit,
			final boolean forece, final String newVs) {
		final SimpleDialog sd = new SimpleDialog(mContext);
		sd.setTitle("升级提示").setContentText(
				"新版本信息:\n" + mBll.mMsg + "\n你是否要升级?\n");
		// The skip checkbox appears only when mDialogShow is false, the same case in which
		// onPostExecute reads the stored skip.
		if (!mDialogShow) {
			sd.setCheck(false, "此次升级不再提示");
			sd.mCheck.setTextSize(13);
			sd.mCheck.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			sd.mCheck.setButtonDrawable(R.drawable.btn_check_default);
			sd.mCheck.setBackgroundResource(R.drawable.ic_transparent);
		}
		sd.setDialogOnClickListener(new SimpleDialog.DialogClickListener() {

			@Override
			public boolean OnButtonClick(boolean success) {
				// The skip choice is saved whichever button is pressed.
				if (!mDialogShow && sd.mCheck.isChecked()) {
					UPreference.putString(mContext, "appcheck", newVs);
				}
				if (success) {
					// isExit means the file is already fully downloaded, so it is opened at once;
					// otherwise the seed is marked to open when done and is queued for download.
					if (isExit) {
						DownloadManager.getInstance()
								.openFile(mContext, softSeed);
					} else {
						softSeed.setOpen(true);
						DownloadManager.getInstance().downLoad(mContext, softSeed, true);
					}
				} else if (forece) {
					// A declined forced update ends the app through exitSystem for a BaseActivity,
					// and otherwise by finishing the Activity.
					if (mContext instanceof BaseActivity)
						((BaseActivity) mContext).exitSystem();
					else
						((Activity) mContext).finish();
				}
				return true;
			}
		}).show();
	}

	/**
	 * Holds the update reply: startTag copies the newvs, remark, downurl and updatetype elements
	 * into fields and passes any other tag to BllXmlPull.
	 */
	class BllUpdate extends BllXmlPull {
		private static final long serialVersionUID = -5473480345068912247L;
		private String mDownload, mMsg, mNewVersion;
		/**
		 * Defaults to 2, so a reply without updatetype is treated as a skippable update.
		 */
		private int updateType = 2;

		@Override
		public boolean isEmpty() {
			return true;
		}

		public void getUpdateInfo(Context context, String url, String params) {
			BllObject.Get(this, context, url, params, null);
		}

		@Override
		public void startTag(String name) throws Exception {
			if (name.equals("newvs")) {
				mNewVersion = getText();
			} else if (name.equals("remark")) {
				mMsg = getText();
			} else if (name.equals("downurl")) {
				mDownload = getText();
			} else if (name.equals("updatetype")) {
				updateType = getTextInt();
			} else {
				super.startTag(name);
			}
		}
	}
}
