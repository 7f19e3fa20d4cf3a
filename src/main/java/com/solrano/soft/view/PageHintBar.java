/*
 * Centred row of dot images, one per page, with the dot at the remembered index drawn with the
 * selected background. setTotalPages rebuilds the dots only when the count differs and then
 * reapplies that index; setLightUp moves the highlight and remembers the new index.
 */
package com.solrano.soft.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talnotor.soft.R;

public class PageHintBar extends LinearLayout {

	public PageHintBar(Context context) {
		super(context);
		initView();
	}

	public PageHintBar(Context context, AttributeSet attr) {
		super(context, attr);
		initView();
	}

	public void initView() {
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		setGravity(Gravity.CENTER);
	}

	public ImageView creatDoc() {
		ImageView iv = new ImageView(getContext());
		iv.setBackgroundResource(R.drawable.ic_doc_default);
		return iv;
	}

	/**
	 * 设置总页数
	 * 
	 * @param totalPages
	 */
	public void setTotalPages(int totalPages) {
		// An unchanged count does nothing, so the current highlight stays.
		if (getChildCount() != totalPages) {
			removeAllViews();
			for (int i = 0; i < totalPages; i++) {
				addView(creatDoc());
			}
			// New dots all start unselected; if the remembered index no longer fits, setLightUp
			// returns early and no dot is lit while the index stays as it was.
			setLightUp(mCurLightUp);
		}
	}

	private int mCurLightUp;

	/**
	 * 设置当前点亮的项
	 * 
	 * @param page
	 */
	public void setLightUp(int page) {
		// An out-of-range page is ignored, keeping both the highlight and the remembered index.
		if (page < 0 || page >= getChildCount()) {
			return;
		}
		// the previous index may be gone after the page count shrank
		if (mCurLightUp < getChildCount()) {
			getChildAt(mCurLightUp).setBackgroundResource(R.drawable.ic_doc_default);
		}
		getChildAt(page).setBackgroundResource(R.drawable.ic_doc_sel);
		// The index starts at 0, so getSelectIndex returns 0 before any selection, even when there
		// are no dots.
		mCurLightUp = page;
	}

	public int getTotal() {
		return getChildCount();
	}

	/**
	 * 正选择的的页面
	 * 
	 * @return
	 */
	public int getSelectIndex() {
		return mCurLightUp;
	}

}
