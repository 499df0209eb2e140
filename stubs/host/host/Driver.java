/*
 * Stand-in for the phone and its user: Robolectric hosts the app here. The Driver starts the launcher
 * activity, follows every activity the app starts or finishes, and taps, types and reads the screen
 * as a person would. The README's start command (host.AppHost) and the tests go through it.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Driver {
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

	/** Starts the activity that the manifest names as the launcher, as the phone's home screen does. */
	public static Driver launch() {
		Driver d = new Driver();
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		app.startActivity(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		d.follow();
		return d;
	}

	private final java.util.Set<ActivityController<? extends Activity>> stopped = new java.util.HashSet<>();

	/** Picks up the activities the app started, drops the finished ones and brings back the one below. */
	private void follow() {
		boolean changed = true;
		while (changed) {
			changed = false;
			shadowOf(Looper.getMainLooper()).idle();
			for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
				if (c.get().isFinishing()) {
					if (!stopped.remove(c)) c.pause().stop();
					c.destroy();
					stack.remove(c);
					changed = true;
				}
			}
			String pkg = RuntimeEnvironment.getApplication().getPackageName();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(pkg)) {
				if (!stack.isEmpty() && stopped.add(stack.peek())) stack.peek().pause().stop();
				Class<? extends Activity> cls;
				try {
					cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException("no activity " + next.getComponent(), e);
				}
				stack.push(Robolectric.buildActivity(cls, next).setup());
				changed = true;
			} else if (next != null) {
				outside.add(next);
				changed = true;
			} else if (!stack.isEmpty() && stopped.remove(stack.peek())) {
				stack.peek().restart().resume();
				changed = true;
			}
		}
	}

	/** Intents the app handed to other apps (camera, browser, SMS, mail ...). */
	public final List<Intent> outside = new ArrayList<>();

	public Activity current() {
		return stack.isEmpty() ? null : stack.peek().get();
	}

	/** Lets the app's worker threads answer (real time) and runs what they post, for about ms of real time. */
	public Driver settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			follow();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
		follow();
		return this;
	}

	/** Moves the clock on by ms (countdowns, delayed posts). */
	public Driver advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		follow();
		return this;
	}

	public View view(String idName) {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int id = res.getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		View v = null;
		if (dialog != null && dialog.isShowing()) v = dialog.findViewById(id);
		if (v == null && current() != null) v = current().findViewById(id);
		if (v == null) throw new IllegalStateException("no view " + idName + " on " + current());
		return v;
	}

	public Driver click(String idName) {
		view(idName).performClick();
		return settle(300);
	}

	public Driver type(String idName, String text) {
		((EditText) view(idName)).setText(text);
		follow();
		return this;
	}

	public Driver item(String idName, int position) {
		AdapterView<?> list = (AdapterView<?>) view(idName);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		return settle(300);
	}

	public Driver longItem(String idName, int position) {
		AdapterView<?> list = (AdapterView<?>) view(idName);
		View row = list.getAdapter().getView(position, null, list);
		AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
		l.onItemLongClick(list, row, position, list.getAdapter().getItemId(position));
		return settle(300);
	}

	/** Swipes a ViewPager to the page at position. */
	public Driver page(String idName, int position) {
		((android.support.v4.view.ViewPager) view(idName)).setCurrentItem(position);
		return settle(300);
	}

	public Driver back() {
		current().onBackPressed();
		return settle(300);
	}

	public String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The texts on the screen (and on a dialog over it), one view a line: id, class, text. */
	public String screen() {
		StringBuilder sb = new StringBuilder("== " + (current() == null ? "(no activity)" : current().getClass().getName()) + "\n");
		if (current() != null) dump(current().getWindow().getDecorView(), sb, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			sb.append("== dialog\n");
			dump(dialog.getWindow().getDecorView(), sb, 1);
		}
		if (toast() != null) sb.append("== toast: ").append(toast()).append('\n');
		return sb.toString();
	}

	private static void dump(View v, StringBuilder sb, int depth) {
		if (v.getVisibility() != View.VISIBLE) return;
		String id = "";
		if (v.getId() > 0) {
			try {
				id = v.getResources().getResourceEntryName(v.getId());
			} catch (Resources.NotFoundException e) {
				id = "";
			}
		}
		String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
		if (!id.isEmpty() || !text.isEmpty()) {
			for (int i = 0; i < depth; i++) sb.append("  ");
			sb.append(id.isEmpty() ? "-" : id).append(" [").append(v.getClass().getSimpleName()).append("] ").append(text).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), sb, depth + 1);
		}
	}
}
