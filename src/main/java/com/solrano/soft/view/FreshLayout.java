/*
 * Builds a pull-to-refresh header by inflating a layout into this RelativeLayout and switching its
 * label, arrow image and progress view between three states. Each constructor calls setupViews,
 * which creates two 250 ms arrow rotations (0 to -180 and back) and then calls reset to show the
 * pull state. A caller uses pullTorelase once the pull passes the release point, pullToPull when
 * it goes back, preperFresh when loading starts, and reset afterwards; setLastUpdated shows or
 * hides the time line on its own.
 */
package com.solrano.soft.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotor.soft.R;

public class FreshLayout extends RelativeLayout {

	private RotateAnimation mFlipAnimation;
	private RotateAnimation mReverseFlipAnimation;
	private TextView mRefreshViewText;
	private ImageView mRefreshViewImage;
	private View mRefreshViewProgress;
	private TextView mRefreshViewLastUpdated;

	public FreshLayout(Context context) {
		super(context);
		setupViews();
	}

	public FreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	public FreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupViews();
	}

	void setupViews() {

		// Load all of the animations we need in code rather than through XML
		mFlipAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(250);
		// Fill-after keeps the arrow turned once the flip ends, so it stays upside down until the
		// reverse flip or the clearAnimation in reset.
		mFlipAnimation.setFillAfter(true);

		mReverseFlipAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(250);
		mReverseFlipAnimation.setFillAfter(true);

		// Inflate the header layout
		inflate(getContext(), R.layout.pull_to_refresh_header, this);
		// These lookups find views only because the inflate above has already added the header's
		// children to this layout.
		mRefreshViewText = (TextView) findViewById(R.id.pull_to_refresh_text);
		mRefreshViewImage = (ImageView) findViewById(R.id.pull_to_refresh_image);
		mRefreshViewProgress = findViewById(R.id.pull_to_refresh_progress);
		mRefreshViewLastUpdated = (TextView) findViewById(R.id.pull_to_refresh_updated_at);

	
		mRefreshViewImage.setMinimumHeight(50);

		// reset must run after the lookups, since it touches every view found above.
		reset();
	}

	public void setLastUpdated(CharSequence lastUpdated) {
		// A null label hides the line with GONE so it takes no space; the old text stays set but
		// unseen.
		if (lastUpdated != null) {
			mRefreshViewLastUpdated.setVisibility(View.VISIBLE);
			mRefreshViewLastUpdated.setText(lastUpdated);
		} else {
			mRefreshViewLastUpdated.setVisibility(View.GONE);
		}
	}

	public void reset() {
		mRefreshViewText.setText(R.string.pull_to_refresh_pull_label);
		mRefreshViewImage.setImageResource(R.drawable.ic_pulltorefresh_arrow);
		// Dropping the filled-after rotation returns the arrow to its drawable's own direction.
		mRefreshViewImage.clearAnimation();
		mRefreshViewImage.setVisibility(View.VISIBLE);
		mRefreshViewProgress.setVisibility(View.GONE);
	}

	public void pullTorelase(boolean anim) {
		mRefreshViewImage.setVisibility(View.VISIBLE);
		// With anim false, only the arrow's visibility changes and the label keeps its current
		// text.
		if (anim) {
			mRefreshViewText.setText(R.string.pull_to_refresh_release_label);
			// Clearing first makes the flip start from 0 even if a reverse flip is still running.
			mRefreshViewImage.clearAnimation();
			mRefreshViewImage.startAnimation(mFlipAnimation);
		}
	}
	public void pullToPull(boolean anim) {
		mRefreshViewText.setText(R.string.pull_to_refresh_pull_label);
		if (anim) {
			mRefreshViewImage.clearAnimation();
			mRefreshViewImage.startAnimation(mReverseFlipAnimation);
		}
	}
	

	public void preperFresh() {
		mRefreshViewImage.setVisibility(View.GONE);
		// The arrow drawable is removed here, so reset has to set it again before the arrow shows.
		mRefreshViewImage.setImageDrawable(null);
		mRefreshViewProgress.setVisibility(View.VISIBLE);
		mRefreshViewText.setText(R.string.pull_to_refresh_refreshing_label);
	}
}
