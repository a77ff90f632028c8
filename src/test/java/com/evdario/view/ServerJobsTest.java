package com.evdario.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.shadows.util.DataSource;

/** What comes from the content server (the stand-in stubs/server/server.py): a book package and a word's records and audio. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private static final File FILES = new File("stubs/server/files");
	private final String defaultHost = ServerConfig.defaultHost, hostList = ServerConfig.hostList;
	private Process server;
	private Map map;

	@Before
	public void start() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		server = new ProcessBuilder("python3", "stubs/server/server.py", "" + port, FILES.getPath())
				.redirectErrorStream(true).redirectOutput(tmp.newFile("server.log")).start();
		for (int i = 0;; i++) {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
				break;
			} catch (IOException e) {
				if (i > 100)
					throw e;
				Thread.sleep(100);
			}
		}
		ServerConfig.defaultHost = ServerConfig.hostList = "127.0.0.1:" + port;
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
	}

	static void idleUntil(Dialog dialog, boolean showing) throws InterruptedException {
		for (int i = 0; i < 200 && dialog.isShowing() != showing; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void bookNotOnTheDeviceDownloadsAndOpens() throws Exception {
		map.findViewById(R.id.bookButton2).performClick();
		ListView lessons = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dirList);
		View row0 = lessons.getAdapter().getView(0, null, lessons);
		row0.findViewById(0).performClick(); // its image, given the row's position as id
		Dialog download = null;
		for (int i = 0; i < 200 && !(download instanceof ServerRetryDownloadDialog); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			download = ShadowDialog.getLatestDialog();
		}
		assertTrue(download instanceof ServerRetryDownloadDialog);
		idleUntil(download, false);
		File book = new File(FileUtil.getDatabasePath(512));
		assertArrayEquals(Files.readAllBytes(new File(FILES, "book/u512.woo").toPath()), Files.readAllBytes(book.toPath()));
		row0.findViewById(0).performClick();
		Activity reader = ScreensTest.open(ScreensTest.started(map));
		assertTrue(reader instanceof Chapter);
		assertNotNull(ScreensTest.withText(reader.getWindow().getDecorView(), "A: Hello, Mr. Smith."));
	}

	@Test
	public void wordRecordsAndAudioComeFromTheServerToWhereTheAppPlays() throws Exception {
		String mp3 = FileUtil.wordAudioFilePath("hello");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Navigator.lookupWord(map, "hello");
		Dialog practice = ShadowDialog.getLatestDialog();
		View sentences = practice.findViewById(R.id.woralSpinner);
		for (int i = 0; i < 200 && !sentences.isShown(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
		assertTrue("the word's records arrived", sentences.isShown());
		assertFalse(new File(mp3).exists());
		practice.findViewById(R.id.woralIBtn).performClick();
		for (int i = 0; i < 200 && !AudioPlayer.getInstance().isPlaying(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(AudioPlayer.getInstance().isPlaying());
		assertArrayEquals(Files.readAllBytes(new File(FILES, "words/hello.mp3").toPath()), Files.readAllBytes(new File(mp3).toPath()));
	}
}
