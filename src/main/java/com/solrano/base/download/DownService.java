/*
 * Android service that passes download tasks from start intents to the DownloadManager singleton
 * and stops itself when nothing is loading. It registers as a task listener in onCreate and
 * unregisters in onDestroy. Each start intent carries a FileSeed and a notification flag. Pause
 * and success events recheck the soft and ring loading lists before calling stopSelf.
 */
package com.solrano.base.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solrano.base.utils.ULog;

/**
 * 下载主服务
 *
 *	使用规则：
 *		服务要在 Manifest 注册
 */ 
public class DownService extends Service implements
        DownloadManager.OnTaskStateChangeListener {

    /** 硬代码，数据 */
    public static final String EXTRA_DATA_TASK = "datatask";
    /** 硬代码，数据 */
    public static final String EXTRA_DATA_NF = "notification";

    public DownService() {}
    @Override
    public IBinder onBind(Intent i) {
        // Binding is not supported; the service is only started.
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        DownloadManager.getInstance().regesterTaskListener(this);
        ULog.d("down service create");
    }
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        handleStart(intent, startId);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Overriding this without calling super keeps the platform from also calling onStart, so
        // handleStart runs once per start.
        return handleStart(intent, startId);
    }

    private int handleStart(Intent intent, int startId) {
        if (intent != null) {
            FileSeed fs = (FileSeed) intent.getSerializableExtra(EXTRA_DATA_TASK);
            if (fs != null) {
                // 已有记录时使用记录中的任务
                FileSeed f = RecodeInfo.myRecodeMap.get(fs.getKey());
                // An entry already in RecodeInfo.myRecodeMap under the same key replaces the
                // intent's object, so the manager continues the recorded task.
                if(f != null){
                    fs = f;
                }
                // The notification flag defaults to true when the extra is absent.
                DownloadManager.getInstance().downTaskFromService(DownService.this, fs, intent.getBooleanExtra(EXTRA_DATA_NF, true));
            }
        }
        // On a restart after the process is killed the intent may be null, and handleStart skips
        // it.
        return Service.START_STICKY_COMPATIBILITY;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        DownloadManager.getInstance().unregesterTaskListener(this);
        ULog.d("down service destroy");
    }
    @Override
    public void onTaskWait(FileSeed info) {

    }
    @Override
    public void onTaskStart(FileSeed info) {

    }
    @Override
    public void onTaskInfoUpdate(FileSeed fs) {

    }
    @Override
    public void onTaskPasue(FileSeed fs) {
        tryStopSelf();
    }
    @Override
    public void onTaskSuc(FileSeed fs) {
        tryStopSelf();
    }

    private void tryStopSelf(){
        DownloadManager ds = DownloadManager.getInstance();
        // The type value indexes mRecodeInfo. Only the SOFT and RING lists are counted here.
        int loadingCount = ds.mRecodeInfo[FileSeed.FileType.SOFT.getTypeValue()].getLoadingListSize();
        if(loadingCount == 0){
            // soft 下载完毕后重新检索
            loadingCount = ds.mRecodeInfo[FileSeed.FileType.RING.getTypeValue()].getLoadingListSize();
        }
        // Stops only when both lists are empty. Example: soft 0 and ring 2 gives loadingCount 2,
        // so the service keeps running.
        if(loadingCount == 0){
            stopSelf();
        }
    }
}
