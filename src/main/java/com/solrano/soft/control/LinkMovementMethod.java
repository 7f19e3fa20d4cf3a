package com.solrano.soft.control;

/**
 * The platform's link movement (links in the HTML description open when touched); getInstance is
 * the platform's.
 */
public class LinkMovementMethod extends android.text.method.LinkMovementMethod {
}
