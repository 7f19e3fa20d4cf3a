/*
 * Plays one ringtone at a time through a single shared MediaPlayer, keyed by the tone id in myId.
 * A local path goes straight to the player. An "http:" address is first looked up in the cache
 * folder under the id; when it is absent, a TryPlayTask downloads it on a worker thread and
 * reports percentages and its outcome to mHander on the main thread, which plays the cached file
 * once the download succeeds. Preparation is asynchronous, so playback starts in onPrepared, and
 * completion, stop or an error releases the player and resets myId. A ProgressBar given to
 * setProgressView is refreshed once a second while it stays set.
 */
package com.solrano.soft.control;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ProgressBar;

import com.talnotor.soft.R;
import com.solrano.base.config.BasePath;
import com.solrano.base.net.UHttp;
import com.solrano.base.utils.UMessage;
import com.solrano.soft.app.SoftApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class Player implements Runnable, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {
    /**
     * Shared instance created lazily by getInstance; destory releases its MediaPlayer but keeps
     * the instance.
     */
    static private Player player;

    public interface OnPlayerStateChange{
        void onPreper();
        void onStart();
        void onCompletion();
        void onError();
    }

    /**
     * Id of the tone the current MediaPlayer belongs to; a release sets it to 0, so getCurState
     * then reports stopped for any nonzero id.
     */
    public int myId;

    ProgressBar mProgressView;
    OnPlayerStateChange mListener;
    /**
     * Last buffering percentage, reapplied to the secondary progress on every refresh tick; stop
     * resets it to 0.
     */
    int mSecond;
    MediaPlayer mMediaPlayer;
    /**
     * Download whose result the handler will still play; it is cancelled and cleared when the
     * player is released or another download replaces it.
     */
    TryPlayTask mTask;

    /**
     * Message what is either a result code (-1 done, -2 failed or cancelled, with the task in obj)
     * or a buffering percentage sent from the download loop.
     */
    Handler mHander = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message mesg) {
            switch(mesg.what){
                case -1:// 下载完成，播放缓存文件
                    // Only the current task's download is played; one cancelled by a release or by
                    // another sound is not.
                    if (mesg.obj != mTask) break;
                    onBufferingUpdate(mMediaPlayer, 100);
                    playLocal(BasePath.getCachePath("temp") + myId);
                    break;
                case -2:// 下载失败或已取消
                    break;
                // Sent once the connection opens: the bar goes indeterminate, onPreper fires, then
                // the case falls through so the secondary progress is reset to 0.
                case 0:
                    updateProgress();
                    if(mListener != null) mListener.onPreper();
                    // 继续更新缓冲进度
                default:
                    onBufferingUpdate(mMediaPlayer, mesg.what);
            }
        }};

    private Player(){}

    static public Player getInstance(){
        if(player == null) {
            player = new Player(); 
        }
        return player;
    }

    static public void destory(){
        if(player != null){
            player.relaseOld();
        }
    }

    /**
     * Releasing first also cancels any pending download and clears myId, so callers must set myId
     * after this call.
     */
    void createNewMediaPlayer(){
        relaseOld();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);        
    }

    void relaseOld(){
        if(mMediaPlayer != null){
            myId = 0;
            if (mTask != null) {// its download is not played
                mTask.mCancel = true;
                mTask = null;
            }
            if(mMediaPlayer.isPlaying()){
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * <br/>功能简述: 播放声音
     * @param id 铃声id
     * @param url 来源地址 也可能是本地/网络地址
     */
    public void play(int id, String url){
            // A new player is built only for a different id or after a release; calling again with
            // the current id reuses it, so playLocal stops a tone that is playing.
            if(myId != id || mMediaPlayer == null) {
                    // 需要新建
                    if(TextUtils.isEmpty(url)){// 没有来源地址
                            UMessage.show(SoftApp.getContext(), R.string.ring_not_exist);
                            return;
                    }
                    createNewMediaPlayer();
                    myId = id;
            }
            // Only the "http:" prefix counts as network; any other string is passed to
            // setDataSource as a path or URL.
            if(url.startsWith("http:")) playNet(url); 
            else playLocal(url);
    }

    /**
     * A playing player is stopped, which releases it through onCompletion; otherwise the source is
     * set and prepared asynchronously. The negative codes given to onError only mark which step
     * failed, and onError does not read them.
     */
    void playLocal(String url){
        if (mMediaPlayer.isPlaying()) {
            stop();
        } else {
            try {
                mMediaPlayer.setDataSource(url);
            } catch (Exception e) {// IOException, or IllegalStateException while still preparing
                onError(mMediaPlayer, -99, -99);
                return;
            }
            try {
                mMediaPlayer.prepareAsync();
                // Not playing yet, so this only switches the bar to indeterminate until
                // onPrepared.
                updateProgress();
            } catch (IllegalStateException e) {
                onError(mMediaPlayer, -97, -97);
            }
        }
    }

    void playNet(String url){
        // With hit true, a missing storage path shows the try-play notice and returns empty, so a
        // download is still started.
        String desFile = existCache(myId + "", true);
        if(!TextUtils.isEmpty(desFile)){
            playLocal(desFile); // 已有缓存，直接播放本地文件
            return;
        }
        // 先终止之前的现成 
        if (mTask != null && !mTask.mFinish) {// 使之停止
            mTask.mCancel = true;
            mTask = null;
        }
        mTask = new TryPlayTask(mHander, url);
        ((SoftApp)SoftApp.getContext()).runInSubThread(mTask);
    }

    /**
     * Goes through onCompletion so the player is released and the listener told, just as at the
     * natural end.
     */
    public void stop(){
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mSecond = 0;
            onCompletion(mMediaPlayer);
        }
    }

    /**
     * <br/>功能简述: 获取铃声状态， 播放中 还是停止
     * @param id
     * @return 0 表示停止状态， 1 播放状态
     */
    public int getCurState(int id){
        // 1 whenever a player exists for this id, which also covers preparing and downloading.
        return (myId != id || mMediaPlayer == null)?0:1;
    }

    public ProgressBar getFreshView(){
        return mProgressView;
    }

    public static String existCache(String name){
        return existCache(name, false);
    }

    // exist
    public static String existCache(String name, boolean hit){
        String path = BasePath.getCachePath("temp") + name;
        if(path.length() < 6 && hit){
            UMessage.showTask(SoftApp.getContext(), R.string.ring_try_play);
            path = "";
        }else{
            File file = new File(path);
            if(!file.exists()) path = "";
        }
        return path;
    }

    class TryPlayTask implements Runnable{
        Handler mUpHandler;
        String mUrl;
        boolean mCancel;
        boolean mFinish;

        public TryPlayTask(Handler hander, String url){
            mUpHandler = hander;
            mUrl = url;
            mCancel = false;
            mFinish = false;
        }

        /**
         * Writes into one shared .temp file and renames it to the id's cache file only after an
         * uncancelled read, so the cache file never holds a partial download; a cancelled run
         * leaves data in .temp, which the next download truncates when it opens the stream.
         */
        public void run(){
            if(mCancel) finish(false);
            mFinish = false;
            String temp = BasePath.getCachePath("") + ".temp";
            String desFile = BasePath.getCachePath("temp") + myId;
            if(temp.length() < 6 || desFile.length() < 6){// sd卡没有
               finish(false);
                return;
            }
            if(!mCancel){
                File file = new File(temp);
                try {
                    if(!file.exists()) file.createNewFile();
                } catch (IOException e) {
                    finish(false);
                    return;
                }
                HttpURLConnection conn = UHttp.getHttpURLConnection(SoftApp.getContext(), mUrl, new UHttp(), false);
                if(conn == null){
                    finish(false);
                }else if(!mCancel){
                    // Triggers case 0 of the handler on the main thread.
                    mUpHandler.sendEmptyMessage(0);
                    try {
                        InputStream is = conn.getInputStream();
                        int len = conn.getContentLength();
                        // getContentLength returns -1 when the length is unknown; clamping to 1
                        // avoids a division by zero, though reported values then exceed 100.
                        len = Math.max(len, 1);
                        FileOutputStream fos = new FileOutputStream(file);
                        int bytesum = 0;
                        int byteCacheSum = 0;
                        int byteread = 0;
                        byte[] buffer = new byte[4 * 1024];
                        while ((byteread = is.read(buffer)) != -1 && !mCancel) {
                            fos.write(buffer, 0, byteread);
                            byteCacheSum += byteread;
                            bytesum += byteread; // 当前的总的累加
                            // A report is sent each time more than 3% new data has arrived: with
                            // len 1,000,000 and 4096-byte reads, ten reads give 40960*100/1000000
                            // = 4, so 4 is sent and the counter restarts.
                            if(byteCacheSum * 100 / len > 3){// 新缓存超过3%了，作一次处理,表示已经缓存的百分比
                                byteCacheSum = 0;
                                mUpHandler.sendEmptyMessage(bytesum * 100 / len);
                            }
                        }
                        fos.flush();
                        fos.close();
                        is.close();
                        if(!mCancel){
                            file.renameTo(new File(desFile));
                        }
                        finish(!mCancel);
                    } catch (Exception e) {
                        finish(false);
                    }
                }
            }
        }

        /**
         * Passes the task itself in obj so the handler can tell a stale download from the current
         * one; mFinish lets playNet skip cancelling a task that already ended.
         */
        private void finish(boolean succ){// 缓存
            mFinish = true;
            mUpHandler.sendMessage(mUpHandler.obtainMessage(succ?-1:-2, this));
        }
    }

    /**
     * Each call with a non-null view starts a refresh loop in run that reposts itself every second
     * until a tick finds the view null.
     */
    public void setProgressView(ProgressBar progressBar){
        mProgressView = progressBar;
        run();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaplayer, int second){
        mSecond = second;
        if(mProgressView != null){
                mProgressView.setSecondaryProgress(second);//第二层进度条
        }
    }

    /**
     * Indeterminate unless playing; while playing the bar shows position as a percentage, e.g.
     * 15000 ms into 60000 ms gives 25. A duration of 0 or less leaves the progress unchanged.
     */
    private void updateProgress(){
        if(mProgressView != null){
            mProgressView.setIndeterminate(true);
            if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
                mProgressView.setIndeterminate(false);
                int total = mMediaPlayer.getDuration();
                if(total > 0) mProgressView.setProgress(mMediaPlayer.getCurrentPosition() * 100 / total);
            }
        }
    }

    @Override
    public void run(){
        if(mProgressView != null){
            mProgressView.setSecondaryProgress(mSecond);
            updateProgress();
            mHander.postDelayed(this, 1000);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        mMediaPlayer.start();
        updateProgress();
        if(mListener != null) mListener.onStart();
    }

    @Override
    public void onCompletion(MediaPlayer mediaplayer) {
        relaseOld();
        if(mListener != null) mListener.onCompletion();
    }

    public void setStateListener(OnPlayerStateChange lis){
        mListener = lis;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        relaseOld();
        if(mListener != null) mListener.onError();
        return true;
    }
}
