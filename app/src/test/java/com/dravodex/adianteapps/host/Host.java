package com.dravodex.adianteapps.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.view.camera.camera2.Camera2Camera;
import com.dravodex.adianteapps.lib.youtube.network.YoutubeClient;
import com.dravodex.adianteapps.lib.youtube.network.proxy.YoutubeApiProxy;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * The app host: does Android's part around the app under Robolectric, which records started
 * services and activities but runs neither. It creates and runs each started service, builds each
 * started activity from its intent, closes what finished (handing its result to the activity
 * that asked for one), answers permission requests as a user
 * would, and waits for background work until the screen settles. Intents for outside apps are
 * kept in {@link #outsideIntents}. It creates no class of the app's that the app creates itself.
 */
public class Host {

	/** Activities alive, the top one last. */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Intents that no activity of the app takes: they go to outside apps. */
	public final List<Intent> outsideIntents = new ArrayList<>();
	/** Every intent an app service was started with, in order. */
	public final List<Intent> startedServices = new ArrayList<>();
	/** Whether permission requests are granted. */
	public boolean grantPermissions = true;

	/**
	 * Keyed by identity: Robolectric keeps returning an activity's last request, and each request
	 * object is answered once.
	 */
	private final Map<Object, Boolean> answeredPermissionRequests = new IdentityHashMap<>();
	/** The request code of each activity started for a result. */
	private final Map<ActivityController<?>, Integer> requestCodes = new IdentityHashMap<>();
	/**
	 * Each TextureView gets its surface once, keyed by identity.
	 */
	private final Map<View, Boolean> shownTextures = new IdentityHashMap<>();
	/**
	 * Numbers the screenshot files in order, from 01.
	 */
	private int screenshots = 0;

	public Host() {
		// Runs first, so the app's singletons and Configuration's context are fresh before
		// anything of the app is touched.
		resetStatics();
		// DeviceGeocoder.address is static and would otherwise carry over from an earlier test.
		DeviceGeocoder.address = null;
		// The device has OpenGL ES 2, as Google's maps need
		FeatureInfo openGl = new FeatureInfo();
		// The major version sits in the upper 16 bits and the minor in the lower, so 0x20000 is
		// 2.0.
		openGl.reqGlEsVersion = 0x20000;
		shadowOf(app().getPackageManager()).addSystemAvailableFeature(openGl);
		// Done before launch, so the first request already goes to the test backend.
		pointOutsideServicesAtTheStandIn();
		keepMediaStoreImages();
		ShadowMediaPlayer.setMediaInfoProvider(Host::openMedia);
	}

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the app as the launcher does. */
	public Activity launch(Class<? extends Activity> launcher, Intent intent) {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent);
		stack.add(controller);
		// setup() creates, starts and resumes the activity; settling then runs what that started.
		controller.setup();
		settle();
		return top();
	}

	/** Lets time pass on the device (delayed work runs), then settles. */
	public void pass(long millis) {
		// Advances the main looper's clock, so posted work due within millis runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	/** The device's GPS reports this location. */
	public void setLocation(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		// a listener takes one fix per interval of the device's clock
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Enabled on every call, so the simulated location is delivered even on the first call.
		shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(location);
	}

	/** Android's Geocoder answers this address (lines separated by "\n") for any place; null: none. */
	public void setAddress(String address) {
		DeviceGeocoder.address = address;
	}

	/**
	 * Android's Geocoder on the device. Robolectric's ShadowGeocoder keeps its answer on one
	 * Geocoder, and the app makes a new Geocoder for each request: this shadow gives every Geocoder
	 * the address set with {@link #setAddress}. Runs with @Config(shadows = Host.DeviceGeocoder.class).
	 */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		static volatile String address;

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			List<Address> found = new ArrayList<>();
			// No address, or maxResults of 0 or less, gives an empty list.
			if (address != null && maxResults > 0) {
				Address place = new Address(Locale.getDefault());
				String[] lines = address.split("\n");
				for (int i = 0; i < lines.length; i++) {
					place.setAddressLine(i, lines[i]);
				}
				place.setLatitude(latitude);
				place.setLongitude(longitude);
				found.add(place);
			}
			return found;
		}
	}

	/** The activity on top, or null. */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs Android's part until nothing happens for a while (or 30 s pass). */
	public void settle() {
		// Wall-clock limit. A quiet round takes about 40 ms, so eight in a row mean roughly a
		// third of a second with nothing to do.
		long deadline = System.currentTimeMillis() + 30000;
		int quietRounds = 0;
		while (quietRounds < 8 && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			// Non-short-circuit | so every step runs each round, even when an earlier one found
			// work.
			boolean busy = runStartedServices() | buildStartedActivities() | answerPermissionRequests() | closeFinished() | showTextures();
			if (busy || !shadowOf(Looper.getMainLooper()).isIdle()) {
				quietRounds = 0;
			} else if (asyncTasksRunning()) {
				quietRounds = 0;
				sleep(10);
			} else {
				quietRounds++;
				sleep(40);
			}
		}
	}

	/** Settles until the condition holds too (background work that posts nothing meanwhile), or 30 s pass. */
	public void settleUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		// Settles at least once, even when the condition already holds.
		do {
			settle();
		} while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline);
	}

	private boolean runStartedServices() {
		boolean any = false;
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			// Every start is recorded, including one for a service outside the app or of an
			// unknown class.
			any = true;
			startedServices.add(intent);
			Class<?> cls = classOf(intent.getComponent());
			if (cls == null) {
				continue;
			}
			if (IntentService.class.isAssignableFrom(cls)) {
				@SuppressWarnings("unchecked")
				Class<? extends IntentService> serviceClass = (Class<? extends IntentService>) cls;
				// handleIntent runs on this thread, so the intent's work is done before settling
				// goes on.
				Robolectric.buildIntentService(serviceClass, intent).create().handleIntent().destroy();
			} else {
				@SuppressWarnings("unchecked")
				Class<? extends android.app.Service> serviceClass = (Class<? extends android.app.Service>) cls;
				// Flags 0, start id 1. Each start builds, runs and destroys a new instance, so no
				// service state survives between starts.
				Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).destroy();
			}
		}
		return any;
	}

	/** AsyncTasks run on Android's own thread pool, here as there. */
	private static boolean asyncTasksRunning() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
	}

	private boolean buildStartedActivities() {
		// Robolectric hands out the latest intent first: they are built in the order started
		List<Intent> intents = new ArrayList<>();
		Intent next;
		while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
			// Inserting at 0 reverses the order Robolectric hands them out in.
			intents.add(0, next);
		}
		List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
		ShadowActivity.IntentForResult nextForResult;
		while (top() != null && (nextForResult = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			forResult.add(nextForResult);
		}
		for (Intent intent : intents) {
			Class<?> cls = classOf(intent.getComponent());
			if (cls == null || !Activity.class.isAssignableFrom(cls)) {
				outsideIntents.add(intent);
				continue;
			}
			if (!stack.isEmpty()) {
				// The activity below is paused, not stopped, and resumed when this one closes.
				stack.get(stack.size() - 1).pause();
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> activityClass = (Class<? extends Activity>) cls;
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
			for (ShadowActivity.IntentForResult started : forResult) {
				// filterEquals compares action, data, type, class and categories, not extras; a
				// negative request code asks for no result. When two starts match, the later one's
				// code wins.
				if (started.requestCode >= 0 && started.intent.filterEquals(intent)) {
					requestCodes.put(controller, started.requestCode);
				}
			}
			stack.add(controller);
			controller.setup();
		}
		return !intents.isEmpty();
	}

	private boolean answerPermissionRequests() {
		boolean any = false;
		for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
			Activity activity = controller.get();
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			// Only the last request per activity is seen, so when two requests come within one
			// round, only the later one is answered.
			if (request == null || answeredPermissionRequests.containsKey(request)) {
				continue;
			}
			answeredPermissionRequests.put(request, true);
			int[] results = new int[request.requestedPermissions.length];
			for (int i = 0; i < results.length; i++) {
				// All permissions of one request get the same answer.
				results[i] = grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
			}
			if (grantPermissions) {
				// Granted before the callback, so permission checks inside it already pass.
				shadowOf(app()).grantPermissions(request.requestedPermissions);
			}
			// the permission dialog is an activity over the asking one: it pauses it until answered
			boolean top = controller == stack.get(stack.size() - 1);
			if (top) {
				controller.pause();
			}
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			if (top) {
				controller.resume();
			}
			any = true;
		}
		return any;
	}

	private boolean closeFinished() {
		boolean any = false;
		// Iterates a copy because finished activities are removed from stack inside the loop.
		for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
			if (controller.get().isFinishing()) {
				any = true;
				boolean wasTop = controller == stack.get(stack.size() - 1);
				stack.remove(controller);
				// A finishing activity below the top is closed too, but nothing is resumed for it.
				controller.pause().stop().destroy();
				if (wasTop && !stack.isEmpty()) {
					// the activity below gets the result it asked for before it resumes
					Integer requestCode = requestCodes.remove(controller);
					if (requestCode != null) {
						shadowOf(stack.get(stack.size() - 1).get()).callOnActivityResult(requestCode,
								shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
					}
					stack.get(stack.size() - 1).resume();
				}
			}
		}
		return any;
	}

	/** Gives each shown TextureView of the top activity its surface, as the display does when it first draws one. */
	private boolean showTextures() {
		return top() != null && showTextures(top().getWindow().getDecorView());
	}

	private boolean showTextures(View view) {
		boolean any = false;
		// A TextureView with no listener yet is left for a later round, when one may be set.
		if (view instanceof TextureView && view.isShown() && !shownTextures.containsKey(view)
				&& ((TextureView) view).getSurfaceTextureListener() != null) {
			shownTextures.put(view, true);
			((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
			any = true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				any |= showTextures(((ViewGroup) view).getChildAt(i));
			}
		}
		return any;
	}

	private Class<?> classOf(ComponentName component) {
		// Only classes of the app's own package are built here. A null result makes activity
		// intents count as outside intents and services only get recorded.
		if (component == null || !component.getPackageName().equals(app().getPackageName())) {
			return null;
		}
		try {
			return Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	// ******************************************************************************************
	// What the user sees and does
	// ******************************************************************************************
	/** The shown dialog, or null. */
	public Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The visible texts of the top activity (and of a shown dialog). */
	public List<String> texts() {
		List<String> texts = new ArrayList<>();
		if (top() != null) {
			collectTexts(top().getWindow().getDecorView(), texts);
		}
		if (dialog() != null) {
			collectTexts(dialog().getWindow().getDecorView(), texts);
		}
		return texts;
	}

	/** The visible texts of a view and its children. */
	public static List<String> textsOf(View view) {
		List<String> texts = new ArrayList<>();
		collectTexts(view, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> into) {
		// GONE and INVISIBLE views hide their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty TextViews are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			into.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), into);
			}
		}
	}

	/**
	 * Taps the visible view that shows the text or image (in a shown dialog first), or, for
	 * "#name", the middle of the view with that id (a view that shows no text, such as a map),
	 * then settles.
	 */
	public void tap(String text) {
		if (text.startsWith("#")) {
			View view = top().findViewById(app().getResources().getIdentifier(text.substring(1), "id", app().getPackageName()));
			float x = view.getWidth() / 2f;
			float y = view.getHeight() / 2f;
			// Down at 0 ms and up at 50 ms, at the view's middle in its own coordinates.
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
			settle();
			return;
		}
		// A shown dialog is searched first, as it covers the activity.
		View view = dialog() != null ? find(dialog().getWindow().getDecorView(), text) : null;
		if (view == null && top() != null) {
			view = find(top().getWindow().getDecorView(), text);
		}
		if (view == null && top() != null) {
			// Last resort. The lists are left scrolled where the search stopped, even when nothing
			// matches.
			view = scrollTo(top().getWindow().getDecorView(), text);
		}
		if (view == null) {
			throw new IllegalStateException("Nothing shows \"" + text + "\"; the screen shows " + texts());
		}
		// Climbs to the first clickable ancestor; a row of an AdapterView is clicked through the
		// list instead.
		while (!view.isClickable() && view.getParent() instanceof View) {
			if (view.getParent() instanceof AdapterView) {
				// a row of a list or grid: the list takes the touch
				AdapterView<?> list = (AdapterView<?>) view.getParent();
				int position = list.getPositionForView(view);
				list.performItemClick(view, position, list.getItemIdAtPosition(position));
				settle();
				return;
			}
			view = (View) view.getParent();
		}
		// If no ancestor is clickable, the topmost view is clicked.
		view.performClick();
		settle();
	}

	/**
	 * Drags a finger from the middle of the view with this id (a map) by dx, dy pixels, in steps,
	 * then lets what waits for the finger's release run (a map reports its centre 250 ms later).
	 */
	public void drag(String id, float dx, float dy) {
		View view = top().findViewById(app().getResources().getIdentifier(id, "id", app().getPackageName()));
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 4; step++) {
			// Four moves 20 ms apart, each a quarter of the way: dx 100 gives x+25, +50, +75,
			// +100.
			view.dispatchTouchEvent(MotionEvent.obtain(0, step * 20, MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		// Waits 400 ms of real time, above the 250 ms the map waits, before settling runs what it
		// posted.
		sleep(400);
		settle();
	}

	/** Scrolls the lists of the top activity to their last row, then settles. */
	public void scrollToEnd() {
		List<AbsListView> lists = new ArrayList<>();
		collectLists(top().getWindow().getDecorView(), lists);
		for (AbsListView list : lists) {
			list.setSelection(list.getCount() - 1);
		}
		settle();
	}

	/** Scrolls the lists on screen row by row, as a user looks for a row out of sight. */
	private static View scrollTo(View root, String text) {
		List<AbsListView> lists = new ArrayList<>();
		collectLists(root, lists);
		for (AbsListView list : lists) {
			for (int i = 0; i < list.getCount(); i++) {
				list.setSelection(i);
				// 20 ms of looper time per row lets the list lay out the newly selected row before
				// the search.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				View found = find(root, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void collectLists(View view, List<AbsListView> into) {
		if (view instanceof AbsListView && view.isShown()) {
			into.add((AbsListView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectLists(((ViewGroup) view).getChildAt(i), into);
			}
		}
	}

	/** Taps item n (from 0) of the first list or grid on the screen, one without text, then settles. */
	public void tapItem(int n) {
		AbsListView list = firstList();
		// Selecting first brings row n on screen, and settling lays it out.
		list.setSelection(n);
		settle();
		// The child index is relative to the first visible row: n 7 with row 5 first visible is
		// child 2.
		list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
		settle();
	}

	private AbsListView firstList() {
		List<AbsListView> lists = new ArrayList<>();
		collectLists(top().getWindow().getDecorView(), lists);
		if (lists.isEmpty()) {
			throw new IllegalStateException("No list on the screen");
		}
		return lists.get(0);
	}

	/** Drags one finger across the middle of the screen by these shares of its size, then settles. */
	public void swipe(float dxShare, float dyShare) {
		View root = top().getWindow().getDecorView();
		float x = root.getWidth() / 2f;
		float y = root.getHeight() / 2f;
		// Shares are of half the size. On a 1080-wide screen "swipe left" (-0.6) gives dx -324, so
		// the finger goes from x 864 to 216.
		float dx = dxShare * root.getWidth() / 2;
		float dy = dyShare * root.getHeight() / 2;
		gesture(root, new float[][] {{x - dx, y - dy}}, new float[][] {{x + dx, y + dy}});
	}

	/** Two fingers in the middle of the screen move apart (factor above 1) or together, then settles. */
	public void pinch(float factor) {
		View root = top().getWindow().getDecorView();
		float x = root.getWidth() / 2f;
		float y = root.getHeight() / 2f;
		// For width 1000, "pinch out" goes from 120 to 420 px off centre and "pinch in" from 490
		// to 147; both stay inside the half-width.
		float from = root.getWidth() * (factor > 1 ? 0.12f : 0.49f);
		float to = from * factor;
		gesture(root, new float[][] {{x - from, y}, {x + from, y}}, new float[][] {{x - to, y}, {x + to, y}});
	}

	/** The fingers go down one by one at their start points, move in steps to their end points, lift. */
	private void gesture(View root, float[][] start, float[][] end) {
		int fingers = start.length;
		int steps = 20;
		long downTime = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int f = 0; f < fingers; f++) {
			properties[f] = new MotionEvent.PointerProperties();
			properties[f].id = f;
			properties[f].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[f] = new MotionEvent.PointerCoords();
		}
		// Fingers go down one per event, 20 moves follow, then the fingers lift one per event. Two
		// fingers give 25 events: down at 0 and 1, moves at 2 to 22, up at 23 and 24.
		for (int step = 0; step <= steps + 2 * fingers; step++) {
			int moved = Math.max(0, Math.min(steps, step - fingers));
			for (int f = 0; f < fingers; f++) {
				coords[f].x = start[f][0] + (end[f][0] - start[f][0]) * moved / steps;
				coords[f].y = start[f][1] + (end[f][1] - start[f][1]) * moved / steps;
			}
			int down = fingers;
			int action = MotionEvent.ACTION_MOVE;
			if (step < fingers) {
				down = step + 1;
				// The pointer index is shifted into the action, as ACTION_POINTER_DOWN needs it.
				action = step == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | (step << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
			} else if (step > steps + fingers) {
				down = steps + 2 * fingers - step + 1;
				// The last finger to lift sends ACTION_UP; earlier ones send ACTION_POINTER_UP
				// with their index.
				action = down == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP | ((down - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
			}
			// Events are 10 ms apart; the count passed is how many fingers are down at that step.
			MotionEvent event = MotionEvent.obtain(downTime, downTime + 10 * step, action, down, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
			root.dispatchTouchEvent(event);
			event.recycle();
		}
		// a second for what the fingers set moving (a page scrolling into place) to come to rest
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();
	}

	/** Presses the back key on the top activity, then settles. */
	public void back() {
		Activity activity = top();
		// finish() follows only when this back press marked the activity finishing; an activity
		// already finishing is left alone.
		boolean wasFinishing = activity.isFinishing();
		activity.onBackPressed();
		// Robolectric's back ends the activity without its finish(), which Android's back runs
		if (!wasFinishing && activity.isFinishing()) {
			activity.finish();
		}
		settle();
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		// an image, by the description it gives a screen reader or by the name of the drawable it shows
		if (imageName(view).startsWith(text)
				|| view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) {
			// Image names match by prefix, so "take_picture" finds take_picture_normal_white. An
			// empty text matches the first visible view, since every name starts with "".
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The name of the drawable an image shows (e.g. take_picture_normal_white), or "". */
	private static String imageName(View view) {
		if (!(view instanceof ImageView) || ((ImageView) view).getDrawable() == null) {
			return "";
		}
		// getCurrent() picks the drawable a state list shows now; a drawable not made from a
		// resource gives id 0 and so "".
		int id = shadowOf(((ImageView) view).getDrawable().getCurrent()).getCreatedFromResId();
		return id > 0 ? RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id) : "";
	}

	/** The text of the latest toast, or null. */
	public String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The notifications in the status bar. */
	public List<Notification> notifications() {
		List<Notification> notifications = new ArrayList<>();
		for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
			notifications.add(posted.getNotification());
		}
		return notifications;
	}

	/** Taps a notification: its content intent is sent (an auto-cancel one leaves the bar), then settles. */
	public void open(Notification notification) throws PendingIntent.CanceledException {
		for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
			// Compared by identity, so only the object taken from notifications() is cancelled.
			if (posted.getNotification() == notification && (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
				notificationManager().cancel(posted.getTag(), posted.getId());
			}
		}
		notification.contentIntent.send();
		settle();
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Prints the top activity's texts and saves a PNG of its window under target/screens. */
	public void show(String label) throws IOException {
		Activity top = top();
		System.out.println("== " + label + ": " + (top == null ? "no activity" : top.getClass().getSimpleName()) + " ==");
		for (String text : texts()) {
			System.out.println("  " + text);
		}
		if (toast() != null) {
			System.out.println("  (toast) " + toast());
		}
		for (Intent intent : outsideIntents) {
			System.out.println("  (outside app) " + intent);
		}
		for (Notification notification : notifications()) {
			System.out.println("  (notification) " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		if (top == null) {
			return;
		}
		View root = dialog() != null ? dialog().getWindow().getDecorView() : top.getWindow().getDecorView();
		// Before layout the window has no size and no PNG is written; the texts are still printed.
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		if (dialog() != null) {
			// The activity is drawn under the dialog, on a bitmap the size of the dialog's window.
			top.getWindow().getDecorView().draw(new Canvas(bitmap));
		}
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// The third shot, for tap "item 3", becomes 03-item_3.png.
		File file = new File(dir, String.format("%02d-%s.png", ++screenshots, label.replaceAll("\\W+", "_")));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  (screen) " + file.getPath());
	}

	// ******************************************************************************************
	// The device: media store and cameras
	// ******************************************************************************************
	/**
	 * Android's media store keeps the images the app inserts: Robolectric numbers inserts from 1,
	 * and the image with id N is written to target/media/N.jpg.
	 */
	private void keepMediaStoreImages() {
		File dir = new File("target/media");
		// Files from an earlier run are deleted, so every image there comes from this run.
		File[] earlier = dir.listFiles();
		for (File file : earlier == null ? new File[0] : earlier) {
			file.delete();
		}
		// Only ids 1 to 50 are kept; a later insert gets no stream registered here.
		for (int id = 1; id <= 50; id++) {
			File file = new File(dir, id + ".jpg");
			shadowOf(app().getContentResolver()).registerOutputStreamSupplier(mediaStoreImage(id), () -> {
				// Created on first write, as the directory may not exist after the deletion above.
				dir.mkdirs();
				try {
					return new FileOutputStream(file);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
		}
	}

	/** The address of the image with this id in the media store. */
	public static Uri mediaStoreImage(int id) {
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
	}

	/** Adds a camera to the device, facing CameraCharacteristics.LENS_FACING_FRONT or _BACK. */
	public void addCamera(String id, int lensFacing) {
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, lensFacing);
		shadowOf(app().getSystemService(CameraManager.class)).addCamera(id, characteristics);
	}

	/**
	 * Robolectric's camera runs a capture but gives no picture: hands the camera's listener in the
	 * top activity the device's picture, dark on the left and light on the right, then settles.
	 */
	public void cameraPicture() {
		Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(Color.WHITE);
		Paint dark = new Paint();
		dark.setColor(Color.BLACK);
		canvas.drawRect(0, 0, 400, 600, dark);
		cameraListener(top().getWindow().getDecorView()).onPictureTaken(picture);
		settle();
	}

	private static Camera2Camera.Camera2CameraListener cameraListener(View view) {
		if (view instanceof Camera2Camera.Camera2CameraListener) {
			return (Camera2Camera.Camera2CameraListener) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Camera2Camera.Camera2CameraListener found = cameraListener(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	// ******************************************************************************************
	// A fresh process
	// ******************************************************************************************
	/**
	 * Robolectric keeps static fields between tests in one JVM, where Android would start a new
	 * process: the app's singletons ("_instance") are made anew.
	 */
	private void resetStatics() {
		Path classes = new File("target/classes").toPath();
		List<String> names = new ArrayList<>();
		try (Stream<Path> files = Files.walk(classes)) {
			// Nested classes ($) are skipped, so singletons held in them are not made anew.
			files.filter(p -> p.toString().endsWith(".class") && !p.toString().contains("$"))
					.forEach(p -> names.add(classes.relativize(p).toString().replace(".class", "").replace(File.separatorChar, '.')));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Set before the loop because constructors such as SongListExtendedStorage's read
		// Configuration.getContext().
		com.dravodex.adianteapps.lib.core.helper.Configuration.setContext(app());
		for (String name : names) {
			try {
				// Loaded without running static initialisers just for the scan; Configuration is
				// skipped, keeping the context set above.
				Class<?> cls = Class.forName(name, false, getClass().getClassLoader());
				if (cls == com.dravodex.adianteapps.lib.core.helper.Configuration.class) {
					continue;
				}
				for (Field field : cls.getDeclaredFields()) {
					// Matches a static, non-final field of the class's own type whose name ends in
					// "instance", such as SongListExtendedStorage._instance.
					if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
							&& field.getType() == cls && field.getName().toLowerCase().endsWith("instance")) {
						// Needs a no-argument constructor. A class without one, or whose
						// constructor throws, is passed over by the catch below.
						Constructor<?> constructor = cls.getDeclaredConstructor();
						constructor.setAccessible(true);
						field.setAccessible(true);
						field.set(null, constructor.newInstance());
					}
				}
			} catch (ReflectiveOperationException | LinkageError e) {
				// not a class with a singleton
			}
		}
		com.dravodex.adianteapps.lib.core.helper.Configuration.setContext(app());
	}

	/**
	 * Outside servers the code calls by a fixed address are served by the backend stand-in, at the
	 * app's backend address: the YouTube Data API through the field the code has for it. Its cache
	 * of uploads playlists lives in memory, so a fresh process starts without it.
	 */
	private void pointOutsideServicesAtTheStandIn() {
		// Built from the app's own server url resource, so YouTube calls reach the test backend
		// under /youtube/v3.
		YoutubeApiProxy.YOUTUBE_API_BASE_URL = app().getString(R.string.conf_lib_server_url) + "/youtube/v3";
		// The cache would otherwise keep playlists resolved in an earlier test.
		YoutubeClient.userChannelToPlaylistMap.clear();
	}

	/**
	 * The media player opens its address as the device's does: an address that answers with audio
	 * gives its length; any other gives null, which Robolectric's player turns into an error.
	 */
	private static ShadowMediaPlayer.MediaInfo openMedia(DataSource source) {
		try {
			// Robolectric keeps the address in a private field of DataSource.
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			HttpURLConnection connection = (HttpURLConnection) new URL((String) field.get(source)).openConnection();
			// Any status outside 200 to 299 counts as unplayable.
			if (connection.getResponseCode() / 100 != 2) {
				return null;
			}
			try (InputStream in = new BufferedInputStream(connection.getInputStream())) {
				AudioFileFormat format = AudioSystem.getAudioFileFormat(in);
				// Length in ms from frames and frame rate: 441000 frames at 44100 per second give
				// 10000. The long product keeps the multiplication from overflowing an int, and a
				// format Java Sound cannot read ends in the catch and gives null.
				return new ShadowMediaPlayer.MediaInfo((int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate()), 0);
			}
		} catch (Exception e) {
			return null;
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
