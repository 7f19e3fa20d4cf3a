/*
 * Unpacks the bundled homecache raw resource into directories on disk. The resource is read with
 * DataInputStream: a UTF version, a long time stamp, then groups made of a type byte, a file count
 * and that many files, each stored as a UTF name, an int length and the bytes. Type 1 goes to the
 * cache root and type 2 to the icon data path.
 */
package com.solrano.soft.control;

import com.talnotor.soft.R;
import com.solrano.base.config.BasePath;
import com.solrano.base.utils.ULog;
import com.solrano.soft.app.SoftApp;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 首页缓存帮助类
 */
public class HomeCacheHelper {

    /**
     * 释放缓存文件
     */
    public static boolean releaseHomeCache() {
        try {
            InputStream istray = SoftApp.getContext().getResources().openRawResource(R.raw.homecache);
            DataInputStream dis = new DataInputStream(istray);
            String version = dis.readUTF();
            long lastTime = dis.readLong();
            ULog.d("cache version :" + version + " date :" + lastTime);
            // Only a type byte other than 1 or 2 ends the loop. If the resource ends without one,
            // readByte throws EOFException and the method returns false even though the files were
            // written.
            while (true) {
                byte type = dis.readByte();
                String cachePath = getCachePath(type);
                if (cachePath == null)
                    break;
                File dir = new File(cachePath);
                if (!dir.exists())
                    dir.mkdirs();
                int size = dis.readInt();
                saveFiles(dis, dir, size);
            }
            dis.close();
            istray.close();
            return true;
        } catch (IOException e) {
            ULog.e("release homecache error", e);
        }
        return false;
    }

    /**
     * 保存文件
     * 
     * @throws IOException
     */
    private static void saveFiles(DataInput dis, File dir, int size) throws IOException {
        for (int i = 0; i < size; i++) {
            File file = new File(dir, dis.readUTF());
            int len = dis.readInt();
            // Each file is read whole into memory, and an existing file is overwritten because
            // FileOutputStream truncates it.
            byte[] buffer = new byte[len];
            dis.readFully(buffer);
            if (!file.exists())
                file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(buffer, 0, len);
            fos.close();
        }
    }

    /**
     * 根据不同类型获得缓存路径
     */
    private static String getCachePath(byte type) {
        String path = null;
        switch (type) {
        case 1:// 图片
            path = BasePath.getCachePath("");
            break;
        case 2:// 图标
            path = BasePath.getDataPath("icon");
            break;
        }
        return path;
    }

}
