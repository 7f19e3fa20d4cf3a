/*
 * BaseSoft subtype that adds no fields or behaviour.
 */
package com.solrano.soft.bean;

public class SoftUpdate extends BaseSoft {

	private static final long serialVersionUID = 6211247296181640241L;

}
