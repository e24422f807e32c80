package com.dravodex.adianteapps.host;

import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;

import com.dravodex.adianteapps.lib.core.notifications.NotificationMessagingService;
import com.dravodex.adianteapps.mainapp.StandaloneMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as the launcher does, under the app host, against the backend stand-in (started
 * apart, see the README). System properties:
 * host.taps     taps by visible text, by an image's description ("Top image"), or by the name of
 *               the image a button shows (take_picture), separated by "|"; "back" presses the
 *               back key; "picture" hands the camera's listener the picture Robolectric's camera
 *               does not give; "end" scrolls the lists to their end; "item 3" taps the list's or
 *               grid's 4th item; "swipe left" (right, up, down) drags a finger across; "pinch out"
 *               ("pinch in") zooms
 * host.deny     "true" refuses the permissions the app asks for
 * host.message  started with this "message" extra, as a push message reaches a closed app
 * host.push     after the start, this push message is delivered to the messaging service and its
 *               notification, if any, is tapped
 * host.log      "true" prints the app's log
 * host.backend  "true" starts the backend stand-in in this run, over a copy of stubs/data
 * host.location "lat,lng" sets the device's location; the tap "wait" lets 10 seconds pass, the
 *               tap "location=lat,lng" moves the device there a second later
 * host.address  the address Android's Geocoder gives (lines separated by "\n"); the tap
 *               "address=text" changes it
 *               The tap "drag=id,dx,dy" drags a finger across the view with that id (a map)
 * host.cameras  the device's cameras by the way they face, e.g. "back,front"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.DeviceGeocoder.class)
public class AppHost {

	@Test
	public void run() throws Exception {
		if (Boolean.getBoolean("host.log")) {
			ShadowLog.stream = System.out;
		}
		// Started before the Host and the app, and stopped only after the last tap.
		TestBackend backend = Boolean.getBoolean("host.backend") ? new TestBackend().start() : null;
		Host host = new Host();
		host.grantPermissions = !Boolean.getBoolean("host.deny");
		String[] cameras = System.getProperty("host.cameras", "").split(",");
		// An unset property splits to one empty entry, so no camera is added. The loop also stops
		// at the first empty entry, so "back,,front" adds only the back camera.
		for (int i = 0; i < cameras.length && !cameras[i].isEmpty(); i++) {
			// Camera ids are positions: "back,front" gives "0" facing back and "1" facing front;
			// any word but "front" counts as back.
			host.addCamera(String.valueOf(i), cameras[i].equals("front") ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK);
		}
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (System.getProperty("host.message") != null) {
			intent.putExtra("message", System.getProperty("host.message"));
		}
		if (System.getProperty("host.location") != null) {
			String[] latLng = System.getProperty("host.location").split(",");
			host.setLocation(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
		}
		// Unset gives null, so the Geocoder finds no address.
		host.setAddress(System.getProperty("host.address"));
		host.launch(StandaloneMainActivity.class, intent);
		host.show("start");
		if (System.getProperty("host.push") != null) {
			host.app().startService(new Intent(host.app(), NotificationMessagingService.class).putExtra("message", System.getProperty("host.push")));
			host.settle();
			host.show("push");
			if (!host.notifications().isEmpty()) {
				// Only the latest notification is opened.
				host.open(host.notifications().get(host.notifications().size() - 1));
				host.show("notification");
			}
		}
		String taps = System.getProperty("host.taps", "");
		// An empty property would split into one empty tap, hence the empty array.
		for (String tap : taps.isEmpty() ? new String[0] : taps.split("\\|")) {
			if (tap.equals("back")) {
				host.back();
			} else if (tap.startsWith("item ")) {
				host.tapItem(Integer.parseInt(tap.substring(5).trim()));
			} else if (tap.startsWith("swipe ")) {
				String to = tap.substring(6).trim();
				// "swipe left" gives (-0.6, 0); an unknown direction gives (0, 0), a touch without
				// movement.
				host.swipe(to.equals("left") ? -0.6f : to.equals("right") ? 0.6f : 0, to.equals("up") ? -0.6f : to.equals("down") ? 0.6f : 0);
			} else if (tap.equals("pinch out") || tap.equals("pinch in")) {
				// "pinch out" moves the fingers to 3.5 times their distance, "pinch in" to 0.3 of
				// it.
				host.pinch(tap.equals("pinch out") ? 3.5f : 0.3f);
			} else if (tap.equals("wait")) {
				host.pass(10000);
			} else if (tap.equals("picture")) {
				host.cameraPicture();
			} else if (tap.startsWith("location=")) {
				String[] latLng = tap.substring(9).split(",");
				// One second passes first, so the new location is later on the device's clock than
				// the previous one.
				host.pass(1000);
				host.setLocation(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
				host.settle();
			} else if (tap.startsWith("address=")) {
				host.setAddress(tap.substring(8));
			} else if (tap.startsWith("drag=")) {
				String[] drag = tap.substring(5).split(",");
				host.drag(drag[0], Float.parseFloat(drag[1]), Float.parseFloat(drag[2]));
			} else if (tap.equals("end")) {
				host.scrollToEnd();
			} else {
				host.tap(tap);
			}
			// Each tap ends with a printout and a screenshot named after it.
			host.show(tap);
		}
		if (backend != null) {
			backend.stop();
		}
	}
}
