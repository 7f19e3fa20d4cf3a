/*
 * Shows the about screen: the installed version name, the about text with one phrase colored, a
 * button that opens the project site in a browser, and a button that starts an update check.
 */
package com.solrano.soft;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.ui.BaseActivity;
import com.solrano.soft.task.CheckUpdateTask;

/**
 * 关于界面
 */
public class AboutAct extends BaseActivity {
	@Override
	protected void createView() {
		setContentView(R.layout.act_about);
		findViewById(R.id.btn_site).setOnClickListener(mClickListener);
		findViewById(R.id.btn_check).setOnClickListener(mClickListener);
		((TextView) findViewById(R.id.text_version)).setText("android version "
				+ getVersion());
		String about = getString(R.string.about_info);
		int index = about.indexOf("已付费游戏");
		SpannableString ss = new SpannableString(about);
		ForegroundColorSpan fs = new ForegroundColorSpan(0xFFF7BA73);
		// The span length of 5 equals the length of the phrase searched for above, so only that
		// phrase is tinted.
		ss.setSpan(fs, index, index + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		((TextView) findViewById(R.id.text_info)).setText(ss);
	}

	String getVersion() {
		String name = "1.0.0";
		// Falls back to "1.0.0" when the package manager does not know this package.
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			name = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return name;
	}

	View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_site:
				Intent it = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.soft-portal.example"));
				// The browsable category limits resolution to activities that can open a web link.
				it.addCategory(Intent.CATEGORY_BROWSABLE);
				AboutAct.this.startActivity(it);
				break;
			case R.id.btn_check:
				// Each click builds a new CheckUpdateTask; no earlier task is tracked or
				// cancelled.
				new CheckUpdateTask(AboutAct.this, true).exec();
				break;
			default:
				break;
			}
		}
	};
}
