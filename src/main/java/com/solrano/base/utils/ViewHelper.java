/*
 * Static helpers that build state-dependent drawables and colors, layout params sized in
 * density-independent pixels, resource id lookups, dimension conversions and an image span string.
 * The drawable and color builders funnel into five-argument versions, and the shorter overloads
 * fill the missing slots from the arguments they are given. Every layout param builder follows one
 * rule: positive sizes are converted from dp to pixels with the system display metrics, while zero
 * and negative values such as MATCH_PARENT and WRAP_CONTENT pass through unchanged. No fields are
 * kept, so calls are independent.
 */
package com.solrano.base.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solrano.base.ui.view.MenuBar;

public final class ViewHelper {
	/**
	 * The focus resource covers the focused, selected and pressed states, and the default resource
	 * covers both plain enabled and disabled; for example getDrawable(ctx, F, D) becomes
	 * getDrawable(ctx, F, F, F, D, D).
	 */
	public static StateListDrawable getDrawable(Context context,
			int fouces_resid, int defualt_resid) {
		return getDrawable(context, fouces_resid, defualt_resid, defualt_resid);
	}

	/**
	 * The focus resource goes into the focused, selected and pressed slots, and the other two go
	 * into the enabled and disabled slots.
	 */
	public static StateListDrawable getDrawable(Context context,
			int fouces_resid, int defualt_resid, int disable_resid) {
		return getDrawable(context, fouces_resid, fouces_resid, fouces_resid,
				defualt_resid, disable_resid);
	}

	public static StateListDrawable getDrawable(Context context,
			int fouces_resid, int selected_resid, int press_resid,
			int defualt_resid, int disable_resid) {
		// Each id is loaded through Resources.getDrawable, so every id must exist; an unknown id
		// raises Resources.NotFoundException before any state is added.
		Resources res = context.getResources();
		return getDrawable(res.getDrawable(fouces_resid),
				res.getDrawable(selected_resid), res.getDrawable(press_resid),
				res.getDrawable(defualt_resid), res.getDrawable(disable_resid));
	}

	/**
	 * Trace: getDrawable(a, b) becomes getDrawable(a, b, b) and then getDrawable(a, a, a, b, b),
	 * so a covers enabled plus focused, selected or pressed, and b covers plain enabled and
	 * disabled.
	 */
	public static StateListDrawable getDrawable(Drawable defualt,
			Drawable check) {
		return getDrawable(defualt, check, check);
	}

	public static StateListDrawable getDrawable(Drawable defualt,
			Drawable check, Drawable disable) {
		return getDrawable(defualt, defualt, defualt, check, disable);
	}

	/**
	 * StateListDrawable picks the first entry whose states all match, so the order of the addState
	 * calls is the priority: focused, then selected, then pressed, then any enabled, then
	 * disabled. A null argument leaves its entry out.
	 */
	public static StateListDrawable getDrawable(Drawable defualt,
			Drawable selected, Drawable pressed, Drawable check, Drawable disable) {
		StateListDrawable drawable = new StateListDrawable();
		if (defualt != null) {
			int[] stateFocused = { android.R.attr.state_enabled,
					android.R.attr.state_focused, };
			drawable.addState(stateFocused, defualt);
		}
		if (selected != null) {
			int[] stateSelected = { android.R.attr.state_enabled,
					android.R.attr.state_selected, };
			drawable.addState(stateSelected, selected);
		}
		if (pressed != null) {
			int[] statePressed = { android.R.attr.state_enabled,
					android.R.attr.state_pressed, };
			drawable.addState(statePressed, pressed);
		}
		// The bare enabled entry matches every enabled view, so it must come after the focused,
		// selected and pressed entries or it would hide them.
		if (check != null) {
			int[] stateEnabled = { android.R.attr.state_enabled, };
			drawable.addState(stateEnabled, check);
		}
		if (disable != null) {
			int[] stateEnabled = { -android.R.attr.state_enabled, };
			drawable.addState(stateEnabled, disable);
		} else {
			int[] normal = { -android.R.attr.state_enabled, };
			drawable.addState(normal, check);
		}

		return drawable;
	}

	/**
	 * getColor(a, b) expands to getColor(a, a, a, b, b): a is used for enabled with focused,
	 * selected or pressed, and b for plain enabled and for disabled.
	 */
	public static ColorStateList getColor(int defualt, int check) {
		return getColor(defualt, check, check);
	}

	public static ColorStateList getColor(int defualt, int check, int disable) {
		return getColor(defualt, defualt, defualt, check, disable);
	}

	/**
	 * ColorStateList also uses the first matching state set, so colors[i] pairs with states[i] in
	 * the same priority order as the drawable builder; unlike that builder, all five slots are
	 * always present because ints cannot be null.
	 */
	public static ColorStateList getColor(int defualt, int selected,
			int pressed, int check, int disable) {
		final int[] colors = new int[] { defualt, selected, pressed, check,
				disable };

		final int[][] states = new int[5][];

		int[] stateFocused = { android.R.attr.state_enabled,
				android.R.attr.state_focused, };
		states[0] = stateFocused;

		int[] stateSelected = { android.R.attr.state_enabled,
				android.R.attr.state_selected, };
		states[1] = stateSelected;

		int[] statePressed = { android.R.attr.state_enabled,
				android.R.attr.state_pressed, };
		states[2] = statePressed;

		int[] stateEnabled = { android.R.attr.state_enabled, };
		states[3] = stateEnabled;

		int[] normal = { -android.R.attr.state_enabled, };
		states[4] = normal;

		return new ColorStateList(states, colors);
	}

	/**
	 * Only positive sizes are converted, so -1 and -2 (MATCH_PARENT, WRAP_CONTENT) and 0 reach the
	 * constructor as given; for example, width 48 at density 2.0 becomes 96 px.
	 */
	public static ViewGroup.MarginLayoutParams getMGParam(int width, int height) {
		int w = width;
		if (width > 0) {
			w = numToDIP(width);
		}
		int h = height;
		if (height > 0) {
			h = numToDIP(height);
		}
		return new ViewGroup.MarginLayoutParams(w, h);
	}
	
	public static ViewGroup.MarginLayoutParams getMGParam(int width, int height,
			int margin) {
		ViewGroup.MarginLayoutParams mp = getMGParam(width, height);
		// The margin is converted even when it is zero or negative, and the same pixel value goes
		// to all four sides.
		int px = numToDIP(margin);
		mp.setMargins(px, px, px, px);
		return mp;
	}

	public static AbsListView.LayoutParams getALParam(int width, int height) {
		int w = width;
		if (width > 0) {
			w = numToDIP(width);
		}
		int h = height;
		if (height > 0) {
			h = numToDIP(height);
		}
		return new AbsListView.LayoutParams(w, h);
	}

	public static ViewGroup.LayoutParams getVGParam(int width, int height) {
		int w = width;
		if (width > 0) {
			w = numToDIP(width);
		}
		int h = height;
		if (height > 0) {
			h = numToDIP(height);
		}
		return new ViewGroup.LayoutParams(w, h);
	}

	public static LinearLayout.LayoutParams getLLParam(int width, int height) {
		return getLLParam(width, height, 0.0f);
	}

	public static LinearLayout.LayoutParams getLLParam(int width, int height,
			float weight) {
		int w = width;
		if (width > 0) {
			w = numToDIP(width);
		}
		int h = height;
		if (height > 0) {
			h = numToDIP(height);
		}
		return new LinearLayout.LayoutParams(w, h, weight);
	}

	public static RelativeLayout.LayoutParams getRLParam(int width, int height) {
		int w = width;
		if (width > 0) {
			w = numToDIP(width);
		}
		int h = height;
		if (height > 0) {
			h = numToDIP(height);
		}
		return new RelativeLayout.LayoutParams(w, h);
	}

	public static FrameLayout.LayoutParams getFLParam(int width, int height) {
		int w = width;
		if (width > 0) {
			w = numToDIP(width);
		}
		int h = height;
		if (height > 0) {
			h = numToDIP(height);
		}
		return new FrameLayout.LayoutParams(w, h);
	}

	public static FrameLayout.LayoutParams getFLParam(int width, int height,
			int gravity) {
		FrameLayout.LayoutParams lp = getFLParam(width, height);
		// The gravity is set after the size conversion and replaces the constructor's default
		// gravity.
		lp.gravity = gravity;
		return lp;
	}

	/**
	 * Follows the same positive-only dp rule as the other builders, for the MenuBar's own params
	 * type.
	 */
	public static MenuBar.LayoutParams getMLParam(int width, int height) {
		int w = width;
		if (width > 0) {
			w = numToDIP(width);
		}
		int h = height;
		if (height > 0) {
			h = numToDIP(height);
		}
		return new MenuBar.LayoutParams(w, h);
	}

	public static int getResourceId(Context context, String name) {
		return getResourceId(context, name, "drawable");
	}

	/**
	 * A null context gives 0, the same value getIdentifier returns for an unknown name, so callers
	 * should treat 0 as not found. The name is looked up in the context's own package, and the
	 * two-argument form assumes the drawable type.
	 */
	public static int getResourceId(Context context, String name, String type) {
		return context == null ? 0 : context.getResources().getIdentifier(name,
				type, context.getPackageName());
	}

	/**
	 * Uses the system display metrics rather than a context, and the int cast truncates: 25 at
	 * density 1.5 gives 37.5, which is stored as 37.
	 */
	private static int numToDIP(int num) {
		Resources res = Resources.getSystem();
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, num, res.getDisplayMetrics());
	}

	/**
	 * Unlike numToDIP, this uses the given context's metrics and keeps the fractional pixels.
	 */
	public static float getDimension(Context context, float num) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, num,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * unit is any TypedValue.COMPLEX_UNIT_* constant, such as sp or pt.
	 */
	public static float getDimension(Context context, int unit, float num) {
		Resources res = context.getResources();
		return TypedValue.applyDimension(unit, num, res.getDisplayMetrics());
	}
	
	/**
	 * Returns null for a negative id, an empty string for 0, and otherwise a one-character string
	 * whose single space is drawn as the drawable, so the result can be concatenated into other
	 * text.
	 */
	public static SpannableString decodeDrawable(Context c, int resId) {
		SpannableString sp = null;
		
		if (resId < 0) {
			return sp;
		}
		
		if (resId == 0) {
			sp = new SpannableString("");
		} else {
			 sp = new SpannableString(" ");

			ImageSpan span = new ImageSpan(c, resId);
			// The span covers exactly the one character from index 0 to 1; the inclusive flags
			// make text inserted at either edge take the span too.
			sp.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		
		return sp;
	}
}
