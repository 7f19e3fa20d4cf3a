/*
 * Keeps a process-wide list of remembered accounts. It is loaded once from account.dat in the app
 * files directory, and the current BllData.User is merged in on first access. addUser keeps one
 * entry per user id and puts real accounts first. Nothing writes to disk automatically, so callers
 * must call saveToFile after changing the list.
 */
package com.solrano.base.account.bll;

import com.solrano.base.account.bean.CUser;
import com.solrano.base.config.BasePath;
import com.solrano.base.utils.UObjectIO;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BllAccount implements Serializable {
	private static final long serialVersionUID = 1719789481274757213L;
	public static final String PATH = BasePath.PACK_FILESDIR_PATH;
	private static final String FILENAME = "account.dat";
	private static final String ABSOLUTEPATH = PATH + FILENAME;
	private List<CUser> users = new LinkedList<CUser>();

	private static BllAccount bllAccount;

	/**
	 * Lazy and unsynchronized. The file read and the merge of the current user happen only on the
	 * first call.
	 */
	public static BllAccount getInstance() {
		if (bllAccount == null) {
			bllAccount = readFromFile();
			if (bllAccount == null) {
				bllAccount = new BllAccount();
			}

			// Guards a deserialized instance whose list came back null.
			if (bllAccount.users == null) {
				bllAccount.users = new LinkedList<CUser>();
			}
			Init();
		}
		return bllAccount;
	}

	public List<CUser> getAccount() {
		return users;
	}

	private static void Init() {
		CUser user = BllData.User;
		if (user!= null && !user.isEmpty()) {
			bllAccount.addUser(user);
		}
	}

	/**
	 * Drops every entry with the same id, or with an empty auth value, unless that entry's id is
	 * -1. An id of -1 is appended at the end, and any other id goes to the front. For example,
	 * [A(5), B(-1)] plus A'(5) becomes [A', B].
	 */
	public void addUser(CUser user) {
		if (user != null) {
			Iterator<CUser> iter = users.iterator();
			while (iter.hasNext()) {
				CUser ci = iter.next();
				if (ci.getUserid() == user.getUserid() || ci.isEmpty()) {
					if (ci.getUserid() != -1)
						iter.remove();
				}
			}
			if (user.getUserid() == -1)
				users.add(user);
			else
				users.add(0, user);
		}
	}

	public void remove(int index) {
		if (index <= users.size() - 1) {
             // Removing the account that is currently signed in also replaces the current user
             // with a blank CUser, without writing user.dat.
             if(BllData.User != null && BllData.User.getUserid()==users.get(index).getUserid())
            	       BllData.setUser(new CUser(), false);
			users.remove(index);
		}
	}

	/**
	 * Writes the singleton, not necessarily this instance.
	 */
	public synchronized void saveToFile() {
		if (bllAccount != null) {
			UObjectIO.saveObject(bllAccount, ABSOLUTEPATH);
		}
	}

	private static BllAccount readFromFile() {
		return (BllAccount) UObjectIO.readObject(ABSOLUTEPATH);
	}
}
