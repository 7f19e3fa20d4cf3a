/*
 * Footer row inflated from layout_footer with a progress bar and a label. It starts in, and
 * returns to, an idle look with the "more" text, and can switch to a loading look.
 */
package com.solrano.soft.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnotor.soft.R;

public class FooterLayout extends LinearLayout {
	private ProgressBar mProgress;
	private TextView mTv;

	public FooterLayout(Context context) {
		super(context);
		setupViews();
	}

	public FooterLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	void setupViews() {
		inflate(getContext(), R.layout.layout_footer, this);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mTv = (TextView) findViewById(R.id.text);
		pullToPull();
	}

	public void preperFresh() {
		// Shows the spinner and the loading text but leaves the enabled state unchanged.
		mProgress.setVisibility(View.VISIBLE);
		mTv.setText(R.string.layout_load);
	}

	public void pullToPull() {
		setEnabled(true);
		mProgress.setVisibility(View.GONE);
		mTv.setText(R.string.layout_more);
	}

}
