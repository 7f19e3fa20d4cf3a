package com.solrano.base.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URegex {

	/**
	 * 第一个匹配的文本
	 */
	public static String Match(String input, String regex) {
		Matcher m = Pattern.compile(regex).matcher(input);
		m.find();
		return m.group();
	}
}
