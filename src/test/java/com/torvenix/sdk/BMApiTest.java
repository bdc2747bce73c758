/*
 * Runs BMApi as a game would, with a PluginServer started by each test as the plugin's address,
 * and Robolectric shadows recording toasts, dialogs, started activities and logs. setUp clears the
 * static singletons and points plugin_url at that server. login chains the helpers: it calls
 * bmLogin280Dialog, waits for the started DLProxyActivity, builds it and returns the Bundle that
 * arrives. Tests that need the plugin log in first, since pay and report calls expect a loaded
 * plugin.
 */
package com.torvenix.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.torvenix.dynamicload.internal.DLPluginManager;
import com.torvenix.dynamicload.internal.DLProxyActivity;
import com.torvenix.paysdk.PayActivity;
import com.torvenix.plugin.mvp.BmPluginInIt;
import com.torvenix.plugin.mvp.ui.activity.BmLoginActiivty;
import com.torvenix.pluginserver.PluginServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import hw.jokebm.PluginLoader;

/**
 * Each job as a game runs it: a game Activity calls BMApi, the stand-ins of stubs/ play the plugin and its server.
 */
@RunWith(RobolectricTestRunner.class)
public class BMApiTest {
    /**
     * The Activity passed as the context everywhere; its shadow records every screen started from
     * it.
     */
    private Activity game;
    private PluginServer server;
    /**
     * Records callbacks in the order they arrive, so a whole sequence can be compared with one
     * List.of.
     */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // the SDK's singletons outlive a test in Robolectric's sandbox
        BMApi.instance = null;
        BMApi.permissionPrefs = null;
        // The field is private with no reset method, so reflection clears it; otherwise a package
        // loaded by an earlier test would stay in its map.
        Field manager = DLPluginManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        // setup drives the Activity to the resumed state, like a running game.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // a game built for Android 15; Robolectric's default, without a manifest, is far below it
        game.getApplicationInfo().targetSdkVersion = 35;
        // Counts its requests in server.requests, which lets a test tell a fetch from a cache hit.
        server = new PluginServer();
        setPluginUrl(server.url());
    }

    @After
    public void tearDown() {
        // Stopping frees the server's port for the next test.
        server.stop();
    }

    private void setPluginUrl(String url) {
        // commit writes at once, so the fetch thread reads the new URL on the next login.
        game.getSharedPreferences("hostmain", Context.MODE_PRIVATE).edit().putString("plugin_url", url).commit();
    }

    /**
     * Polls up to 1000 times, idling the main looper first so posted work such as the failure
     * callback runs, then sleeping 10 ms; that gives at least about 10 seconds. A null result
     * means not yet. fail throws, so the final return is never reached.
     */
    private static <T> T waitFor(Callable<T> what) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            T value = what.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(10);
        }
        fail("timed out");
        return null;
    }

    /** Runs the plugin screen that the SDK started, as Android would. */
    private DLProxyActivity runStartedScreen() throws Exception {
        // Robolectric records startActivity without launching anything, so the intent is taken
        // from the shadow and built here.
        Intent started = waitFor(() -> shadowOf(game).getNextStartedActivity());
        assertEquals(DLProxyActivity.class.getName(), started.getComponent().getClassName());
        // Building the proxy runs its onCreate, which creates the plugin screen named in the
        // intent's extras.
        return Robolectric.buildActivity(DLProxyActivity.class, started).setup().get();
    }

    private Bundle login(BMApi api) throws Exception {
        // An array, since the lambda cannot assign a local; the result must arrive during the
        // proxy's setup.
        Bundle[] result = new Bundle[1];
        api.bmLogin280Dialog(game, bundle -> result[0] = bundle);
        runStartedScreen();
        assertNotNull(result[0]);
        return result[0];
    }

    private boolean logged(String part) {
        // Matches any message logged under the tag used by reportError, LoginTracker and
        // DLProxyActivity.
        return ShadowLog.getLogsForTag("com.torvenix.bm").stream().anyMatch(item -> item.msg.contains(part));
    }

    /**
     * Each callback appends its kind, code and order number to seen.
     */
    private final BMPaymentCallbackListener payListener = new BMPaymentCallbackListener() {
        @Override
        public void onPaymentSuccess(int code, String msg, String orderNum) {
            seen.add("success " + code + " " + orderNum);
        }

        @Override
        public void onPaymentError(int code, String msg, String orderNum) {
            seen.add("error " + code + " " + orderNum);
        }

        @Override
        public void onPayCancel(String orderNum) {
            seen.add("cancel " + orderNum);
        }
    };

    /**
     * Builds a pay Bundle under BMApi's keys; the amount is stored as a long.
     */
    private static Bundle order(String productName, long amount, String orderNo, String roleName) {
        Bundle order = new Bundle();
        order.putString(BMApi.PRODUCT_NAME, productName);
        order.putLong(BMApi.TOTAL_AMOUNT, amount);
        order.putString(BMApi.GAME_ORDER_NO, orderNo);
        order.putString(BMApi.USER_ROLE_NAME, roleName);
        return order;
    }

    @Test
    public void startGivesOneInstanceWithTheHostGameId() {
        BMApi api = BMApi.newInstance(game, 7, "cb");
        assertTrue(api == BMApi.newInstance(game, 8, "cb"));
        assertEquals(100042, BMApi.getCpGameId());
    }

    @Test
    public void crashIsReportedWithTheGameIdAndHandedOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        BMApi.newInstance(game, 7, "cb");
        BMApi.newInstance(game, 7, "cb");
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();
        assertEquals(1, handedOn.size());
        assertTrue(logged("reportError gameId:100042"));
    }

    @Test
    public void privacyAgreementIsStoredAndARefusalAsksAgain() {
        Boolean[] answer = new Boolean[1];
        BMApi.privacyAgreementDialog(game, agree -> answer[0] = agree);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(answer[0]);

        BMApi.privacyAgreementDialog(game, agree -> answer[0] = agree);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(asked.isShowing());
        asked.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(answer[0]);
        assertFalse(asked.isShowing());

        ShadowAlertDialog.reset();
        answer[0] = null;
        BMApi.privacyAgreementDialog(game, agree -> answer[0] = agree);
        assertTrue(answer[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void privacyDialogWithoutAnActivityToasts() {
        BMApi.privacyAgreementDialog(RuntimeEnvironment.getApplication(), agree -> fail());
        assertEquals("Failed to load Privacy Policy", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionSwitchesKeepItemFourInThePermissionPreferences() {
        BMApi.enableJoke(game, BMApi.ENABLE_MAC, false);
        assertFalse(BMApi.getEnableJoke(game, BMApi.ENABLE_MAC));
        assertTrue(BMApi.getEnableJoke(game, BMApi.ENABLE_APPLIST));
        BMApi.enableJoke(game, BMApi.ENABLE_RED_AND_WRITE, false);
        assertTrue(BMApi.getEnableJoke(game, BMApi.ENABLE_RED_AND_WRITE));
        assertFalse(BMApi.getPermissionFlag(game, BMApi.PER_K_KEY));
        BMApi.enableJoke(game, BMApi.ENABLE_RED_AND_WRITE, true);
        assertTrue(BMApi.getPermissionFlag(game, BMApi.PER_K_KEY));
    }

    @Test
    public void firstLoginFetchesLoadsAndSignsInTheGuest() throws Exception {
        Bundle result = login(BMApi.newInstance(game, 7, "cb"));
        int uid = game.getSharedPreferences(BmLoginActiivty.PREFS, Context.MODE_PRIVATE).getInt("uid", 0);
        assertTrue(uid != 0);
        assertEquals(uid, result.getInt("com.torvenix.sdk.UID"));
        assertFalse(result.getBoolean("isAuthenticated"));
        assertNotNull(result.getString("com.torvenix.sdk.code"));
        assertEquals(1, server.requests);
        assertEquals(100042, BmPluginInIt.gameId);
    }

    @Test
    public void laterLoginsUseTheLoadedOrCachedPlugin() throws Exception {
        BMApi api = BMApi.newInstance(game, 7, "cb");
        Bundle first = login(api);
        // a second login in the process starts the screen at once
        Bundle[] second = new Bundle[1];
        api.bmLogin280Dialog(game, bundle -> second[0] = bundle);
        Robolectric.buildActivity(DLProxyActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        assertEquals(first.getInt("com.torvenix.sdk.UID"), second[0].getInt("com.torvenix.sdk.UID"));
        assertFalse(first.getString("com.torvenix.sdk.code").equals(second[0].getString("com.torvenix.sdk.code")));
        // after a new newInstance the cached file is loaded
        BmPluginInIt.gameId = 0;
        login(BMApi.newInstance(game, 7, "cb"));
        assertEquals(100042, BmPluginInIt.gameId);
        assertEquals(1, server.requests);
    }

    @Test
    public void failedFetchToastsAndIsReported() throws Exception {
        int port;
        // The socket is bound and then closed, so nothing listens on that port and the fetch fails
        // quickly.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        setPluginUrl("http://127.0.0.1:" + port + "/plugin.apk");
        BMApi api = BMApi.newInstance(game, 7, "cb");
        api.bmLogin280Dialog(game, bundle -> fail());
        assertEquals("Failed to load plugin", waitFor(ShadowToast::getTextOfLatestToast));
        assertTrue(logged("reportError gameId:100042 type:3"));
        // The failed fetch shows a toast, is logged with type 3 and starts no screen.
        assertNull(shadowOf(game).getNextStartedActivity());
        // once the network is back, the game's next login goes through
        setPluginUrl(server.url());
        login(api);
    }

    @Test
    public void failedScreenStartReportsAndShowsTheErrorDialog() {
        // The flag is set with nothing loaded, so login goes straight to starting the screen.
        // DLPluginManager answers START_RESULT_NO_PKG, logged as error = 1. The Error dialog must
        // show and the flag must be false again.
        BMApi api = BMApi.newInstance(game, 7, "cb");
        PluginLoader.isFirstLoadPlugin = true;
        api.bmLogin280Dialog(game, bundle -> fail());
        assertTrue(logged("startPluginActivity error = 1"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(PluginLoader.isFirstLoadPlugin);
    }

    @Test
    public void storagePermissionBelowTarget29IsAskedUntilRefused() throws Exception {
        // Below target 29, login must ask for both storage permissions before going on.
        game.getApplicationInfo().targetSdkVersion = 28;
        BMApi api = BMApi.newInstance(game, 7, "cb");
        Bundle[] result = new Bundle[1];
        api.bmLogin280Dialog(game, bundle -> result[0] = bundle);
        shadowOf(getMainLooper()).idle();
        // Robolectric records Activity.requestPermissions as a start for a result carrying the
        // names extra. getNextStartedActivity then drops the same intent from the started list, so
        // runStartedScreen finds the proxy.
        Intent asking = shadowOf(game).getNextStartedActivityForResult().intent;
        shadowOf(game).getNextStartedActivity();
        String[] asked = asking.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertArrayEquals(new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, asked);
        // Android's answer: both refused
        shadowOf(game).receiveResult(asking, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {-1, -1}));
        // -1 is PERMISSION_DENIED for both names; after the refusal PER_K_KEY must be set and the
        // login must continue.
        assertTrue(BMApi.getPermissionFlag(game, BMApi.PER_K_KEY));
        runStartedScreen();
        assertNotNull(result[0]);

        // The second login must not ask again: the next started screen is DLProxyActivity.
        api.bmLogin280Dialog(game, bundle -> result[0] = bundle);
        shadowOf(getMainLooper()).idle();
        assertEquals(DLProxyActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void payAnswersReachTheirCallbacks() throws Exception {
        login(BMApi.newInstance(game, 7, "cb"));
        BMApi.bmPay280Activity(order("Gems", 600, "order-1", "Hero"), payListener);
        assertEquals(1, runStartedScreen().getIntent().getBundleExtra("paysdk").getInt("pay_env"));
        PayActivity.answerNext(-400);
        BMApi.bmPay280Activity(order("Gems", 600, "order-2", "Hero"), payListener);
        runStartedScreen();
        PayActivity.answerNext(0);
        BMApi.bmPay280Activity(order("Gems", 600, "order-3", "Hero"), payListener);
        runStartedScreen();
        assertEquals(List.of("error -1 order-1", "cancel order-2", "success 0 order-3"), seen);
    }

    @Test
    public void payChecksToastAndStartNothing() throws Exception {
        BMApi.newInstance(game, 7, "cb");
        BMApi.bmPay280Activity(order("Gems", 600, "order-1", "Hero"), payListener);
        assertEquals("Please sign in to continue", ShadowToast.getTextOfLatestToast());
        login(BMApi.instance);
        String[][] cases = {
                {"", "600", "order-1", "Hero", "Product name must be 1–[X] characters"},
                {"G".repeat(65), "600", "order-1", "Hero", "Product name must be 1–[X] characters"},
                {"Gems", "-1", "order-1", "Hero", "Price cannot be negative"},
                {"Gems", "600", "", "Hero", "Order ID must be 1–[X] characters"},
                {"Gems", "600", "order-1", "R".repeat(81), "Character name must be 1–[X] chars"}};
        for (String[] bad : cases) {
            BMApi.bmPay280Activity(order(bad[0], Long.parseLong(bad[1]), bad[2], bad[3]), payListener);
            assertEquals(bad[4], ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void payEnvIsTwoWhenNeturlIsSet() throws Exception {
        login(BMApi.newInstance(game, 7, "cb"));
        game.getSharedPreferences("hostmain", Context.MODE_PRIVATE).edit().putBoolean("neturl", true).commit();
        BMApi.bmPay280Activity(order("Gems", 600, "order-1", "Hero"), payListener);
        assertEquals(2, runStartedScreen().getIntent().getBundleExtra("paysdk").getInt("pay_env"));
    }

    @Test
    public void accountSwitchReachesTheGame() {
        BMApi.bmAccountSwitch280(() -> seen.add("switched"));
        BmPluginInIt.switchAccount();
        assertEquals(List.of("switched"), seen);
    }

    @Test
    public void libNoticeIsReceivedAtPluginInit() throws Exception {
        BMApi.initJiaLib();
        login(BMApi.newInstance(game, 7, "cb"));
        assertTrue(logged("JiaLib entity.getStatus() == 1"));
    }

    @Test
    public void logOutWithoutThePluginTurnsOffAutoLogin() {
        BMApi.newInstance(game, 7, "cb");
        BMApi.logOut(game);
        assertTrue(game.getSharedPreferences("bmsdk_config", Context.MODE_PRIVATE).getBoolean("login_no_auto", false));
        assertTrue(game.getSharedPreferences("bmsdk_config", Context.MODE_PRIVATE).getBoolean("login_min_account_no_auto", false));
    }

    @Test
    public void logOutAndOnDestroyReachThePlugin() throws Exception {
        BMApi api = BMApi.newInstance(game, 7, "cb");
        login(api);
        int before = BmPluginInIt.logOutCount;
        BMApi.logOut(game);
        api.onDestroy();
        assertEquals(before + 2, BmPluginInIt.logOutCount);
    }

    @Test
    public void reportsNeedThePluginAndReachIt() throws Exception {
        BMApi.newInstance(game, 7, "cb");
        Bundle user = new Bundle();
        user.putString(BMApi.REPORT_GAME_ROLE, "Hero");
        BMApi.reportGameUserInfo(user);
        assertEquals("Please sign in to continue", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        BMApi.reportServiceInfo("s1");
        assertEquals("Please sign in to continue", ShadowToast.getTextOfLatestToast());

        login(BMApi.instance);
        BMApi.reportGameUserInfo(user);
        BMApi.reportServiceInfo("s2");
        assertEquals("Hero", BmPluginInIt.gameUserInfo.getString(BMApi.REPORT_GAME_ROLE));
        assertEquals("s2", BmPluginInIt.serviceInfo);
    }

    @Test
    public void pluginInitGetsTheMapAndScreensFollowTheWindow() throws Exception {
        login(BMApi.newInstance(game, 7, "cb"));
        assertEquals("", BmPluginInIt.params.get("md5"));
        assertEquals(BMApi.HOST_VERSION, BmPluginInIt.params.get("host_version_name"));
        BMApi.bmPay280Activity(order("Gems", 600, "order-1", "Hero"), payListener);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, runStartedScreen().getRequestedOrientation());

        RuntimeEnvironment.setQualifiers("land");
        BMApi.initBmPlugin2(game, 7, "", "sign");
        assertEquals("sign", BmPluginInIt.params.get("md5"));
        BMApi.bmPay280Activity(order("Gems", 600, "order-2", "Hero"), payListener);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, runStartedScreen().getRequestedOrientation());
    }
}
