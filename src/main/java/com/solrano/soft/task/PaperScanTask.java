/*
 * Collects the absolute paths of the files in the wallpaper download folder on a background
 * thread, reports progress after each file, and returns the list as the Message obj.
 */
package com.solrano.soft.task;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.solrano.base.config.BasePath;
import com.solrano.base.task.BaseTask;

import java.io.File;
import java.util.ArrayList;

public class PaperScanTask extends BaseTask {
	ArrayList<String> mList;

	public PaperScanTask(Context act) {
		super(act);
	}

	@Override
	protected String doInBackground(String... params) {
		mList = new ArrayList<String>();
		String filepath = BasePath.getDownloadPath("wallpaper");
		if (!TextUtils.isEmpty(filepath)) {
			File[] files = new File(filepath).listFiles();
			// A missing or unlistable folder yields null, and an empty folder yields zero files;
			// both leave the list empty.
			if (files != null && files.length != 0) {
				int total = files.length;
				for (int i = 0; i < total; i++) {
					mList.add(files[i].getAbsolutePath());
					// Progress is published as total and index, e.g. 5 and 0 for the first of five
					// files.
					publishProgress(total, i);
				}
			}
		}
		return "";
	}

	@Override
	protected Message getResult() {
		Message msg = Message.obtain();
		msg.obj = mList;
		return msg;
	}
}
