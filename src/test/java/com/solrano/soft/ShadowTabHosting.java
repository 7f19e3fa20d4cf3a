/*
 * Robolectric shadows that, registered together, let a TabHost of child activities run as it does
 * on a device. Host and Spec replace Robolectric's recording shadows with empty ones so the
 * platform's own TabHost and TabSpec code runs. Child reads the parent from the activity's mParent
 * field and passes finish through that parent. Group gives ActivityGroup the same behaviour.
 */
package com.solrano.soft;

import android.app.Activity;
import android.app.ActivityGroup;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test-side stand-ins for the parts of the host (Robolectric) that a tab host of child activities
 * needs; the app's code stays as it is. Register Host, Spec, Child and Group with @Config(shadows = ...).
 */
public class ShadowTabHosting {

	/**
	 * Robolectric's TabHost shadow only records the tab specs and never starts a tab's content; this
	 * empty shadow in its place lets the platform's TabHost (and its TabSpec, below) run.
	 */
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	/**
	 * An empty shadow for TabSpec, so the real spec code runs when the platform's TabHost builds
	 * and starts a tab's content.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	/**
	 * Robolectric's activity shadow answers getParent() from a field of its own (null for a child)
	 * and its finish() does not reach the parent. As on a device, a child's parent is the activity
	 * that started it, and a child's finish() is handed to the parent's finishFromChild().
	 */
	@Implements(Activity.class)
	public static class Child extends ShadowActivity {
		@RealObject
		Activity mReal;

		@Implementation
		protected Activity getParent() {
			// Reading mParent by reflection gives the activity the platform attached as parent, or
			// null for a top-level screen.
			return ReflectionHelpers.getField(mReal, "mParent");
		}

		@Implementation
		protected void finish() {
			// With a parent, the parent's finishFromChild decides what happens to the child; a
			// top-level screen falls back to Robolectric's own finish.
			if (getParent() != null)
				getParent().finishFromChild(mReal);
			else
				super.finish();
		}
	}

	/** The parent itself: as on a device, its current activity is that of its LocalActivityManager. */
	@Implements(ActivityGroup.class)
	public static class Group extends Child {
	}
}
