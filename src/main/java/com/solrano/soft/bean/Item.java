/*
 * Serializable base for list beans that holds one enabled flag.
 */
package com.solrano.soft.bean;

import java.io.Serializable;

/**
 * Base of the list beans. Not enabled = a newer version is offered (the button reads "update").
 */
public class Item implements Serializable {

	private static final long serialVersionUID = 5172853048114601293L;

	/**
	 * Starts true, so a bean counts as enabled until setEnabled(false).
	 */
	private boolean mEnabled = true;

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}
}
