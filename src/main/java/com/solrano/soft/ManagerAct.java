/*
 * Serves as the management hub: each button opens a screen, and three of them open
 * DownloadManagerAct with type 0, 1 or 2. On every resume it redraws badge counts from
 * AppInstallManager's update list and from DownloadManager's per-type record info. The account
 * button sends a user who is not logged in to login, then goes on to UserAct once login returns
 * OK.
 */
package com.solrano.soft;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.account.LoginAct;
import com.solrano.base.account.UserAct;
import com.solrano.base.account.bll.BllData;
import com.solrano.base.download.DownloadManager;
import com.solrano.base.download.FileSeed;
import com.solrano.base.ui.BaseActivity;
import com.solrano.base.utils.UMessage;
import com.solrano.soft.control.ExitThread;
import com.solrano.soft.utils.AppInstallManager;

public class ManagerAct extends BaseActivity{
	protected static final long DOUBLE_EXIT_GAP= 1500;
	long mLastKeyDown;
	
	public ManagerAct(){
		mType=4;
	}
	@Override
	protected void createView() {
		setContentView(R.layout.act_manager);
		TextView tv=(TextView) findViewById(R.id.title_text);
		findViewById(R.id.title_search).setVisibility(View.INVISIBLE);
		tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_manager_02, 0, 0, 0);
		tv.setText(R.string.item_dm);
	}

	/**
	 * Buttons are matched by view id, and an id that is not listed does nothing. The user button
	 * starts login with request code 1, which onActivityResult matches.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_local:
			goManagerAct(0);
			break;
		case R.id.btn_update:
			startActivity(new Intent(this, CheckAct.class));
			break;
		case R.id.btn_favorite:
			startActivity(new Intent(this, FavAct.class));
			break;
		case R.id.btn_scan:
			startActivity(new Intent(this, CaptureActivity.class));
			break;
		case R.id.btn_manager:
			startActivity(new Intent(this, LocalSoftAct.class));
			break;
		case R.id.btn_wallpaper:
			goManagerAct(1);
			break;
		case R.id.btn_ring:
			goManagerAct(2);
			break;
		case R.id.btn_set:
			startActivity(new Intent(this, SettingAct.class));
			break;
		case R.id.btn_user:
				if (!BllData.IsLogin()) {
					startActivityForResult(new Intent(this, LoginAct.class),1);
				} else {
					startActivity(new Intent(this, UserAct.class));
				}
			break;
		case R.id.btn_feedback:
			startActivity(new Intent(this, FeedbackAct.class));
			break;
		case R.id.btn_about:
			startActivity(new Intent(this, AboutAct.class));
			break;
		default:
			break;
		}
	}
	
	/**
	 * The type is passed as EXTRA_TYPE for DownloadManagerAct to read: 0 for btn_local, 1 for
	 * btn_wallpaper, 2 for btn_ring.
	 */
	void goManagerAct(int type) {
		Intent it = new Intent(this, DownloadManagerAct.class);
		it.putExtra(DownloadManagerAct.EXTRA_TYPE, type);
		startActivity(it);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		reFreshTips();
	}
	
	void reFreshTips(){
		TextView tv=(TextView) findViewById(R.id.tip_update);
		// A null update list and an empty one both hide the badge; otherwise the badge shows the
		// list size.
		if(AppInstallManager.getInstance().mUpBll==null || AppInstallManager.getInstance().mUpBll.mySofts.size()==0){
			tv.setVisibility(View.GONE);
		}else{
			tv.setVisibility(View.VISIBLE);
			tv.setText(String.valueOf(AppInstallManager.getInstance().mUpBll.mySofts.size()));
		}
		// The soft count only feeds the total, since its own tip is hidden whatever its value.
		// With soft 2 and ring 3, the ring tip reads 3 and tip_all reads 5.
		int soft=DownloadManager.getInstance().mRecodeInfo[FileSeed.FileType.SOFT.getTypeValue()].getDealingCount();
		TextView tv1=(TextView) findViewById(R.id.tip_soft);
		tv1.setVisibility(View.GONE);
		int ring=DownloadManager.getInstance().mRecodeInfo[FileSeed.FileType.RING.getTypeValue()].getDealingCount();
		tv=(TextView) findViewById(R.id.tip_ring);
		if(ring>0){
			tv.setVisibility(View.VISIBLE);
			tv.setText(String.valueOf(ring));
		}else{
			tv.setVisibility(View.GONE);
		}
		tv=(TextView) findViewById(R.id.tip_all);
		if((soft+ring)>0){
			tv.setVisibility(View.VISIBLE);
			tv.setText(String.valueOf(soft+ring));
		}else{
			tv.setVisibility(View.GONE);
		}
	}
	
 	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 		if(resultCode==RESULT_OK && requestCode==1){
 			startActivity(new Intent(this, UserAct.class));
 		}else{
 			super.onActivityResult(requestCode, resultCode, data);
 		}
 	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 keeps a held key from counting as a second press. mLastKeyDown
		// starts at 0, so the first press always shows the hint. Presses at 10000 and 11200 ms
		// (gap 1200 ≤ 1500) exit; presses at 10000 and 12000 ms only show the hint again and reset
		// the time.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			long now = System.currentTimeMillis();

			if (now - mLastKeyDown <= DOUBLE_EXIT_GAP) {
				exitSystem();
				// When this screen is hosted inside a parent activity, that parent is finished
				// too, unless it is already finishing.
				if (getParent() != null && ! getParent().isFinishing()) {
					getParent().finish();
				}
				new ExitThread().start();
			} else {
				mLastKeyDown = now;
				UMessage.show(this, R.string.sys_exit);
			}
			
			// Consuming the back key here stops a single press from reaching the default handling.
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
