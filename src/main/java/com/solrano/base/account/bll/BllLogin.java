/*
 * Posts login, registration and password-change forms and parses the XML reply into this object's
 * CUser through startTag. Each call passes a fresh instance to BllObject.Post. Post fills that
 * same instance and returns it, or returns null when the result check fails. Either way the caller
 * gets the filled instance, including its error state. On success the parsed user becomes
 * BllData's current user.
 */
package com.solrano.base.account.bll;

import android.content.Context;

import com.solrano.base.account.bean.CUser;
import com.solrano.base.bll.BllObject;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.net.UHttp;

import java.io.Serializable;

public class BllLogin extends BllXmlPull implements Serializable {

	private static final long serialVersionUID = 5202493800968709817L;
	/**
	 * Filled field by field by startTag while the reply is parsed.
	 */
	public CUser user = new CUser();

	
	public final static String URL_LOGIN = "https://app.example/client/login.aspx";
	public final static String URL_REGESTOR = "https://app.example/client/register.aspx";
	public final static String URL_MODYFY = "https://app.example/client/setpassword.aspx";

	public static BllLogin Login(Context context, String account, String pwd,
			boolean isSave) {
		String params = "account=" + UHttp.UrlEncode(account) + "&pwd=" + UHttp.UrlEncode(pwd);
		BllLogin bllobj = new BllLogin();
		BllXmlPull obj = BllObject.Post(bllobj, context, URL_LOGIN, params, null);
		if (obj != null) {
			bllobj = (BllLogin) obj;
		}
		// Runs even after a failed post. The typed credentials are copied into the user, but
		// setUser is called only on success.
		bllobj.saveAccount(bllobj, account, pwd, isSave);
		return bllobj;
	}

	public static BllLogin regester(Context context, String account, String pwd) {
		BllLogin bllobj = new BllLogin();
		String params = String.format("account=%s&pwd=%s", UHttp.UrlEncode(account),
				UHttp.UrlEncode(pwd));
		BllXmlPull obj = BllObject.Post(bllobj, context, URL_REGESTOR, params, null);
		if (obj != null) {
			bllobj = (BllLogin) obj;
		}
		// Registration sets the current user in memory only and never writes user.dat.
		bllobj.saveAccount(bllobj,account, pwd, false);
		return bllobj;
	}

	public static BllLogin modyfyPsw(Context context, String oldPsw, String newPsw) {
		BllLogin bllobj = new BllLogin();
		String params = String.format("pwd=%s&newpwd=%s", UHttp.UrlEncode(oldPsw), UHttp.UrlEncode(newPsw));
		BllLogin bll = (BllLogin) BllObject.Post(bllobj, context, URL_MODYFY, params,
				null);
		if(bll!=null){
		  // On success the saved user.dat, which still holds the old password, is deleted. The
		  // in-memory user is kept.
		  if(bll.mResult.isSucceed())
		            BllData.delSaveUser();
		  bllobj = bll;
		}
		return bllobj;
	}

	/**
	 * The typed account overwrites any email parsed from the reply, and the plain password is
	 * stored on the user object.
	 */
	void saveAccount(BllLogin bll,String account, String pwd, boolean isSave) {
		if (bll != null && bll.user != null) {
			bll.user.setUserpwd(pwd);
			bll.user.setEmail(account);
			if (bll.mResult.isSucceed()) {
				BllData.setUser(bll.user, isSave);
			}
		}
	}

	@Override
	public void startTag(String tag) throws Exception {
		// Each profile tag sets one user field, with userid read as an int. Unrecognised tags fall
		// through to the base parser, which handles resultinfo and page.
		if (tag.equals("userid")) {
			user.setUserid(getTextInt());
		} else if ("usernick".equals(tag)) {
			user.setNick(getText());
		} else if ("auth".equals(tag)) {
			user.setLxt(getText());
		} else if ("headimgs".equals(tag)) {
			user.setIconUrl(getText());
		} else if ("email".equals(tag)) {
			user.setEmail(getText());
		} else if ("lastlogintime".equals(tag)) {
			user.setLastLogin(getText());
		} else if ("regtype".equals(tag)) {
			user.setRegType(getText());
		} else if ("remark".equals(tag)) {
			user.setSign(getText());
		} else if ("birthday".equals(tag)) {
			user.setBrith(getText());
		} else if ("phone".equals(tag)) {
			user.setPhone(getText());
		} else if ("qq".equals(tag)) {
			user.setQQ(getText());
		} else if ("msn".equals(tag)) {
			user.setMSN(getText());
		} else {
			super.startTag(tag);
		}
	}

	@Override
	public boolean isEmpty() {
		return false;
	}
}
