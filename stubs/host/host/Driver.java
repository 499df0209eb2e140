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

	private static android.app.Application process;

	/** Starts the activity that the manifest names as the launcher, as the phone's home screen does. */
	public static Driver launch() {
		Driver d = new Driver();
		trapExit();
		android.app.Application app = RuntimeEnvironment.getApplication();
		if (app != process) { // a new process of the app: the SDKs' singletons of the one before are gone
			process = app;
			newAndroidId(app);
			try {
				java.lang.reflect.Field services = com.umeng.socialize.controller.UMServiceFactory.class.getDeclaredField("services");
				services.setAccessible(true);
				((java.util.Map<?, ?>) services.get(null)).clear();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		app.startActivity(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		d.follow();
		return d;
	}

	/** A phone's own Android id (Settings.Secure.ANDROID_ID), 16 hex digits, as the phone sets it when it is first started. */
	private static void newAndroidId(android.app.Application app) {
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
				String.format("%016x", new java.security.SecureRandom().nextLong()));
	}

	/** Starts one of the app's activities directly, as the system or another app would (for screens nothing in the app starts). */
	public Driver start(Intent intent) {
		RuntimeEnvironment.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		follow();
		return this;
	}

	public Driver start(Class<? extends Activity> cls) {
		return start(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	private final java.util.Set<ActivityController<? extends Activity>> stopped = new java.util.HashSet<>();
	/** Screens started for a result: the screen that asked and its request code. */
	private final java.util.Map<ActivityController<? extends Activity>, Object[]> askedForResult = new java.util.HashMap<>();

	/** Picks up the activities the app started, drops the finished ones and brings back the one below. */
	private void follow() {
		boolean changed = true;
		while (changed) {
			changed = false;
			shadowOf(Looper.getMainLooper()).idle();
			for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
				if (c.get().isFinishing()) {
					Object[] asked = askedForResult.remove(c);
					if (asked != null && stack.contains(asked[0])) {
						// the result the finished screen set goes back to the screen that asked for it
						shadowOf(((ActivityController<? extends Activity>) asked[0]).get()).callOnActivityResult((Integer) asked[1],
								shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
					}
					if (!stopped.remove(c)) c.pause().stop();
					c.destroy();
					stack.remove(c);
					changed = true;
				}
			}
			String pkg = RuntimeEnvironment.getApplication().getPackageName();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			Integer requestCode = null;
			if (next != null && current() != null) {
				org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(current()).peekNextStartedActivityForResult();
				if (r != null && r.intent.filterEquals(next)) {
					shadowOf(current()).getNextStartedActivityForResult();
					requestCode = r.requestCode;
				}
			}
			if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(pkg)) {
				if (!stack.isEmpty() && stopped.add(stack.peek())) stack.peek().pause().stop();
				Class<? extends Activity> cls;
				try {
					cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException("no activity " + next.getComponent(), e);
				}
				ActivityController<? extends Activity> caller = stack.peek();
				ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, next);
				if (requestCode != null) askedForResult.put(started, new Object[] { caller, requestCode });
				stack.push(started.setup());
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
		View v = null;
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0 && v == null; i--) {
			if (shown.get(i).isShowing()) v = shown.get(i).findViewById(id);
		}
		if (v == null && current() != null) v = onScreen(current().getWindow().getDecorView(), id);
		if (v == null && current() != null) v = current().findViewById(id);
		if (v == null) throw new IllegalStateException("no view " + idName + " on " + current());
		return v;
	}

	/** Of the views with this id (pages of a ViewPager repeat their ids), the first one that is on the screen. */
	private static View onScreen(View v, int id) {
		if (v.getId() == id && v.isShown()) {
			int[] xy = new int[2];
			v.getLocationOnScreen(xy);
			View root = v.getRootView();
			if (xy[0] < root.getWidth() && xy[0] + v.getWidth() > 0 && xy[1] < root.getHeight() && xy[1] + v.getHeight() > 0) return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = onScreen(((ViewGroup) v).getChildAt(i), id);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Taps the view idName inside the row that the list shows at position (a row's own button or its whole-row area). */
	public Driver clickIn(String listId, int position, String idName) {
		AdapterView<?> list = (AdapterView<?>) view(listId);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null) throw new IllegalStateException("row " + position + " of " + listId + " is not on the screen");
		View v = row.findViewById(RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName()));
		if (v == null) throw new IllegalStateException("no view " + idName + " in row " + position + " of " + listId);
		v.performClick();
		return settle(300);
	}

	/** Scrolls a list so that the row at position is on the screen (as a swipe through the list would). */
	public Driver scroll(String listId, int position) {
		((android.widget.AbsListView) view(listId)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the next frame lays the list out
		return settle(300);
	}

	/** Taps row innerPos of the list innerId that sits inside row position of the list listId (a list of lists). */
	public Driver itemIn(String listId, int position, String innerId, int innerPos) {
		AdapterView<?> list = (AdapterView<?>) view(listId);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null) throw new IllegalStateException("row " + position + " of " + listId + " is not on the screen");
		AdapterView<?> inner = (AdapterView<?>) row.findViewById(RuntimeEnvironment.getApplication().getResources().getIdentifier(innerId, "id", RuntimeEnvironment.getApplication().getPackageName()));
		inner.performItemClick(inner.getAdapter().getView(innerPos, null, inner), innerPos, inner.getAdapter().getItemId(innerPos));
		return settle(300);
	}

	/** The user turns the phone's location (GPS and network) off in the settings. */
	public Driver locationOff() {
		android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
		return this;
	}

	/** A finger tap (down and up in place) on the view, for views that read touches rather than clicks (e.g. an ad pager). */
	public Driver tap(String idName) {
		View v = view(idName);
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		return settle(300);
	}

	/** Drags a finger dy pixels down (up when negative) over the view, e.g. to pull a list down for a refresh. */
	public Driver drag(String idName, int dy) {
		View v = view(idName);
		long t = android.os.SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = dy > 0 ? 10 : v.getHeight() - 10;
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
		}
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 240, android.view.MotionEvent.ACTION_UP, x, y + dy, 0));
		return settle(300);
	}

	/** A broadcast with this action reaches the app, as the system or a push service sends it. */
	public Driver broadcast(String action) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
		return settle(300);
	}

	/** Drags a finger DX px across a view, left to right (negative: right to left), as a swipe that opens a side menu. */
	public Driver swipe(String idName, int dx) {
		View v = view(idName);
		long t = android.os.SystemClock.uptimeMillis();
		float x = dx > 0 ? 10 : v.getWidth() - 10, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE, x + dx * i / 10f, y, 0));
		}
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 240, android.view.MotionEvent.ACTION_UP, x + dx, y, 0));
		return advance(500);
	}

	public Driver click(String idName) {
		View v = view(idName);
		if (!v.isShown()) throw new IllegalStateException("view " + idName + " is not shown on " + current());
		try {
			v.performClick();
		} catch (ProcessExit e) {
			processEnded();
		}
		return settle(300);
	}

	/** Thrown on the app's main thread when the app ends its process with System.exit (e.g. logout). */
	private static final class ProcessExit extends SecurityException {
	}

	/** Lets the app's System.exit on its main thread end only the app (the phone keeps running), not this JVM. */
	private static void trapExit() {
		final Thread main = Thread.currentThread();
		// Both checkPermission overrides allow everything, unlike the JDK's SecurityManager, which
		// checks each permission against the policy. Only System.exit on the main thread is
		// refused.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkPermission(java.security.Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				if (Thread.currentThread() == main) throw new ProcessExit();
			}
		});
	}

	/** The app's process ended: its activities go, and the phone brings up what the app started last. */
	private void processEnded() {
		for (ActivityController<? extends Activity> c : stack) c.get().finish();
		follow();
	}

	/** Presses and holds a view (a chat bubble's copy menu ...). */
	public Driver longClick(String idName) {
		view(idName).performLongClick();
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
		((android.support.v4.view.ViewPager) view(idName)).setCurrentItem(position, false);
		return settle(300);
	}

	/** Gives the device a GPS fix at lat/lng, and the geocoder the address it answers for that point
	 *  (province = admin area, city = locality, e.g. "广东省", "广州市"). */
	public Driver locate(double lat, double lng, String province, String city) {
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
		android.location.Address a = new android.location.Address(java.util.Locale.CHINA);
		a.setAdminArea(province);
		a.setLocality(city);
		a.setLatitude(lat);
		a.setLongitude(lng);
		shadowOf(com.baidu.mapapi.SDKInitializer.getGeocoder()).setFromLocation(java.util.Collections.singletonList(a));
		follow();
		return this;
	}

	/** Taps a button of the dialog on top (an AlertDialog, DatePickerDialog ...): positive, negative or neutral. */
	public Driver dialogButton(String which) {
		int b = which.equals("positive") ? android.app.AlertDialog.BUTTON_POSITIVE
				: which.equals("negative") ? android.app.AlertDialog.BUTTON_NEGATIVE : android.app.AlertDialog.BUTTON_NEUTRAL;
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(b).performClick();
		return settle(300);
	}

	/** Turns the wheels of the date picker dialog on top to year-month-day (month 1..12). */
	public Driver date(int year, int month, int day) {
		((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month - 1, day);
		return settle(300);
	}

	/** Taps row pos of the list in the AlertDialog on top (setItems / setSingleChoiceItems lists, the share board). */
	public Driver dialogItem(int pos) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && shown.get(i) instanceof android.app.AlertDialog) {
				android.widget.ListView list = ((android.app.AlertDialog) shown.get(i)).getListView();
				list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
				return settle(300);
			}
		}
		throw new IllegalStateException("no list dialog on " + current());
	}

	/** Turns a picker to the item at pos: a wheel (a view with setCurrentItem(int), e.g. a province/city wheel)
	 *  or a Spinner (its drop-down choice). */
	public Driver pick(String idName, int pos) throws Exception {
		View wheel = view(idName);
		if (wheel instanceof android.widget.Spinner) ((android.widget.Spinner) wheel).setSelection(pos);
		else wheel.getClass().getMethod("setCurrentItem", int.class).invoke(wheel, pos);
		return settle(300);
	}

	/** Answers the newest camera or gallery request the app made, as the phone's camera or gallery app would:
	 *  a w x h JPEG photo, written to the request's EXTRA_OUTPUT file (camera), or handed back as a
	 *  content://media Uri (gallery pick). */
	public Driver photo(int w, int h) throws Exception {
		Intent req = null;
		for (int i = outside.size() - 1; i >= 0 && req == null; i--) {
			String a = outside.get(i).getAction();
			if (android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(a) || Intent.ACTION_PICK.equals(a) || Intent.ACTION_GET_CONTENT.equals(a)) {
				req = outside.remove(i);
			}
		}
		if (req == null) throw new IllegalStateException("no camera or gallery request on " + current());
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(new java.awt.Color(0x4a90d9 + 0x10 * photos));
		g.fillRect(0, 0, w, h);
		g.setColor(java.awt.Color.ORANGE);
		g.fillOval(w / 4, h / 4, w / 2, h / 2);
		g.dispose();
		android.net.Uri out = req.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		Intent data = null;
		if (out != null) {
			javax.imageio.ImageIO.write(img, "jpg", "content".equals(out.getScheme()) ? MediaProvider.files.get(out) : new java.io.File(out.getPath()));
		} else {
			final java.io.File f = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM),
					"IMG_" + (++photos) + ".jpg");
			f.getParentFile().mkdirs();
			javax.imageio.ImageIO.write(img, "jpg", f);
			android.net.Uri uri = android.net.Uri.parse("content://media/external/images/media/" + photos);
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
				try {
					return new java.io.FileInputStream(f);
				} catch (java.io.FileNotFoundException e) {
					throw new IllegalStateException(e);
				}
			});
			data = new Intent().setData(uri);
		}
		shadowOf(current()).receiveResult(req, Activity.RESULT_OK, data);
		return settle(300);
	}

	private int photos = 0;

	/** The phone's media provider (authority "media"), as far as starting a camera needs it: Android hands the
	 *  camera a content:// Uri for a file:// EXTRA_OUTPUT after asking the provider to scan the file. */
	public static class MediaProvider extends android.content.ContentProvider {
		static final java.util.Map<android.net.Uri, java.io.File> files = new java.util.HashMap<>();

		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			if ("scan_file".equals(method)) {
				android.net.Uri uri = android.net.Uri.parse("content://media/external/file/" + (files.size() + 1));
				files.put(uri, new java.io.File(arg));
				out.putParcelable(Intent.EXTRA_STREAM, uri);
			}
			return out;
		}

		@Override public boolean onCreate() { return true; }
		/**
		 * Only call answers. Here query, insert, delete and update return null or 0 and store
		 * nothing, unlike Android's media provider.
		 */
		@Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(android.net.Uri u) { return null; }
		@Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
		@Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
		@Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	/** Puts a person into the phone's address book (the contacts provider, as far as listing
	 *  names and numbers goes). */
	public Driver contact(String name, String number) {
		if (ContactsProvider.app != RuntimeEnvironment.getApplication()) { // a new phone: an empty address book
			ContactsProvider.app = RuntimeEnvironment.getApplication();
			ContactsProvider.rows.clear();
			Robolectric.setupContentProvider(ContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
		}
		ContactsProvider.rows.add(new String[] { name, number });
		return this;
	}

	public static class ContactsProvider extends android.content.ContentProvider {
		static final List<String[]> rows = new ArrayList<>();
		static android.app.Application app;

		/**
		 * Selection, its arguments and sort order are ignored: every row comes back, sorted by
		 * name, with only the number and display name columns filled. Android's contacts provider
		 * applies them.
		 */
		@Override
		public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
			android.database.MatrixCursor c = new android.database.MatrixCursor(p);
			List<String[]> sorted = new ArrayList<>(rows);
			sorted.sort((x, y) -> x[0].compareTo(y[0]));
			for (String[] r : sorted) {
				Object[] row = new Object[p.length];
				for (int i = 0; i < p.length; i++) {
					row[i] = p[i].equals(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER) ? r[1]
							: p[i].equals(android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? r[0] : null;
				}
				c.addRow(row);
			}
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(android.net.Uri u) { return null; }
		@Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
		@Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
		@Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	/** Installs another app on the phone that takes intents of this action and MIME type (e.g. a mail app:
	 *  android.intent.action.SEND message/rfc822); what the app hands it lands in outside. */
	public Driver installApp(String action, String mimeType) throws Exception {
		android.content.ComponentName cn = new android.content.ComponentName("example.app" + (++apps), "example.app.Main");
		android.content.IntentFilter filter = new android.content.IntentFilter(action, mimeType);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(cn);
		pm.addIntentFilterForActivity(cn, filter);
		return this;
	}

	private static int apps = 0;

	/** Another phone with the app freshly installed, against the same server: wipes the app's stored
	 *  preferences (login, first start ...) and has an Android id of its own; launch() then starts it
	 *  from the launcher. */
	public static void freshInstall() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		String[] files = new java.io.File(app.getDataDir(), "shared_prefs").list();
		for (String f : files == null ? new String[0] : files) {
			if (f.endsWith(".xml")) app.getSharedPreferences(f.substring(0, f.length() - 4), 0).edit().clear().commit();
		}
		newAndroidId(app);
	}

	/** Answers the newest crop request ("com.android.camera.action.CROP") as the phone's gallery does:
	 *  the image at the request's Uri scaled to outputX x outputY, handed back as the "data" Bitmap. */
	public Driver crop() throws Exception {
		Intent req = null;
		for (int i = outside.size() - 1; i >= 0 && req == null; i--) {
			if ("com.android.camera.action.CROP".equals(outside.get(i).getAction())) req = outside.remove(i);
		}
		if (req == null) throw new IllegalStateException("no crop request on " + current());
		android.net.Uri uri = req.getData();
		java.io.InputStream in = "file".equals(uri.getScheme()) ? new java.io.FileInputStream(uri.getPath())
				: RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri);
		android.graphics.Bitmap src = android.graphics.BitmapFactory.decodeStream(in);
		in.close();
		// No crop area is cut: the whole image is scaled to outputX x outputY, or kept at its own
		// size when they are absent. A gallery crop screen would cut the area the user chose.
		android.graphics.Bitmap out = android.graphics.Bitmap.createScaledBitmap(src, req.getIntExtra("outputX", src.getWidth()),
				req.getIntExtra("outputY", src.getHeight()), true);
		shadowOf(current()).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("data", out));
		return settle(300);
	}

	public Driver back() {
		// Calls onBackPressed directly, with no key event dispatched, unlike the phone's back key.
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
		String text = v instanceof TextView ? ((TextView) v).getText().toString()
				: v instanceof android.webkit.WebView ? WebEngine.page(shadowOf((android.webkit.WebView) v).getLastLoadedUrl()) : "";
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
