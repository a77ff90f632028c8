/*
 * Acts as the device for one run of the app: start() builds the launcher activity, runs each
 * -Dclick step in turn, then reports the foreground screen. Every activity built lives in running,
 * in start order. foreground() takes the newest one that is not finishing or destroyed, and
 * settle() builds each newly started activity on top of it. Views are looked up through shown(),
 * newest dialog first, then the activity. pagesLoaded() and media() supply what a WebView and a
 * media player report on a device, with mp3Millis() reading play time from MPEG audio frame
 * headers.
 */
package me.uubook.spoken8000;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdario.data.ServerConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: plays the host's part. Sends the launcher intent, runs the main looper until start-up
 * settles (following each activity start as Android would), then prints the foreground activity, the
 * text of its visible views and dialogs, and writes a screenshot.
 * Run: mvn -B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false -Dserver=HOST:PORT [-Dclick=id1,id2]
 * -Dclick taps the views with those id names in turn (the newest dialog first), settling after each;
 * list#N taps row N of the list with id name list (list#N/id the view id in that row); web@URL follows a link to URL in the WebView web;
 * web!jstool.method:arg:arg makes the call the page's script would make on that WebView (an empty name, as in
 * @URL or !jstool.method, means the first WebView shown); key:BACK presses a key; menu:ID picks an options-menu
 * item (id name or number); name=text types text into a field (=text into the first one); a number taps the view with that id, text:WORD the
 * view whose text begins with WORD (in a list, its row), img:NAME the view showing the picture NAME; wait:MS lets that much time pass.
 * -Dactivity=CLASS then starts that activity in the running app, as `am start -n` would, with -Dextra.KEY=VALUE
 * as its string extras. Time passes on the main looper as it does in real time, media players know every source that
 * exists (a file, or a URL that answers) with the length of its MP3 frames, and each page load ends in the
 * WebView client's onPageFinished, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		String server = System.getProperty("server", "");
		if (server.length() > 0) {
			// Both ServerConfig fields take the given host. With no -Dserver they keep their
			// values.
			ServerConfig.defaultHost = server;
			ServerConfig.hostList = server;
		}
		Application app = RuntimeEnvironment.getApplication();
		// Installed before the first activity exists, so every player created during start-up gets
		// its length from media().
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return media(source);
			}
		});
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
		// When the manifest resolves no launcher activity, Cover is assumed.
		String name = found.isEmpty() ? "me.uubook.spoken8000.Cover" : found.get(0).activityInfo.name;
		Class<?> first;
		try {
			first = Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError("The launcher " + name + " is not in the build yet");
		}
		// setup() takes the activity through create, start and resume. Keeping the controller in
		// running lets foreground() and settle() follow it.
		running.add(Robolectric.buildActivity(first.asSubclass(Activity.class), launch.setClassName(app, name)).setup());
		settle(app);
		if (System.getProperty("activity") != null) {
			// The intent is started from the Application, not an activity, which Android allows
			// only with FLAG_ACTIVITY_NEW_TASK.
			Intent intent = new Intent().setClassName(app, System.getProperty("activity")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			for (String key : System.getProperties().stringPropertyNames())
				if (key.startsWith("extra."))
					intent.putExtra(key.substring(6), System.getProperty(key));
			app.startActivity(intent);
			settle(app);
		}
		// Forms are tried in this order: wait:, key:, menu:, a link with @, a script call with !,
		// typing with =, then a click by name. A step with none of these forms falls through to
		// the click.
		for (String id : System.getProperty("click", "").split(",")) {
			if (id.length() == 0)
				continue;
			if (id.startsWith("wait:")) {
				System.out.println("Wait: " + id.substring(5) + " ms");
				// Time passes in slices of at most 200 ms, each on the looper clock and in real
				// time, so work on other threads gets real time too. For example, wait:500 runs
				// slices of 200, 200 and 100.
				for (long t = Long.parseLong(id.substring(5)); t > 0; t -= 200) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(200, t)));
					Thread.sleep(Math.min(200, t));
				}
				settle(app);
				continue;
			}
			if (id.startsWith("key:")) {
				int code = KeyEvent.keyCodeFromString("KEYCODE_" + id.substring(4));
				Dialog d = newestDialog();
				System.out.println("Key: " + id.substring(4));
				// A press is a down followed by an up, sent to the newest shown dialog if there is
				// one, else to the foreground activity. Back is handled on the up.
				for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
					KeyEvent e = new KeyEvent(action, code);
					if (d != null)
						d.dispatchKeyEvent(e);
					else
						foreground(running).dispatchKeyEvent(e);
				}
				settle(app);
				continue;
			}
			if (id.startsWith("menu:")) {
				Activity top = foreground(running);
				// Nothing inflates a menu here as the system would, so onCreateOptionsMenu and
				// onPrepareOptionsMenu run on a fresh RoboMenu first. An id not in the menu is
				// still delivered as a bare RoboMenuItem, so handlers that look only at the id
				// run.
				RoboMenu menu = new RoboMenu(top);
				top.onCreateOptionsMenu(menu);
				top.onPrepareOptionsMenu(menu);
				int itemId = idOf(app, id.substring(5));
				MenuItem item = menu.findItem(itemId);
				System.out.println("Menu: " + id.substring(5));
				top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item != null ? item : new RoboMenuItem(itemId));
				settle(app);
				continue;
			}
			int at = id.indexOf('@'), bang = id.indexOf('!');
			if (at >= 0 && (bang < 0 || at < bang)) {
				String link = id.substring(at + 1);
				WebView web = (WebView) find(app, id.substring(0, at));
				System.out.println("Link: " + id);
				// As in a WebView, the client sees the URL first, and the URL is loaded only when
				// the client declines it.
				if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link))
					web.loadUrl(link);
				settle(app);
				continue;
			}
			if (bang >= 0) {
				call(app, id);
				settle(app);
				continue;
			}
			if (id.indexOf('=') >= 0) {
				// The name before the first = picks an EditText (an empty name picks the first
				// shown one), and everything after it is typed. So note=a=b types a=b.
				TextView field = (TextView) find(app, id.substring(0, id.indexOf('=')), EditText.class);
				System.out.println("Type: " + id);
				field.requestFocus();
				field.setText(id.substring(id.indexOf('=') + 1));
				settle(app);
				continue;
			}
			// list#3/icon splits into list, 3 and icon, while a plain name stays one part.
			String[] parts = id.split("[#/]");
			View v = find(app, parts[0]);
			if (v == null)
				throw new AssertionError("Nothing to click named " + id);
			System.out.println("Click: " + id);
			if (parts.length > 1) {
				AdapterView<?> list = (AdapterView<?>) v;
				int pos = Integer.parseInt(parts[1]);
				// Idling first lets the list lay out its rows before they are looked up.
				shadowOf(Looper.getMainLooper()).idle();
				// Children count from the first visible row: with rows 10 to 15 laid out, row 12
				// is child 2. A row with no child, such as one scrolled off, is built by the
				// adapter, detached from the list.
				View row = list.getChildAt(pos - list.getFirstVisiblePosition());
				if (row == null)
					row = list.getAdapter().getView(pos, null, list);
				if (parts.length > 2)
					row.findViewById(idOf(app, parts[2])).performClick();
				else if (list.getOnItemClickListener() != null)
					list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
				else
					clickable(row).performClick();
			} else
				tap(v);
			settle(app);
		}
		Activity top = foreground(running);
		if (top == null) {
			System.out.println("No activity is in the foreground: the app has finished.");
			return;
		}
		System.out.println("Foreground activity: " + top.getClass().getName());
		View root = top.getWindow().getDecorView();
		print(root, "  ");
		// getShownDialogs also keeps dialogs already dismissed, so isShowing filters them out.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				System.out.println("Dialog: " + d.getClass().getName());
				print(d.getWindow().getDecorView(), "  ");
			}
		}
		if (ShadowToast.getLatestToast() != null)
			System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
		File png = new File("target/start.png").getAbsoluteFile();
		// A size of at least 1 keeps createBitmap from throwing when the root was never laid out
		// and measures 0.
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		root.draw(canvas);
		// Dialog windows are drawn after the activity, oldest first, so the newest ends on top.
		// Each one is drawn at the canvas origin.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				d.getWindow().getDecorView().draw(canvas);
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png);
	}

	/**
	 * Controllers of every activity built, in start order. None is removed; finished ones are only
	 * skipped by foreground().
	 */
	private final List<ActivityController<? extends Activity>> running = new ArrayList<>();

	/** Runs the main looper until nothing new starts, following each activity start as Android would. */
	private void settle(Application app) throws Exception {
		// The deadline is -Dsettle ms from now, 15000 by default. The loop ends at the deadline,
		// or after ten quiet rounds in a row, each one 200 ms of looper time plus a 200 ms sleep.
		long settle = System.currentTimeMillis() + Long.getLong("settle", 15000);
		int quiet = 0;
		while (quiet < 10 && System.currentTimeMillis() < settle) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			pagesLoaded();
			Activity top = foreground(running);
			// The top activity's started intent is taken first, else one started through the
			// Application. getNextStartedActivity removes it, so one start is handled per round
			// and further starts follow in later rounds.
			Intent next = top == null ? null : shadowOf(top).getNextStartedActivity();
			if (next == null)
				next = shadowOf(app).getNextStartedActivity();
			// An implicit intent, with no component, is taken off and dropped without building
			// anything.
			if (next != null && next.getComponent() != null) {
				Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				if (top != null)
					running.get(running.size() - 1).pause().stop();
				running.add(Robolectric.buildActivity(c, next).setup());
				// A start resets the count, so the new activity gets ten quiet rounds of its own.
				quiet = 0;
			} else {
				quiet++;
				Thread.sleep(200);
			}
		}
	}

	/**
	 * The view named in the newest shown dialog, else in the foreground activity: by id name or number, text:WORD
	 * for the view showing that text, img:NAME for the view showing that drawable, and "" for the first view of the kind.
	 */
	private View find(Application app, String name) {
		// WebView is the default kind, so an empty name picks the first shown WebView, as the link
		// and script forms need.
		return find(app, name, WebView.class);
	}

	private View find(Application app, String name, Class<?> kind) {
		// img: takes a drawable name from the app's resources. An unknown name gives id 0, for
		// which getDrawable throws.
		Drawable picture = name.startsWith("img:")
				? app.getResources().getDrawable(app.getResources().getIdentifier(name.substring(4), "drawable", app.getPackageName()), null) : null;
		for (View root : shown()) {
			// text:, img: and the empty name are found by walking the views; any other name is an
			// id for findViewById. Roots come in shown() order, so a dialog's view wins over the
			// same id in the activity.
			View v = name.startsWith("text:") || picture != null || name.isEmpty() ? search(root, name, picture, kind)
					: root.findViewById(idOf(app, name));
			if (v != null)
				return v;
		}
		return null;
	}

	/** An id name of the app, or a number. */
	private static int idOf(Application app, String name) {
		// A name of all digits is a raw id and is used as it stands. An unknown id name gives 0
		// from getIdentifier.
		return name.matches("\\d+") ? Integer.parseInt(name) : app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	/** The first shown view below v that shows the text after "text:", the picture, or (for "") is of the kind. */
	private static View search(View v, String name, Drawable picture, Class<?> kind) {
		// A view that is not VISIBLE hides its whole subtree from the search.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		// For the empty name, the view must be of the kind. For a picture, its background or
		// ImageView drawable must be the same. Otherwise, its trimmed text must start with what
		// follows text:, so text:Sta matches " Start now". A parent is tested before its children,
		// depth first.
		if (name.isEmpty() ? kind.isInstance(v)
				: picture != null ? same(v.getBackground(), picture) || v instanceof ImageView && same(((ImageView) v).getDrawable(), picture)
				: v instanceof TextView && ((TextView) v).getText().toString().trim().startsWith(name.substring(5)))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = search(((ViewGroup) v).getChildAt(i), name, picture, kind);
			if (found != null)
				return found;
		}
		return null;
	}

	private static boolean same(Drawable shown, Drawable picture) {
		// Drawables loaded from the same resource share one ConstantState through the Resources
		// cache, so equal states mean the same picture. A shown drawable with no state never
		// matches.
		return shown != null && shown.getConstantState() != null && shown.getConstantState() == picture.getConstantState();
	}

	/** The windows shown: the dialogs, newest first, then the foreground activity. */
	private List<View> shown() {
		List<View> roots = new ArrayList<>();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i).isShowing())
				roots.add(dialogs.get(i).getWindow().getDecorView());
		Activity top = foreground(running);
		if (top != null)
			roots.add(top.getWindow().getDecorView());
		return roots;
	}

	private Dialog newestDialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i).isShowing())
				return dialogs.get(i);
		return null;
	}

	/**
	 * For each WebView, the last URL and data object already reported. Weak keys let the entries
	 * go when the WebView does.
	 */
	private final java.util.Map<WebView, Object> finishedUrl = new java.util.WeakHashMap<>(), finishedData = new java.util.WeakHashMap<>();

	/** Ends each new page load of a shown WebView in its client's onPageFinished, as a device's WebView does. */
	private void pagesLoaded() {
		List<View> webs = new ArrayList<>();
		for (View root : shown())
			webViews(root, webs);
		for (View v : webs) {
			WebView web = (WebView) v;
			String url = shadowOf(web).getLastLoadedUrl();
			ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
			String page = null;
			// A URL counts as a new load when it is not the one last seen, compared by reference.
			// javascript: URLs run script rather than load a page, so they are skipped.
			if (url != null && url != finishedUrl.get(web) && !url.startsWith("javascript:"))
				page = url;
			// New data wins over a new URL and reports its history URL, else its base URL.
			if (data != null && data != finishedData.get(web))
				page = data.historyUrl != null ? data.historyUrl : data.baseUrl;
			// Both values are recorded every round, with or without a client, so each load is
			// reported at most once.
			finishedUrl.put(web, url);
			finishedData.put(web, data);
			if (page != null && shadowOf(web).getWebViewClient() != null)
				shadowOf(web).getWebViewClient().onPageFinished(web, page);
		}
	}

	private static void webViews(View v, List<View> found) {
		if (v instanceof WebView)
			found.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			webViews(((ViewGroup) v).getChildAt(i), found);
	}

	/** What a device's media player finds at the source: its length, from its MP3 frames, if it exists. */
	private static ShadowMediaPlayer.MediaInfo media(DataSource source) {
		try {
			// DataSource keeps the source string in a private field, dataSource, which is read
			// here by reflection.
			java.lang.reflect.Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			String where = (String) f.get(source);
			byte[] bytes;
			if (where.startsWith("http://") || where.startsWith("https://")) {
				// A URL is read in full. Any failure, like a missing file, ends in null.
				try (java.io.InputStream in = new java.net.URL(where).openStream()) {
					bytes = in.readAllBytes();
				}
			} else {
				File file = new File(where.startsWith("file://") ? where.substring(7) : where);
				if (!file.isFile())
					return null;
				bytes = java.nio.file.Files.readAllBytes(file.toPath());
			}
			// The length is at least 1000 ms, so a source with no recognised frames still has one.
			// The 0 is the preparation delay.
			return new ShadowMediaPlayer.MediaInfo(Math.max(1000, mp3Millis(bytes)), 0);
		} catch (Exception e) {
			return null;
		}
	}

	/** The play time of the MPEG audio frames in the bytes, in ms (0 when there are none). */
	static int mp3Millis(byte[] b) {
		int[][] kbps = { { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
				{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };
		int[] rates = { 44100, 48000, 32000 };
		double ms = 0;
		for (int i = 0; i + 4 <= b.length;) {
			// Four bytes read big-endian as a candidate MPEG audio frame header.
			int h = (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
			int version = h >> 19 & 3, bitrate = h >> 12 & 15, rate = h >> 10 & 3;
			// A header must carry the 11-bit sync, Layer III, and no reserved version, bitrate
			// index or sample rate. Anything else moves on by one byte, which also steps over tags
			// and stray data before the frames.
			if ((h >>> 21) != 0x7ff || (h >> 17 & 3) != 1 || version == 1 || bitrate == 0 || bitrate == 15 || rate == 3) {
				i++;
				continue;
			}
			boolean mpeg1 = version == 3;
			// The sample rate halves for MPEG-2 (version 2) and quarters for MPEG-2.5 (version 0),
			// so 44100 becomes 22050 or 11025. A Layer III frame holds 1152 samples in MPEG-1 and
			// 576 otherwise.
			int hz = rates[rate] >> (mpeg1 ? 0 : version == 2 ? 1 : 2), samples = mpeg1 ? 1152 : 576;
			// A double sum keeps the fractions: an MPEG-1 frame at 44100 Hz lasts about 26.12 ms.
			ms += samples * 1000.0 / hz;
			// The frame length in bytes is samples / 8 × bitrate / rate, plus the padding bit. At
			// 128 kbps and 44100 Hz, 144 × 128000 / 44100 gives 417, or 418 when padded.
			i += samples / 8 * kbps[mpeg1 ? 0 : 1][bitrate] * 1000 / hz + (h >> 9 & 1);
		}
		return (int) ms;
	}

	/** web!object.method:arg:arg calls a method of the object the page's script knows by that name. */
	private void call(Application app, String spec) throws Exception {
		WebView web = (WebView) find(app, spec.substring(0, spec.indexOf('!')));
		// The limit of -1 keeps empty trailing arguments, so web!tool.say: gives tool.say and one
		// empty argument.
		String[] words = spec.substring(spec.indexOf('!') + 1).split(":", -1);
		String object = words[0].substring(0, words[0].indexOf('.')), name = words[0].substring(words[0].indexOf('.') + 1);
		Object agent = shadowOf(web).getJavascriptInterface(object);
		System.out.println("Script: " + spec);
		// The first public method, inherited ones included, with that name and argument count is
		// called. int and long parameters are parsed from the text, and a parameter of any other
		// type gets the string as it is.
		for (java.lang.reflect.Method m : agent.getClass().getMethods()) {
			if (!m.getName().equals(name) || m.getParameterCount() != words.length - 1)
				continue;
			Object[] args = new Object[words.length - 1];
			for (int i = 0; i < args.length; i++) {
				Class<?> t = m.getParameterTypes()[i];
				String w = words[i + 1];
				args[i] = t == int.class ? Integer.valueOf(w) : t == long.class ? Long.valueOf(w) : w;
			}
			m.invoke(agent, args);
			return;
		}
		throw new AssertionError("The page's script has no " + words[0]);
	}

	/** Taps the view; in a list row, a view that does not listen itself taps its row, as a finger would. */
	private static void tap(View v) {
		// From a view with no click listener, this walks up to the ancestor whose parent is an
		// AdapterView, or else to the top of the tree.
		View row = v;
		while (!v.hasOnClickListeners() && row.getParent() instanceof View && !(row.getParent() instanceof AdapterView))
			row = (View) row.getParent();
		// A silent view inside a list row clicks the row as an item. A listening view, or one not
		// in a list, is clicked itself.
		if (!v.hasOnClickListeners() && row.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			int pos = list.getPositionForView(row);
			list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		} else
			v.performClick();
	}

	/** The row itself, or its first part that listens for clicks. */
	private static View clickable(View v) {
		// Depth first: a listening view or a leaf is returned as it is. In a group, the first
		// descendant that listens is returned, else the row itself.
		if (v.hasOnClickListeners() || !(v instanceof ViewGroup))
			return v;
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View c = clickable(((ViewGroup) v).getChildAt(i));
			if (c.hasOnClickListeners())
				return c;
		}
		return v;
	}

	private static Activity foreground(List<ActivityController<? extends Activity>> running) {
		for (int i = running.size() - 1; i >= 0; i--) {
			Activity a = running.get(i).get();
			// Skipping finishing and destroyed activities makes the one below the foreground
			// again, as after a back press.
			if (!a.isFinishing() && !a.isDestroyed())
				return a;
		}
		return null;
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof WebView) {
			ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) v).getLastLoadDataWithBaseURL();
			String url = shadowOf((WebView) v).getLastLoadedUrl();
			// A loaded URL is printed as it is. Page data loses its script and style blocks and
			// all tags, and its runs of spaces collapse, so <p>Hi <b>there</b></p> prints Hi
			// there.
			System.out.println(indent + "WebView: " + (url != null ? url : data == null ? ""
					: data.data.replaceAll("(?s)<(script|style).*?</\\1>|<[^>]*>", " ").replaceAll("\\s+", " ").trim()));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
	}
}
