/*
 * Singleton that keeps the tracking settings and reports app events to the Tracking SDK.
 * parseSDKParams fills the switches from SDKParams. initSDK then starts the SDK, exits it on
 * activity destroy and registers a listener that turns MARSDK result codes into events. Register
 * and Login pass account ids on after ten seconds. When either operate switch is on, they also
 * store a per-user timestamp, which pay compares with the next midnight or noon before it reports
 * a payment. reportEventByUserGameTime reads a per-package duration from a remote JSON and counts
 * seconds until it can send event_5 once.
 */
package com.torlavio.sdk;

import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.torlavio.sdk.base.IMARSDKListener;
import com.torlavio.sdk.platform.MARPlatform;
import com.torlavio.sdk.utils.StoreUtils;
import com.torlavio.sdk.verify.UToken;
import com.reyun.tracking.sdk.Tracking;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tracking SDK Helper.
 */
public class TrackingConversionSDK {

    private String TAG = "MARSDK-TrackingIO";
    /**
     * Created on the first getInstance call and shared by every caller afterwards.
     */
    private static TrackingConversionSDK instance;
    private String trackingAppKey;
    private boolean debugModel;
    private String trackingChannel = "_default";
    /**
     * Enables the next-midnight payment gate in pay and the timestamp bookkeeping in Register and
     * Login.
     */
    private boolean operate;
    /**
     * Enables the next-noon payment gate. Either this flag or operate turns on the timestamp
     * bookkeeping.
     */
    private boolean operate2;
    private boolean operateRealName;
    private boolean operateIntersShow = false;
    /**
     * Set by Login and used in pay as the StoreUtils key for that user's stored timestamp.
     */
    private String currentUser;
    /**
     * Starts as the time the singleton was created. Register replaces it with network time.
     * Login's 30-day back-dating and pay's day boundaries are both computed from it.
     */
    private long currentTime = System.currentTimeMillis();
    // 插屏广告显示次数
    private int showIntersTimes = 0;
    // 目标显示次数
    private int showIntersNTimes = 3;
    private String packageName = "";
    private boolean openReportGameTime = false;
    /**
     * Seconds of play needed before event_5 is sent. Zero means no report.
     */
    private int gameTime = 0;
    private int nowGameTime = 0;
    /**
     * Set before the event is posted, so it is sent at most once per process.
     */
    private boolean hasReport = false;
    private boolean openReportInters = false;
    private boolean openReportVideo = false;
    private TickCounter tickCounter;
    private boolean tkDataVisitor = false;
    private boolean openReportIntersIPU = false;
    private boolean openReportVideoIPU = false;
    private String gameTimeUrl;

    private TrackingConversionSDK() {
    }

    public static TrackingConversionSDK getInstance() {
        if (instance == null) {
            instance = new TrackingConversionSDK();
        }
        return instance;
    }

    /**
     * Returns early when the switch is off or the package name is empty. Otherwise it starts the
     * asynchronous request and the timer together. Seconds are therefore counted from this call,
     * not from the response, and ticks before the response arrive simply see gameTime 0.
     */
    public void reportEventByUserGameTime() {
        if (!openReportGameTime) {
            Log.d(TAG, "openReportGameTime switch not open");
            return;
        }
        packageName = MARSDK.getInstance().getContext().getPackageName();
        Log.d(TAG, "packageName:" + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(gameTimeUrl)
                .get()
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "reportEventByUserGameTime onFailure");
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on an OkHttp worker thread. gameTime written here is read by the timer
                // ticks on the main thread.
                String result = response.body().string();
                Log.d(TAG, "result: " + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Expects {"Games":[{"packageName":…,"duration":N}]}. The first entry whose
                    // packageName matches wins. If no entry matches, gameTime stays as it was. A
                    // null or missing duration sets it to 0, which disables the report.
                    if (!jsonObject.isNull("Games")){
                        Log.d(TAG, "jsonObject:" + jsonObject.toString());
                        JSONArray gameArray = jsonObject.optJSONArray("Games");
                        for (int i = 0; i < gameArray.length(); i++) {
                            JSONObject game = gameArray.getJSONObject(i);
                            if (game.getString("packageName").equals(packageName)) {
                                Log.d(TAG, "i:" + i + " " + game.toString());
                                if (!game.isNull("duration")){
                                    gameTime = game.getInt("duration");
                                    Log.d(TAG, "gameTime:" + gameTime);
                                } else {
                                    gameTime = 0;
                                }
                                break;
                            }
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        //-------倒计时1秒间隔,1秒一次循环方式,持续参数时间-------
        tickCounter = new TickCounter(999999999, 1000);//总时长，单位是ms。
        // 999999999 ms is about 11.6 days of one-second ticks. onFinish starts a new timer if the
        // event has not fired yet.
        tickCounter.start();
    }

    /**
     * Each tick adds one second. For example, with gameTime 300 the 300th tick meets nowGameTime
     * >= gameTime and posts event_5 to the main thread. Later ticks then stop at hasReport.
     */
    private void judgeReport() {
        nowGameTime = nowGameTime + 1;
        //判断是否满足上报
        if (gameTime != 0 && nowGameTime >= gameTime && !hasReport) {
            hasReport = true;
            MARSDK.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "report event_5");
                    Tracking.setEvent("event_5");
                }
            });
        }
    }

    //每秒计时一次，结束时若尚未上报则重新开始计时
    class TickCounter extends CountDownTimer {

        public TickCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            judgeReport();
        }

        /**
         * The replacement timer keeps nowGameTime as it is, so counting carries on across restarts
         * instead of starting over.
         */
        @Override
        public void onFinish() {
            if (!hasReport) {
                tickCounter = new TickCounter(999999999, 1000);
                tickCounter.start();
            } else {
                tickCounter.cancel();
            }
        }
    }


    /**
     * Must run before initSDK, because initSDK needs the app key that is parsed here.
     */
    public void initSDKInApplication(SDKParams params) {
        parseSDKParams(params);
    }

    /**
     * Null params leave every field as it is. Otherwise each field is reassigned, either to its
     * value or to its default, so calling this again overwrites earlier settings. For example, a
     * missing TRACKING_OPERATE_INTERS_SHOW_NUM gives 3.
     */
    public void parseSDKParams(SDKParams params) {
        if (params == null) {
            return;
        }
        trackingAppKey = params.contains("TRACKING_APPKEY") ? params.getString("TRACKING_APPKEY") :
                "";
        trackingChannel = params.contains("TRACKING_CHANNEL") ? params.getString("TRACKING_CHANNEL") : "_default";
        debugModel = params.contains("TRACKING_DEBUG_MODEL") ? params
                .getBoolean("TRACKING_DEBUG_MODEL") : false;
        operate = params.contains("TRACKING_OPERATE") ? params
                .getBoolean("TRACKING_OPERATE") : false;
        operate2 = params.contains("TRACKING_OPERATE2") ? params
                .getBoolean("TRACKING_OPERATE2") : false;
        operateRealName = params.contains("TRACKING_OPERATE_REAL_NAME") ? params
                .getBoolean("TRACKING_OPERATE_REAL_NAME") : false;
        operateIntersShow = params.contains("TRACKING_OPERATE_INTERS_SHOW") ? params
                .getBoolean("TRACKING_OPERATE_INTERS_SHOW") : false;
        showIntersNTimes = params.contains("TRACKING_OPERATE_INTERS_SHOW_NUM") ? params
                .getInt("TRACKING_OPERATE_INTERS_SHOW_NUM") : 3;
        openReportGameTime = params.contains("TRACKING_OPERATE_GAME_TIME") ? params
                .getBoolean("TRACKING_OPERATE_GAME_TIME") : false;
        openReportInters = params.contains("TRACKING_REPORT_INTERS") ? params
                .getBoolean("TRACKING_REPORT_INTERS") : false;
        openReportVideo = params.contains("TRACKING_REPORT_VIDEO") ? params
                .getBoolean("TRACKING_REPORT_VIDEO") : false;
        openReportIntersIPU = params.contains("TRACKING_REPORT_INTERS_IPU") ? params
                .getBoolean("TRACKING_REPORT_INTERS_IPU") : false;
        openReportVideoIPU = params.contains("TRACKING_REPORT_VIDEO_IPU") ? params
                .getBoolean("TRACKING_REPORT_VIDEO_IPU") : false;
        tkDataVisitor = params.contains("TRACKING_REPORT_TK_VISITOR") ? params
                .getBoolean("TRACKING_REPORT_TK_VISITOR") : false;
        gameTimeUrl = params.contains("TRACKING_GAME_TIME_URL") ? params.getString("TRACKING_GAME_TIME_URL") :
                "https://cdn.example/android/control/androidDurationControl.json";
    }

    /**
     * An empty app key stops here, before the debug mode, activity callback and result listener
     * are set.
     */
    public void initSDK() {
        if (TextUtils.isEmpty(trackingAppKey)) {
            Log.d("MARSDK", "tracking init fail");
            return;
        }
        Tracking.setDebugMode(debugModel);
        Tracking.initWithKeyAndChannelId(MARSDK.getInstance().getApplication(), trackingAppKey, trackingChannel);
        MARSDK.getInstance().setActivityCallback(new ActivityCallbackAdapter() {
            @Override
            public void onDestroy() {
                super.onDestroy();
                if (!TextUtils.isEmpty(trackingAppKey)) {
                    Tracking.exitSdk();
                }
            }
        });

        MARSDK.getInstance().setSDKListener(new IMARSDKListener() {
            @Override
            public void onResult(int code, String msg) {
                Log.d(TAG, "code: " + code + "onResult: " + msg);
                // Most codes send their event only when their switch is on. Code 114 always
                // registers the message as the account id, which covers registration when
                // tkDataVisitor stops Register's delayed call.
                switch (code) {
                    case 27:
                        // 报备实名成功
                        if (operateRealName) {
                            Log.d("MARSDK", "tracking report real name success.event_12");
                            Tracking.setEvent("event_12");
                        }
                        break;
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                        // 显示插屏
                        if (operateIntersShow) {
                            // Counts shows for codes 103 to 106 together. With the default target
                            // of 3, the third show and every show after it send event_4.
                            showIntersTimes++;
                            Log.d(TAG, "inters ad is show.now times:" + showIntersTimes + ".target times:" + showIntersNTimes);
                            if (showIntersTimes >= showIntersNTimes) {
                                Log.d("MARSDK", "tracking report inters show success.event_4");
                                Tracking.setEvent("event_4");
                            }
                        }
                        break;
                    case 114:
                        Log.d(TAG, "ThinkingData ta distinct id:" + msg);
                        // For code 114, the message is passed as the account id.
                        Tracking.setRegisterWithAccountID(msg);
                        break;
                    case 112:
                        if (openReportInters) {
                            Log.d(TAG, msg);
                            Tracking.setEvent("event_2");
                        }
                        break;
                    case 113:
                        if (openReportVideo) {
                            Log.d(TAG, msg);
                            Tracking.setEvent("event_3");
                        }
                        break;
                    case 115:
                        if (openReportIntersIPU) {
                            Tracking.setEvent("event_10");
                        }
                        break;
                    case 116:
                        if (openReportVideoIPU) {
                            Tracking.setEvent("event_11");
                        }
                        break;
                    default:

                        break;
                }
            }

            @Override
            public void onPayResult(int code, String msg) {

            }

            @Override
            public void onLoginResult(String result) {

            }

            @Override
            public void onSwitchAccount(String data) {

            }

            @Override
            public void onLogout() {
            }

            @Override
            public void onAuthResult(UToken token) {

            }

            @Override
            public void onRedeemResult(String data) {

            }
        });
    }

    /**
     * When tkDataVisitor is off, the account id is registered after ten seconds. With either
     * operate switch on, network time is stored under the userID as that user's registration
     * timestamp, and pay checks it later.
     */
    public void Register(SDKParams params) {
        Log.d("MARSDK", "tracking report register");
        Activity context = MARSDK.getInstance().getContext();
        final String userId = params.getString("userID");
        Log.d(TAG, "Register: @@@@@@@@" + userId);
        if (!tkDataVisitor) {
            delayRegister(userId);
        }
        if (!operate && !operate2) {
            return;
        }
        // Updating currentTime here makes pay's day boundary relative to registration time.
        currentTime = MARPlatform.getInstance().getNetworkTime();
        StoreUtils.putlong(context, userId, currentTime);
    }

    /**
     * Remembers the user for pay. The two-second task fills in a timestamp only when none is
     * stored for this uid. It writes currentTime minus 30 days, so that user's stored date falls
     * before pay's next-day boundary and payments are reported.
     */
    public void Login(SDKParams params) {
        Log.d("MARSDK", "tracking report login");
        final String uid = params.getString("userID");
        currentUser = uid;
        if (!tkDataVisitor) {
            Log.d(TAG, "openReportGameTime switch not open");
            delayLoginSuc(uid);
        }

        if (!operate && !operate2) {
            return;
        }
        // The no-argument Handler binds to the calling thread's Looper, so Login must be called on
        // a thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                long date = StoreUtils.getLong(MARSDK.getInstance().getContext(), uid, 0);
                if (date == 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(currentTime);
                    calendar.add(Calendar.DATE, -30);
                    long lastMonth = calendar.getTimeInMillis();
                    StoreUtils.putlong(MARSDK.getInstance().getContext(), uid, lastMonth);
                    Log.d("MARSDK", "tracking report old user login,lastMonth:" + lastMonth);
                }
            }
        }, 2000);
    }

    /**
     * Waits ten seconds on the calling thread's Looper before registering the account id.
     */
    private void delayRegister(final String uid) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Tracking.setRegisterWithAccountID(uid);
            }
        }, 10000);
    }

    /**
     * Same ten-second delay, for the login success report.
     */
    private void delayLoginSuc(final String uid) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Tracking.setLoginSuccessBusiness(uid);
            }
        }, 10000);
    }

    /**
     * Each enabled gate compares the stored timestamp for currentUser with a boundary one day
     * after currentTime, using the default time zone. For example, with currentTime at 15:00 on
     * day D, operate gives a boundary of 00:00 on D+1 and operate2 gives 12:00 on D+1. A stored
     * time after the boundary drops the payment, and a missing record reads as 0 and passes. With
     * both gates on, the earlier midnight boundary decides.
     */
    public void pay(SDKParams params) {
        //用户记录时间晚于次日零点则不上报
        if (operate) {
            long date = StoreUtils.getLong(
                    MARSDK.getInstance().getContext(),
                    currentUser, 0);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentTime);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long nextDay = calendar.getTimeInMillis();

            if (date > nextDay) {
                Log.d("MARSDK", "tracking report pay fail,time is error");
                return;
            }
        }

        //用户记录时间晚于次日中午12点则不上报
        if (operate2) {
            long date = StoreUtils.getLong(
                    MARSDK.getInstance().getContext(), currentUser, 0);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentTime);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long nextDay = calendar.getTimeInMillis();

            if (date > nextDay) {
                Log.d("MARSDK", "tracking report pay fail,time is error");
                return;
            }
        }
        reportPay(params);
    }

    private void reportPay(SDKParams params) {
        Log.d("MARSDK", "tracking report pay suc");
        // The price must be a string that parses as a float. Float.parseFloat throws
        // NumberFormatException otherwise, and that exception leaves pay.
        float price = Float.parseFloat(params.getString("price"));
        // A missing order id, pay type or currency is sent as "be_null", "default" or "CNY".
        Tracking.setPayment(
                params.contains("orderID") ? params.getString("orderID") : "be_null",
                params.contains("payType") ? params.getString("payType") : "default",
                params.contains("currency") ? params.getString("currency") : "CNY",
                price);
    }

    public void buy(String targetId, int count, double costAmount) {
    }

    public void startLevel(String level) {
    }

    public void failLevel(String level) {
    }

    public void finishLevel(String level) {
    }

    public void levelup(int level) {
    }

    /**
     * A null or empty dimensions map sends only the event name. Otherwise the map goes along with
     * the event.
     */
    public void customEvent(String eventName, Map<String, String> dimensions) {
        Log.d("MARSDK", "customEvent--event name:" + eventName);
        if (dimensions == null || dimensions.values().size() <= 0) {
            Tracking.setEvent(eventName);
        } else {
            Log.d("MARSDK", "customEvent--event name:" + dimensions);
            Tracking.setEvent(eventName, dimensions);
        }
    }
}
