/*
 * Keeps one static list of weak references, shared by every caller. register prunes cleared
 * entries before adding a new one, and finishAll empties the list and finishes each screen still
 * alive.
 */
package com.evdario.ads;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Keeps the screens that registered themselves in onCreate, so that exit can finish them all. The
 * references are weak, so a destroyed screen is not kept alive.
 */
public class ActivityHelper {

	private static final ArrayList<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

	public static synchronized void register(Activity activity) {
		// Walks backwards so that remove(i) does not shift the entries that are still to be
		// checked.
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (activities.get(i).get() == null)
				activities.remove(i);
		}
		activities.add(new WeakReference<Activity>(activity));
	}

	public static void finishAll() {
		ArrayList<WeakReference<Activity>> list;
		synchronized (ActivityHelper.class) {
			// Copies and clears the list under the lock, then finishes the screens after the lock
			// is released.
			list = new ArrayList<WeakReference<Activity>>(activities);
			activities.clear();
		}
		for (WeakReference<Activity> ref : list) {
			Activity a = ref.get();
			if (a != null && !a.isFinishing())
				a.finish();
		}
	}
}
