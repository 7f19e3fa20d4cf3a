/*
 * Lists installed software that has updates, using the update screen's layout. The data comes from
 * the shared AppInstallManager: changeAdapter shows its stored result if one exists, and otherwise
 * starts a version check whose callback calls changeAdapter again without reload. Tapping a row
 * opens that software's detail page.
 */
package com.solrano.soft;

import android.app.NotificationManager;
import android.app.Service;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.soft.adapter.SoftCheckAdapter;
import com.solrano.soft.bean.Software;
import com.solrano.soft.utils.AppInstallManager;
import com.solrano.soft.utils.ViewUtil;

/**
 * 检查更新的界面(与更新共用布局)
 */
public class CheckAct extends NetBaseActivity {
	ListView mListView;
	SoftCheckAdapter mAdapter;

	@Override
	protected void createView() {
		setContentView(R.layout.act_update);
		((TextView)findViewById(R.id.title_text)).setText(R.string.check_title);
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Software sw = (Software)parent.getItemAtPosition(position);
				ViewUtil.goSoftDetail(CheckAct.this, sw);
			}
		});
		NotificationManager nm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		// Cancels the notification whose id is the app logo's drawable id.
		nm.cancel(R.drawable.app_logo);
		changeAdapter(0, true);
	}
	
	@Override
	protected void exeLoadTask(int position, boolean reload) {
		preperLoad();
		// position and reload are ignored; the loading view stays up until the check's callback
		// runs finishLoad.
		AppInstallManager.getInstance().checkVersion(new Runnable() {
			@Override
			public void run() {
				finishLoad();
				changeAdapter(0, false);
			}
		});
	}
	
	@Override
	protected void changeAdapter(int position, boolean reload) {
		// A stored result is shown without checking again, even when reload is true.
		if (AppInstallManager.getInstance().mUpBll != null) {
			mAdapter = new SoftCheckAdapter(this, AppInstallManager.getInstance().mUpBll);
			mListView.setAdapter(mAdapter);
			
			// 0 shows the empty view, -1 shows nothing extra, and any other value shows the error
			// view.
			int state = mAdapter.getNetRequestState();
			if (state == 0) {
				showEmptyView();
			} else if (state != -1) {
				showLoadErrorView();
			}
		} else {
			exeLoadTask(0 , true);
		}
	}
	
	@Override
	protected void setAdapter(BllXmlPull bll, int position, boolean reload) {
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the visible rows on every return without rebuilding the adapter.
		mListView.invalidateViews();
	}

	@Override
	protected void hideContent() {
		mListView.setVisibility(View.GONE);
	}

	@Override
	protected void showContent() {
		mListView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFresh() {
		super.onFresh();
		exeLoadTask(0, true);
	}
}
