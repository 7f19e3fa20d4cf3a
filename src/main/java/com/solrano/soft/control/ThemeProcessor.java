/*
 * Turns images into rounded-corner bitmaps for icons as an ImageProcessor: a path is first scaled
 * to a thumbnail of the configured size, a stream is decoded as is, and both go through
 * conver2Coner. getAttcheDesc folds the size into a tag such as coner48x48 so results of different
 * sizes can be told apart, and getLocalPath points at the icon data folder.
 */
package com.solrano.soft.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.solrano.base.config.BasePath;
import com.solrano.base.image.ImageProcessor;
import com.solrano.base.utils.UBitmap;

import java.io.InputStream;

/**
 * <br/>功能简述: 对image的处理。主要用于对图标的加工处理，使之成圆角。
 */
public class ThemeProcessor implements ImageProcessor{
    int width;
    int height;
    public ThemeProcessor(int w, int h){
        width = w;
        height = h;
    }
    @Override
    public Bitmap processImage(String path){
        return conver2Coner(UBitmap.getThumbnailBitmap(path, width, height));
    }

    @Override
    public Bitmap processImage(InputStream is) { 
        return conver2Coner(BitmapFactory.decodeStream(is));
    }

    /**
     * Returns null for a null bitmap. Draws an opaque black rounded rectangle with a 14-pixel
     * corner radius on a cleared ARGB_8888 canvas, then draws the source with SRC_IN, which keeps
     * source pixels only where that mask is opaque and leaves the corners transparent. Source and
     * destination rects are the same size, so the image is not scaled.
     */
    Bitmap conver2Coner(Bitmap bt){
        Bitmap output = null;
        if(bt != null){
            int w = bt.getWidth();
            int h = bt.getHeight();
            if(w == -1 && width != -1){
                w = width;
            }
            if(h == -1 && height != -1){
                h = height;
            }
            output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, w, h);
            RectF rectF = new RectF(new Rect(0, 0, w, h));
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.BLACK);
            int roundPx = 14;
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            Rect src = new Rect(0, 0, w, h);
            canvas.drawBitmap(bt, src, rect, paint);
        }
        return output;
    }
    
    /**
     * <br/>功能详细描述: 这个方法主要用于区别队友处理情况，若还有其他的，需要区别出来
     */
    @Override
    public String getAttcheDesc(){
        return String.format("coner%dx%d", width, height);
    }

    @Override
    public int hasNeedCache(){
        return 0;
    }

    @Override
    public String getLocalPath(){
        return BasePath.getDataPath("icon");
    }

}
