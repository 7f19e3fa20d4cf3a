package com.solrano.base.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 对象序列化到文件
 */
public class UObjectIO {

	/**
	 * null when the file is missing or does not hold a readable object
	 */
	public static Object readObject(String path) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(path)));
			return in.readObject();
		} catch (Exception e) {
			ULog.d("read object error,path " + path + " " + e.toString());
			return null;
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
			}
		}
	}

	public static boolean saveObject(Object obj, String path) {
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
			out.writeObject(obj);
			out.flush();
			return true;
		} catch (Exception e) {
			ULog.w("save object error,path " + path, e);
			return false;
		} finally {
			try {
				if (out != null) out.close();
			} catch (Exception e) {
			}
		}
	}
}
