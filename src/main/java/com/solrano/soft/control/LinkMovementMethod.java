package com.solrano.soft.control;

import android.text.method.MovementMethod;

/**
 * The platform's link movement (links in the HTML description open when touched).
 */
public class LinkMovementMethod extends android.text.method.LinkMovementMethod {

	private static LinkMovementMethod sInstance;

	public static MovementMethod getInstance() {
		if (sInstance == null) {
			sInstance = new LinkMovementMethod();
		}
		return sInstance;
	}
}
