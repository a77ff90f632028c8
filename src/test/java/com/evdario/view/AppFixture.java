/*
 * Base for screen tests. setUp clears appContext so that Navigator.init runs against a fresh
 * activity, and then builds Map. tearDown closes storage and clears appContext, chapters and
 * dialogState, because these are static and would otherwise carry into the next test.
 */
package com.evdario.view;

import android.app.Activity;

import com.evdario.ads.BookStore;
import com.evdario.ads.Navigator;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** Test helper: the app started as Cover starts it (Navigator.init), then Map; the shared state is reset after each test. */
public abstract class AppFixture {
	protected Map map;

	@Before
	public void setUp() {
		Navigator.appContext = null;
		Navigator.init(Robolectric.buildActivity(Activity.class).setup().get());
		map = Robolectric.buildActivity(Map.class).setup().get();
	}

	@After
	public void tearDown() {
		BookStore.closeStorage();
		Navigator.appContext = null;
		Navigator.chapters = null;
		Navigator.dialogState = 0;
	}
}
