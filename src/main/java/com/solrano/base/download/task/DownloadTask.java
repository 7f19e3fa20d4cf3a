/*
 * Downloads one file described by a FileSeed over HTTP on the AsyncTask thread pool, resuming from
 * the seed's saved byte count with a Range request. donw opens the connection, fills in name and
 * app details from response headers, and streams the body into the save file while updating loaded
 * size and speed on the shared seed. The seed's coding value acts as an ownership token: once it
 * changes, the loop and every later state change stop touching the seed. onPostExecute persists
 * the seed's record, asks DownloadManager for its next task and reports stop, error or finish.
 */
package com.solrano.base.download.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.talnotor.soft.R;
import com.solrano.base.account.bll.BllData;
import com.solrano.base.download.DownloadManager;
import com.solrano.base.download.FileSeed;
import com.solrano.base.download.RecodeInfo;
import com.solrano.base.net.UHttp;
import com.solrano.base.utils.UFile;
import com.solrano.base.utils.ULog;
import com.solrano.base.utils.UMessage;
import com.solrano.base.utils.URegex;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, Integer> {
	private final int MAX_BUFFER_SIZE = 4096; // 读取流数组长度
	private final int LOAD_BUUFER_SIZE = 20480; // 计算网速,累计下载的量达到20k开始算
	private FileSeed mFileSeed; // 下载任务记录对象
	/**
	 * The seed's coding at the start of donw; if another party changes the seed's coding, this run
	 * stops writing and leaves the seed's state alone.
	 */
	private int coding;
	private UHttp mHttp = new UHttp();
	Context mContext;
	
	public DownloadTask(Context context, FileSeed fileSeed,RecodeInfo mRecodeInfo) {
		this.mFileSeed = fileSeed;
		mContext = context;
		// The task runs as soon as it is built, so callers must not execute it again; AsyncTask
		// rejects a second execute.
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public FileSeed getmFileSeed() {
		return mFileSeed;
	}

	public void setmFileSeed(FileSeed mFileSeed) {
		this.mFileSeed = mFileSeed;
	}


	public void donw() {
		// Resuming backs up one byte when more than one is stored, so 1000 saved bytes gives a
		// request and a file seek from 999 and the last byte is written again.
		int startPos = mFileSeed.getLoadedSize();
		if (startPos > 1) {
			startPos = startPos - 1;
			mFileSeed.setLoadedSize(startPos);
		}
		coding = mFileSeed.getCoding();

		mFileSeed.setSpeed(0d);
		try {
			// Null means there was no network or the URL could not be opened; the state is then
			// already, or here, set to stop.
			HttpURLConnection http = getHttpURLConnection(startPos);
			if (http == null) {
				mFileSeed.setState(FileSeed.DOWNLOAD_STOP);
			} else {
				http.connect();
				// 判断是否支持断点续传,通是据状态码判断
				if (http.getResponseCode() == HttpURLConnection.HTTP_PARTIAL || http.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// 200 ignores the range: the whole file comes again from its start
					if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
						// A 200 reply sends the whole body, so the write position and loaded count
						// restart at zero.
						startPos = 0;
						mFileSeed.setLoadedSize(0);
					}

					// 文件名称
					String filename = http.getHeaderField("Content-Disposition");
					if (!TextUtils.isEmpty(filename)) {
						// 将远程中的文件编码转成utf8,通过iso8859-1方式
						filename = new String(filename.getBytes("iso8859-1"), "utf8");
						int index = filename.indexOf("filename=");
						if (index != -1) {	
							// Nine is the length of "filename=", so only the text after it is
							// kept.
							filename = filename.substring(index + 9);
						}
						filename = UFile.repalceIllegelChar(filename);
						// Only the last path segment is kept, and "." or ".." is refused, so the
						// name cannot point outside the save folder.
						filename = new File(filename).getName();
						if (!TextUtils.isEmpty(filename) && !".".equals(filename) && !"..".equals(filename)) {
							mFileSeed.setFileName(filename);
						}
					}
					if(mFileSeed.isNeedInfo()){
						if (!TextUtils.isEmpty(filename))
							mFileSeed.setTitle(filename.replace(".apk", ""));
						String referenceid = http.getHeaderField("apppkg");
						String icon = http.getHeaderField("appicon");
						String showversion = http.getHeaderField("appversion");
						mFileSeed.mySummary = String.format(mContext.getString(R.string.item_version), showversion);
						mFileSeed.myIcon = icon;
						mFileSeed.myReferenceId=referenceid;
						// Hands the header details to the UI thread through onProgressUpdate.
						publishProgress(1);
					}
					// 获得要下载的文件的大小
					mFileSeed.setFileSize(http.getContentLength() + startPos); // 文件大小
					InputStream inStream = http.getInputStream();
					// 创建文件夹,也可以预先创建好
					File f = new File(mFileSeed.getSavePath());
					if (!f.exists()) {
						f.mkdirs();
					}

					// 创建一个设置文件保存的名字的的对象，rw参数可以设置其读写权限
					RandomAccessFile file = new RandomAccessFile(mFileSeed.getSavePath() + mFileSeed.getFileName(), "rwd");
					 
					// 设置文件的权限为644: the installer may read it, only this app writes it
					try {
						// Runs chmod on the saved file; a failure is only logged and the download
						// goes on.
						String[] command = { "chmod", "644", mFileSeed.getAbsolutePath() };
						Runtime.getRuntime().exec(command);
					} catch (Exception ee) {
						ee.printStackTrace();
					}
					file.seek(startPos);// 移动指针到每次读取的位置
					int offset = 0;
					// 读取数组,默认设置4K
					byte[] buf = new byte[MAX_BUFFER_SIZE];
					// Starts from the seed's count, which is startPos, or zero after a 200 reply.
					int loadedSize = mFileSeed.getLoadedSize();
					long oldTime = System.currentTimeMillis();
					int bufferLoad = 0;
					mFileSeed.setSpeed(0d);
					mFileSeed.setuTime(oldTime);
					while ((offset = inStream.read(buf)) != -1) {
						// The coding changed during the download, so this run gives up without
						// touching the state.
						if (mFileSeed.getCoding() != coding) {
							break;
						}
						bufferLoad = bufferLoad + offset;
						if (bufferLoad >= LOAD_BUUFER_SIZE) {
							long newTime = System.currentTimeMillis();
							// Bytes per second over the last window of at least 20480 bytes, e.g.
							// 20480 bytes in 500 ms gives 40960.
							double speed = bufferLoad / ((newTime - oldTime) / 1000d);
							mFileSeed.setSpeed(speed);
							mFileSeed.setuTime(newTime);
							oldTime = newTime;
							bufferLoad = 0;
						}
						file.write(buf, 0, offset);
						loadedSize = loadedSize + offset;
						mFileSeed.setLoadedSize(loadedSize);
					}
					// The file size set above is the content length plus startPos, e.g. 5000 bytes
					// from offset 999 gives 5999, and the download finishes only when the loaded
					// count reaches it while the state is still downloading.
					if (mFileSeed.isState(FileSeed.DOWNLOADING) && mFileSeed.getLoadedSize() >= mFileSeed.getFileSize()) {
						mFileSeed.setState(FileSeed.DOWNLOAD_FINISH);
					} else if (mFileSeed.getCoding() == coding) {// 如果状态不为了下载状态有两种可能1.下载中断2.用户人为修改.
						// 则设置为下载中断
						mFileSeed.setState(FileSeed.DOWNLOAD_STOP);
					}
					file.close();
					inStream.close();
				} else {
					// Any other status code falls into the general catch and marks the seed as an
					// error.
					throw new Exception();
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
			if (mFileSeed.getCoding() == coding) {
				mFileSeed.setState(FileSeed.DOWNLOAD_STOP);
				// A lost socket may mean the network dropped, so wait for it to come back before
				// giving up.
				inspection();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (mFileSeed.getCoding() == coding) {
				mFileSeed.setState(FileSeed.DOWNLOAD_ERROR);
			}
		}
	}

	/**
	 * Polls the network every 10 seconds, at most 10 times, while the seed is stopped and there is
	 * no network. When the network returns it sets the seed to downloading and calls donw again on
	 * this same thread, so one run can resume several times.
	 */
	private void inspection() {
		mHttp.checkNetwork(mContext);
		if (mFileSeed.isState(FileSeed.DOWNLOAD_STOP) && !mHttp.mHaveNet) {
			for (int i = 0; i < 10; i++) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}
				mHttp.checkNetwork(mContext);
				// Stop waiting once another party has taken over the seed.
				if (coding!= mFileSeed.getCoding()) {
					return;
				}
				if (mHttp.mHaveNet) {
					mFileSeed.setState(FileSeed.DOWNLOADING);
					donw();
					return;
				}
			}
		}
	}

	// 构建一个分段请求的连接,从计算出的起始位置开始下载
	// return null,失败
	private HttpURLConnection getHttpURLConnection(int startPos) {
		HttpURLConnection conn = null;
		mHttp.checkNetwork(mContext);
		if (!mHttp.mHaveNet) {
			mHttp.mErrorFlag=true;
			mHttp.mErrorMsg="没有网络连接";
			mFileSeed.setState(FileSeed.DOWNLOAD_STOP);
			UMessage.showTask(mContext, mHttp.mErrorMsg);
		} else {
			try {
                String urlString = mFileSeed.getURL();
                // URLs containing an underscore get "_" and the user id appended, e.g. "a_b"
                // becomes "a_b_" plus the id.
                if(urlString != null && urlString.indexOf("_") > -1) {
                    urlString = urlString + "_" + BllData.GetUserId();
                }
                ULog.d("down taks "+urlString);
				// In this mode the host is replaced by a fixed address and the real domain is
				// passed in the X-Online-Host header.
				if (mHttp.isCmwapType()) {
					String domain = URegex.Match(mFileSeed.getURL(),"//[^/]+").replace("//", "");
					URL url = new URL(urlString.replace(domain, "10.0.0.172"));
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestProperty("X-Online-Host", domain);
				} else {
					URL url = new URL(urlString);
					conn = (HttpURLConnection) url.openConnection();
				}
			} catch (Exception e) {
				return null;
			}

			conn.setConnectTimeout(20000);
			// Asks for everything from startPos on; a 206 reply means the server honours it.
			conn.setRequestProperty("Range", "bytes=" + startPos + "-");
		}
		return conn;
	}

	@Override
	protected Integer doInBackground(String... params) {
		// Everything, including any waits in inspection, runs here off the UI thread.
		donw();
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		//record info
		if(!mFileSeed.isNeedInfo()){
			RecodeInfo.myRecodeMap.put(mFileSeed.getKey(), mFileSeed);
		}
		// Tells listeners that the seed's title, icon or summary changed.
		DownloadManager.getInstance().performUpdate(mFileSeed);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		DownloadManager.getInstance().performStateStart(mFileSeed);
	}

	@Override
	protected void onPostExecute(Integer result) {
		DownloadManager manager = DownloadManager.getInstance();
		// Lets the manager start its next task before this seed's result is reported.
		manager.newDownloadTask(mContext);
		RecodeInfo rInfo = manager.mRecodeInfo[mFileSeed.myType
				.getTypeValue()];
		// Saves the record list for this seed's type so the loaded size survives a restart.
		rInfo.saveToFile();
		switch (mFileSeed.getState()) {
		case FileSeed.DOWNLOAD_STOP:
			//upsate to main
			DownloadManager.getInstance().performStatePasue(mFileSeed);
			break;
		case FileSeed.DOWNLOAD_ERROR:
			//upsate to main
			DownloadManager.getInstance().performStatePasue(mFileSeed);
			break;
		case FileSeed.DOWNLOAD_FINISH:
			// Moves the seed into the finished list of its record.
			rInfo.removeToFinished(mFileSeed);
			// 安装应用
			if (mContext != null) {
				// Opens the file once if asked, then clears the flag; otherwise shows a done
				// message.
				if (mFileSeed.isOpen()) {
					manager.openFile(mContext, mFileSeed);
					mFileSeed.setOpen(false);
				} else {
					UMessage.show(mContext,mFileSeed.getTitle()+"  下载完成");
				}
				DownloadManager.getInstance().performStateSuc(mFileSeed);
			}
			break;
		}
	}
}
