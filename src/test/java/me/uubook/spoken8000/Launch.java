package me.uubook.spoken8000;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evdario.data.ServerConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: plays the host's part. Sends the launcher intent, runs the main looper until start-up
 * settles (following each activity start as Android would), then prints the foreground activity, the
 * text of its visible views and dialogs, and writes a screenshot.
 * Run: mvn -B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false -Dserver=HOST:PORT [-Dclick=id1,id2]
 * -Dclick taps the views with those id names in turn (the newest dialog first), settling after each;
 * list#N taps row N of the list with id name list (list#N/id the view id in that row); web@URL follows a link to URL in the WebView web;
 * web!jstool.method:arg:arg makes the call the page's script would make on that WebView.
 * -Dactivity=CLASS then starts that activity in the running app, as `am start -n` would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		String server = System.getProperty("server", "");
		if (server.length() > 0) {
			ServerConfig.defaultHost = server;
			ServerConfig.hostList = server;
		}
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
		String name = found.isEmpty() ? "me.uubook.spoken8000.Cover" : found.get(0).activityInfo.name;
		Class<?> first;
		try {
			first = Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError("The launcher " + name + " is not in the build yet");
		}
		running.add(Robolectric.buildActivity(first.asSubclass(Activity.class), launch.setClassName(app, name)).setup());
		settle(app);
		if (System.getProperty("activity") != null) {
			app.startActivity(new Intent().setClassName(app, System.getProperty("activity")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			settle(app);
		}
		for (String id : System.getProperty("click", "").split(",")) {
			if (id.length() == 0)
				continue;
			if (id.contains("@")) {
				String link = id.substring(id.indexOf('@') + 1);
				WebView web = (WebView) find(app, id.substring(0, id.indexOf('@')));
				System.out.println("Link: " + id);
				if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link))
					web.loadUrl(link);
				settle(app);
				continue;
			}
			if (id.contains("!")) {
				call(app, id);
				settle(app);
				continue;
			}
			String[] parts = id.split("[#/]");
			View v = find(app, parts[0]);
			if (v == null)
				throw new AssertionError("Nothing to click named " + id);
			System.out.println("Click: " + id);
			if (parts.length > 1) {
				AdapterView<?> list = (AdapterView<?>) v;
				int pos = Integer.parseInt(parts[1]);
				shadowOf(Looper.getMainLooper()).idle();
				View row = list.getChildAt(pos - list.getFirstVisiblePosition());
				if (row == null)
					row = list.getAdapter().getView(pos, null, list);
				if (parts.length > 2)
					row.findViewById(app.getResources().getIdentifier(parts[2], "id", app.getPackageName())).performClick();
				else if (list.getOnItemClickListener() != null)
					list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
				else
					clickable(row).performClick();
			} else
				v.performClick();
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
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				System.out.println("Dialog: " + d.getClass().getName());
				print(d.getWindow().getDecorView(), "  ");
			}
		}
		File png = new File("target/start.png").getAbsoluteFile();
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		root.draw(canvas);
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				d.getWindow().getDecorView().draw(canvas);
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png);
	}

	private final List<ActivityController<? extends Activity>> running = new ArrayList<>();

	/** Runs the main looper until nothing new starts, following each activity start as Android would. */
	private void settle(Application app) throws Exception {
		long settle = System.currentTimeMillis() + Long.getLong("settle", 15000);
		int quiet = 0;
		while (quiet < 10 && System.currentTimeMillis() < settle) {
			shadowOf(Looper.getMainLooper()).idle();
			Activity top = foreground(running);
			Intent next = top == null ? null : shadowOf(top).getNextStartedActivity();
			if (next == null)
				next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				if (top != null)
					running.get(running.size() - 1).pause().stop();
				running.add(Robolectric.buildActivity(c, next).setup());
				quiet = 0;
			} else {
				quiet++;
				Thread.sleep(200);
			}
		}
	}

	/** The view with the given id name in the newest shown dialog, else in the foreground activity. */
	private View find(Application app, String name) {
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null)
				return dialogs.get(i).findViewById(id);
		Activity top = foreground(running);
		return top == null ? null : top.findViewById(id);
	}

	/** web!object.method:arg:arg calls a method of the object the page's script knows by that name. */
	private void call(Application app, String spec) throws Exception {
		WebView web = (WebView) find(app, spec.substring(0, spec.indexOf('!')));
		String[] words = spec.substring(spec.indexOf('!') + 1).split(":", -1);
		String object = words[0].substring(0, words[0].indexOf('.')), name = words[0].substring(words[0].indexOf('.') + 1);
		Object agent = shadowOf(web).getJavascriptInterface(object);
		System.out.println("Script: " + spec);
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

	/** The row itself, or its first part that listens for clicks. */
	private static View clickable(View v) {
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
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
	}
}
