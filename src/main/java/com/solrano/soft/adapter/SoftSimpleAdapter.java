/*
 * Lists AppInfo entries with one action button whose label and behaviour depend on mType. Type 0
 * shows installed apps with uninstall. Type 1 shows local APK files, and the button installs or
 * uninstalls depending on the install state at that moment. Any other type shows a move label, and
 * the button opens the system app details screen. The button's tag carries the row's AppInfo from
 * setExtends to btnClick. The passed list is used directly, and a null list is replaced with an
 * empty one.
 */
package com.solrano.soft.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.utils.UConvert;
import com.solrano.soft.bean.AppInfo;
import com.solrano.soft.utils.AppInstallManager;
import com.solrano.soft.utils.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class SoftSimpleAdapter extends BaseAdapter {
    int mType;
    Activity mContext;
    List<AppInfo> mDatas;
    View.OnClickListener btnClick = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
	    AppInfo ai = (AppInfo) v.getTag();
	    if (ai != null) {
		boolean isIntall = false;
		// For type 1 the install state is checked again at click time, because the label drawn in
		// setExtends may be stale.
		if (mType == 1) {
		    isIntall = AppInstallManager.getInstance().isInstalled(
			    ai.mPkgName);
		    if (!isIntall) {
			// 安装
			installApp(ai.mLocaltion);
			return;
		    }
		}
		// Type 0, or a type 1 app that is already installed, goes to uninstall; all other types
		// open the details settings page.
		if (mType == 0 || isIntall) {
		    unInstallApp(ai.mPkgName);
		} else {
		    showAppDetail(ai.mPkgName);
		}
	    }
	}
    };

    public SoftSimpleAdapter(Activity context, List<AppInfo> list,
	    int type) {
	mType = type;
	mContext = context;
	mDatas = list;
	// A null list becomes an empty one, so getCount and addItem can rely on mDatas never being
	// null.
	if (mDatas == null)
	    mDatas = new ArrayList<AppInfo>();
    }

    @Override
    public int getCount() {
	return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
	return mDatas.get(position);
    }

    /**
     * A null entry is ignored and causes no redraw.
     */
    public void addItem(AppInfo ai) {
	if (ai != null) {
	    mDatas.add(ai);
	    notifyDataSetChanged();
	}
    }

    public void removeItem(AppInfo ai)
    {
	// List.remove(Object) drops only the first equal entry, so a duplicate stays in the list.
	if(mDatas.contains(ai))
	{
	    mDatas.remove(ai);
	    notifyDataSetChanged();
	}
    }
    
    @Override
    public long getItemId(int position) {
	return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	ViewHolder vh;
	// New rows are inflated and wired up once; recycled rows reuse the holder stored in their tag.
	if (convertView == null) {
	    vh = new ViewHolder();
	    convertView = mContext.getLayoutInflater().inflate(
		    R.layout.item_soft_simple, null);
	    vh.image = (ImageView) convertView.findViewById(R.id.item_image);
	    vh.titleTv = (TextView) convertView.findViewById(R.id.item_title);
	    vh.summaryTv = (TextView) convertView
		    .findViewById(R.id.item_summary);
	    vh.textTv = (TextView) convertView.findViewById(R.id.item_text1);
	    vh.btn = (Button) convertView.findViewById(R.id.item_button);
	    vh.btn.setOnClickListener(btnClick);
	    vh.textTv.setSelected(true);// 跑马灯
	    convertView.setTag(vh);
	} else {
	    vh = (ViewHolder) convertView.getTag();
	}
	AppInfo ai = mDatas.get(position);
	vh.titleTv.setText(ai.mAppName);
	vh.summaryTv.setText(String.format(
		mContext.getString(R.string.item_version), ai.mVersionName));
	setExtends(vh.image, vh.textTv, vh.btn, ai);
	return convertView;
    }

    private void setExtends(ImageView image, TextView tv, Button btn,
	    AppInfo apk) {
	// btnClick reads this tag to find which app the button belongs to.
	btn.setTag(apk);
	switch (mType) {
	case 0:// 已安装
	    btn.setText(R.string.local_uninstall);
	    tv.setText(String.format(mContext.getString(R.string.local_time),
		    UConvert.getFormatDate(apk.mIntalledTime)));
	    // If the package is not found, the icon is cleared rather than left showing a recycled
	    // row's image.
	    try {
		image.setImageDrawable(AppInstallManager.getPM()
			.getApplicationIcon(apk.mPkgName));
	    } catch (PackageManager.NameNotFoundException e) {
		image.setImageDrawable(null);
	    }
	    break;
	case 1:// 本地未安装
	    boolean isInstall = AppInstallManager.getInstance().isInstalled(
		    apk.mPkgName);
	    // The label reflects the install state at bind time: installed files show uninstall, and
	    // others show install.
	    btn.setText(isInstall ? R.string.local_uninstall
		    : R.string.item_install);
	    tv.setText(String.format(mContext.getString(R.string.local_location),
		    apk.mLocaltion));
	    image.setImageDrawable(AppUtil.getUninstallAPKIcon(mContext,
		    apk.mLocaltion));
	    break;
	default:// 移动安装
	    // An install location of 2 picks local_move_sd; any other value picks local_move_mobile.
	    btn.setText(apk.mIntallLocation == 2 ? R.string.local_move_sd
		    : R.string.local_move_mobile);
	    tv.setText(String.format(mContext.getString(R.string.local_time),
		    UConvert.getFormatDate(apk.mIntalledTime)));
	    try {
		image.setImageDrawable(AppInstallManager.getPM()
			.getApplicationIcon(apk.mPkgName));
	    } catch (PackageManager.NameNotFoundException e) {
		image.setImageDrawable(null);
	    }
	    break;
	}
    }

    class ViewHolder {
	ImageView image;
	TextView titleTv;
	TextView summaryTv;
	TextView textTv;
	Button btn;
    }

    //卸载
    private void unInstallApp(String pkgName) {
	// A "package" URI with ACTION_DELETE asks the system to uninstall that package.
	Uri uri = Uri.fromParts("package", pkgName, null);
	Intent it = new Intent(Intent.ACTION_DELETE, uri);
	mContext.startActivity(it);
    }

    //安装
    private void installApp(String path) {
	Intent intent = new Intent(Intent.ACTION_VIEW);
	// FLAG_ACTIVITY_NEW_TASK starts the installer as its own task.
	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	// A file URI with the APK MIME type lets the system package installer handle the file.
	intent.setDataAndType(Uri.parse("file://" + path),
		"application/vnd.android.package-archive");
	mContext.startActivity(intent);
    }

    //跳转到详细信息界面
    private void showAppDetail(String pkgName) {
	Intent detailsIntent = new Intent(
		"android.settings.APPLICATION_DETAILS_SETTINGS");
	// The details screen is chosen by a "package:" URI naming the app.
	detailsIntent.setData(Uri.parse("package:" + pkgName));
	mContext.startActivity(detailsIntent);
    }
}
