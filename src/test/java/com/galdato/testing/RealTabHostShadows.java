/*
 * Robolectric uses these only when a test lists them in its @Config shadows; each nested class
 * shadows the type named in its @Implements.
 */
package com.galdato.testing;

import android.app.ActivityGroup;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of these classes skip the framework code that starts a tab's activity.
 * These shadows, empty but for what every view's and activity's shadow does, replace them, so the real TabHost
 * and ActivityGroup code runs.
 */
public class RealTabHostShadows {
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * Extending ShadowActivity keeps the shadow behaviour every activity gets.
	 */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}
}
