/*
 * Serializable search keyword paired with its frequency; the no-argument constructor gives an
 * empty key with frequency zero.
 */
package com.solrano.soft.bean;

import java.io.Serializable;

public class HotKey implements Serializable{
	private static final long serialVersionUID = 5628442182597703473L;
	public String	myKey;
	public int		myFrequency;
	
	public HotKey(){
		this("",0);
	}
	
	public HotKey(String key, int fre){
		myKey = key;
		myFrequency = fre;
	}
}
