/*
 * Drives NetUtil against a Loopback server that the app's server settings point at. update
 * optionally writes the update file, starts checkUpdate with a Handler on the main looper and
 * idles the looper until a message arrives, then returns a copy of it. The tests cover the update
 * message codes, word records that are fetched from the server once and then served from the
 * cache, and choosing the first reachable of several URLs or hosts.
 */
package com.evdario.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evdario.bean.HistoryRecord;
import com.evdario.data.ServerConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Loopback server;
	private Activity act;

	@Before
	public void start() throws Exception {
		server = new Loopback(tmp.newFolder("www")).pointApp();
		act = Robolectric.buildActivity(Activity.class).setup().get();
		// Cleared so that init works from this test's activity and not from a context left by an
		// earlier test.
		Navigator.appContext = null;
		Navigator.init(act);
	}

	@After
	public void stop() {
		server.close();
		Navigator.appContext = null;
	}

	private Message update(String json) throws Exception {
		if (json != null)
			server.put(NetUtil.UPDATE_PATH, json);
		final List<Message> got = new ArrayList<Message>();
		NetUtil.checkUpdate(act, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The Message is recycled after handleMessage returns, so a copy is kept instead
				// of the original.
				Message copy = Message.obtain();
				copy.copyFrom(msg);
				got.add(copy);
			}
		});
		// Polls up to 200 times at 50 ms each, about 10 seconds, for the background check to post.
		// idle runs whatever the paused main looper has queued.
		for (int i = 0; i < 200 && got.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// If nothing arrived in time this throws IndexOutOfBoundsException, which fails the test.
		return got.get(0);
	}

	@Test
	public void checkUpdateTellsNewerSameAndFailure() throws Exception {
		// With no update file the server answers 404, and checkUpdate posts what 2.
		assertEquals(2, update(null).what);
		int mine = Navigator.getVersionCode(act);
		// A higher versionCode yields what 30. arg1 is the new code, arg2 is updateCode, obj is
		// the url, and the text fields are in the data Bundle.
		Message newer = update("{\"versionCode\":" + (mine + 1)
				+ ",\"newVersion\":\"2.0\",\"updateCode\":5,\"updateInfo\":\"fixes\",\"url\":\"http://x/a.apk\"}");
		assertEquals(30, newer.what);
		assertEquals(mine + 1, newer.arg1);
		assertEquals(5, newer.arg2);
		assertEquals("http://x/a.apk", newer.obj);
		assertEquals("2.0", newer.getData().getString("newVersion"));
		assertEquals("fixes", newer.getData().getString("updateInfo"));
		// An equal versionCode yields what 22.
		assertEquals(22, update("{\"versionCode\":" + mine + "}").what);
	}

	@Test
	public void wordRecordsComeFromTheServerOnceThenFromTheCache() throws Exception {
		// The file is served at WORD_PATH plus the word, space included, and holds two records
		// with u1 0 and 1.
		server.put(NetUtil.WORD_PATH + "ice cream.json", "{\"woos\":[{\"id\":77,\"u1\":0,\"u2\":\"ice cream\",\"u5\":\"http://x/word.mp3\"},"
				+ "{\"id\":77,\"u1\":1,\"u2\":\"n. 冰淇淋\",\"u5\":\"http://x/ice.mp3\"}]}");
		ArrayList<HistoryRecord> first = NetUtil.fetchWordRecords(act, "ice cream");
		assertEquals(1, server.requests.get());
		ArrayList<HistoryRecord> again = NetUtil.fetchWordRecords(act, "ice cream");
		// The request count is unchanged, so the second fetch was answered from the cache.
		assertEquals(1, server.requests.get());
		assertEquals(2, first.size());
		assertEquals(first.size(), again.size());
		for (int i = 0; i < first.size(); i++) {
			assertEquals(first.get(i).getU1(), again.get(i).getU1());
			assertEquals(first.get(i).getU2(), again.get(i).getU2());
		}
		// Both index 1 and u1 1 point at the second record, and its u5 is the expected url.
		assertEquals("http://x/ice.mp3", NetUtil.findCachedUrl(act, "ice cream", 1));
	}

	@Test
	public void firstReachableSourceWins() throws Exception {
		server.put("a.mp3", "mp3");
		server.put("a.txt", "text");
		String base = "http://" + server.host();
		// Candidates are separated by semicolons. none.mp3 gets a 404, so the second candidate is
		// returned.
		assertEquals(base + "/a.mp3", NetUtil.resolveMediaUrl(base + "/none.mp3;" + base + "/a.mp3"));
		// A value that is not a URL comes back unchanged.
		assertEquals("zip=a.mp3", NetUtil.resolveMediaUrl("zip=a.mp3"));
		// The first host carries a path that serves nothing, so fetchText has to fall back to the
		// second host.
		ServerConfig.hostList = server.host() + "/gone;" + server.host();
		assertEquals("text", NetUtil.fetchText(act, "wolib=a.txt"));
		// privacy.txt is never put in the served folder, yet a non-null result is expected.
		assertNotNull(NetUtil.fetchText(act, "privacy.txt"));
	}
}
