/*
 * Builds a StateListDrawable from up to four images, added in a fixed order: pressed, then
 * selected and focused, then enabled, then not enabled. StateListDrawable uses the first entry
 * whose states match, so this order sets priority. A pressed enabled view gets the pressed image,
 * not the enabled one. Zero ids and null drawables are skipped, and the last constructor puts one
 * drawable under every entry.
 */
package com.solrano.soft.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class StatesDrawable extends StateListDrawable {
	/**
	 * A zero resource id leaves that state without an entry. If the enabled id is 0, an enabled
	 * view that is neither pressed, selected nor focused matches no entry.
	 */
	public StatesDrawable(Context context,int enabledResouceId,int prssedResouceId,int focusedResouceId,int disableResouceId) {
		Drawable imgNormal ;
		Drawable imgPrssed ;
		
		Drawable imgFocused ;
		Drawable imgDisable;
		if (prssedResouceId != 0) {
			imgPrssed = context.getResources().getDrawable(prssedResouceId);
			this.addState(new int[] { android.R.attr.state_pressed }, imgPrssed);
		}
		if (focusedResouceId != 0) {
			imgFocused = context.getResources().getDrawable(focusedResouceId);
			// Selected and focused share one image, and both rank below pressed.
			this.addState(new int[] { android.R.attr.state_selected }, imgFocused);
			this.addState(new int[] { android.R.attr.state_focused }, imgFocused);
		}
		if (enabledResouceId != 0) {
			imgNormal = context.getResources().getDrawable(enabledResouceId);
			this.addState(new int[] { android.R.attr.state_enabled }, imgNormal);
		}		
		if (disableResouceId != 0) {
			imgDisable = context.getResources().getDrawable(disableResouceId);
			// The negative attribute matches views that are not enabled. Because it is added
			// last, it is reached only when no earlier entry matches.
			this.addState(new int[]{ -android.R.attr.state_enabled }, imgDisable);
		}
	}
	
	/**
	 * Same order and priority as the resource-id constructor, with a null drawable standing for an
	 * absent state.
	 */
	public StatesDrawable(Context context, Drawable enabledDrawable, Drawable prssedDrawable, Drawable focusedDrawable, Drawable disableDrawable) {
		if (prssedDrawable != null) {
			this.addState(new int[] { android.R.attr.state_pressed }, prssedDrawable);
		}
		if (focusedDrawable != null) {
			this.addState(new int[] { android.R.attr.state_selected }, focusedDrawable);
			this.addState(new int[] { android.R.attr.state_focused }, focusedDrawable);
		}
		if (enabledDrawable != null) {
			this.addState(new int[] { android.R.attr.state_enabled }, enabledDrawable);
		}		
		if (disableDrawable != null) {
			this.addState(new int[]{ -android.R.attr.state_enabled }, disableDrawable);
		}
	}	
	
	/**
	 * Every entry holds the same drawable, so the image is the same in every listed state.
	 */
	public StatesDrawable(Context context, Drawable allStates) {
		this.addState(new int[] { android.R.attr.state_pressed }, allStates);
		this.addState(new int[] { android.R.attr.state_selected }, allStates);
		this.addState(new int[] { android.R.attr.state_focused }, allStates);
		this.addState(new int[] { android.R.attr.state_enabled }, allStates);
		this.addState(new int[]{ -android.R.attr.state_enabled }, allStates);
	}
}
