/*
 * Drives TrackingConversion through its settings, the IAction calls and the core's onResult and
 * onDestroy, then compares the ordered Tracking.CALLS record with the expected calls.
 * Robolectric's main looper does not run tasks until it is advanced, so idleFor moves its clock by
 * exact amounts and delayed reports fire at known times. setUp resets both singletons and the
 * record so each test starts empty.
 */
package com.torlavio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.reyun.tracking.sdk.Tracking;
import com.torlavio.sdk.utils.StoreUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingConversionTest {

	private Activity activity;
	private IAction plugin;

	@Before
	public void setUp() throws Exception {
		// MARSDK keeps its listeners and callbacks in the instance, so without nulling the private
		// static field they would carry over and react in later tests.
		for (Class<?> singleton : new Class<?>[] {TrackingConversionSDK.class, MARSDK.class}) {
			Field instance = singleton.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// CALLS is static and would otherwise keep earlier tests' calls.
		Tracking.CALLS.clear();
		activity = Robolectric.buildActivity(Activity.class).create().get();
		MARSDK.getInstance().setContext(activity);
	}

	/**
	 * Takes alternating keys and values: params("a", "1", "b", "2") gives {a=1, b=2}. No arguments
	 * give an empty map, not null.
	 */
	private static SDKParams params(String... keysAndValues) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return new SDKParams(map);
	}

	/** Hands the settings over as the game's Application does, creates the plug-in and forgets its setup calls. */
	private void start(String... settings) {
		TrackingConversionSDK.getInstance().initSDKInApplication(params(settings));
		plugin = new TrackingConversion(activity);
		// Clearing after construction leaves only the calls made by the test body, so the setup
		// calls are not counted.
		Tracking.CALLS.clear();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void assertCalls(String... calls) {
		// Compares the whole ordered list, so an extra, missing or reordered call fails.
		assertEquals(Arrays.asList(calls), Tracking.CALLS);
	}

	/**
	 * Returns 0 when nothing is stored under that user ID.
	 */
	private long stored(String userId) {
		return StoreUtils.getLong(activity, userId, 0);
	}

	@Test
	public void setsUpTrackingFromTheSettings() {
		TrackingConversionSDK.getInstance().initSDKInApplication(
				params("TRACKING_APPKEY", "key", "TRACKING_CHANNEL", "store", "TRACKING_DEBUG_MODEL", "true"));
		new TrackingConversion(activity);
		assertCalls("setDebugMode(true)", "initWithKeyAndChannelId(key, store)");
	}

	@Test
	public void emptyAppKeySetsNothingUpAndNoListenerReacts() {
		TrackingConversionSDK.getInstance().initSDKInApplication(params("TRACKING_OPERATE_REAL_NAME", "true"));
		new TrackingConversion(activity);
		MARSDK.getInstance().onResult(27, "");
		MARSDK.getInstance().onResult(114, "id");
		MARSDK.getInstance().onDestroy();
		assertCalls();
	}

	@Test
	public void registrationIsReportedTenSecondsLater() {
		start("TRACKING_APPKEY", "key");
		plugin.register(params("userID", "u1"));
		// 9999 ms gives nothing and one more ms fires the report, which pins the delay at exactly
		// 10 000 ms.
		idle(9999);
		assertCalls();
		idle(1);
		assertCalls("setRegisterWithAccountID(u1)");
		// Without an operate switch, no time is stored for the user.
		assertEquals(0, stored("u1"));
	}

	@Test
	public void loginIsReportedTenSecondsLater() {
		start("TRACKING_APPKEY", "key");
		plugin.login(params("userID", "u1"));
		idle(9999);
		assertCalls();
		idle(1);
		assertCalls("setLoginSuccessBusiness(u1)");
		assertEquals(0, stored("u1"));
	}

	@Test
	public void visitorModeSkipsTheDelayedRegisterAndLogin() {
		start("TRACKING_APPKEY", "key", "TRACKING_REPORT_TK_VISITOR", "true");
		plugin.register(params("userID", "u1"));
		plugin.login(params("userID", "u1"));
		idle(11000);
		assertCalls();
	}

	/**
	 * With TRACKING_OPERATE2, register stores the current time at once. A login by a user with no
	 * stored time stores, after 2000 ms, a time 30 calendar days before u1's stored time.
	 */
	@Test
	public void operateSwitchStoresTheRegisterTimeAndThirtyDaysBackForUnregisteredLogins() {
		start("TRACKING_APPKEY", "key", "TRACKING_OPERATE2", "true");
		long before = System.currentTimeMillis();
		plugin.register(params("userID", "u1"));
		long now = stored("u1");
		assertTrue(now >= before && now <= System.currentTimeMillis());
		plugin.login(params("userID", "u1"));
		plugin.login(params("userID", "u2"));
		idle(1999);
		assertEquals(0, stored("u2"));
		idle(1);
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.setTimeInMillis(now);
		// Calendar.add shifts by local dates, so across a daylight-saving change the gap is 30
		// days plus or minus an hour, not a fixed 2 592 000 000 ms.
		lastMonth.add(Calendar.DATE, -30);
		assertEquals(now, stored("u1"));
		assertEquals(lastMonth.getTimeInMillis(), stored("u2"));
	}

	@Test
	public void reportsAPayment() {
		start("TRACKING_APPKEY", "key");
		plugin.purchase(params("price", "6.5", "orderID", "o1", "payType", "card", "currency", "USD"));
		assertCalls("setPayment(o1, card, USD, 6.5)");
	}

	@Test
	public void paymentFieldsFallBackAndEmptyParamsReportNothing() {
		start("TRACKING_APPKEY", "key");
		plugin.purchase(params());
		plugin.purchase(params("price", "1"));
		// The empty call reports nothing. The price-only call fills in be_null, default and CNY,
		// and "1" becomes the float 1.0.
		assertCalls("setPayment(be_null, default, CNY, 1.0)");
	}

	/** Stores a time for the logged-in user the given hours after the start of the next day, then pays. */
	private void payWithStoredTime(int hoursIntoNextDay, int minutes) {
		plugin.login(params("userID", "u1"));
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, hoursIntoNextDay);
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		StoreUtils.putlong(activity, "u1", calendar.getTimeInMillis());
		plugin.purchase(params("price", "1"));
	}

	@Test
	public void operateCutoffsBlockPaymentsStoredLaterAndPassEarlierOnes() throws Exception {
		start("TRACKING_APPKEY", "key", "TRACKING_OPERATE", "true");
		payWithStoredTime(0, 1);
		assertCalls();
		payWithStoredTime(0, 0);
		assertCalls("setPayment(be_null, default, CNY, 1.0)");

		// Resets the singletons and the record before the second switch is tried.
		setUp();
		start("TRACKING_APPKEY", "key", "TRACKING_OPERATE2", "true");
		payWithStoredTime(12, 1);
		assertCalls();
		payWithStoredTime(11, 59);
		assertCalls("setPayment(be_null, default, CNY, 1.0)");
	}

	@Test
	public void reportsCustomEventsWithAndWithoutDimensions() {
		start("TRACKING_APPKEY", "key");
		plugin.customEvent("level_clear", params("level", "3"));
		plugin.customEvent("open_shop", null);
		plugin.customEvent("open_bag", params());
		// A null or empty map gives the one-argument setEvent.
		assertCalls("setEvent(level_clear, {level=3})", "setEvent(open_shop)", "setEvent(open_bag)");
	}

	@Test
	public void reportsTheOtherPluginsResults() {
		start("TRACKING_APPKEY", "key", "TRACKING_OPERATE_REAL_NAME", "true", "TRACKING_OPERATE_INTERS_SHOW", "true",
				"TRACKING_REPORT_INTERS", "true", "TRACKING_REPORT_VIDEO", "true",
				"TRACKING_REPORT_INTERS_IPU", "true", "TRACKING_REPORT_VIDEO_IPU", "true");
		// Nine codes produce seven calls in the listed order, and the message "id" becomes the
		// account ID of the register call.
		for (int code : new int[] {27, 103, 104, 105, 112, 113, 114, 115, 116}) {
			MARSDK.getInstance().onResult(code, "id");
		}
		assertCalls("setEvent(event_12)", "setEvent(event_4)", "setEvent(event_2)", "setEvent(event_3)",
				"setRegisterWithAccountID(id)", "setEvent(event_10)", "setEvent(event_11)");
	}

	@Test
	public void switchesOffReportNothingAndInterstitialsCountFromTheNthShow() throws Exception {
		start("TRACKING_APPKEY", "key");
		for (int code : new int[] {27, 103, 112, 113, 115, 116}) {
			MARSDK.getInstance().onResult(code, "id");
		}
		assertCalls();

		setUp();
		// With the show count at 2, the first 106 result reports nothing and the second and third
		// each report event_4.
		start("TRACKING_APPKEY", "key", "TRACKING_OPERATE_INTERS_SHOW", "true", "TRACKING_OPERATE_INTERS_SHOW_NUM", "2");
		MARSDK.getInstance().onResult(106, "");
		assertCalls();
		MARSDK.getInstance().onResult(106, "");
		MARSDK.getInstance().onResult(106, "");
		assertCalls("setEvent(event_4)", "setEvent(event_4)");
	}

	@Test
	public void reportsPlayTimeOnceAfterTheControlFilesDuration() throws Exception {
		MockWebServer server = new MockWebServer();
		// Only the entry whose packageName matches this app applies, so its duration of 3 is used
		// and the entry with 1 is ignored.
		server.enqueue(new MockResponse().setBody("{\"Games\":[{\"packageName\":\"other\",\"duration\":1},"
				+ "{\"packageName\":\"" + activity.getPackageName() + "\",\"duration\":3}]}"));
		server.start();
		start("TRACKING_OPERATE_GAME_TIME", "true", "TRACKING_GAME_TIME_URL", server.url("/control.json").toString());
		// Blocks until the plug-in has fetched the control file.
		server.takeRequest();
		// The file is read off the test thread, so this polls the log for up to 200 × 50 ms = 10 s
		// until the parsed time appears.
		for (int i = 0; i < 200 && !ShadowLog.getLogsForTag("MARSDK-TrackingIO").toString().contains("gameTime:3"); i++) {
			Thread.sleep(50);
		}
		server.shutdown();
		// Runs the tasks that are already due without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
		idle(1000);
		assertCalls();
		idle(1000);
		assertCalls("setEvent(event_5)");
		// A further 5 s adds nothing, so the play-time event is reported only once.
		idle(5000);
		assertCalls("setEvent(event_5)");
	}

	@Test
	public void closesTrackingWhenTheActivityIsDestroyed() {
		TrackingConversionSDK.getInstance().initSDKInApplication(params("TRACKING_APPKEY", "key"));
		new TrackingConversion(activity);
		MARSDK.getInstance().onDestroy();
		// Without the optional settings, the expected calls show debug as false and the channel as
		// "_default".
		assertCalls("setDebugMode(false)", "initWithKeyAndChannelId(key, _default)", "exitSdk()");
	}

	@Test
	public void acceptsTheOtherGameCallsAndReportsNothing() {
		start("TRACKING_APPKEY", "key");
		assertTrue(plugin.isSupportMethod("anything"));
		plugin.createRole(params());
		plugin.enterGame(params());
		plugin.levelUp(params("levelup", "5"));
		plugin.task(params("startLevel", "1"));
		plugin.task(params("failLevel", "1"));
		plugin.task(params("finishLevel", "1"));
		plugin.buy(params("targetID", "sword", "targetCount", "1", "amount", "10"));
		plugin.reportEvent("map", new JSONObject());
		// 11 s passes the 10 s report delay, so any delayed report from these calls would show up
		// here.
		idle(11000);
		assertCalls();
	}
}
