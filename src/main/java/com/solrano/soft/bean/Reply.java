/*
 * Plain fields of one reply: author, text, time, version, score and floor.
 */
package com.solrano.soft.bean;

public class Reply {
	public int rlyId;
	public int userId;
	public String userNick;
	public String content;
	public String rTime;
	public String rVersion;
	public int score;
	public String floor;
}
