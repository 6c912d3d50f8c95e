package com.torlavio.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The game's part, as a host does it: hands the SDK core its Activity, the plug-in its settings,
 * creates the plug-in and calls it; reports the other plug-ins' results and the Activity's
 * destroy through MARSDK. The Tracking stand-in prints what comes out.
 * Run alone: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	@Test
	public void playTheGame() throws Exception {
		ShadowLog.stream = System.out;
		// The play-time control file, served on this machine.
		MockWebServer server = new MockWebServer();
		server.enqueue(new MockResponse().setBody(new String(Files.readAllBytes(new File("stubs/androidDurationControl.json").toPath()), "UTF-8")));
		server.start();

		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		MARSDK.getInstance().setContext(activity);

		Map<String, String> settings = new HashMap<String, String>();
		settings.put("TRACKING_APPKEY", "example-app-key");
		settings.put("TRACKING_CHANNEL", "example-channel");
		settings.put("TRACKING_DEBUG_MODEL", "true");
		settings.put("TRACKING_OPERATE", "true");
		settings.put("TRACKING_OPERATE_REAL_NAME", "true");
		settings.put("TRACKING_OPERATE_INTERS_SHOW", "true");
		settings.put("TRACKING_OPERATE_GAME_TIME", "true");
		settings.put("TRACKING_GAME_TIME_URL", server.url("/android/control/androidDurationControl.json").toString());
		settings.put("TRACKING_REPORT_INTERS", "true");
		settings.put("TRACKING_REPORT_VIDEO", "true");
		settings.put("TRACKING_REPORT_INTERS_IPU", "true");
		settings.put("TRACKING_REPORT_VIDEO_IPU", "true");
		TrackingConversionSDK.getInstance().initSDKInApplication(new SDKParams(settings));

		IAction plugin = new TrackingConversion(activity);
		server.takeRequest();

		Map<String, String> user = new HashMap<String, String>();
		user.put("userID", "player-1");
		plugin.register(new SDKParams(user));
		plugin.login(new SDKParams(user));

		Map<String, String> order = new HashMap<String, String>();
		order.put("price", "6.0");
		order.put("orderID", "order-1");
		plugin.purchase(new SDKParams(order));

		Map<String, String> dimensions = new HashMap<String, String>();
		dimensions.put("level", "3");
		plugin.customEvent("level_clear", new SDKParams(dimensions));
		plugin.customEvent("open_shop", null);

		int[] results = {27, 103, 103, 103, 112, 113, 114, 115, 116};
		for (int code : results) {
			MARSDK.getInstance().onResult(code, "result-" + code);
		}

		// The game runs for twelve seconds.
		for (int second = 0; second < 12; second++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		MARSDK.getInstance().onDestroy();
		server.shutdown();
	}
}
