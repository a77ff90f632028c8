/*
 * Drives the app's first activity, Cover, against a Loopback server that answers the update check,
 * and follows the intents it starts through VideoAdActivity to Map. consent() serves an update
 * reply with the version code the test picks, builds Cover, expects a PrivacyDialog as the newest
 * dialog and closes it. started() then yields the intent an activity started. Static state is
 * reset around each test: Navigator.appContext before and after, and the server and BookStore
 * storage after.
 */
package me.uubook.spoken8000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.evdario.view.ScreensTest.started;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.evdario.ads.BookStore;
import com.evdario.ads.Loopback;
import com.evdario.ads.Navigator;
import com.evdario.ads.NetUtil;
import com.evdario.module.VideoAdActivity;
import com.evdario.view.Map;
import com.evdario.view.PrivacyDialog;
import com.evdario.view.UpdateDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start: consent, update check, reward video and Map, following each started activity. */
@RunWith(RobolectricTestRunner.class)
public class CoverTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Loopback server;

	@Before
	public void start() throws Exception {
		// appContext is static, so a context left by an earlier test would otherwise be seen here.
		Navigator.appContext = null;
		server = new Loopback(tmp.newFolder("www")).pointApp();
	}

	@After
	public void stop() {
		server.close();
		BookStore.closeStorage();
		Navigator.appContext = null;
	}

	private Cover consent(int versionCode) throws Exception {
		// A versionCode equal to the installed one offers nothing new. One higher makes Cover show
		// an UpdateDialog, as the second test expects.
		server.put(NetUtil.UPDATE_PATH, "{\"versionCode\":" + versionCode + ",\"newVersion\":\"9.0\",\"updateInfo\":\"x\"}");
		Cover cover = Robolectric.buildActivity(Cover.class).setup().get();
		Dialog privacy = ShadowDialog.getLatestDialog();
		assertTrue(privacy instanceof PrivacyDialog);
		privacy.findViewById(R.id.privacyCloseBtn).performClick();
		return cover;
	}

	@Test
	public void firstRunGoesFromConsentThroughRewardVideoToMap() throws Exception {
		Cover cover = consent(Navigator.getVersionCode(RuntimeEnvironment.getApplication()));
		Intent next = started(cover);
		// Exactly one request has reached the server by the time the video is started.
		assertEquals(1, server.requests.get());
		assertEquals(VideoAdActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(cover.isFinishing());
		Activity video = Robolectric.buildActivity(VideoAdActivity.class, next).setup().get();
		video.findViewById(R.id.buttonClose).performClick();
		next = started(video);
		assertEquals(Map.class.getName(), next.getComponent().getClassName());
		Map map = Robolectric.buildActivity(Map.class, next).setup().get();
		assertTrue(map.findViewById(R.id.bookButton4).isShown());
	}

	@Test
	public void closedUpdateOfferCarriesOnToMapWhenTheRewardWasSeenToday() throws Exception {
		// A reward-video time of now under PREF_TODAY makes the video count as seen today, so
		// closing the offer must lead straight to Map.
		RuntimeEnvironment.getApplication().getSharedPreferences("PREF_TODAY", 0).edit()
				.putLong("PREF_TODAY_VIDEO", System.currentTimeMillis()).commit();
		Cover cover = consent(Navigator.getVersionCode(RuntimeEnvironment.getApplication()) + 1);
		// The offer appears only later. This polls up to 200 times, 50 ms apart (about 10 s),
		// idling the main looper each time so that posted work runs.
		for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof UpdateDialog); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer instanceof UpdateDialog);
		// While the offer is open, Cover has started nothing yet.
		assertNull(shadowOf(cover).getNextStartedActivity());
		offer.findViewById(R.id.upCloseBtn).performClick();
		assertEquals(Map.class.getName(), started(cover).getComponent().getClassName());
	}
}
