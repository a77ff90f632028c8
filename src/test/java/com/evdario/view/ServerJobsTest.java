/*
 * Runs the content server script as a python3 child process on a free loopback port, points
 * ServerConfig at it, and checks what the screens fetch. The checks cover a book package saved
 * byte for byte and then opened, a word's records and audio played, a comic picture, and the
 * dialogs and prompts shown when a download fails. start() and stop() bracket every test: start
 * sets the static ServerConfig hosts and the Navigator context. stop kills the server, restores
 * the hosts saved in fields, and resets the player, the store and the Navigator statics, so no
 * test sees another's state.
 */
package com.evdario.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evdario.ads.AudioPlayer;
import com.evdario.ads.BookStore;
import com.evdario.ads.FileUtil;
import com.evdario.ads.Navigator;
import com.evdario.data.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import me.uubook.spoken8000.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** What comes from the content server (the stand-in stubs/server/server.py): a book package and a word's records and audio. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The path is relative to the working directory, so the tests must run from the project root,
	 * where the server script and its files lie.
	 */
	private static final File FILES = new File("stubs/server/files");
	/**
	 * These are read when the test instance is created, before start() overwrites them, so stop()
	 * can put them back.
	 */
	private final String defaultHost = ServerConfig.defaultHost, hostList = ServerConfig.hostList;
	private Process server;
	private Map map;

	@Before
	public void start() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port; the socket is closed again so the
		// server can bind that port.
		try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		server = new ProcessBuilder("python3", "stubs/server/server.py", "" + port, FILES.getPath())
				.redirectErrorStream(true).redirectOutput(tmp.newFile("server.log")).start();
		// Tries to connect every 100 ms until the server accepts; after about 100 tries the last
		// connection error is rethrown and the test fails in setup.
		for (int i = 0;; i++) {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
				break;
			} catch (IOException e) {
				if (i > 100)
					throw e;
				Thread.sleep(100);
			}
		}
		// Both the default host and the host list are set, so whichever one a download uses
		// reaches the local server.
		ServerConfig.defaultHost = ServerConfig.hostList = "127.0.0.1:" + port;
		// appContext is cleared before init, so no context from an earlier test remains.
		Navigator.appContext = null;
		Navigator.init(Robolectric.buildActivity(Activity.class).setup().get());
		map = Robolectric.buildActivity(Map.class).setup().get();
	}

	@After
	public void stop() {
		server.destroy();
		ServerConfig.defaultHost = defaultHost;
		ServerConfig.hostList = hostList;
		AudioPlayer.getInstance().reset();
		BookStore.closeStorage();
		Navigator.appContext = null;
		Navigator.chapters = null;
		Navigator.currentBook = null;
	}

	/**
	 * Sleeps 50 ms and idles the looper until the dialog's showing state matches; after 200 rounds
	 * it gives up without an error and leaves the check to the caller.
	 */
	static void idleUntil(Dialog dialog, boolean showing) throws InterruptedException {
		for (int i = 0; i < 200 && dialog.isShowing() != showing; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the looper until the newest dialog is a type. */
	private static Dialog newest(Class<?> type) throws InterruptedException {
		for (int i = 0; i < 200 && !type.isInstance(ShadowDialog.getLatestDialog()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(type.isInstance(ShadowDialog.getLatestDialog()));
		return ShadowDialog.getLatestDialog();
	}

	/** Taps the image of course-list row n (the image gets the row's position as id). */
	private View tapLesson(int n) {
		map.findViewById(R.id.bookButton2).performClick();
		ListView lessons = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dirList);
		// getView builds a fresh row for position n that is not attached to the list; the row is
		// returned so a later tap goes to the same image.
		View row = lessons.getAdapter().getView(n, null, lessons);
		row.findViewById(n).performClick();
		return row;
	}

	@Test
	public void bookNotOnTheDeviceDownloadsAndOpens() throws Exception {
		View row0 = tapLesson(0);
		Dialog download = newest(ServerRetryDownloadDialog.class);
		// Waits for the download dialog to close before the stored book is compared with the
		// server's copy.
		idleUntil(download, false);
		File book = new File(FileUtil.getDatabasePath(512));
		assertArrayEquals(Files.readAllBytes(new File(FILES, "book/u512.woo").toPath()), Files.readAllBytes(book.toPath()));
		// A second tap on the same image now finds the book and opens its reader.
		row0.findViewById(0).performClick();
		Activity reader = ScreensTest.open(ScreensTest.started(map));
		assertTrue(reader instanceof Chapter);
		assertNotNull(ScreensTest.withText(reader.getWindow().getDecorView(), "A: Hello, Mr. Smith."));
	}

	@Test
	public void wordRecordsAndAudioComeFromTheServerToWhereTheAppPlays() throws Exception {
		String mp3 = FileUtil.wordAudioFilePath("hello");
		// Robolectric's media player must have media info for a data source before it can prepare
		// it: 1000 ms long, with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Navigator.speakWord(map, "hello");
		Dialog practice = ShadowDialog.getLatestDialog();
		View sentences = practice.findViewById(R.id.woralSpinner);
		for (int i = 0; i < 200 && !sentences.isShown(); i++) {
			Thread.sleep(50);
			// idleFor moves the clock 100 ms each round, so delayed posts run as well.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
		assertTrue("the word's records arrived", sentences.isShown());
		// The word's audio is not on the device yet, so the play button below has to download it.
		assertFalse(new File(mp3).exists());
		practice.findViewById(R.id.woralIBtn).performClick();
		for (int i = 0; i < 200 && !AudioPlayer.getInstance().isPlaying(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(AudioPlayer.getInstance().isPlaying());
		// The played file must match the server's file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(FILES, "words/hello.mp3").toPath()), Files.readAllBytes(new File(mp3).toPath()));
	}

	@Test
	public void failedBookDownloadAsksAgainOnTheNextTap() throws Exception {
		// A socket that is bound and then closed leaves a port with no listener, so every request
		// to it fails.
		try (ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			ServerConfig.defaultHost = ServerConfig.hostList = "127.0.0.1:" + closed.getLocalPort(); // no server once closed
		}
		BookStore.deleteBook(map, 512); // the store outlives a test
		View row0 = tapLesson(0);
		// Closing the retry dialog abandons the download.
		newest(ServerRetryDownloadDialog.class).findViewById(R.id.downloadCloseBtn).performClick();
		row0.findViewById(0).performClick();
		AlertDialog ask = (AlertDialog) newest(AlertDialog.class);
		assertTrue(ask.isShowing());
		// On the second tap the screen asks whether to download, in an AlertDialog showing the
		// msg_needdownload text.
		assertNotNull(ScreensTest.withText(ask.getWindow().getDecorView(), map.getString(R.string.msg_needdownload)));
	}

	@Test
	public void comicPictureFillsTheWidth() throws Exception {
		Navigator.showComicReader(map, "wolib=comic/puppy.json");
		ImageView picture = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.kaChapterIV);
		// Waits up to 100 rounds, 100 ms of clock each, until layout gives the picture a height.
		for (int i = 0; i < 100 && picture.getHeight() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
		assertTrue(picture.getHeight() > 0);
		assertEquals(((View) picture.getParent()).getWidth(), picture.getWidth());
	}

	@Test
	public void failedDownloadsCloseTheirDialogAndSaySo() throws Exception {
		// The server has no file at this path, so every download here ends in an error.
		String missing = "http://" + ServerConfig.defaultHost + "/audio/missing.mp3";
		Dialog[] downloads = { new DownloadDialog(map, missing, tmp.getRoot() + "/a.mp3"),
				new ServerRetryDownloadDialog(map, "Missing", missing, tmp.getRoot() + "/b.mp3"),
				new MultiFileDownloadDialog(map, new JSONObject("{wodir:'missing',wosize:10,wolib:[{womp3:'a.mp3',wosize:10}]}")) };
		for (Dialog download : downloads) {
			// Toasts are cleared so that each round reads only its own message.
			ShadowToast.reset();
			download.show();
			idleUntil(download, false);
			assertFalse(download.isShowing());
			assertEquals("下载出现错误，请重试。", ShadowToast.getTextOfLatestToast());
		}
	}
}
