/*
 * Serializable wallpaper record holding a parent id and its own id, a name, image URLs for several
 * sizes, a count, a download URL and size text.
 */
package com.solrano.soft.bean;

import java.io.Serializable;

public class WallPaper implements Serializable{
	private static final long serialVersionUID = -7784318446806039593L;

	public int myPid;
	
	public int myId;

	public String myName;

	public String myMinImg;

	public String myMideumImg;

	public String myActImg;

	public String myLargeImg;

	public int myCount;

	public String myLoadUrl;

	public String mySize;
}
