/*
 * Creates box backgrounds as pairs of rounded drawables that differ only in fill color and share a
 * 1px light outline. StatesDrawable receives the default-fill one first and the other one in all
 * three remaining slots.
 */
package com.solrano.soft.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class DrawableCom {
	public static StatesDrawable getBoxBg(Context context, int backcolor, float[] outerRounds, Rect padding){
		// The default fill is white and the alternate fill is a fixed blue.
		Drawable d = CShape.creatSolidShapeDrawable(backcolor, outerRounds, Color.WHITE, padding, 1, 0xffd2dce9);
		Drawable d2 = CShape.creatSolidShapeDrawable(backcolor, outerRounds, 0xff00b2eb, padding, 1, 0xffd2dce9);
		return new StatesDrawable(context, d, d2, d2, d2);
	}
	
	public static StatesDrawable getBoxBg(Context context, int backcolor, float[] outerRounds, Rect padding, int defautcolor, int pressedcolor){
		Drawable d = CShape.creatSolidShapeDrawable(backcolor, outerRounds, defautcolor, padding, 1, 0xffd2dce9);
		Drawable d2 = CShape.creatSolidShapeDrawable(backcolor, outerRounds, pressedcolor, padding, 1, 0xffd2dce9);
		return new StatesDrawable(context, d, d2, d2, d2);
	}
}
