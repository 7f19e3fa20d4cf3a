/*
 * Keeps an in-memory record of installed packages as a map of package name to PackageInfo plus a
 * list of AppInfo entries, and keeps both current as packages are added, removed or moved. init
 * fills the record, then loads icons and labels, then optionally runs the version check. Add,
 * remove and move events update the record and forward the changed entry to the single registered
 * OnAppChangeListener. Other code reads the record to sort apps by storage location and to find
 * launch intents. The version check sends every recorded package and version to CheckTask, stores
 * the result in mUpBll, and posts a notification listing the updatable software.
 */
package com.solrano.soft.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.talnotor.soft.R;
import com.solrano.base.task.BaseTask;
import com.solrano.base.ui.app.BaseApplication;
import com.solrano.base.utils.ULog;
import com.solrano.soft.CheckAct;
import com.solrano.soft.bean.AppInfo;
import com.solrano.soft.bean.Software;
import com.solrano.soft.bll.BllSoftware;
import com.solrano.soft.task.CheckTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AppInstallManager {
    /**
     * Package name to PackageInfo; later lookups of icon, label, flags and install location read
     * from here, so an entry must exist before getDetailFromInfo or getMoveInnerSoft can use a
     * package.
     */
    private HashMap<String, PackageInfo> mInstallPkgs = new HashMap<String, PackageInfo>();
    /**
     * Holds one AppInfo per recorded package; addPkgToRecord appends here and removePackage takes
     * entries out, alongside the map.
     */
    private ArrayList<AppInfo> mAppList = new ArrayList<AppInfo>();
    private OnAppChangeListener mAppListener;
    /**
     * Shared by all callers and never cleared: package name to the class name of its launcher
     * activity, filled in bulk by getLaunchIntent.
     */
    private static HashMap<String, String> mLauchIntent = new HashMap<String, String>();
    private static AppInstallManager INSTANCE;
    /**
     * Last successful CheckTask result, or null before the first result arrives or after a failed
     * check; freshUpdateWhenInstall trims it.
     */
    public BllSoftware mUpBll;

    /**
     * Created lazily on first call with no locking, so the first call should come from one thread.
     */
    public static AppInstallManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AppInstallManager();
        }
        return INSTANCE;
    }

    private static PackageManager mPkgM;

    public static PackageManager getPM() {
        if (mPkgM == null) mPkgM = BaseApplication.getContext().getPackageManager();
        return mPkgM;
    }

    /**
     * Order matters: details and the version check both read mAppList, so the record must be built
     * first.
     */
    public void init() {
        initInstallPkg();
        detailAppInfo();
        if (BaseApplication.getContext().isAllowCheck()) {
            checkVersion(null);
        }
    }

    private void initInstallPkg() {
        mInstallPkgs.clear();
        mAppList.clear();
        PackageManager pm = getPM();
        List<PackageInfo> installedPackages = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
        for (PackageInfo pi : installedPackages) {
            addPkgToRecord(pi);
        }
    }

    /**
     * Always appends to mAppList even if the package is already in the map, so callers must check
     * the map first, as addPackage does, or the list gets a duplicate entry.
     */
    AppInfo addPkgToRecord(PackageInfo pi) {
        String pkg = pi.packageName;
        mInstallPkgs.put(pkg, pi);
        AppInfo ai = new AppInfo();
        mAppList.add(ai);
        ai.mPkgName = pkg;
        ai.mVersionCode = pi.versionCode;
        ai.mVersionName = pi.versionName;
        ApplicationInfo app = pi.applicationInfo;
        ai.mFlag = app.flags;
        return ai;
    }

    /**
     * 此方法必须先运行
     * {@link #initInstallPkg()}
     *
     * @param ai
     */
    void getDetailFromInfo(AppInfo ai) {
        // Packages missing from the map leave the AppInfo unchanged, with no icon or name.
        PackageInfo pi = mInstallPkgs.get(ai.mPkgName);
        if (pi != null) {
            PackageManager pm = getPM();
            ApplicationInfo app = pi.applicationInfo;

            ai.mIcon = app.loadIcon(pm);
            ai.mIconId = app.icon;
            ai.mAppName = app.loadLabel(pm).toString();
            File f = new File(app.sourceDir);
            // The install time is the last-modified time of the package's APK file.
            ai.mIntalledTime = f.lastModified();

        }
    }

    public boolean isInstalled(String pkgName) {
        return mInstallPkgs.containsKey(pkgName);
    }

    public List<AppInfo> getInstanllApps() {
        return mAppList;
    }

    /**
     * 如果当前没有安装返回空
     *
     * @param pkgName
     * @return
     */
    public String getInstanceVersion(String pkgName) {
        PackageInfo pi = mInstallPkgs.get(pkgName);
        return pi == null ? "" : pi.versionName;
    }

    /**
     * 监听软件安装、卸载、移动变化
     *
     */
    public static interface OnAppChangeListener {
        void addApp(AppInfo ai);

        void removeApp(AppInfo ai);

        void moveApp(AppInfo ai);
    }

    /**
     * 注册此方法将接收广播
     *
     * @param l
     */
    public void registerAppListener(OnAppChangeListener l) {
        mAppListener = l;
    }

    public void unRegisterAppListener(OnAppChangeListener l) {
        // Clears the current listener whatever argument is passed.
        mAppListener = null;
    }

    /**
     * 新增安装成功的包
     *
     * @param pkgName
     */
    public void addPackage(String pkgName) {
        PackageInfo pi = mInstallPkgs.get(pkgName);
        // A package already in the map is ignored, so a repeated install event neither duplicates
        // the entry nor notifies again.
        if (pi == null) {
            try {
                // If the package is already gone when the event is handled, NameNotFoundException
                // is caught and nothing is recorded.
                pi = getPM().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
                AppInfo ai = addPkgToRecord(pi);
                getDetailFromInfo(ai);
                if (mAppListener != null) mAppListener.addApp(ai);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
    }

    /**
     * 删除一个软件
     *
     * @param pkgName
     */
    public void removePackage(String pkgName) {
        if (mInstallPkgs.containsKey(pkgName)) mInstallPkgs.remove(pkgName);
        AppInfo ai = searchAppFromRecord(pkgName);
        if (ai != null) {
            // The listener is told only when a list entry was found.
            mAppList.remove(ai);
            if (mAppListener != null) mAppListener.removeApp(ai);
        }
    }

    AppInfo searchAppFromRecord(String pkgName) {
        // Linear scan that returns the first entry whose package name matches, or null.
        if (mAppList == null || mAppList.size() == 0) return null;
        for (AppInfo ai : mAppList) {
            if (ai.mPkgName.equals(pkgName)) {
                return ai;
            }
        }
        return null;
    }

    /**
     * package 可用移动标志
     */
    public void movedApk(String pkgName) {
        AppInfo ai = searchAppFromRecord(pkgName);
        if (ai != null) {
            try {
                // The package is looked up again because a move changes its flags, for example
                // FLAG_EXTERNAL_STORAGE, and the old PackageInfo would still hold the old value.
                PackageInfo pi = getPM().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
                mInstallPkgs.put(pkgName, pi);
                ai.mFlag = mInstallPkgs.get(pkgName).applicationInfo.flags;
                if (mAppListener != null) mAppListener.moveApp(ai);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

    }

    private void detailAppInfo() {
        for (AppInfo ai : mAppList) {
            getDetailFromInfo(ai);
        }
    }

    public static Intent getLaunchIntent(String pkg) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // On a cache miss, every launcher activity on the device is queried and cached at once. A
        // package with no launcher activity never enters the cache, so each call for it repeats
        // the query.
        if (!mLauchIntent.containsKey(pkg)) {
            final List<ResolveInfo> apps = getPM().queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
            for (ResolveInfo resinfo : apps) {
                // When one package has several launcher activities, the last one returned replaces
                // the earlier ones.
                mLauchIntent.put(resinfo.activityInfo.applicationInfo.packageName, resinfo.activityInfo.name);
            }
        }

        String name = mLauchIntent.get(pkg);
        if (!TextUtils.isEmpty(name)) {
            intent.setComponent(new ComponentName(pkg, name));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            // Returns null when the package has no launcher activity; callers must check for this
            // before starting an activity.
            intent = null;
        }


        return intent;
    }

    public List<AppInfo> getMoveSDSoft() {
        int size = (mAppList == null ? 0 : mAppList.size());
        // The immutable empty list is used only when mAppList is empty, and then the loop below
        // never adds to it.
        List<AppInfo> soft = (size == 0 ? Collections.<AppInfo>emptyList() : new ArrayList<AppInfo>(size));

        if (mAppList == null) return Collections.emptyList();
        for (AppInfo ai : mAppList) {
            if ((ai.mFlag & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                // Entries chosen here are marked 1; getMoveInnerSoft marks its entries 2.
                ai.mIntallLocation = 1;
                soft.add(ai);
                ULog.i(" SD name :" + ai.mAppName);
            }

        }
        return soft;

    }

    public List<AppInfo> getMoveInnerSoft() {
        int size = (mAppList == null ? 0 : mAppList.size());
        List<AppInfo> soft = (size == 0 ? Collections.<AppInfo>emptyList() : new ArrayList<AppInfo>(size));

        if (mAppList == null) return Collections.emptyList();
        for (AppInfo ai : mAppList) {
            // 0x100000: ApplicationInfo.FLAG_FORWARD_LOCK (hidden in the SDK)
            if (((ai.mFlag & ApplicationInfo.FLAG_SYSTEM) != 0)
                    || ((ai.mFlag & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)
                    || ((ai.mFlag & 0x100000) != 0)) continue;
            // If the field cannot be read, getClassValue returns 65437 or 65436. Neither matches
            // the two constants tested below, so the app is left out.
            int installLocation = this.getClassValue(PackageInfo.class, mInstallPkgs.get(ai.mPkgName), "installLocation");
            // Apps with no explicit install location, or with internalOnly, are left out. Only
            // those declaring preferExternal or auto go into this list.
            if (installLocation == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL
                    || installLocation == PackageInfo.INSTALL_LOCATION_AUTO) {
                ai.mIntallLocation = 2;
                soft.add(ai);
                ULog.i(" inner name :" + ai.mAppName);
            }
        }
        return soft;

    }

    public void checkVersion(final Runnable call) {
        // The work is posted to the main looper, so this method returns before the list is built.
        // The call callback runs later on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                StringBuffer sb = new StringBuffer();
                for (AppInfo app : mAppList) {
                    // Builds "name,version|" pairs, for example apps a.b at 1.0 and c.d at 2.1
                    // give "a.b,1.0|c.d,2.1|".
                    sb.append(app.mPkgName).append(",").append(app.mVersionName).append("|");
                }
                final Context context = BaseApplication.getContext();
                new CheckTask(context, sb.toString()).setTaskListener(new BaseTask.TaskListener() {

                    @Override
                    public void onTaskStart(int taskId, boolean isSuccess) {
                    }

                    @Override
                    public void onTaskEnd(int taskId, boolean isSuccess, Message msg) {
                        mUpBll = (BllSoftware) msg.obj;
                        // call runs before the result is checked, so it also runs when the check
                        // failed and mUpBll is then reset to null.
                        if (call != null) call.run();

                        if (mUpBll == null || !mUpBll.mResult.isSucceed()) {
                            mUpBll = null;
                            return;
                        }
                        if (mUpBll.isEmpty()) return;
                        for (Software sw : mUpBll.mySofts) {
                            // Every returned software entry is set disabled before the
                            // notification is shown.
                            sw.setEnabled(false);
                        }

                        // The title is formatted with the number of updatable entries.
                        String title = String.format(context.getString(R.string.noti_title), mUpBll.mySofts.size());
                        Notification nf = new Notification(R.drawable.ic_logo_small, title, System.currentTimeMillis());
                        nf.flags = Notification.FLAG_ONLY_ALERT_ONCE;
                        Intent it = new Intent(context, CheckAct.class);
                        nf.setLatestEventInfo(context, title, context.getText(R.string.noti_summary), PendingIntent.getActivity(context, 0, it, 0));
                        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Uses a fixed notification id, so each new check replaces the previous
                        // notification.
                        nm.notify(R.drawable.app_logo, nf);
                    }
                }).exec();
            }
        });

    }

    public void freshUpdateWhenInstall(String pkg) {
        if (mUpBll == null || TextUtils.isEmpty(pkg)) return;
        // Removes only the first entry with the matching package. Returning straight after the
        // removal keeps the for-each iterator from being advanced over the changed list.
        for (Software sw : mUpBll.mySofts) {
            if (pkg.equals(sw.mPackage)) {
                mUpBll.mySofts.remove(sw);
                return;
            }
        }

    }

    /**
     * 通过反射读取对象的 int 字段
     *
     * @param pClass
     * @param pObject
     * @param name
     * @return 字段不存在返回 65437，其他错误返回 65436
     */
    private int getClassValue(Class<?> pClass, Object pObject, String name) {
        // getField finds only public fields. The value is unboxed to int, so a non-int field is
        // caught by the general catch and gives 65436.
        try {
            Field localField = pClass.getField(name);
            return ((Integer) localField.get(pObject));
        } catch (NoSuchFieldException e) {
            return 65437;
        } catch (Exception localException) {
        }
        return 65436;
    }
}
