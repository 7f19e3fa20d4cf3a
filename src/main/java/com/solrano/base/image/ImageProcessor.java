/*
 * The contract ImageLoader uses to choose a storage folder, decode an image and decide whether to
 * cache it.
 */
package com.solrano.base.image;

import android.graphics.Bitmap;

import java.io.InputStream;

public interface ImageProcessor { 
    /**
     * Returns the local file path for storing the downloaded image, once the download 
     * is completed.
     */
    public String getLocalPath();
    /**
     * Returns a bitmap instance created from the downloaded {@link InputStream}.
     */
    public Bitmap processImage(InputStream inputstream);
    /**
     * Decodes an image already saved at the given local path.
     */
    public Bitmap processImage(String bPath);
    public String getAttcheDesc();
    /**
     * Zero makes ImageLoader put the result in its memory cache.
     */
    public int hasNeedCache();
}
