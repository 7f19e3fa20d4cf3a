/*
 * Runs an AsyncTask whose background step does nothing by default, and keeps a process-wide record
 * of running tasks so the same subclass with the same task type is not started twice at once.
 * exec() builds a key from the simple class name plus the task type, starts the task and records
 * the key. onPostExecute drops that key, then hands getResult() to the listener. The listener is
 * bracketed by onTaskStart in onPreExecute and onTaskEnd afterwards, both carrying the task type
 * and the reload flag.
 */
package com.solrano.base.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;

import com.solrano.base.utils.ULog;
import com.solrano.base.utils.UMessage;

import java.util.HashMap;

/**
 * 异步任务的捷径基类
 * 
 */
public class BaseTask extends AsyncTask<String, Integer, String> {
	/**
	 * Static, so it is shared by every task in the process; only the presence of a key matters,
	 * and the values are placeholder objects.
	 */
	private static final HashMap<String, Object> cacheTask = new HashMap<String, Object>();

	/**
	 * 任务结束后的回调接口
	 */
	public interface TaskListener {
		public void onTaskStart(int what, boolean isPre);

		public void onTaskEnd(int what, boolean isPre, Message mr);
	}

	protected Context mContext;
	protected TaskListener mListener;
	protected int mTaskType;
	protected boolean mReload;

	public BaseTask(Context act) {
		// Here -1 means no task type, so the key is the class name followed by "-1".
		this(act, null, -1, false);
	}

	public BaseTask(Context act, boolean isReload) {
		this(act, null, -1, isReload);
	}

	public BaseTask(Context act, int taskType) {
		this(act, null, taskType, false);
	}

	public BaseTask(Context act, TaskListener lis) {
		this(act, lis, -1, false);
	}

	public BaseTask(Context act, TaskListener lis, int taskType, boolean isReload) {
		mContext = act;
		mListener = lis;
		mTaskType = taskType;
		mReload = isReload;
	}

	/**
	 * 执行一个线程操作,并记录类型(不重复的相同的类型线程任务)
	 */
	public boolean exec() {
		// Example: a subclass named LoadTask with type 3 gives the key "LoadTask3".
		String key = getClass().getSimpleName() + mTaskType;
		if (cacheTask.get(key) == null) {// 防止重复点击
			try {
				// execute throws if this instance already ran, so the key is only recorded after a
				// successful start and false is returned otherwise; onPostExecute runs later on
				// the main thread, so the put always lands before the removal.
				execute("");
				cacheTask.put(key, new Object());
				return true;
			} catch (Exception e) {
				ULog.e("execute one task error,msg  ", e);
			}
		}
		return false;
	}

	public BaseTask setReload(boolean isReload) {
		mReload = isReload;
		return this;
	}
	
	public void showMsg(String wirds){
		UMessage.showTask(mContext, wirds);
	}

	public BaseTask setTaskListener(TaskListener l) {
		mListener = l;
		return this;
	}

	/**
	 * Only an Activity context is closed; any other Context does nothing here.
	 */
	protected void finish() {
		if (mContext instanceof Activity) {
			((Activity) mContext).finish();
		}
	}

	@Override
	protected void onPreExecute() {
		if (mListener != null)
			mListener.onTaskStart(mTaskType, mReload);
	}

	@Override
	protected String doInBackground(String... params) {
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	@Override
	protected void onPostExecute(String result) {
		// The key is removed before the callback, so onTaskEnd may start a new task with the same
		// key.
		cacheTask.remove(getClass().getSimpleName() + mTaskType);
		if (mListener != null) {
			mListener.onTaskEnd(mTaskType, mReload, getResult());
		}
	}

	/**
	 * 返回任务执行结果,一般开发人员重写这个方法
	 */
	protected Message getResult() {
		// Called on the main thread from onPostExecute; its value reaches the listener as mr, null
		// unless a subclass overrides it.
		return null;
	}

}
