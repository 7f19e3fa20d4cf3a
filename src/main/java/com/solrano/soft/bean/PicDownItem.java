package com.solrano.soft.bean;

import java.io.Serializable;

/**
 * landSpace is true only when the ishor tag holds exactly 1.
 */
public class PicDownItem implements Serializable{
	
	private static final long serialVersionUID = 2785099449545909269L;
	
	/**
	 * prev pic url
	 */
	public String preUrl;
	
	/**
	 * actual pic url
	 */
	public String actUrl;
	
	/**
	 * width bigger than height
	 */
	public boolean landSpace;

}
