/*
 * Sends the feedback text as the request parameters to a fixed address through BllObject.Get, and
 * returns the result, or this when Get gives null.
 */
package com.solrano.soft.bll;

import android.content.Context;

import com.solrano.base.bll.BllObject;
import com.solrano.base.bll.BllXmlPull;

public class BllFeedback extends BllXmlPull {

	private static final long serialVersionUID = -6274955960713393731L;

	/**
	 * Returns false regardless of the reply.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	public BllFeedback postFeedback(Context context, String content) {
		BllFeedback bll = (BllFeedback) BllObject.Get(this, context, "http://203.0.113.10/cpic/useradvise.aspx", content, null);
		return bll != null ? bll : this;
	}

}
