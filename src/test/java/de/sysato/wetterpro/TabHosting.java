/*
 * Makes Robolectric run the real TabHost, TabSpec and TabActivity code by registering shadows for
 * them with no methods of their own, and replaces LocalActivityManager, which TabHost uses for
 * intent content, with one that builds each tab's activity through an ActivityController.
 * Subclasses get the shadows through the inherited @Config. TabHost calls startActivity on each
 * tab change; the shadow keeps the controllers by tab id and the current one, so
 * getCurrentActivity and getActivity answer from the same map.
 */
package de.sysato.wetterpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of tab hosting that Android does and Robolectric lacks: the
 * framework's own TabHost, TabSpec and TabActivity code runs, and the LocalActivityManager creates,
 * pauses and resumes the activity of each tab. Tests and the start extend this class to get it.
 */
@Config(shadows = {TabHosting.TabHostShadow.class, TabHosting.TabSpecShadow.class,
		TabHosting.TabActivityShadow.class, TabHosting.LocalActivityManagerShadow.class})
public abstract class TabHosting {

	// With no @Implementation methods the framework's own methods run; the class only takes the
	// place of Robolectric's default shadow.
	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivityGroup {
	}

	@Implements(LocalActivityManager.class)
	public static class LocalActivityManagerShadow {
		@RealObject LocalActivityManager realObject;
		/**
		 * One controller per tab id, kept for the whole run; current is the child last started.
		 */
		private final Map<String, ActivityController<? extends Activity>> children = new HashMap<>();
		private ActivityController<? extends Activity> current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> child = children.get(id);
			if (current != null && current != child) {
				current.pause();
			}
			if (child == null) {
				// The intent must name its activity class; a ClassNotFoundException is thrown to
				// the caller.
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				child = Robolectric.buildActivity(cls, intent);
				// The TabActivity that owns this manager becomes the child's parent, so the
				// child's getParent() returns the tab host's activity.
				Activity parent = ReflectionHelpers.getField(realObject, "mParent");
				shadowOf(child.get()).setParent(parent);
				// create, start, postCreate and resume, the steps Android runs for a new activity.
				child.create().start().postCreate(null).resume();
				children.put(id, child);
			} else if (child != current) {
				child.resume();
			}
			current = child;
			return child.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : current.get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> child = children.get(id);
			return child == null ? null : child.get();
		}
	}
}
