/*
 * Serializable theme record: id, name, count, myRead value, icon, description and time.
 */
package com.solrano.soft.bean;

import java.io.Serializable;

public class Theme implements Serializable {
	private static final long serialVersionUID = 3128007137552726411L;

	public int myId;

	public String myName;

	public int myCount;

	public int myRead;

	public String myIcon;

	public String myDesc;

	public String myTime;
}
