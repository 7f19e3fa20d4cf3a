/*
 * Builds a tab host whose five tabs each run a whole activity inside this group, then starts the
 * shared start-up work once the tabs exist.
 */
package com.solrano.soft;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.talnotor.soft.R;
import com.solrano.soft.task.CheckUpdateTask;
import com.solrano.soft.task.HotKeyTask;
import com.solrano.soft.utils.AppInstallManager;

/**
 * Launcher: hosts the five main screens as child activities, in their mType order, and does the
 * start-up work (installed apps and update check, hot-key and voice caches).
 */
public class MainTabAct extends ActivityGroup {
	/**
	 * TABS, ICONS and the tab_labels array are matched by index, so each must hold at least five
	 * entries in the same order.
	 */
	static final Class<?>[] TABS = { MainAct.class, CateAct.class, ThemeAct.class, PrettifyAct.class, ManagerAct.class };
	static final int[] ICONS = { R.drawable.ic_home, R.drawable.ic_cate, R.drawable.ic_theme, R.drawable.ic_prettify, R.drawable.ic_manager };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_tab_main);
		TabHost host = (TabHost) findViewById(android.R.id.tabhost);
		// Setup with the local activity manager must come before addTab, because tabs whose
		// content is an Intent are started through it.
		host.setup(getLocalActivityManager());
		String[] labels = getResources().getStringArray(R.array.tab_labels);
		for (int i = 0; i < TABS.length; i++) {
			host.addTab(host.newTabSpec(labels[i])
					.setIndicator(labels[i], getResources().getDrawable(ICONS[i]))
					.setContent(new Intent(this, TABS[i])));
		}
		AppInstallManager.getInstance().init();
		new HotKeyTask(this).exec();
		new CheckUpdateTask(this).exec();
	}
}
