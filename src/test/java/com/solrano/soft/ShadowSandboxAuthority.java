/*
 * Robolectric shadow that answers the platform's sandbox-activity check for every intent, so that
 * LocalActivityManager can start the tab host's child activities under test without needing any
 * state or call order.
 */
package com.solrano.soft;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-side stand-in for the host's missing part: Robolectric's package manager cannot answer the
 * platform's sandbox-activity check, which LocalActivityManager reaches when the tab host starts its
 * children. No activity here is a sandbox activity.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSandboxAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Returning false for every context and intent sends each child start down the ordinary,
		// non-sandbox activity path.
		return false;
	}
}
