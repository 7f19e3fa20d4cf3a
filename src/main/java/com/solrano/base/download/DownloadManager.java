/*
 * Tracks and drives file downloads: one RecodeInfo record per FileType, indexed by the type's
 * value, holds each type's finished and unfinished seeds. A new download passes through an
 * optional name or duplicate prompt and is handed to DownService as an intent extra.
 * downTaskFromService then either marks the seed as waiting or starts a DownloadTask, with a
 * notification whose polling thread runs until the seed leaves DOWNLOADING. Delete, rename, pause
 * and restart change those records, and delete paths save them, then the single data listener
 * refreshes the list. State events go to weakly held listeners while the listener list's lock is
 * held.
 */
package com.solrano.base.download;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.talnotor.soft.R;
import com.solrano.base.download.FileSeed.FileType;
import com.solrano.base.download.task.DownloadTask;
import com.solrano.base.ui.app.BaseApplication;
import com.solrano.base.ui.window.SimpleDialog;
import com.solrano.base.ui.window.SimpleDialog.DialogClickListener;
import com.solrano.base.utils.UMessage;
import com.solrano.soft.DownloadManagerAct;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 类说明: 下载管理
 */
public class DownloadManager {
    /**
     * Built eagerly when the class loads, so the per-type records exist before any caller asks for
     * the instance.
     */
    private static DownloadManager mDownloadManager = new DownloadManager();
    /**
     * Fetched lazily from the first context passed to showNotification, then shared by every
     * notification and its polling thread.
     */
    private NotificationManager manager = null;

    /**
     * Listeners are held weakly, so a registered screen can be collected without unregistering;
     * screens and the service unregister when destroyed.
     * Cleared references are skipped on dispatch but never removed from the list.
     */
    private ArrayList<WeakReference<OnTaskStateChangeListener>> myTaskListener = new ArrayList<WeakReference<OnTaskStateChangeListener>>();
    /**
     * Only one data listener is kept: setting a new one replaces the old one, and null turns off
     * list refreshes because renewSurface skips a null listener.
     */
    private OnTaskDataListener mDataListener;
    /**
     * Slot i holds the record for FileType.values()[i]; every lookup indexes by getTypeValue(), so
     * each type's value must equal its position in values().
     */
    public RecodeInfo[] mRecodeInfo;

    /**
     * Builds one record per enum constant, in declaration order, so the array length always equals
     * the number of FileType values.
     */
    private DownloadManager() {
        FileType[] ts = FileType.values();
        mRecodeInfo = new RecodeInfo[ts.length];
        for (int i = 0; i < ts.length; i++) {
            mRecodeInfo[i] = RecodeInfo.getInstance(ts[i]);
        }
    }

    /** 获取单例 */
    public static DownloadManager getInstance() {
        return mDownloadManager;
    }

    /** 下载文件 不判断是否存在重复的下载任务 */
    public void downLoad(Context context, FileSeed fileSeed,
            boolean isShowNotification) {
        // Skips the duplicate-URL check in downLoad(Context, FileSeed) and sends the seed straight
        // to the service.
        downloadTask(context, fileSeed, isShowNotification);
    }

    /** 下载文件 */
    public void downLoad(final Context context, String url,
            FileType fileType, String referenceId) {
        // This seed only supplies the default file name shown in the edit box; confirming builds a
        // fresh seed with the typed name, with an empty icon and summary.
        final FileSeed mFileSeed = new FileSeed(url, fileType, referenceId);
        SimpleDialog sd = new SimpleDialog(context).setTitle("下载提示")
                .setContentText("输入下载后的文件名称").setEdit(null, null);
        sd.mEdit.setText(mFileSeed.getFileName());
        sd.setDialogOnClickListener(new DialogClickListener() {
            @Override
            public boolean OnButtonClick(boolean isRight) {
                if (isRight) {
                    String s = sd.mEdit.getText().toString();
                    // An empty name starts nothing, so the dialog can be confirmed without effect.
                    if (!TextUtils.isEmpty(s))
                        downLoad(context, url, s, fileType, referenceId, "",
                                "");
                }
                return true;
            }
        }).show();

    }

    /** 下载文件 */
    public FileSeed downLoad(final Context context, String url,
            String fileName, FileType fileType, String referenceId,
            String softICON, String softMSG) {
        // Goes through the duplicate-URL check, so the returned seed is handed back even if the
        // user then declines the "already exists" prompt and nothing is downloaded.
        final FileSeed mFileSeed = new FileSeed(url, fileName, fileType,
                referenceId);
        mFileSeed.myIcon = softICON;
        mFileSeed.mySummary = softMSG;
        downLoad(context, mFileSeed);
        return mFileSeed;
    }

    /** 重新下载 */
    public void reLoad(final Context context,
            final FileSeed fileSeed) {
        // On confirm the order matters: deleteFile stops the seed, removes it from its record and
        // deletes the local file, then reset clears its progress before the service receives it
        // again, bypassing the duplicate check with a notification.
        new SimpleDialog(context).setTitle("重新下载")
                .setContentText(String.format("确定重新下载 \"%s\"?", fileSeed.getFileName()))
                .setDialogOnClickListener(new DialogClickListener() {
                    @Override
                    public boolean OnButtonClick(boolean isRight) {
                        if (isRight) {
                            deleteFile(fileSeed, true);
                            fileSeed.reset();
                            downloadTask(context, fileSeed, true);
                        }
                        return true;
                    }
                }).show();
    }

    /** 有文件线程空闲,唤醒下载 */
    public void newDownloadTask(Context context) {
        // Types are tried in array order, and at most one waiting seed is resumed per call: for
        // example, if SOFT and RING both have waiting seeds, only the one from the earlier type in
        // the array starts.
        for (RecodeInfo info : mRecodeInfo) {
            FileSeed fs = info.resumeOneWatingFileSeed();
            if (fs != null) {
                // A resumed seed always gets a notification here, whatever was asked when it was
                // first queued.
                showNotification(context, fs);
                new DownloadTask(context, fs, info);
                break;
            }
        }
    }

    /** 删除文件 */
    public void deleteFileDialog(Context context, final FileSeed fileSeed) {
        // Whether the downloaded file on disk is removed as well is read from the check box at the
        // moment the right button is pressed.
        final SimpleDialog customDialog = new SimpleDialog(context);
        customDialog.setTitle("删除任务").setContentText("确定删除文件?")
                .setCheck(true, "同时删除原文件")
                .setDialogOnClickListener(new DialogClickListener() {
                    @Override
                    public boolean OnButtonClick(boolean isRight) {
                        if (isRight) {
                            deleteFile(fileSeed,
                                    customDialog.mCheck.isChecked());
                        }
                        return true;
                    }
                })
                .show();
    }

    public void deleteFile(FileSeed fileSeed, boolean isAll) {
        // A running task is stopped, as pauseAll does. This also ends its
        // notification poll.
        if (fileSeed.isState(FileSeed.DOWNLOADING))
            fileSeed.setState(FileSeed.DOWNLOAD_STOP);
        // Removal from the record comes before the list refresh and listener event, so both
        // already see the record without the seed.
        mRecodeInfo[fileSeed.myType.getTypeValue()]
                .remove(fileSeed);
        renewSurface(fileSeed.myType);
        // Listeners get a success event for the deleted seed; performStateSuc also calls
        // renewSurface, so the list is refreshed twice.
        performStateSuc(fileSeed);
        // File.delete returns false on failure and that result is ignored; the record is still
        // saved without the seed.
        if (isAll)
            new File(fileSeed.getAbsolutePath())
                    .delete();
        mRecodeInfo[fileSeed.myType.getTypeValue()].saveToFile();
    }

    /** 删除所有任务 */
    public void deleteAllFileDialog(Context context, final boolean bDowning,
            final boolean isBothLocalFile, final FileType type) {
        new SimpleDialog(context).setTitle("删除任务").setContentText("确定删除全部任务?")
                .setDialogOnClickListener(new DialogClickListener() {
                    @Override
                    public boolean OnButtonClick(boolean isRight) {
                        if (isRight) {
                            deleteAllFile(bDowning, isBothLocalFile, type);
                        }
                        return true;
                    }
                }).show();
    }

    public void deleteAllFile(boolean isDowning,
            boolean isBothLocalFile, FileType type) {

        // isDowning picks which list is cleared: unfinished seeds always lose their partial files,
        // while finished seeds lose their files only when isBothLocalFile is true.
        if (isDowning) {

            // Seeds are read by index before the bulk removal, so the count and indexes stay valid
            // for the whole loop.
            for (int i = 0; i < mRecodeInfo[type.getTypeValue()]
                    .getDealingCount(); i++) {
                FileSeed fileSeed = mRecodeInfo[type.getTypeValue()]
                        .NotFinishGet(i);
                if (fileSeed.isState(FileSeed.DOWNLOADING))
                    fileSeed.setState(FileSeed.DOWNLOAD_STOP);
                new File(fileSeed.getAbsolutePath()).delete();
            }
            // No per-seed listener event is sent here; only the list refresh at the end tells the
            // screen about the removal.
            mRecodeInfo[type.getTypeValue()]
                    .removeAllNotFinish();
        } else {
            for (int i = 0; i < mRecodeInfo[type.getTypeValue()].getFinishCount(); i++) {
                FileSeed fileSeed = mRecodeInfo[type.getTypeValue()]
                        .FinishGet(i);
                if (isBothLocalFile)
                    new File(fileSeed.getAbsolutePath()).delete();
            }
            mRecodeInfo[type.getTypeValue()].removeAllFinish();
        }
        // The record is written back before the refresh, so a refreshed screen and the saved
        // record agree.
        mRecodeInfo[type.getTypeValue()].saveToFile();
        renewSurface(type);
    }
    
    /** 开始所有下载 */
    public void startAll(FileType type) {
        // getDealingCount is re-read on every pass, so the bound follows the unfinished list if it
        // changes during the loop.
        for (int i = 0; i < mRecodeInfo[type.getTypeValue()].getDealingCount(); i++) {
            FileSeed fileSeed = mRecodeInfo[type.getTypeValue()]
                    .NotFinishGet(i);
            // Only failed or stopped tasks are restarted. They go through the overload that skips
            // the duplicate prompt and shows no notification, using the application context
            // because no context is passed in.
            if (fileSeed.getState() == FileSeed.DOWNLOAD_ERROR
                    || fileSeed.getState() == FileSeed.DOWNLOAD_STOP)
                downLoad(BaseApplication.getContext(), fileSeed, false);
        }
    }

    /** 暂停所有下载 */
    public void pauseAll(FileType type) {
        // Setting DOWNLOAD_STOP also ends the notification polling thread for each running seed,
        // because that loop only continues while the state is DOWNLOADING.
        for (int i = 0; i < mRecodeInfo[type.getTypeValue()].getDealingCount(); i++) {
            FileSeed fileSeed = mRecodeInfo[type.getTypeValue()]
                    .NotFinishGet(i);
            // Running and waiting tasks are stopped. No listener is told and the list is not refreshed here.
            if (fileSeed.getState() == FileSeed.DOWNLOADING
                    || fileSeed.getState() == FileSeed.DOWNLOAD_WAITING)
                fileSeed.setState(FileSeed.DOWNLOAD_STOP);
        }
    }

    /** 打开文件对话框 */
    public void openFileDialog(final Context context, final FileSeed fileSeed) {
        new SimpleDialog(context).setTitle("下载完成")
                .setContentText(fileSeed.getFileName() + "\n已经下载完成!是否打开此文件？")
                .setDialogOnClickListener(new DialogClickListener() {
                    @Override
                    public boolean OnButtonClick(boolean isRight) {
                        if (isRight) {
                            openFile(context, fileSeed);
                        }
                        return true;
                    }
                }).show();
    }

    /** 打开文件 */
    public void openFile(Context context, FileSeed fileSeed) {
        // The .apk and .rar/.zip tests are case-sensitive, while getType lowercases: a suffix
        // ending in .APK misses the first branch, but in the else branch getType still returns the
        // package-archive type.
        String fileEnds = FileSeed.getSuffix(fileSeed.getFileName());
        if (fileEnds != null && fileEnds.endsWith(".apk")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + fileSeed.getAbsolutePath()),
                    "application/vnd.android.package-archive");
            context.startActivity(intent);
        } else if (fileEnds != null && (fileEnds.endsWith(".rar") || fileEnds.endsWith(".zip"))) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + fileSeed.getAbsolutePath()),
                    "application/zip");
            context.startActivity(intent);
        } else {
            // 弹窗选择
            String type = getType(fileEnds);
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            // When getType finds no match the intent carries no data or type, and a bare
            // ACTION_VIEW is started.
            if (fileEnds != null && type != null)
                intent.setDataAndType(Uri.parse("file://" + fileSeed.getAbsolutePath()),
                        type);
            context.startActivity(intent);
        }
    }

    /** 显示文件信息 */
    public void fileInfoDialog(Context context, FileSeed fileSeed) {
        // The size is shown as the raw number from getFileSize, with no unit or formatting.
        String msg = "文件名 :" + fileSeed.getFileName() + "\n总大小 :"
                + fileSeed.getFileSize() + "\n路   径 :" + fileSeed.getSavePath();
        new SimpleDialog(context).setTitle("文件信息")
                .setContentText(msg).setTABState(true, false)
                .show();
    }

    /** 下载 如果有需要判断是否有重复下载的条件 显示对话框 */
    public void downLoad(final Context context, final FileSeed fileSeed) {
        // A null seed or context returns quietly, so callers get no feedback that nothing started.
        if (fileSeed == null || context == null) {
            return;
        }
        // 查询文件是否在下载队列中、重复
        if (mRecodeInfo[fileSeed.myType.getTypeValue()].isExisted(fileSeed
                .getURL()) != null) {
            // The duplicate check matches only by URL within the seed's own type; confirming
            // starts the same seed with a notification.
            new SimpleDialog(context).setContentText(
                    String.format("文件已经存在,确定继续下载 \"%s\"?", fileSeed.getFileName()))
                    .setDialogOnClickListener(new DialogClickListener() {
                        @Override
                        public boolean OnButtonClick(boolean isRight) {
                            if (isRight) {
                                downloadTask(context, fileSeed, true);
                            }
                            return true;
                        }
                    }).show();
        } else {
            downloadTask(context, fileSeed, true);
        }
    }

    /** 建立任务 启动服务 */
    private void downloadTask(Context context, FileSeed fileSeed,
            boolean isShowNotification) {
        // The seed travels to DownService as an intent extra, along with whether to show a
        // notification; DownService later hands the work back to downTaskFromService.
        if (null != fileSeed) {
            Intent it = new Intent(context, DownService.class);
            it.putExtra(DownService.EXTRA_DATA_TASK, fileSeed); // 传递下载任务的信息
            it.putExtra(DownService.EXTRA_DATA_NF, isShowNotification);
            context.startService(it);
        }
    }

    /** 服务是否存在 */
    public boolean isDownServiceRunning(Context mContext) {
        // Any running service whose package name equals the given string counts, not only
        // DownService; a null or empty running list returns false.
        boolean isServiceRunning = false;
        ActivityManager manager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningServiceInfo> runServiceList = manager
                .getRunningServices(Integer.MAX_VALUE);
        if (runServiceList == null || runServiceList.isEmpty()) {
            return isServiceRunning;
        }
        for (RunningServiceInfo serviceInfo : runServiceList) {
            if (serviceInfo.service.getPackageName().equals(
                    "com.talnotor.soft")) {
                isServiceRunning = true;
                break;
            }
        }
        return isServiceRunning;
    }

    /** 服务中通知数据下载 */
    void downTaskFromService(Context context, FileSeed fileSeed,
            boolean isShowNotification) {
        // Seeds of type SOFT are marked with setOpen(true) before being queued; other types keep
        // their current flag.
        if (fileSeed != null && fileSeed.myType == FileType.SOFT) {
            fileSeed.setOpen(true);
        }
        // downloadFileSeed returns null when the seed cannot start now, and listeners get a wait
        // event for it. Otherwise the returned seed, not necessarily the one passed in, gets the
        // notification and the task.
        FileSeed started = mRecodeInfo[fileSeed.myType.getTypeValue()]
                .downloadFileSeed(fileSeed);
        if (started == null) {
            performStateWait(fileSeed);
        } else {
            if (isShowNotification)
                showNotification(context, started);
            new DownloadTask(context, started,
                    mRecodeInfo[fileSeed.myType.getTypeValue()]);
        }
    }

    /** 文件类型 */
    public String getType(String fileEnds) {
        String type = null;
        if (fileEnds != null) {
            String name = fileEnds.toLowerCase();
            if (name.endsWith(".apk")) {
                type = "application/vnd.android.package-archive";
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")
                    || name.endsWith(".bmp")) { // 图片
                type = "image/*";
            } else if (name.endsWith(".mp3") || name.endsWith(".wma")
                    || name.endsWith(".mmf") || name.endsWith(".mid")
                    || name.endsWith(".amr")) { // 音频
                type = "audio/*";
            } else if (name.endsWith(".mp4") || name.endsWith(".3gp")) { // 视频
                type = "video/*";
            }
        }

        return type;
    }

    /** 文件重命名 */
    public void rename(final Context context, final FileSeed fileSeed) {
        // Old and new paths are built by plain string concatenation of save path and name, so the
        // save path must already end with a separator.
        final SimpleDialog sd = new SimpleDialog(context).setTitle("文件重命名").setEdit(
                null, null);
        sd.mEdit.setText(fileSeed.getFileName());
        sd.setDialogOnClickListener(new DialogClickListener() {
            @Override
            public boolean OnButtonClick(boolean isRight) {
                if (isRight) {
                    boolean bSuc = false;
                    String s = sd.mEdit.getText().toString();
                    if (!TextUtils.isEmpty(s)
                            && !s.equalsIgnoreCase(fileSeed.getFileName())) {
                        File f = new File(fileSeed.getSavePath()
                                + fileSeed.getFileName());
                        if (f != null) {
                            File f1 = new File(fileSeed.getSavePath() + s);
                            // Renaming fails, and the seed keeps its old name, when the target
                            // already exists or renameTo returns false; only on success is the
                            // list refreshed.
                            if (!f1.exists() && f.renameTo(f1)) {
                                fileSeed.setFileName(s);
                                bSuc = true;
                            }
                        }
                        if (bSuc) {
                            UMessage.show(context, "命名成功");
                            renewSurface(fileSeed.myType);
                        } else
                            UMessage.show(context, "命名失败");
                    }
                }
                return true;
            }
        }).show();
    }

    /**
     * 刷新列表
     * 
     * @param type 刷新的哪类
     */
    public void renewSurface(FileType type) {
        // Refreshes only when a data listener is set; the type lets the listener redraw just that
        // category.
        if (mDataListener != null)
            mDataListener.onTaskDatavalidate(type);
    }

    /** 通知 */
    public void showNotification(Context context, final FileSeed fileSeed) {
        if (manager == null)
            manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the URL's hash, so seeds with the same URL share, and replace,
        // one notification.
        final int NOTIFICATION_ID = fileSeed.getURL().hashCode();
        final Notification notification = new Notification(
                android.R.drawable.stat_sys_download,
                context.getString(R.string.download), System.currentTimeMillis());
        notification.contentView = new RemoteViews(
                context.getPackageName(), R.layout.item_notify_down);
        // The bar's maximum is the file size in the same units getLoadedSize later reports,
        // starting at zero.
        notification.contentView.setProgressBar(R.id.download_bar,
                fileSeed.getFileSize(), 0, false);
        notification.contentView.setImageViewResource(R.id.icon,
                android.R.drawable.stat_sys_download);
        notification.contentView.setTextViewText(R.id.down_item_text1,
                fileSeed.getTitle());
        notification.contentView.setTextViewText(R.id.down_item_text2, "0%");
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Intent napkIntent = new Intent(context, DownloadManagerAct.class);
        // The value picks the download screen's tab: SOFT sends 0, RING sends 2, and every other
        // type sends 1.
        napkIntent.putExtra(DownloadManagerAct.EXTRA_TYPE, fileSeed.myType == FileType.SOFT ? 0
                : fileSeed.myType == FileType.RING ? 2 : 1);
        // The request code is the notification's id, so each notification keeps its own tab.
        PendingIntent pi = PendingIntent.getActivity(context, NOTIFICATION_ID, napkIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pi;
        manager.notify(NOTIFICATION_ID, notification);
        // new Handler() binds to the calling thread's Looper, so showNotification must be called
        // on a thread that has one; ticks are then handled on that thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int total = fileSeed.getFileSize();
                // A size of zero skips the update, which avoids dividing by zero before the size
                // is known.
                if (total == 0)
                    return;
                int current = fileSeed.getLoadedSize();
                // The 100L forces long arithmetic: 30,000,000 loaded of 50,000,000 gives
                // 3,000,000,000, beyond int range, then 60 after division.
                int progress = (int) ((current * 100L) / total);

                notification.contentView.setProgressBar(R.id.download_bar,
                        total, current, false);
                notification.contentView.setTextViewText(R.id.down_item_text1,
                        fileSeed.getTitle());
                notification.contentView.setTextViewText(R.id.down_item_text2,
                        progress + "%");
                // Reposting with the same id updates the existing notification in place rather
                // than adding another.
                manager.notify(NOTIFICATION_ID, notification);
                super.handleMessage(msg);
            }
        };
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The thread polls only while the seed is DOWNLOADING, posting one tick about every
                // 1.5 s. When the state changes, the loop ends and the notification is removed.
                // An interrupt is swallowed and the loop keeps going while it is still DOWNLOADING.
                while (fileSeed.isState(FileSeed.DOWNLOADING)) {
                    try {
                        Thread.sleep(1000);
                        handler.obtainMessage().sendToTarget();
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                manager.cancel(NOTIFICATION_ID);
            }
        };

        // Each call starts its own untracked thread; calling twice for one downloading seed gives
        // two pollers updating the same notification.
        new Thread(runnable).start();
    }

    /** 外界注册监听器,处理各种状态的事件 */
    public void regesterTaskListener(OnTaskStateChangeListener l) {
        // A null listener is ignored, and the same object is never added twice because entries are
        // compared by identity.
        synchronized (myTaskListener) {
            if (l != null) {
                for (WeakReference<OnTaskStateChangeListener> ref : myTaskListener) {
                    if (ref.get() == l)
                        return;
                }
                myTaskListener.add(new WeakReference<OnTaskStateChangeListener>(l));
            }
        }
    }

    /** 注销监听器: a destroyed screen or service hears no more events */
    public void unregesterTaskListener(OnTaskStateChangeListener l) {
        synchronized (myTaskListener) {
            // Walking backwards keeps indexes valid after a removal. Passing null removes every
            // entry whose referent has already been cleared, since those return null.
            for (int i = myTaskListener.size() - 1; i >= 0; i--) {
                if (myTaskListener.get(i).get() == l)
                    myTaskListener.remove(i);
            }
        }
    }

    /** 外界注册监听器,刷新数据事件 */
    public void setTaskDataListener(OnTaskDataListener l) {
        // Replaces any earlier data listener; there is no list, so only the last caller gets
        // refresh events.
        mDataListener = l;
    }

    public void performStateWait(
            FileSeed fs) {
        // Callbacks run while the lock is held. The lock is reentrant, but a listener must not
        // register or unregister from inside a callback, because the list is being iterated at
        // that moment.
        synchronized (myTaskListener) {
            for (WeakReference<OnTaskStateChangeListener> l : myTaskListener) {
                if (l.get() != null)
                    l.get().onTaskWait(fs);
            }
        }
    }

    public void performStateStart(
            FileSeed fs) {
        // Like the other dispatchers, this skips cleared references, but it does not refresh the
        // list.
        synchronized (myTaskListener) {
            for (WeakReference<OnTaskStateChangeListener> l : myTaskListener) {
                if (l.get() != null)
                    l.get().onTaskStart(fs);
            }
        }
    }

    public void performStatePasue(
            FileSeed fs) {
        // Pause events reach listeners only through this method; pauseAll and deleteFile do not
        // call it.
        synchronized (myTaskListener) {
            for (WeakReference<OnTaskStateChangeListener> l : myTaskListener) {
                if (l.get() != null)
                    l.get().onTaskPasue(fs);
            }
        }
    }

    /**
     * Success is also sent for deleted seeds by deleteFile, so listeners cannot assume that a
     * success event means the download finished.
     */
    public void performStateSuc(FileSeed fs) {
        synchronized (myTaskListener) {
            for (WeakReference<OnTaskStateChangeListener> l : myTaskListener) {
                if (l.get() != null)
                    l.get().onTaskSuc(fs);
            }
        }
        // Refreshes the list after every listener has run, so the list is redrawn after the
        // listeners have handled the event.
        renewSurface(fs.myType);
    }

    /**
     * Every progress or info update both notifies listeners and refreshes the list of the seed's
     * type.
     */
    public void performUpdate(FileSeed fs) {
        synchronized (myTaskListener) {
            for (WeakReference<OnTaskStateChangeListener> l : myTaskListener) {
                if (l.get() != null)
                    l.get().onTaskInfoUpdate(fs);
            }
        }
        renewSurface(fs.myType);
    }

    /** 下载状态监听器 */
    public interface OnTaskStateChangeListener {
        /** 任务的数据更新 */
        void onTaskInfoUpdate(FileSeed fileSeed);

        /** 准备任务 */
        void onTaskWait(FileSeed fileSeed);

        /** 开始 */
        void onTaskStart(FileSeed fileSeed);

        /** 暂停 */
        void onTaskPasue(FileSeed fileSeed);

        /** 成功 */
        void onTaskSuc(FileSeed fileSeed);
    }

    /** 下载的数据监听器 */
    public interface OnTaskDataListener {
        /**
         * 刷新列表
         * 
         * @param type 刷新的哪类
         */
        void onTaskDatavalidate(FileType type);
    }

}
