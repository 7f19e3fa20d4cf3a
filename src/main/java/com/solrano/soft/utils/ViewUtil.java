/*
 * Static helpers behind the list, preview and download screens. A shared click listener reads the
 * object tagged on a view and turns it into a FileSeed. It then does one of these: launches an
 * installed app, promotes a cached ring to a finished download, starts, stops or resumes a
 * download, or opens the finished file. The dialog builders map menu positions to DownloadManager,
 * ShareFavTask, share and ringtone actions, so the entry order of each string array must match its
 * switch cases. Ringtone assignment writes MediaStore flags and then registers the row as the
 * system default for the chosen type.
 */
package com.solrano.soft.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.talnotor.soft.R;
import com.solrano.base.account.LoginAct;
import com.solrano.base.account.bll.BllData;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.download.DownloadManager;
import com.solrano.base.download.FileSeed;
import com.solrano.base.download.RecodeInfo;
import com.solrano.base.ui.window.SimpleDialog;
import com.solrano.base.utils.UConvert;
import com.solrano.base.utils.UFile;
import com.solrano.base.utils.ULog;
import com.solrano.base.utils.UMessage;
import com.solrano.soft.NetBaseActivity;
import com.solrano.soft.PreviewAct;
import com.solrano.soft.SoftDetailAct;
import com.solrano.soft.adapter.BaseBllAdapter;
import com.solrano.soft.bean.PFDetail;
import com.solrano.soft.bean.Ring;
import com.solrano.soft.bean.SoftDetail;
import com.solrano.soft.bean.Software;
import com.solrano.soft.bean.WallPaper;
import com.solrano.soft.control.Player;
import com.solrano.soft.task.ShareFavTask;

import java.io.File;

public class ViewUtil {
	public static View createFootView(Context mcontext,
			View.OnClickListener listener) {
		// A null root inflates the footer without parent layout params; the caller attaches it and
		// receives its clicks through the given listener.
		View footView = LayoutInflater.from(mcontext).inflate(
				R.layout.layout_footer, null);
		footView.setOnClickListener(listener);
		return footView;
	}

	/**
	 * One stateless listener shared by all download buttons. A view's tag holds either the data
	 * object, or an ImageView whose own tag holds the data; in the second case that ImageView
	 * becomes the source of the download animation.
	 */
	public static View.OnClickListener downClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Object info = v.getTag();
			View needAnima = null;
			if (info != null && info instanceof ImageView){
				needAnima = (View)info;
				info = needAnima.getTag();
			}
			// Covers both an untagged view and an ImageView tag that itself carries no tag.
			if (info == null){
				ULog.d("can't download,because net set tag of view!!!!");
				return;
			}
			// Defaults for the type checks below. A tag of any other class keeps them, so the
			// empty URL stops it at the final check, after the ring-cache lookup has run with a
			// null id.
			FileSeed.FileType mFileType = FileSeed.FileType.RING;
			String mReferenceId = null;
			String mUrl = "";
			String mTitle = "";
			String mIcon = "";
			String mSummary = "";
			boolean isSys=false;
			if (info instanceof Ring) {
				Ring needLoad = (Ring) info;
				mReferenceId = String.valueOf(needLoad.myId);
				mUrl = needLoad.myUrl;
				String name = needLoad.myName;
				String mExt = needLoad.myExt;
				// Example: name "bell" with ext "mp3" gives title "bell.mp3". The summary fills
				// item_ext with the extension stripped of dots, so ".mp3" is shown as "mp3".
				mTitle = name + "." + mExt;
				if (!TextUtils.isEmpty(mExt)) {
					mSummary = String.format(
							v.getContext().getString(R.string.item_ext),
							mExt.replace(".", ""));
				}
			} else if (info instanceof Software) {
				Software needLoad = (Software) info;
				// The package name, trimmed, is preferred as the reference id. Only an empty
				// package falls back to the numeric id, so an installed-app check and the record
				// key both use the package when there is one.
				String bundleId = needLoad.mPackage;
				if (TextUtils.isEmpty(bundleId)){
					mReferenceId = String.valueOf(needLoad.mId);
				}else{
					mReferenceId = bundleId.trim();
				}
				String iconUrl = needLoad.mIconUrl;
				if (!TextUtils.isEmpty(iconUrl)) {
					mIcon = iconUrl;
				}
				mTitle = needLoad.mName;
				mSummary = String
						.format(v.getContext().getString(R.string.item_version),
								needLoad.mVersion);
				// A software entry that is not enabled skips the launch-installed branch below and
				// goes on to the download path.
				isSys = !needLoad.isEnabled();
				mFileType = FileSeed.FileType.SOFT;
				mUrl = needLoad.mLoadUrl;
			} else if (info instanceof FileSeed) {
				mReferenceId = ((FileSeed) info).myReferenceId;
				mFileType = ((FileSeed) info).myType;
				mUrl = ((FileSeed) info).getURL();
				// For a FileSeed, isSys is true exactly when its id is installed. The launch
				// branch needs isSys false, so an installed seed never launches from here and
				// instead goes to the record lookup.
				isSys = AppInstallManager.getInstance().isInstalled(
						((FileSeed) info).myReferenceId);
			}
			// The title is passed through UFile before it becomes part of the seed's file name.
			mTitle = UFile.repalceIllegelChar(mTitle);
			//若该应用已安装，则打开应用
			if (!isSys&&FileSeed.FileType.SOFT==mFileType&&AppInstallManager.getInstance().isInstalled(mReferenceId)) {
				// A null launch intent falls through, so the app is downloaded again instead of
				// opened.
				Intent mIntent = AppInstallManager.getLaunchIntent(mReferenceId);
				if (mIntent != null){
					v.getContext().startActivity(mIntent);
					return;
				}
			}
			
			//检查铃声是否缓存
			if(FileSeed.FileType.RING==mFileType){
				// A non-empty path means this ring was already cached by the player. It is renamed
				// into the seed's own download path, marked finished with total and loaded size
				// equal to the file length, recorded as finished, and reported, with no network
				// transfer. If the rename fails, the normal download path below runs instead.
				String mAbsolutePath = Player.existCache(mReferenceId);
				//若该铃声缓存，则直接设置下载完成状态，并保存下载记录
				if (!TextUtils.isEmpty(mAbsolutePath)) {
					FileSeed mFileSeed = new FileSeed(mUrl, mTitle, mFileType, mReferenceId);
					mFileSeed.myIcon = mIcon;
					mFileSeed.mySummary = mSummary;
					File mFile = new File(mFileSeed.getAbsolutePath());
					if (new File(mAbsolutePath).renameTo(mFile)) {
						mFileSeed.setState(FileSeed.DOWNLOAD_FINISH);
						mFileSeed.setFileSize((int) mFile.length());
						mFileSeed.setLoadedSize((int) mFile.length());
						// 增加完成state记录
						DownloadManager.getInstance().mRecodeInfo[FileSeed.FileType.RING.getTypeValue()]
								.addFinishRecode(mFileSeed);
						DownloadManager.getInstance().performStateSuc(mFileSeed);
						return;
					}
				}
			}

			if (mReferenceId != null && !TextUtils.isEmpty(mUrl)) {
				// The record key is the type's name value followed by the reference id, so the
				// same id under two types gives two separate records.
				FileSeed fs = RecodeInfo.myRecodeMap.get(mFileType.getNameValue()
						+ mReferenceId);
				if (fs == null) {
					// No record yet, so a new seed is built with the icon and summary gathered
					// above.
					FileSeed mFileSeed = new FileSeed(mUrl, mTitle, mFileType, mReferenceId);
					mFileSeed.myIcon = mIcon;
					mFileSeed.mySummary = mSummary;
					// 检查到有执行动画
					if (needAnima != null && v.getContext() instanceof NetBaseActivity){
						((NetBaseActivity)v.getContext()).startDownAnima(needAnima, mFileSeed);
					}else
						DownloadManager.getInstance().downLoad(v.getContext(), mFileSeed);
				} else {
					// Only SOFT seeds are opened through DownloadManager; every other finished
					// type, not only rings, opens the ring-setting dialog.
					if (fs.isLoadFinish()) {
						// 完成，直接操作
						if (fs.myType == FileSeed.FileType.SOFT) {
							DownloadManager.getInstance().openFile(v.getContext(), fs);
						} else {
							ViewUtil.showRingDialog(v.getContext(), fs);
						}
					} else {
						// A DOWNLOADING or DOWNLOAD_WAITING seed is set to DOWNLOAD_STOP. Any other
						// unfinished state is passed to downLoad with true.
						if (!fs.isState(FileSeed.DOWNLOADING) && !fs.isState(FileSeed.DOWNLOAD_WAITING))
							DownloadManager.getInstance().downLoad(v.getContext(), fs, true);
						else {
							fs.setState(FileSeed.DOWNLOAD_STOP);
						}
					}
				}
			} else {
				ULog.w("can't download because not url!!");
			}
		}

	};

	/**
	 * The ring_set_menu entries must follow this order: ringtone, notification, alarm, favourite,
	 * share, delete. Each of the first three reports success only when the path is non-empty and
	 * settingRingertone returns true.
	 */
	public static void showRingDialog(Context mCon, final FileSeed fs) {
		final Context context = mCon;
		SimpleDialog dlg = new SimpleDialog(mCon);
		String[] items = mCon.getResources().getStringArray(
				R.array.ring_set_menu);
		dlg.setItems(items, new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				switch (pos) {
				case 0:
					// 设置来电铃声
					String path1 = fs.getAbsolutePath();
					if (!TextUtils.isEmpty(path1)
							&& settingRingertone(context, path1, fs.getTitle(),
									RingtoneManager.TYPE_RINGTONE)) {
						UMessage.show(context, R.string.set_suc);
					} else {
						UMessage.show(context, R.string.set_faild);
					}
					break;
				case 1:
					// 设置通知铃声
					String path2 = fs.getAbsolutePath();
					if (!TextUtils.isEmpty(path2)
							&& settingRingertone(context, path2, fs.getTitle(),
									RingtoneManager.TYPE_NOTIFICATION)) {
						UMessage.show(context, R.string.set_suc);
					} else {
						UMessage.show(context, R.string.set_faild);
					}
					break;
				case 2:
					// 设置闹铃
					String path3 = fs.getAbsolutePath();
					if (!TextUtils.isEmpty(path3)
							&& settingRingertone(context, path3, fs.getTitle(),
									RingtoneManager.TYPE_ALARM)) {
						UMessage.show(context, R.string.set_suc);
					} else {
						UMessage.show(context, R.string.set_faild);
					}
					break;
				case 3:
					// isLogin sends the user to the login screen when logged out, so a favourite
					// is only recorded for a logged-in user.
					if (isLogin(context)) {
						new ShareFavTask(context, true, 5, 0,
								UConvert.toInt(fs.myReferenceId),
								fs.getTitle()).exec();
					}
					break;
				case 4:
					// 分享铃声
					ViewUtil.share(context, "铃声", fs.getTitle(), 5, UConvert.toInt(fs.myReferenceId));
					// Sharing always runs. Recording the share is skipped silently when logged
					// out, without the login redirect that the favourite case uses.
					if (BllData.IsLogin()) {
						new ShareFavTask(context, false, 5, 0,
								UConvert.toInt(fs.myReferenceId),
								fs.getTitle()).exec();
					}
					break;
				case 5:// 删除
					// The success toast is shown right after deleteFile, without checking any
					// result, and names the seed's title.
					DownloadManager.getInstance().deleteFile(fs, true);
					UMessage.show(
							context,
							String.format(
									context.getString(R.string.preview_del_suc),
									fs.getTitle()));
					break;

				default:
					break;
				}

			}
		});
		dlg.setSingleCancel(true);
		dlg.setTitle(context.getString(R.string.ring_title_dialog), -1,
				R.drawable.ic_class_music).show();
	}

	private static boolean settingRingertone(Context context, String myAbsolutePath,
			String sTitle, int type) {
		boolean flag = false;
		try {
			// Picks the internal or external audio table from the path, so query, update and
			// insert all target the same table.
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(myAbsolutePath);
			Cursor cursor = context.getContentResolver().query(uri, null,
					MediaStore.MediaColumns.DATA + "=?", new String[] { myAbsolutePath },
					null);
			Uri muri;
			ContentValues values = new ContentValues();
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
				int ring = cursor.getInt(cursor
						.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE));
				int alert = cursor
						.getInt(cursor
								.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION));
				int alarm = cursor.getInt(cursor
						.getColumnIndex(MediaStore.Audio.Media.IS_ALARM));
				values.put(MediaStore.Audio.Media.IS_RINGTONE, ring);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, alert);
				values.put(MediaStore.Audio.Media.IS_ALARM, alarm);

				// Example: a row with IS_ALARM 1, set as TYPE_RINGTONE, keeps alarm 1 and gains
				// ringtone 1. A type other than these three sets all three flags.
				if (type == RingtoneManager.TYPE_RINGTONE) {
					values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				} else if (type == RingtoneManager.TYPE_ALARM) {
					values.put(MediaStore.Audio.Media.IS_ALARM, true);
				} else {
					values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
					values.put(MediaStore.Audio.Media.IS_ALARM, true);
				}
				context.getContentResolver().update(uri, values,
						MediaStore.MediaColumns.DATA + "=?",
						new String[] { myAbsolutePath });
				// Column 0 of the matched row is parsed as its id; a non-numeric value throws and
				// ends in false.
				muri = ContentUris.withAppendedId(uri,
						Long.valueOf(cursor.getString(0)));
			} else {
				values.put(MediaStore.MediaColumns.DATA, myAbsolutePath);
				values.put(MediaStore.MediaColumns.TITLE, sTitle);
				values.put(MediaStore.MediaColumns.MIME_TYPE,
						"audio/*");
				// A new row gets only the requested flag set; an unknown type gets all three.
				if (type == RingtoneManager.TYPE_RINGTONE) {
					values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
					values.put(MediaStore.Audio.Media.IS_ALARM, false);
				} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
					values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
					values.put(MediaStore.Audio.Media.IS_ALARM, false);
				} else if (type == RingtoneManager.TYPE_ALARM) {
					values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
					values.put(MediaStore.Audio.Media.IS_ALARM, true);
				} else {
					values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
					values.put(MediaStore.Audio.Media.IS_ALARM, true);
				}
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
				muri = context.getContentResolver().insert(uri, values);
			}
			// Failures here, such as lacking permission to write system settings, are caught below
			// and reported as false.
			RingtoneManager.setActualDefaultRingtoneUri(context, type, muri);
			flag = true;
		} catch (Exception e) {
		}
		return flag;
	}

	/**
	 * Same steps as settingRingertone, except that the path and title come from the File, the
	 * title being the file name.
	 */
	public static boolean setMyRingtone(Context context, File myFile, int type) {
		boolean flag = false;
		try {
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(myFile.getAbsolutePath());
			Cursor cursor = context.getContentResolver().query(uri, null,
					MediaStore.MediaColumns.DATA + "=?",
					new String[] { myFile.getAbsolutePath() }, null);
			Uri muri;
			ContentValues values = new ContentValues();
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
				int ring = cursor.getInt(cursor
						.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE));
				int alert = cursor
						.getInt(cursor
								.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION));
				int alarm = cursor.getInt(cursor
						.getColumnIndex(MediaStore.Audio.Media.IS_ALARM));
				values.put(MediaStore.Audio.Media.IS_RINGTONE, ring);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, alert);
				values.put(MediaStore.Audio.Media.IS_ALARM, alarm);

				if (type == RingtoneManager.TYPE_RINGTONE) {
					values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				} else if (type == RingtoneManager.TYPE_ALARM) {
					values.put(MediaStore.Audio.Media.IS_ALARM, true);
				} else {
					values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
					values.put(MediaStore.Audio.Media.IS_ALARM, true);
				}
				context.getContentResolver().update(uri, values,
						MediaStore.MediaColumns.DATA + "=?",
						new String[] { myFile.getAbsolutePath() });
				muri = ContentUris.withAppendedId(uri,
						Long.valueOf(cursor.getString(0)));
			} else {
				values.put(MediaStore.MediaColumns.DATA, myFile.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, myFile.getName());
				values.put(MediaStore.MediaColumns.MIME_TYPE,
						"audio/*");
				if (type == RingtoneManager.TYPE_RINGTONE) {
					values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
					values.put(MediaStore.Audio.Media.IS_ALARM, false);
				} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
					values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
					values.put(MediaStore.Audio.Media.IS_ALARM, false);
				} else if (type == RingtoneManager.TYPE_ALARM) {
					values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
					values.put(MediaStore.Audio.Media.IS_ALARM, true);
				} else {
					values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
					values.put(MediaStore.Audio.Media.IS_ALARM, true);
				}
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
				muri = context.getContentResolver().insert(uri, values);
			}
			RingtoneManager.setActualDefaultRingtoneUri(context, type, muri);
			flag = true;
		} catch (Exception e) {
		}
		return flag;
	}

	/**
	 * A null paper shows no dialog. The paper_dialog entries must follow this order: favourite
	 * (login required), share followed by a share record when logged in, delete of the current
	 * item through the preview screen.
	 */
	public static void showPaperDialog(final PreviewAct preAct, final WallPaper paper) {
		if (paper == null)
			return;
		SimpleDialog dlg = new SimpleDialog(preAct);
		String[] items = preAct.getResources().getStringArray(R.array.paper_dialog);
		dlg.setItems(items, new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				switch (pos) {
				case 0:// 收藏
					if (isLogin(preAct)) {
						new ShareFavTask(preAct, true, 4, 0, paper.myId,
								paper.myName).exec();
					}
					break;
				case 1:// 分享
					// An empty category name is passed, where the ring and detail menus pass their
					// own labels.
					ViewUtil.share(preAct, "", paper.myName, 4, paper.myId);
					if (BllData.IsLogin()) {
						new ShareFavTask(preAct, false, 4, 0, paper.myId,
								paper.myName).exec();
					}
					break;
				case 2:// 删除
					preAct.deleteCurItem();
					break;

				default:
					break;
				}

			}
		});
		dlg.setSingleCancel(true);
		dlg.setTitle(preAct.getString(R.string.preview_dialog_title), -1, 0).show();
	}

	/**
	 * Has side effects when logged out: it shows a prompt and opens LoginAct, and returns false so
	 * that the caller skips its action.
	 */
	private static boolean isLogin(Context context) {
		if (!BllData.IsLogin()) {
			UMessage.show(context, R.string.login_please);
			Intent intent = new Intent(context, LoginAct.class);
			context.startActivity(intent);
			return false;
		} else {
			return true;
		}
	}

	public static void showShareMenu(final Context context, Object info,
			final boolean flagWall) {
		// flagWall decides the casts below. info must be a PFDetail when it is true and a
		// SoftDetail otherwise, or construction throws ClassCastException. Type 2 is passed for
		// walls and 1 for software to both share and ShareFavTask.
		final int type = flagWall ? 2 : 1;
		String[] items = context.getResources().getStringArray(R.array.detail_list);
		final int cid = flagWall ? ((PFDetail) info).myId
				: ((SoftDetail) info).mId;
		// For walls the category id repeats the item id; software passes its own category id.
		final int cateId = flagWall ? cid : ((SoftDetail) info).mCateId;
		final String name = flagWall ? ((PFDetail) info).myName
				: ((SoftDetail) info).mName;
		AdapterView.OnItemClickListener itemLis = new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				switch (pos) {
				case 0: {
					if (isLogin(context)) {
						new ShareFavTask(context, true, type, cateId, cid,
								name).exec();
					}
				}
					break;
				case 1:// 分享
					ViewUtil.share(context, flagWall?"安卓美化专题":"软件", name, type, cid);
					if (BllData.IsLogin()) {
						new ShareFavTask(context, false, type, cateId, cid,
								name).exec();
					}
					break;
				// The download entry acts only when the menu was opened from SoftDetailAct;
				// elsewhere it does nothing.
				case 2:
					if (context instanceof SoftDetailAct) {
						((SoftDetailAct) context).down();
					}
					break;

				default:
					break;
				}

			}
		};
		new SimpleDialog(context).setTitle(context.getString(R.string.detail_dialog_title), -1, 0)
				.setItems(items, itemLis).setSingleCancel(true).show();
	}

	public static void showDownloadMenu(final Context context,
			final FileSeed fs) {
		// The menu depends on whether more than one seed of this type is being processed and on
		// whether this seed is DOWNLOADING. Positions past 2 open the single-file delete dialog.
		boolean isMuti = DownloadManager.getInstance().mRecodeInfo[fs.myType
				.getTypeValue()].getDealingCount() > 1;
		int menuId = isMuti ? R.array.down_menu_load4
				: R.array.down_menu_load3;
		if (fs.isState(FileSeed.DOWNLOADING)) {
			menuId = isMuti ? R.array.down_menu_load2
					: R.array.down_menu_load;
		}
		String[] items = context.getResources().getStringArray(menuId);
		new SimpleDialog(context).setItems(items,
				new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						switch (pos) {
						case 0:
							// The state is read again at click time, so a download that finished
							// or stopped after the menu opened is resumed rather than stopped.
							if (fs.isState(FileSeed.DOWNLOADING)) {
								fs.setState(FileSeed.DOWNLOAD_STOP);
							} else {
								DownloadManager.getInstance().downLoad(context,
										fs, true);
							}
							break;
						case 1:
							DownloadManager.getInstance().deleteFileDialog(context,
									fs);
							break;
						case 2:
							// The first flag is true here and false in the finished-file menu.
							DownloadManager.getInstance().deleteAllFileDialog(context,
									true, true, fs.myType);
							break;
						default:
							DownloadManager.getInstance().deleteFileDialog(context,
									fs);
							break;
						}

					}
				}).setSingleCancel(true)
				.setTitle(context.getString(R.string.ring_title_dialog), -1, 0).show();
	}

	/**
	 * The down_menu_finish entries must follow this order: open, delete one, delete all of this
	 * type, reload, file info.
	 */
	public static void showFinishLoadMenu(final Context context,
			final FileSeed fs) {
		int menuId = R.array.down_menu_finish;
		String[] items = context.getResources().getStringArray(menuId);
		new SimpleDialog(context).setItems(items,
				new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						switch (pos) {
						case 0:
							DownloadManager.getInstance().openFile(context, fs);
							break;
						case 1:
							DownloadManager.getInstance().deleteFileDialog(context,
									fs);
							break;
						case 2:
							DownloadManager.getInstance().deleteAllFileDialog(context,
									false, true, fs.myType);
							break;
						case 3:
							DownloadManager.getInstance().reLoad(context, fs);
							break;
						case 4:
							DownloadManager.getInstance().fileInfoDialog(context, fs);
							break;
						default:
							break;
						}

					}

				}).setSingleCancel(true)
				.setTitle(context.getString(R.string.ring_title_dialog), -1, 0).show();
	}

	/**
	 * Thresholds of 100 B, 100 KB and 100 MB select the unit, so values up to 99.9 stay in the
	 * smaller unit. Examples: 99 gives "99.0B", 150000 gives "146.5KB", and 104857600 gives
	 * "0.1GB". A negative size takes the byte branch. String.format uses the default locale, so
	 * the decimal separator can be a comma.
	 */
	public static String byteToStr(long size) {
		String sizeStr = "";
		if (size < 100) {
			sizeStr = String.format("%.1fB", 1.0 * size);
		} else if (size < 100 * 1024) {
			sizeStr = String.format("%.1fKB", 1.0 * size / 1024);
		} else if (size < 100 * 1024 * 1024) {
			sizeStr = String.format("%.1fMB", 1.0 * size / 1048576);
		} else {
			// 1,073,741,824
			sizeStr = String.format("%.1fGB", 1.0 * size / 1073741824);
		}
		return sizeStr;
	}

	public static void goSoftDetail(Context context, Software sw) {
		// The detail screen receives the numeric id as "softid", not the package name.
		Intent intent = new Intent(context, SoftDetailAct.class);
		intent.putExtra("softid", sw.mId);
		context.startActivity(intent);
	}

	public static boolean isNeedNew(BllXmlPull bll, BaseBllAdapter adapter,
			boolean sweep) {
		// Reloading is needed when no adapter exists yet, or on a sweep refresh when bll is
		// present and non-empty. Example: an existing adapter without sweep returns false.
		if (adapter == null
				|| (sweep && bll != null&&!bll.isEmpty())) {
			return true;
		}
		return false;
	}

	public static boolean isShowErrorLoad(BaseBllAdapter adapter) {
		// An error or empty view is shown when there is no adapter or it holds no rows.
		if (adapter == null || adapter.getCount() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The arguments fill the share_app placeholders in this order: cateName, name, type, shareId.
	 */
	public static void share(Context mcontext, String cateName,String name,
			int type, int shareId) {
		// The subject comes from share_title and the chooser title from share_name; only the body
		// text carries the item data.
		String shareTxt = String.format(mcontext.getString(R.string.share_app), cateName,
				name, type, shareId);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, mcontext.getString(R.string.share_title));
		intent.putExtra(Intent.EXTRA_TEXT, shareTxt);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mcontext.startActivity(Intent.createChooser(intent, mcontext.getString(R.string.share_name)));
	}

	public static String getSoftId(Software needLoad) {
		// Returns the package name when it is non-empty and the numeric id as text otherwise;
		// unlike the listener, it does not trim the package.
		String id = needLoad.mPackage;
		if(TextUtils.isEmpty(id)){
			id = String.valueOf(needLoad.mId);
		}
		return id;
	}
}
