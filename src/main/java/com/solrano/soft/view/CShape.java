/*
 * Builds rounded-rectangle ShapeDrawables from a fill color, corner radii, padding and an optional
 * outline. Every overload ends in the six-argument array version, with a white background, a
 * uniform radius or no stroke filled in as needed. That version normalises the radii and
 * configures a MyShapeDrawable. At draw time MyShapeDrawable paints its background color, then the
 * filled shape, then the outline only if its stroke paint was ever requested.
 */
package com.solrano.soft.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

public class CShape
{
	/**
	 * Null radii become eight zeros, giving square corners. A four-value array is read as one
	 * radius per corner and widened into the x/y pairs RoundRectShape expects. Any other length is
	 * passed on unchanged. The stroke is applied only when both width and color are given.
	 */
	public static  ShapeDrawable creatSolidShapeDrawable(int backColor, float[] outerRounds, int color, Rect padding, Integer strokeWidth, Integer strokeColor)
	{
		if (outerRounds == null)
		{
			outerRounds = new float[8];
		}
		else if (4 == outerRounds.length)
		{
			// For {4, 8, 0, 0} this yields {4, 4, 8, 8, 0, 0, 0, 0}.
			float[] eightRounds = new float[8];
			int j = 0;
			for (int i = 0; i < 4; i++)
			{
				eightRounds[j++] = outerRounds[i];
				eightRounds[j++] = outerRounds[i];
			}
			outerRounds = eightRounds;
		}
		MyShapeDrawable drawable = new MyShapeDrawable(new RoundRectShape(outerRounds, null, null), backColor);
		drawable.getPaint().setColor(color);
		drawable.setPadding(padding);
		if (strokeColor != null && strokeWidth != null)
		{
			// Calling getStrokePaint is what switches outline drawing on, so it must stay inside
			// this check.
			drawable.getStrokePaint().setColor(strokeColor);
			drawable.getStrokePaint().setStrokeWidth(strokeWidth);
		}
		return drawable;
	}

	public static  ShapeDrawable creatSolidShapeDrawable(float[] outerRounds, int color, Rect padding, Integer strokeWidth, Integer strokeColor)
	{
		return creatSolidShapeDrawable(Color.WHITE, outerRounds, color, padding, strokeWidth, strokeColor);
	}

	public static  ShapeDrawable creatSolidShapeDrawable(int backColor, float[] outerRounds, int color, Rect padding)
	{
		return creatSolidShapeDrawable(backColor, outerRounds, color, padding, null, null);
	}

	public static  ShapeDrawable creatSolidShapeDrawable(float[] outerRounds, int color, Rect padding)
	{
		return creatSolidShapeDrawable(outerRounds, color, padding, null, null);
	}

	public static  ShapeDrawable creatSolidShapeDrawable(int backColor, float outerR, int color, Rect padding, Integer strokeWidth, Integer strokeColor)
	{
		// The same radius is used for both axes of all four corners.
		float[] outerRounds = new float[8];
		for (int i = 0; i < 8; i++)
		{
			outerRounds[i] = outerR;
		}
		return creatSolidShapeDrawable(backColor, outerRounds, color, padding, strokeWidth, strokeColor);
	}

	public static  ShapeDrawable creatSolidShapeDrawable(float outerR, int color, Rect padding, Integer strokeWidth, Integer strokeColor)
	{
		return creatSolidShapeDrawable(Color.WHITE, outerR, color, padding, strokeWidth, strokeColor);
	}

	public static  ShapeDrawable creatSolidShapeDrawable(int backColor, float outerR, int color, Rect padding)
	{
		return creatSolidShapeDrawable(backColor, outerR, color, padding, null, null);
	}

	public static  ShapeDrawable creatSolidShapeDrawable(float outerR, int color, Rect padding)
	{
		return creatSolidShapeDrawable(outerR, color, padding, null, null);
	}

	public static class MyShapeDrawable extends ShapeDrawable
	{
		private Paint mStrokePaint = null;
		/**
		 * Set only by getStrokePaint; until then onDraw skips the outline.
		 */
		private boolean mIsDarwStroke = false;
		private int mCanvasColor = Color.WHITE;
		/**
		 * Turns on bitmap filtering and anti-aliasing for every paint drawn while the canvas uses
		 * this filter.
		 */
		private PaintFlagsDrawFilter mPfd = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		public MyShapeDrawable(Shape s, int canvasColor)
		{
			super(s);
			mStrokePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
			mStrokePaint.setStyle(Paint.Style.STROKE);
			mStrokePaint.setStrokeWidth(1f);
			mCanvasColor = canvasColor;
		}

		/**
		 * Vertical gradient running from red through green to blue over the first 50 pixels, with
		 * the colors spread evenly because positions are null, and mirrored beyond that.
		 */
		public static Shader makeLinear()
		{

			return new LinearGradient(0, 0, 0, 50, new int[] { Color.RED, Color.GREEN, Color.BLUE }, null,
					Shader.TileMode.MIRROR);
		}

		public Paint getStrokePaint()
		{
			mIsDarwStroke = true;
			return mStrokePaint;
		}

		@Override
		protected void onDraw(Shape s, Canvas c, Paint p)
		{
			c.setDrawFilter(mPfd);
			// Fills the canvas's current clip with the background color before the shape is drawn,
			// so that color shows outside the rounded corners.
			c.drawColor(mCanvasColor);
			// 画图片
			s.draw(c, p);
			// 画外框
			if (mIsDarwStroke)
			{
				s.draw(c, mStrokePaint);
			}
		}
	}
}
