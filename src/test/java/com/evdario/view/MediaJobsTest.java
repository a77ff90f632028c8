/*
 * Exercises the guide books' media dialogs, such as lessons, the dialogue players, picture lists
 * and the recording dialogs, against a Loopback server rooted at the checked-in stub files.
 * ShadowMediaPlayer needs media info for every source it opens, so each test registers a duration,
 * or a provider for all sources, before the dialog opens its audio. The test then advances the
 * main looper's clock with idle to move playback on without waiting in real time. Dialogs' private
 * players, recorders and line lists are read and changed by reflection through field. Setup and
 * teardown reset the shared AudioPlayer and the static Navigator state so playback or chapters
 * never carry over between tests.
 */
package com.evdario.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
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
import com.evdario.bean.D1;
import com.evdario.bean.JsAgent;
import com.evdario.data.ServerConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import me.uubook.spoken8000.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/** What the guide books' pages start with the content server's wolib= resources: a lesson, the dialogue player, pictures. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
	private Loopback server;

	@Before
	public void start() throws Exception {
		// All tests share the stub files as web root, so they serve the same lesson, play and
		// picture lists.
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
		// chapters is static like appContext and is cleared so no test sees a value left from an
		// earlier one.
		Navigator.chapters = null;
	}

	/** Opens a bundled guide book as Map does and returns the object its pages' script calls jstool. */
	private static JsAgent guide(long bookId) throws Exception {
		// Map only serves as the starting activity; openBookByType with the book found by id
		// starts the reader, whose weberView carries jstool.
		Map map = Robolectric.buildActivity(Map.class).setup().get();
		Navigator.openBookByType(map, BookWordService.findBookById(bookId));
		Activity weber = ScreensTest.open(ScreensTest.started(map));
		return (JsAgent) shadowOf((WebView) weber.findViewById(R.id.weberView)).getJavascriptInterface("jstool");
	}

	private static void idle(long millis) {
		// idleFor moves the looper clock forward and runs whatever fell due, so timed playback
		// steps happen at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void lessonListsItsSentencesAndPlaysItsAudio() throws Exception {
		String mp3 = ServerConfig.storagePath + "greetings.mp3";
		// MediaInfo(12000, 0) gives the lesson audio a 12 s duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(12000, 0));
		guide(23061).openCourse("wolib=lesson/greetings.json");
		Dialog lesson = ShadowDialog.getLatestDialog();
		assertTrue(lesson instanceof LessonDialog2);
		idle(100);
		ListView rows = (ListView) lesson.findViewById(R.id.lessonListView);
		// Six sentence rows; the adapter's row 1 shows the English in title and the Chinese in
		// info.
		assertEquals(6, rows.getCount());
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("I'm fine, thank you. And you?", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("我很好，谢谢。你呢？", ((TextView) row.findViewById(R.id.info)).getText().toString());
		// Playing is only possible because media info for the lesson's mp3 was registered above.
		assertTrue(AudioPlayer.getInstance().isPlaying());
	}

	@Test
	public void dialoguePlayerWaitsOnTheChosenRolesLines() throws Exception {
		// The dialogue player plays from one cache file, so the duration is registered under that
		// path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileUtil.getCacheDir() + "evdario_cache.mp3"),
				new ShadowMediaPlayer.MediaInfo(12000, 0));
		guide(23060).openChapterList("wolib=play/greetings-book.json");
		Dialog setup = ShadowDialog.getLatestDialog();
		int[] choices = { R.id.mideoModelActor, R.id.mideoNextAuto, R.id.mideoActorB, R.id.mideoRecNo, R.id.mideoSec1 };
		// Each choice is checked on its parent RadioGroup, the setting it belongs to, before Start
		// is clicked.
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
		// 2.5 s after role B's line appears it is still shown; after 0.5 s more, 3 s in all, the
		// third line shows and the hint is back to reading.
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
		// A positive intrinsic size means a decoded picture was set, not an empty drawable.
		assertTrue(shown.getIntrinsicWidth() > 0 && shown.getIntrinsicHeight() > 0);
		assertTrue(pictures.isShowing());
		// The caption comes from the picture list the server served.
		assertNotNull(ScreensTest.withText(pictures.getWindow().getDecorView(), "On the farm 在农场"));
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	private static void tap(Dialog dialog, int... ids) {
		for (int id : ids)
			dialog.findViewById(id).performClick();
	}

	/** Records a take, plays it to its end and again, then closes the dialog: each player of the take is freed. */
	private static void takePlayersFreed(Dialog dialog, int start, int play, String player) throws Exception {
		// The take's file is given a 1 s duration so its playback ends within the 1.5 s idled
		// below.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileUtil.recordTempFile()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Start is tapped twice, to begin and to end the take, before play is tapped.
		tap(dialog, start, start, play);
		MediaPlayer first = field(dialog, player);
		idle(1500);
		// Playing again must release the first player, now at END, and leave a new one in the same
		// field.
		tap(dialog, play);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		MediaPlayer second = field(dialog, player);
		// Dismissing must release the player of the second playback as well.
		dialog.dismiss();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
	}

	@Test
	public void recordedTakesPlayedAgainOrClosedFreeTheirPlayers() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ServerConfig.storagePath + "greetings.mp3"), new ShadowMediaPlayer.MediaInfo(12000, 0));
		guide(23061).openCourse("wolib=lesson/greetings.json");
		Dialog lesson = ShadowDialog.getLatestDialog();
		idle(100);
		takePlayersFreed(lesson, R.id.lessonRStartBtn, R.id.lessonRPlayBtn, "mediaPlayer");
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// A real file is needed because the repeat dialog does not stay open for a path that does
		// not exist.
		File mp3 = File.createTempFile("sentence", ".mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		OralRepeatDialog repeat = new OralRepeatDialog(act, "Hello.", "你好。", mp3.getPath(), 0, 1000);
		repeat.show();
		takePlayersFreed(repeat, R.id.oralRStartBtn, R.id.oralRPlayBtn, "player");
		// With no audio path the dialog still records and plays takes.
		OralAudioDialog audio = new OralAudioDialog(act, "Hello.", "你好。", null);
		audio.show();
		takePlayersFreed(audio, R.id.oralRStartBtn, R.id.oralRPlayBtn, "player");
		OralPracticeDialog2 practice = new OralPracticeDialog2(act, "Hello.", "你好。", mp3.getPath(), 0, 1000);
		practice.show();
		takePlayersFreed(practice, R.id.oralRStartBtn, R.id.oralRPlayBtn, "player");
		OralPracticeDialog word = new OralPracticeDialog(act, "hello", "你好", "həˈləʊ", null);
		word.show();
		takePlayersFreed(word, R.id.woralRStartBtn, R.id.woralRPlayBtn, "player");
		LessonDialog course = new LessonDialog(act, mp3.getPath());
		course.show();
		takePlayersFreed(course, R.id.lessonRStartBtn, R.id.lessonRPlayBtn, "player");
		// An empty JSON object is enough for this dialog to show its record buttons.
		LessonDialog3 lesson3 = new LessonDialog3(act, new org.json.JSONObject());
		lesson3.show();
		takePlayersFreed(lesson3, R.id.lessonRStartBtn, R.id.lessonRPlayBtn, "player");
	}

	@Test
	public void repeatDialogPlaysOnlyWhileShownAndForAFileThatExists() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		OralRepeatDialog missing = new OralRepeatDialog(act, "Hello.", "你好。", "/nonexistent/hello.mp3", 0, 1000);
		missing.show();
		// show on a missing file leaves the dialog closed.
		assertFalse(missing.isShowing());
		File mp3 = File.createTempFile("sentence", ".mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		OralRepeatDialog repeat = new OralRepeatDialog(act, "Hello.", "你好。", mp3.getPath(), 0, 1000);
		repeat.show();
		// After 600 ms the shared AudioPlayer is playing the sentence; pressing back must stop it.
		idle(600);
		assertTrue(AudioPlayer.getInstance().isPlaying());
		repeat.onBackPressed();
		assertFalse(AudioPlayer.getInstance().isPlaying());
	}

	@Test
	public void practiceDialogFetchesItsAudioOffTheMainThread() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// The audio URL is on the local server, so the dialog has to download it before it shows
		// the meaning.
		OralPracticeDialog2 practice = new OralPracticeDialog2(act, "Hello.", "你好。", "http://" + server.host() + "/audio/restaurant.mp3", 0, 1000);
		practice.show();
		idle(500);
		TextView meaning = (TextView) practice.findViewById(R.id.oralMeaningTV);
		// After 500 ms of looper time the fetching message is still shown, so the fetch did not
		// block the main thread.
		assertEquals("正在获取MP3文件。。。", meaning.getText().toString());
		// The download runs on another thread, so real sleeps are mixed with short idles, up to
		// 200 passes, until the meaning appears.
		for (int i = 0; i < 200 && !meaning.getText().toString().equals("你好。"); i++) {
			Thread.sleep(50);
			idle(10);
		}
		assertEquals("你好。", meaning.getText().toString());
	}

	/** The setup dialog of the dialogue guide's scene list; its lines can be changed before play(). */
	private static MideoSetupDialog dialogueSetup() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileUtil.getCacheDir() + "evdario_cache.mp3"),
				new ShadowMediaPlayer.MediaInfo(12000, 0));
		guide(23060).openChapterList("wolib=play/greetings-book.json");
		return (MideoSetupDialog) ShadowDialog.getLatestDialog();
	}

	/** Starts the dialogue player with a setup code (a digit a choice, see MideoSetupDialog): 311 is manual, 321 auto. */
	private static MideoDialog play(MideoSetupDialog setup, int code) throws Exception {
		// The setup's own activity, course id and lines are passed, so lines changed between
		// dialogueSetup and play are what the player gets.
		Navigator.showMideo((Activity) field(setup, "activity"), (Long) field(setup, "courseId"),
				(ArrayList<D1>) field(setup, "items"), code);
		return (MideoDialog) ShadowDialog.getLatestDialog();
	}

	private static String shownLine(Dialog player) {
		return ((TextView) ((ViewGroup) player.findViewById(R.id.mideoEnLL)).getChildAt(0)).getText().toString();
	}

	@Test
	public void dialoguePlayerKeepsPlayingThroughItsButtons() throws Exception {
		MideoDialog player = play(dialogueSetup(), 311);
		// EMULATE makes the shadow answer calls made in a wrong state as a device player would,
		// instead of ignoring them.
		shadowOf((MediaPlayer) field(player, "audioPlayer")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		tap(player, R.id.soundDIB, R.id.soundDIB); // paused and played again
		assertTrue(((MediaPlayer) field(player, "audioPlayer")).isPlaying());
		tap(player, R.id.nextDIB);
		idle(1000);
		tap(player, R.id.prevDIB); // the first line's clip runs its 2 s, not cut by the second line's pause
		idle(1500);
		assertTrue(((MediaPlayer) field(player, "audioPlayer")).isPlaying());
		// Five more taps reach the last line.
		for (int i = 0; i < 5; i++)
			tap(player, R.id.nextDIB);
		idle(2500); // the last line's clip ends and the end dialog opens
		View en = ((ViewGroup) player.findViewById(R.id.mideoEnLL)).getChildAt(0);
		// A touch released on the shown line must still bring up the click pad after the end.
		en.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(View.VISIBLE, player.findViewById(R.id.clickMideoPad).getVisibility());
	}

	@Test
	public void dialoguePlayerShowsLinesAfterOnesWithoutClipOrOfAnotherScene() throws Exception {
		MideoSetupDialog setup = dialogueSetup();
		ArrayList<D1> lines = field(setup, "items");
		lines.get(0).setU5(null);
		lines.get(2).setU12(3);
		lines.get(2).setU11("http://" + server.host() + "/lists/pictures.json");
		MideoDialog player = play(setup, 311);
		// The second line must still play its clip although the first line had none.
		tap(player, R.id.nextDIB);
		assertTrue(((MediaPlayer) field(player, "audioPlayer")).isPlaying());
		tap(player, R.id.nextDIB, R.id.prevDIB);
		assertTrue(((ViewGroup) player.findViewById(R.id.mideoMediaLL)).getChildAt(0) instanceof ImageView);
	}

	@Test
	public void dialoguePlayerAutoPlayPassesALineWhoseClipIsMissing() throws Exception {
		MideoSetupDialog setup = dialogueSetup();
		((ArrayList<D1>) field(setup, "items")).get(0).setU5("zip=audio/none.mp3");
		// In auto mode, 2.1 s later the second line must show, so the missing clip does not stall
		// play.
		MideoDialog player = play(setup, 321);
		idle(2100);
		assertEquals("I'm fine, thank you. And you?", shownLine(player));
	}

	@Test
	public void dialoguePlayersFreeTheClipsTheyLeave() throws Exception {
		MideoSetupDialog setup = dialogueSetup();
		((ArrayList<D1>) field(setup, "items")).get(0).setU7(-1); // the next line loads its clip afresh
		MideoDialog player = play(setup, 311);
		MediaPlayer first = field(player, "audioPlayer");
		// Sound then next: the player of the left clip must end up released.
		tap(player, R.id.soundDIB, R.id.nextDIB);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		// The play list's clip paths are not registered one by one, so every source gets 12 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
		guide(23060).openPlayList("wolib=play/greetings.json", 311);
		MideoPlayerDialog list = (MideoPlayerDialog) ShadowDialog.getLatestDialog();
		((ArrayList<D1>) field(list, "items")).get(0).setU7(-1);
		first = field(list, "audioPlayer");
		tap(list, R.id.soundDIB, R.id.nextDIB);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		// After the last line the dialog shows an AlertDialog; its neutral button plays the
		// recording, and the line player must be released.
		MideoDialog practice = play(dialogueSetup(), 111312);
		for (int i = 0; i < 6; i++)
			tap(practice, R.id.nextDIB);
		first = field(practice, "audioPlayer");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(10); // the recording plays in a player of its own
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
	}

	@Test
	public void dialoguePracticedAgainIsRecordedAgain() throws Exception {
		MideoDialog player = play(dialogueSetup(), 111312);
		for (int i = 0; i < 6; i++)
			tap(player, R.id.nextDIB);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(10);
		MediaRecorder recorder = field(player, "recorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
		guide(23060).openPlayList("wolib=play/greetings.json", 111312);
		MideoPlayerDialog list = (MideoPlayerDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < 6; i++)
			tap(list, R.id.nextDIB);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(10);
		recorder = field(list, "recorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
	}

	@Test
	public void playListPlayerKeepsItsSoundAndViewsAndTextAfterTheEnd() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
		guide(23060).openPlayList("wolib=play/greetings.json", 311);
		MideoPlayerDialog player = (MideoPlayerDialog) ShadowDialog.getLatestDialog();
		shadowOf((MediaPlayer) field(player, "audioPlayer")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		tap(player, R.id.soundDIB, R.id.soundDIB); // paused and played again
		assertTrue(((MediaPlayer) field(player, "audioPlayer")).isPlaying());
		ArrayList<D1> items = field(player, "items");
		items.get(0).setU5(null);
		tap(player, R.id.nextDIB); // the second item's sound is loaded, its predecessor having none
		idle(10);
		// The newly loaded sound must sit at 2000 ms or later in its source, not at the start.
		assertTrue(((MediaPlayer) field(player, "audioPlayer")).getCurrentPosition() >= 2000);
		tap(player, R.id.prevDIB);
		items.get(2).setU12(3);
		items.get(2).setU11("http://" + server.host() + "/lists/pictures.json");
		// From item 0: next, prev, then next, next, prev ends on item 1 with the ImageView in
		// place.
		tap(player, R.id.nextDIB, R.id.nextDIB, R.id.prevDIB);
		assertTrue(((ViewGroup) player.findViewById(R.id.mideoMediaLL)).getChildAt(0) instanceof ImageView);
		// Four taps from item 1 reach item 5, the last.
		for (int i = 0; i < 4; i++)
			tap(player, R.id.nextDIB);
		idle(2500); // the last item's sound ends and the finish dialog opens
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(10);
		View en = ((ViewGroup) player.findViewById(R.id.mideoEnLL)).getChildAt(0);
		en.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(View.VISIBLE, player.findViewById(R.id.clickMideoPad).getVisibility());
	}
}
