package com.solrano.base.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solrano.base.account.bll.BllData;
import com.solrano.base.config.BaseAppParam;
import com.solrano.base.utils.ULog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 同步的 http 请求. The answer body is left in mInStream; a failure sets mErrorFlag and mErrorMsg.
 */
public class UHttp {

	/** 上传文件的进度: posted of total files sent */
	public interface OnPostedListener {
		void onPosted(int posted, int total);
	}

	static final int TIMEOUT = 20000;

	public InputStream mInStream;
	public boolean mErrorFlag;
	public String mErrorMsg;
	public boolean mHaveNet;
	/** WIFI, MOBILE ... */
	public String mNetType;
	/** APN of a mobile network, lower case, e.g. cmwap */
	public String mAPNType;
	/** not known to this client: stays null */
	public String mIP;

	/**
	 * Adds the parameters every request carries: user token, channel, soft id, IMEI.
	 */
	public static String getParams(String query) {
		return query + "&auth=" + UrlEncode(BllData.GetUserLxt())
				+ "&channel=" + UrlEncode(BaseAppParam.getChannelKey())
				+ "&softid=" + UrlEncode(BaseAppParam.getSoftId())
				+ "&imei=" + UrlEncode(BaseAppParam.getIMEI());
	}

	/** GET url?query */
	public static UHttp get(Context context, String url, String query) {
		UHttp http = new UHttp();
		http.readAnswer(getHttpURLConnection(context, url + "?" + query, http, false));
		return http;
	}

	/** POST query as a form body */
	public static UHttp post(Context context, String url, String query) {
		UHttp http = new UHttp();
		HttpURLConnection conn = getHttpURLConnection(context, url, http, true);
		if (conn != null) {
			try {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(query.getBytes("UTF-8"));
				os.close();
			} catch (IOException e) {
				http.setError(url, e);
				conn = null;
			}
		}
		http.readAnswer(conn);
		return http;
	}

	/** POST url?query with the files as multipart/form-data parts file0, file1 ... */
	public static UHttp postFiles(Context context, String url, String query,
			String[] filePaths, OnPostedListener listener) {
		UHttp http = new UHttp();
		HttpURLConnection conn = getHttpURLConnection(context, url + "?" + query, http, true);
		if (conn != null) {
			String boundary = "----" + System.currentTimeMillis();
			try {
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				OutputStream os = conn.getOutputStream();
				byte[] buf = new byte[4096];
				for (int i = 0; i < filePaths.length; i++) {
					File f = new File(filePaths[i]);
					os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file" + i
							+ "\"; filename=\"" + f.getName()
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
					InputStream in = new FileInputStream(f);
					int len;
					while ((len = in.read(buf)) != -1) {
						os.write(buf, 0, len);
					}
					in.close();
					os.write("\r\n".getBytes("UTF-8"));
					if (listener != null) {
						listener.onPosted(i + 1, filePaths.length);
					}
				}
				os.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
				os.close();
			} catch (IOException e) {
				http.setError(url, e);
				conn = null;
			}
		}
		http.readAnswer(conn);
		return http;
	}

	/**
	 * A connection to url, through the 10.0.0.172 proxy on a cmwap network; a GET is already
	 * connected, a POST is ready for its body. null when there is no network or it fails (the
	 * reason is in state).
	 */
	public static HttpURLConnection getHttpURLConnection(Context context, String url,
			UHttp state, boolean isPost) {
		state.checkNetwork(context);
		if (!state.mHaveNet) {
			state.mErrorFlag = true;
			state.mErrorMsg = "没有网络连接";
			return null;
		}
		try {
			URL u = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) (state.isCmwapType() ? u.openConnection(new Proxy(
					Proxy.Type.HTTP, new InetSocketAddress("10.0.0.172", 80))) : u.openConnection());
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (isPost) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
			} else {
				conn.connect();
			}
			return conn;
		} catch (IOException e) {
			state.setError(url, e);
			return null;
		}
	}

	public static String UrlEncode(String s) {
		try {
			return s == null ? "" : URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			return s;
		}
	}

	public void checkNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		mHaveNet = ni != null && ni.isConnected();
		mNetType = ni == null ? null : ni.getTypeName();
		mAPNType = ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE
				&& ni.getExtraInfo() != null ? ni.getExtraInfo().toLowerCase() : null;
	}

	/** 中国移动 wap 接入点 (cmwap), reached through the 10.0.0.172 proxy (call checkNetwork first) */
	public boolean isCmwapType() {
		return "cmwap".equals(mAPNType);
	}

	void readAnswer(HttpURLConnection conn) {
		if (conn == null) {
			return;
		}
		try {
			mInStream = conn.getInputStream();
		} catch (IOException e) {
			setError(conn.getURL().toString(), e);
		}
	}

	void setError(String url, IOException e) {
		mErrorFlag = true;
		mErrorMsg = e.toString();
		ULog.e("http error,url " + url, e);
	}
}
