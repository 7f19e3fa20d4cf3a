/*
 * Holds the name, package, version and size strings of a downloadable item, built on Item. The
 * no-argument and one-argument constructors chain down to the four-argument one and fill the
 * omitted fields with empty strings; no constructor sets mEName.
 */
package com.solrano.soft.bean;

public class BaseSoft extends Item {

	private static final long serialVersionUID = 307071078277682692L;
	/**
	 * name
	 */
	public String mName;
	/**
	 * e name
	 */
	public String mEName;
	/**
	 * package
	 */
	public String mPackage;
	/**
	 * version
	 */
	public String mVersion;
	/**
	 * size
	 */
	public String mSize;

	public BaseSoft() {
		this("");
	}
	
	public BaseSoft(String name){
		this(name, "","","");
	}
	
	public BaseSoft(String name, String pkg, String version, String size) {
		super();
		mName = name;
		mPackage = pkg;
		mVersion = version;
		mSize = size;
	}

	public String getName() {
		return mName;
	}
	
	public String getPkg() {
		return mPackage;
	}
	
	public String getVersion(){
		return mVersion;
	}
	
	public String getSize(){
		return mSize;
	}
}
