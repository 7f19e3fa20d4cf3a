/*
 * Shows the help screen: a title with the default logo and no search button, above a list built
 * from the help question and answer string arrays.
 */
package com.solrano.soft;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.ui.BaseActivity;
import com.solrano.soft.adapter.HelpAdapter;

/**
 * 帮助界面
 * 
 */
public class HelpAct extends BaseActivity
{

	private ListView mListView;

	@Override
	protected void createView()
	{
		setContentView(R.layout.act_help);

		// This screen hides the shared title bar's search button, which FavAct wires to
		// onSearchRequested.
		findViewById(R.id.title_search).setVisibility(View.GONE);
		TextView tv = (TextView) findViewById(R.id.title_text);
		tv.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_logo_default, 0, 0, 0);
		tv.setText(R.string.help_title);

		mListView = (ListView) findViewById(R.id.listview);
		initData();
	}


	private void initData()
	{
		String[] title = this.getResources().getStringArray(R.array.help_q);
		String[] discss = this.getResources().getStringArray(R.array.help_a);
		// The question and answer arrays are passed side by side to HelpAdapter, which builds the
		// list rows.
		mListView.setAdapter(new HelpAdapter(this, title, discss));
	}

}
