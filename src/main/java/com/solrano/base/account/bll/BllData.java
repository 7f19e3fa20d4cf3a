/*
 * Static holder for the signed-in user, backed by user.dat in the app files directory. GetUser
 * loads the file lazily, setUser can write it, and DeleteUser clears both memory and file.
 */
package com.solrano.base.account.bll;

import com.solrano.base.account.bean.CUser;
import com.solrano.base.config.BasePath;
import com.solrano.base.utils.UObjectIO;

import java.io.File;

public class BllData {
	
	public static CUser User = null;
	public static String SMS_SER = null;
	public static String CHANNEL_KEY =null;
	static final String UER_NAME = "user.dat";

	/**
	 * Returns true only when a non-null user was also saved. Passing null clears memory but leaves
	 * the file as it is.
	 */
	public static boolean setUser(CUser user, boolean isSave) {
		User = user;
		if(user!=null && isSave){
      return saveUser();
		}
		return false;
	}

	public static int GetUserId() {
		if (GetUser() != null) {
			return User.getUserid();
		}
		return 0;
	}

	public static String GetUserLxt() {
		CUser user = GetUser();
		if (user == null) {
			return "";
		} else {
			return User.getLxt();
		}
	}

	/**
	 * If the file read yields null, User stays null, so the next call reads the file again.
	 */
	public static CUser GetUser() {
		if (User != null)
			return User;
		User = (CUser) UObjectIO.readObject(BasePath.PACK_FILESDIR_PATH
				+ UER_NAME);
		return User;
	}

	public static void DeleteUser() {
		User = null;
		File f = new File(BasePath.PACK_FILESDIR_PATH + UER_NAME);
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * Signed in means the auth value is longer than 16 characters, a stricter threshold than
	 * CUser.isEmpty. A 12-character value is therefore non-empty but not signed in.
	 */
	public static boolean IsLogin() {
		CUser user = GetUser();
		return user == null ? false : user.getLxt().length() > 16;
	}

	public static boolean saveUser() {
		return User == null ? false : UObjectIO.saveObject(User,
				BasePath.PACK_FILESDIR_PATH + UER_NAME);
	}
	
	/**
	 * Unlike DeleteUser, this keeps the in-memory User.
	 */
	public static void delSaveUser(){
		File file = new File(BasePath.PACK_FILESDIR_PATH + UER_NAME);
		file.delete();
	}
}
