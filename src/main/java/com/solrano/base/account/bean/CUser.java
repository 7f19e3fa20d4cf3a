/*
 * Serializable bean holding one account's profile, filled field by field by the login reply parser
 * and stored on disk both as the current user and inside the saved-account list. Apart from plain
 * getters and setters, only isEmpty holds logic, and the account list uses it to drop entries
 * without a usable auth value.
 */
package com.solrano.base.account.bean;

import java.io.Serializable;

public class CUser implements Serializable {

	/**
	 * A fixed serialVersionUID lets objects written earlier to the user and account files still
	 * deserialize after this class changes.
	 */
	private static final long serialVersionUID = 2928148941957157602L;
	/**
	 * Defaults to 0. The account list gives the id -1 special handling.
	 */
	private int mId = 0;
	private String mEmail = "";
	private String mNick;
	private String mUserpwd = "";
	/**
	 * Starts as an empty string, so getLxt is non-null unless a caller sets null. BllData.IsLogin
	 * calls length() on it directly.
	 */
	private String mLxt = "";
	private String mIconUrl;
	private String mLastLogin;
	private String mRegType;
	private String mSign;
	private String mBrith;
	private String mPhone;
	private String mQQ;
	private String mMSN;

	public String getNick() {
		return mNick;
	}

	public void setNick(String nick) {
		this.mNick = nick;
	}

	public void setUserid(int uid) {
		mId = uid;
	}

	public int getUserid() {
		return mId;
	}

	public void setUserpwd(String pwd) {
		this.mUserpwd = pwd;
	}

	public String getUserpwd() {
		return mUserpwd;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		this.mEmail = email;
	}

	public void setLxt(String mlxt) {
		mLxt = mlxt;
	}

	public String getLxt() {
		return mLxt;
	}

	/**
	 * True only when Lxt is non-null and shorter than 10 characters, so a null Lxt counts as not
	 * empty. For example, the default "" gives true, while a 20-character auth value gives false.
	 */
	public boolean isEmpty() {
		return mLxt != null && mLxt.length() < 10;
	}
    
	public String getIconUrl() {
		return mIconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.mIconUrl = iconUrl;
	}

	public String getLastLogin() {
		return mLastLogin;
	}

	public void setLastLogin(String lastLogin) {
		this.mLastLogin = lastLogin;
	}

	public String getRegType() {
		return mRegType;
	}

	public void setRegType(String regType) {
		this.mRegType = regType;
	}

	public String getSign() {
		return mSign;
	}

	public void setSign(String sign) {
		this.mSign = sign;
	}

	public String getBrith() {
		return mBrith;
	}

	public void setBrith(String brith) {
		this.mBrith = brith;
	}

	public String getPhone() {
		return mPhone;
	}

	public void setPhone(String phone) {
		this.mPhone = phone;
	}

	public String getQQ() {
		return mQQ;
	}

	public void setQQ(String qQ) {
		mQQ = qQ;
	}

	public String getMSN() {
		return mMSN;
	}

	public void setMSN(String mSN) {
		mMSN = mSN;
	}
}
