/*
 * Drives the House screen's server-backed jobs in Robolectric against a Loopback server whose web
 * root is a fresh temporary folder. Each test first puts the server's answers, then starts a job
 * either by handing a link to the page's WebViewClient or by calling the page's jstool object
 * directly. It then pumps the main looper until the resulting screen, dialog or started activity
 * can be checked. Setup clears the static Navigator state before init and opens House from a new
 * Map, and teardown closes the server and the book store so no test sees another's files or
 * storage.
 */
package com.evdario.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.VideoView;

import com.evdario.ads.AudioPlayer;
import com.evdario.ads.BookStore;
import com.evdario.ads.FileUtil;
import com.evdario.ads.Loopback;
import com.evdario.ads.Navigator;
import com.evdario.ads.NetUtil;
import com.evdario.bean.JsAgent;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;

import me.uubook.spoken8000.R;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** What the House page's keys and script start from the content server: resource packs (mp3down), the update (update), a video. */
@RunWith(RobolectricTestRunner.class)
public class HouseJobsTest {
	/**
	 * Each test gets a new folder as the server's root, so files one test puts are gone in the
	 * next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Loopback server;
	private House house;

	@Before
	public void start() throws Exception {
		server = new Loopback(tmp.newFolder("www")).pointApp();
		// appContext is static and outlives a test, so it is set to null here and in stop so that
		// each test's init starts from null.
		Navigator.appContext = null;
		Navigator.init(Robolectric.buildActivity(Activity.class).setup().get());
		Map map = Robolectric.buildActivity(Map.class).setup().get();
		// The click starts House from Map; ScreensTest.started and open turn that start into the
		// House activity the tests drive.
		map.findViewById(R.id.houseButton).performClick();
		house = (House) ScreensTest.open(ScreensTest.started(map));
	}

	@After
	public void stop() {
		server.close();
		BookStore.closeStorage();
		Navigator.appContext = null;
	}

	/** Follows a link of the House page to the key, as a tap on it would. */
	private void key(String name) {
		WebView web = (WebView) house.findViewById(R.id.houseWebView);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/" + name);
	}

	/** The object the House page's script calls jstool. */
	private JsAgent script() {
		// The interface is looked up under the name the page's script uses, and the cast fails if
		// House registered an object of another type.
		return (JsAgent) shadowOf((WebView) house.findViewById(R.id.houseWebView)).getJavascriptInterface("jstool");
	}

	@Test
	public void resourcePackListedByTheServerDownloadsItsFiles() throws Exception {
		// The listing names one pack, "Oral basics" in directory "oral" with size 6, made of two
		// 3-byte files served just below; the row joins title and size as "Oral basics [6bytes]".
		server.put("patch.json", "{\"evdario\":[{\"wobook\":\"Oral basics\",\"wodir\":\"oral\",\"wosize\":6,"
				+ "\"wolib\":[{\"womp3\":\"01.mp3\",\"wosize\":3},{\"womp3\":\"02.mp3\",\"wosize\":3}]}]}");
		server.put("download/oral/01.mp3", "one");
		server.put("download/oral/02.mp3", "two");
		key("mp3down");
		Activity packs = ScreensTest.open(ScreensTest.started(house));
		View hint = null;
		// The pack list arrives off the main thread, so the loop sleeps and drains the looper up
		// to 200 times (about 10 s) until the hint shows; if it never does, hint stays null and
		// the next line throws.
		for (int i = 0; i < 200 && hint == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			hint = ScreensTest.withText(packs.getWindow().getDecorView(), "点击资源包");
		}
		// The list is taken by position, as the child at index 1 of the hint's parent.
		ListView list = (ListView) ((ViewGroup) hint.getParent()).getChildAt(1);
		assertEquals(1, list.getCount());
		assertEquals("Oral basics [6bytes]", list.getItemAtPosition(0));
		list.performItemClick(null, 0, 0);
		Dialog download = ShadowDialog.getLatestDialog();
		assertTrue(download instanceof MultiFileDownloadDialog);
		// Waits until the download dialog stops showing before the toast and the written files are
		// checked.
		ServerJobsTest.idleUntil(download, false);
		assertEquals("下载已经完成，请继续使用。", ShadowToast.getTextOfLatestToast());
		// Each file lands in the pack's wodir under FileUtil.getSubDir and holds exactly the body
		// the server put.
		assertEquals("one", new String(Files.readAllBytes(new File(FileUtil.getSubDir("oral"), "01.mp3").toPath())));
		assertEquals("two", new String(Files.readAllBytes(new File(FileUtil.getSubDir("oral"), "02.mp3").toPath())));
	}

	@Test
	public void updateDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
		// The offered versionCode is one above the installed one so the update counts as newer,
		// and its url points back at this server.
		int next = Navigator.getVersionCode(house) + 1;
		server.put(NetUtil.UPDATE_PATH, "{\"versionCode\":" + next + ",\"newVersion\":\"9.0\",\"updateInfo\":\"x\","
				+ "\"url\":\"http://" + server.host() + "/update/new.apk\"}");
		server.put("update/new.apk", "APK");
		// The shadow package manager is told installs may be requested, so the download goes on to
		// the installer.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
		// Handing the APK over quits the app (Navigator.release), which releases and drops the process-wide MediaPlayer for good; later tests get it back.
		Field player = AudioPlayer.class.getDeclaredField("player");
		// The real player is kept and a throwaway MediaPlayer put in its place for the release to
		// hit; finally puts the kept one back even if an assertion fails.
		player.setAccessible(true);
		Object kept = player.get(AudioPlayer.getInstance());
		player.set(AudioPlayer.getInstance(), new MediaPlayer());
		try {
			key("update");
			Dialog offer = ShadowDialog.getLatestDialog();
			assertTrue(offer instanceof UpdateDialog);
			View update = offer.findViewById(R.id.updateBtn);
			// The update button shows only after the dialog's own check; each pass advances the
			// looper clock by 100 ms, for at most 200 passes.
			for (int i = 0; i < 200 && !update.isShown(); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			update.performClick();
			ServerJobsTest.idleUntil(offer, false);
			// The hand-over is seen as the next activity the application started: an ACTION_VIEW
			// carrying the APK MIME type.
			Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			Uri apk = install.getData();
			// The Uri is read back through the content resolver, and its first token must be the
			// body the server served.
			try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(apk)) {
				assertEquals("APK", new Scanner(in, "UTF-8").next());
			}
		} finally {
			player.set(AudioPlayer.getInstance(), kept);
		}
	}

	@Test
	public void videoViewerPlaysTheUrlGiven() throws Exception {
		server.put("video/clip.mp4", "MP4");
		String clip = "http://" + server.host() + "/video/clip.mp4";
		// Calls openVideoViewer as the page's script would, with a clip URL on the local server.
		script().openVideoViewer(clip);
		Activity viewer = ScreensTest.open(ScreensTest.started(house));
		ShadowVideoView video = shadowOf((VideoView) viewer.findViewById(R.id.videoVV));
		assertEquals(clip, video.getVideoURIString());
		// START shows that the viewer both took the given URI and started playing it.
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}
}
