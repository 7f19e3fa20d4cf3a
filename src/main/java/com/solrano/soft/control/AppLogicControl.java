/*
 * Keeps download buttons, progress bars and progress texts in step with download records, and
 * reacts to package events. Views are bound in a weak view-to-key map by setButtonState,
 * setFreshProgress and setFreshText. Download task callbacks re-render the Buttons bound to a key,
 * while a main-looper Handler ticks every second and redraws progress views whose tagged record is
 * downloading. Package events arriving through the AppManagerListener methods are posted to that
 * same Handler, so the add, remove and move updates to AppInstallManager run on the main looper.
 * The single instance registers itself with DownloadManager when it is first created.
 */
package com.solrano.soft.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.download.DownloadManager;
import com.solrano.base.download.FileSeed;
import com.solrano.base.download.RecodeInfo;
import com.solrano.soft.utils.AppInstallManager;
import com.solrano.soft.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * App相关的逻辑操作
 */
public class AppLogicControl implements AppReceiver.AppManagerListener, DownloadManager.OnTaskStateChangeListener {

    private static AppLogicControl instance;
    /**
     * Bound to the main looper, so the progress tick and every package message run on the UI
     * thread, whichever thread posts them.
     */
    Handler mHander = new FreshDownHandler(Looper.getMainLooper());
    /**
     * Maps each bound view to its record key. The weak keys let views that are no longer
     * referenced drop out without an explicit remove. Buttons are matched by this value, progress
     * views by their tag.
     */
    final WeakHashMap<View, String> mChangeProssView = new WeakHashMap<View, String>();
    final ArrayList<View> mChangeVies = new ArrayList<View>();
    
    /**
     * Code 0 is the progress tick, so these package codes must stay distinct from 0.
     */
    public static final int MSG_APP_ADD = 1;
    public static final int MSG_APP_REMOVE = 2;
    public static final int MSG_APP_CLEAR = 3;
    public static final int MSG_APP_REPLACE =4;
    public static final int MSG_APP_MOVE =5;
    
    private AppLogicControl()
    {
    	DownloadManager.getInstance().regesterTaskListener(this);
    }
    
    public static synchronized AppLogicControl getInstance() 
    {
        if (instance == null) {
            instance = new AppLogicControl();
        }
        return instance;
    }
    
    //App监听
    @Override
    public void appAdd(final String packageName)
    {
    	Message.obtain(mHander, MSG_APP_ADD, packageName).sendToTarget();
    }
    @Override
    public void appRemove(String packageName)
    {
    	Message.obtain(mHander, MSG_APP_REMOVE, packageName).sendToTarget();
    }
    @Override
    public void appClearData(String packageName)
    {
    	Message.obtain(mHander, MSG_APP_CLEAR, packageName).sendToTarget();
    }
    @Override
    public void appUpdate(String packageName)
    {
    	// Runs on the calling thread before the message is posted, unlike the other package
    	// callbacks, which only post.
    	AppInstallManager.getInstance().freshUpdateWhenInstall(packageName);
    	Message.obtain(mHander, MSG_APP_REPLACE, packageName).sendToTarget();
    }
    
    @Override
    public void appMoved(String[] pkgList)
    {
    	Message.obtain(mHander, MSG_APP_MOVE, pkgList).sendToTarget();
    }

    
    public void setButtonState(final Button tv ,final FileSeed.FileType type,final String id)
    {
    	setButtonState(tv, type, id, "");
    }
    public void setButtonState(final Button tv ,final FileSeed.FileType type,final String id,String version)
    {
    	// changeTaskState finds this Button again only if the task's seed.getKey() equals this
    	// type-name-plus-id string.
    	final String key = type.getNameValue() + id;
    	FileSeed fs = RecodeInfo.myRecodeMap.get(key);
    	if(type == FileSeed.FileType.SOFT)
    	{
    		// For software, a non-empty version with no record shows update, and an empty version
    		// with the package installed shows launch; otherwise the record state decides. For
    		// example, an installed app passed with a version and no record shows update, not
    		// launch.
    		if(!TextUtils.isEmpty(version) && fs == null)
    		{
    			mChangeProssView.put(tv, key);
    			tv.setBackgroundResource(R.drawable.btn_default);
    			tv.setText(R.string.item_update);
    			return;
    		}
    		if(TextUtils.isEmpty(version) && AppInstallManager.getInstance().isInstalled(id))
    		{
    			mChangeProssView.put(tv, key);
    			tv.setText(R.string.item_launch);
    			tv.setBackgroundResource(R.drawable.btn_green);
    			return;
    		}
    	}else if(type == FileSeed.FileType.RING)
    	{
    		// A ring with no download record but a non-empty Player cache result shows save
    		// instead of download.
    		if(fs == null && !TextUtils.isEmpty(Player.existCache(id)))
    		{
    			mChangeProssView.put(tv, key);
    			tv.setText(R.string.item_save);
    			tv.setBackgroundResource(R.drawable.btn_green);
    			return;    			
    		}
    	}
    	setButtonState(tv, fs, key);
    }
    
	/**
	 * Sets the default background first, and only a finished record switches it to green. A null
	 * record shows download; otherwise the checks run finished, stopped, error, then waiting, and
	 * any other state shows pause.
	 */
	public void setButtonState(final Button tv ,FileSeed fs , String key)
	{
		mChangeProssView.put(tv, key);
		tv.setBackgroundResource(R.drawable.btn_default);
		if(fs == null)
		{
			
			tv.setText(R.string.download);
		}else if(fs.isLoadFinish())
		{
			tv.setBackgroundResource(R.drawable.btn_green);
			if(fs.myType == FileSeed.FileType.SOFT)
				tv.setText(R.string.item_install);
			else if(fs.myType == FileSeed.FileType.RING)
				tv.setText(R.string.state_finish_ring);
		}else if(fs.isState(FileSeed.DOWNLOAD_STOP))
		{
			tv.setText(R.string.item_continue);
		}else if(fs.isState(FileSeed.DOWNLOAD_ERROR))
		{
			tv.setText(R.string.item_reload);
		}else if(fs.isState(FileSeed.DOWNLOAD_WAITING))
		{
			tv.setText(R.string.item_wait);
		}else
		{
			tv.setText(R.string.item_pause);
		}
	}
	
	public void setFreshProgress(ProgressBar pb,FileSeed fs)
	{
		// A null record leaves a null tag, so freshDownProgress skips this view until it is bound
		// again with a record.
		String key = fs != null ? fs.getKey() : null;
		pb.setTag(key);
		if(fs != null )
			setProgress(pb,fs);
		mChangeProssView.put(pb,key);
		// Starts the tick only if none is queued, so binding many views never stacks several
		// ticks.
		if(!mHander.hasMessages(0))
			mHander.sendEmptyMessage(0);
	}
	
	public void removeFreshProgress(ProgressBar pb)
	{
		mChangeProssView.remove(pb);
	}
	
	public void setFreshText(TextView tv,FileSeed fs)
	{
		String key = fs != null ? fs.getKey() : null;
		tv.setTag(key);
		if(fs != null )
			setProgressText(tv,fs);
		mChangeProssView.put(tv, key);
		
		
		if(!mHander.hasMessages(0))
			mHander.sendEmptyMessage(0);
	}
	
	public void removeFreshText(TextView tv )
	{
		mChangeProssView.remove(tv);
	}
	
	public void setViewState(View view,String info)
	{
		
	}
	
	
	
	//=============下载进度区
    public boolean freshDownProgress()
	{
		Iterator<View> iterator = mChangeProssView.keySet().iterator();
		boolean fresh = false;
		while(iterator.hasNext())
		{
			View view = iterator.next();
			Object obj = view.getTag();
			if(obj != null && obj instanceof String)
			{
				String key = (String) obj;
				FileSeed fs = RecodeInfo.myRecodeMap.get(key);
				// Any tagged view whose record exists keeps the tick alive, even if it is paused
				// or waiting.
				if(fs != null)
					fresh = true;
				// A view is redrawn only when its record is DOWNLOADING and has a non-zero file
				// size.
				if(!TextUtils.isEmpty(key)&& fs != null && fs.isState(FileSeed.DOWNLOADING)
						&& fs.getFileSize() != 0)
				{
					 fresh = true;
					 if(view instanceof ProgressBar ) 
						setProgress((ProgressBar)view,fs);
					 else if(view instanceof TextView ) 
							setProgressText((TextView)view,fs);
				}
			}
		}
		return fresh;
	}

   void setProgress(ProgressBar pb ,FileSeed fs )
	{
		int loadSize = fs.getLoadedSize();
		int len = fs.getFileSize();
		// Past 10 MB both sizes drop 10 bits so that loadSize*100 stays within int range. For
		// example, 30 MB loaded is 31457280, and times 100 that would overflow, while 30720*100 is
		// 3072000.
		if(loadSize > 10*1024*1024){
			loadSize = (loadSize>>10);
			len = (len>>10);
		}
		// Guards the division when the size is 0 or shifts down to 0.
		len = Math.max(len, 1);
		pb.setProgress((loadSize*100/len));
	}
   void setProgressText(TextView tv ,FileSeed fs )
	{
		// The btn_downp text shows a percentage scaled as in setProgress; any other text shows the
		// loaded and total sizes formatted by ViewUtil.byteToStr.
		if(tv.getId() == R.id.btn_downp){
			int loadSize = fs.getLoadedSize();
			int len = fs.getFileSize();
			if(loadSize > 10*1024*1024){
				loadSize = (loadSize>>10);
				len = (len>>10);
			}
			len = Math.max(len, 1);
			tv.setText((loadSize*100/len)+"%");
		}else
		{
			tv.setText(String.format("%s/%s" ,ViewUtil.byteToStr(fs.getLoadedSize()),ViewUtil.byteToStr(fs.getFileSize())));
		}
		
	}
   
   /**
    * The tick restarts only on a later setFreshProgress or setFreshText.
    */
   public void clearFreshRecorde()
   {
	   mChangeProssView.clear();
	   mHander.removeMessages(0);
   }
	
    class FreshDownHandler extends Handler {
        public FreshDownHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
            // Reschedules itself only while freshDownProgress reports a bound record, so polling
            // stops once no bound view has one.
            case 0:
                if(freshDownProgress())
                {
                	sendEmptyMessageDelayed(0, 1000);
                }
                break;
            case MSG_APP_ADD:
            	AppInstallManager.getInstance().addPackage((String)msg.obj);
            	break;
            case MSG_APP_REMOVE:
            	AppInstallManager.getInstance().removePackage((String)msg.obj);
            	break;
            // Replace and clear-data messages take no action here.
            case MSG_APP_REPLACE:
            	break;
            case MSG_APP_CLEAR:
            	break;
            case MSG_APP_MOVE:
            	String[] list = (String[])msg.obj;
            	if (list != null && list.length > 0){
            		for (String pkg : list){
            			AppInstallManager.getInstance().movedApk(pkg);
            		}
            	}
            	break;
            default:
            	super.handleMessage(msg);
            	break;
            }
        }
    }

    
	/**
	 * All five task callbacks funnel into changeTaskState.
	 */
	@Override
	public void onTaskWait(FileSeed seed) {
		changeTaskState(seed);
	}

	@Override
	public void onTaskStart(FileSeed seed) {
		changeTaskState(seed);
	}

	@Override
	public void onTaskInfoUpdate(FileSeed seed) {
		changeTaskState(seed);
	}

	@Override
	public void onTaskPasue(FileSeed seed) {
		changeTaskState(seed);
	}

	@Override
	public void onTaskSuc(FileSeed seed) {
		changeTaskState(seed);
	}
	
	
	/**
	 * Every task event re-renders each Button bound to that seed's key from the key's current
	 * record, which a delete has removed. getKeyFormValue returns only Buttons, so the cast holds.
	 */
	void changeTaskState(FileSeed seed)
	{
		ArrayList<View> list = getKeyFormValue(seed.getKey());
		if(!list.isEmpty())
		{
			for(View view:list)
			{
				setButtonState((Button)view , RecodeInfo.myRecodeMap.get(seed.getKey()) , seed.getKey());
			}
		}
	}
	ArrayList<View> getKeyFormValue(String value )
	{
		Iterator<Map.Entry<View,String>> iterator = mChangeProssView.entrySet().iterator();
		// Cleared on each call, so a list returned earlier is overwritten; a caller must finish
		// with it before calling again.
		mChangeVies.clear();
		while(iterator.hasNext())
		{
			Map.Entry<View ,String > entry = iterator.next();
			View key = entry.getKey();
			// Only Buttons are collected; progress bars and texts with the same key are left to
			// the tick.
			if(entry.getValue().equals(value) && key instanceof Button ){
				mChangeVies.add(key);
			}
		}
		return mChangeVies;
	}

}
