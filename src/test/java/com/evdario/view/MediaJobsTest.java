package com.evdario.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evdario.ads.AudioPlayer;
import com.evdario.ads.BookStore;
import com.evdario.ads.BookWordService;
import com.evdario.ads.FileUtil;
import com.evdario.ads.Loopback;
import com.evdario.ads.Navigator;
import com.evdario.bean.JsAgent;
import com.evdario.data.ServerConfig;

import java.io.File;
import java.time.Duration;

import me.uubook.spoken8000.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the guide books' pages start with the content server's wolib= resources: a lesson, the dialogue player, pictures. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
	private Loopback server;

	@Before
	public void start() throws Exception {
		server = new Loopback(new File("stubs/server/files")).pointApp();
		Navigator.appContext = null;
		Navigator.init(Robolectric.buildActivity(Activity.class).setup().get());
		AudioPlayer.getInstance().reset(); // a course link stops the player instead when it is playing
	}

	@After
	public void stop() {
		server.close();
		AudioPlayer.getInstance().reset();
		BookStore.closeStorage();
		Navigator.appContext = null;
		Navigator.chapters = null;
	}

	/** Opens a bundled guide book as Map does and returns the object its pages' script calls jstool. */
	private static JsAgent guide(long bookId) throws Exception {
		Map map = Robolectric.buildActivity(Map.class).setup().get();
		Navigator.openBookByType(map, BookWordService.findBookById(bookId));
		Activity weber = ScreensTest.open(ScreensTest.started(map));
		return (JsAgent) shadowOf((WebView) weber.findViewById(R.id.weberView)).getJavascriptInterface("jstool");
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void lessonListsItsSentencesAndPlaysItsAudio() throws Exception {
		String mp3 = ServerConfig.storagePath + "greetings.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(12000, 0));
		guide(23061).openCourse("wolib=lesson/greetings.json");
		Dialog lesson = ShadowDialog.getLatestDialog();
		assertTrue(lesson instanceof LessonDialog2);
		idle(100);
		ListView rows = (ListView) lesson.findViewById(R.id.lessonListView);
		assertEquals(6, rows.getCount());
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("I'm fine, thank you. And you?", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("我很好，谢谢。你呢？", ((TextView) row.findViewById(R.id.info)).getText().toString());
		assertTrue(AudioPlayer.getInstance().isPlaying());
	}

	@Test
	public void dialoguePlayerWaitsOnTheChosenRolesLines() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileUtil.getCacheDir() + "evdario_cache.mp3"),
				new ShadowMediaPlayer.MediaInfo(12000, 0));
		guide(23060).openChapterList("wolib=play/greetings-book.json");
		Dialog setup = ShadowDialog.getLatestDialog();
		int[] choices = { R.id.mideoModelActor, R.id.mideoNextAuto, R.id.mideoActorB, R.id.mideoRecNo, R.id.mideoSec1 };
		for (int id : choices)
			((RadioGroup) setup.findViewById(id).getParent()).check(id);
		setup.findViewById(R.id.mideoStartBtn).performClick();
		Dialog player = ShadowDialog.getLatestDialog();
		assertTrue(player instanceof MideoDialog);
		TextView en = (TextView) ((ViewGroup) player.findViewById(R.id.mideoEnLL)).getChildAt(0);
		TextView hint = (TextView) player.findViewById(R.id.hintDTV);
		assertEquals("Good morning, Tom. How are you?", en.getText().toString());
		assertEquals("早上好，汤姆。你好吗？", ((TextView) player.findViewById(R.id.cnDTV)).getText().toString());
		idle(2000); // the next line starts 2 s later: role B's, which waits 1 s more for the user
		assertEquals("I'm fine, thank you. And you?", en.getText().toString());
		assertEquals("用户练习。。。", hint.getText().toString());
		idle(2500);
		assertEquals("I'm fine, thank you. And you?", en.getText().toString());
		idle(500);
		assertEquals("Very well, thanks. Nice weather today, isn't it?", en.getText().toString());
		assertEquals("正在朗读。。。", hint.getText().toString());
	}

	@Test
	public void pictureListShowsThePictureFromTheServer() throws Exception {
		guide(10847).showUrlList("wolib=lists/pictures.json");
		Dialog pictures = ShadowDialog.getLatestDialog();
		assertTrue(pictures instanceof PictorialDialog);
		idle(300);
		Drawable shown = ((ImageView) pictures.findViewById(R.id.picIV)).getDrawable();
		assertNotNull(shown);
		assertTrue(shown.getIntrinsicWidth() > 0 && shown.getIntrinsicHeight() > 0);
		assertTrue(pictures.isShowing());
		assertNotNull(ScreensTest.withText(pictures.getWindow().getDecorView(), "On the farm 在农场"));
	}
}
