/*
 * Wraps a plugin APK, loaded at runtime, behind static entry points that a game calls for privacy
 * consent, login, payment, player-info reporting and logout. Login runs bmLogin280Dialog, then the
 * storage-permission decision, then PluginLoader.preparePlugin, then proxyLogin. proxyLogin either
 * downloads the plugin or reuses the one already loaded; initBmPlugin2 then initialises the
 * plugin's BmPluginInIt class by reflection, and login280Proxy registers a result callback before
 * launching the plugin's login activity. Payment and reporting need the plugin package already
 * registered with DLPluginManager, and they read the static appContext set by newInstance or
 * proxyLogin. Consent and permission answers persist in SharedPreferences, so later calls skip
 * those prompts.
 */
package com.torvenix.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.torvenix.bamenshenqi.hostandpluginnews.BMSwitchAccountCallBackListener;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNews280Manange;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNewsLibManange;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNewsManange;
import com.torvenix.bamenshenqi.hostandpluginnews.SDKCallBackListener;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmNewInfoEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmPayEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.MyCrashHandler;
import com.torvenix.dynamicload.internal.DLIntent;
import com.torvenix.dynamicload.internal.DLPluginManager;
import com.torvenix.utils.BmResourceUtils;

import hw.jokebm.PermissionHelper;
import hw.jokebm.PluginLoader;
import hw.jokebm.PluginBridge;
import hw.jokebm.PluginHelper;
import hw.jokebm.PrivacyPolicyDialog;
import hw.jokebm.LoginTracker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class BMApi {

    /**
     * Item codes for enableJoke. Only ENABLE_RED_AND_WRITE is routed to the permission
     * preferences; every other code becomes a key "enableJoke_<item>" in the "jokeSDKFile"
     * preferences.
     */
    public static final     int         ENABLE_APPLIST              = 1;
    public static final     int         ENABLE_MAC                  = 2;
    public static final     int         ENABLE_ANDROIDID            = 3;
    public static final     int         ENABLE_RED_AND_WRITE        = 4;
    /**
     * Bundle keys a game fills before calling bmPay280Activity. PRODUCT_NAME, TOTAL_AMOUNT,
     * GAME_ORDER_NO and USER_ROLE_NAME are checked there before the bundle is handed to the
     * plugin's payment activity.
     */
    public static final     String      GAME_ORDER_NO               = "gameOrderNo";
    public static final     String      PRODUCT_NAME                = "productName";
    public static final     String      REMARK                      = "remark";
    public static final     String      TOTAL_AMOUNT                = "totalAmount";
    public static final     String      USER_ROLEID                 = "roleId";
    public static final     String      USER_ROLE_NAME              = "roleName";
    public static final     String      USER_SEVER_ID               = "serviceId";
    public static final     String      USER_SEVER_NAME             = "serviceName";
    public static final     String      STR_USER_SEVER_ID           = "str_serviceId";
    /**
     * Sent to the plugin as "host_version_name" in the parameter map that initBmPlugin2 builds for
     * the five-argument init.
     */
    public static final  String         HOST_VERSION                = "2.9.9.1";
    /**
     * Declared volatile so the double-checked locking in newInstance publishes a fully constructed
     * object to other threads.
     */
    public volatile static BMApi        instance                    = null;
    /**
     * Written by newInstance and again by proxyLogin. The payment, reporting, destroy and
     * download-handler paths read it, and each of them stops or skips its work while it is null.
     */
    public static          Context      appContext                  = null;
    public static final     String      REPORT_GAME_USERID          = "report_game_userId";
    public static final     String      REPORT_GAME_ROLE            = "report_game_role";
    public static final     String      REPORT_GAME_ROLEID          = "report_game_roleId";
    public static final     String      REPORT_GAME_LEVEL           = "report_game_level";
    public static final     String      REPORT_GAME_SERVIER         = "report_game_service";
    public static final     String      REPORT_GAME_SERVICEID       = "report_game_serviceid";
    /**
     * messageHandler loads the plugin when httpAndDownloadApkTime, counted up on each -100
     * message, becomes exactly equal to this value.
     */
    public static           int         maxHttpAndDownloadApkTime   = 2;//加载插件次数
    public static           int         httpAndDownloadApkTime      = 0;//加载插件次数
    public static final     String      PERMISSION_PREFS_NAME       = "host_sp_permission";
    public static final     String      PER_K_KEY                   = "host_per_k";
    /**
     * newInstance stores hwCpGameID here rather than its own cpGameId argument. getCpGameId
     * returns it for the error report in login280Proxy.
     */
    public static           int         cpGameId                    = 0;
    public static final     String      PRIVACY_KEY                 = "host_privacy_k";
    /**
     * The id actually handed on: to the crash handler, to PluginLoader.setGameId, to the plugin's
     * init and into every payment bundle as "cpGameId".
     */
    public static           int         hwCpGameID                  = 100042;

    public BMLoginCallbackListener      loginListener;
    public static final String          pluginPkg                   = "com.torvenix.hw.pluginpaysdk";
    /**
     * Opened lazily from whichever context first reaches setPermissionFlag or getPermissionFlag,
     * then reused for every later key.
     */
    public static SharedPreferences     permissionPrefs             = null;
    public PluginHelper                 pluginHelper;
    public PluginBridge                 pluginBridge;
    /**
     * loginStartTime holds the wall-clock start of a login in progress and is 0 when none is
     * running; proxyLogin uses it as its re-entry guard.
     */
    public long                         loginStartTime, lastDownloadTime, lastHttpTime;

    public BMApi() {
    }

    /**
     * Each call records the context, forces cpGameId to hwCpGameID, initialises the crash handler
     * and sets isFirstLoadPlugin to false, so the next proxyLogin goes through downloadPlugin.
     * Only the singleton creation is done once. gmPayCallback is only logged.
     */
    public static BMApi newInstance(Context context, int cpGameId, String gmPayCallback) {
        Log.i("com.torvenix.bm", "newInstance-listener:" + gmPayCallback);
        appContext = context;
        BMApi.cpGameId = hwCpGameID;
        Log.i("com.torvenix.bm", "newInstance-listener:" + BMApi.cpGameId);
        MyCrashHandler.getInstance(hwCpGameID).init(context);
        PluginLoader.isFirstLoadPlugin = false;
        // Double-checked locking: the unsynchronised check avoids taking the lock once the
        // instance exists, and the second check stops two racing threads from both constructing
        // one.
        if (instance == null) {
            synchronized (BMApi.class) {
                if (instance == null) {
                    instance = new BMApi();
                }
            }
        }
        return instance;
    }

    public static int getCpGameId() {
        return cpGameId;
    }

    // 隐私协议弹框

    /**
     * 隐私协议dialog
     *
     * @param context 上下文参数
     */
    public static void privacyAgreementDialog(final Context context, final BMPrivacyAgreementCallbackListener listener) {
        // Stored consent short-circuits straight to privacyAgreement(true). Because
        // getPermissionFlag returns true when reading the preferences throws, a read failure also
        // counts as consent here.
        if (!getPermissionFlag(context, PRIVACY_KEY)) {
            Dialog alertDialog = new PrivacyPolicyDialog(context, new OnBackListener<Boolean>() {
                @Override
                public void onBack(Boolean agree) {
                    // The listener hears every answer, but only an agreement is persisted. A
                    // refusal therefore shows the dialog again on the next call.
                    listener.privacyAgreement(agree);
                    if (agree) {
                        setPermissionFlag(context, PRIVACY_KEY, true);
                    }
                }
            });
            // The dialog is shown only on an Activity that is neither finishing nor destroyed. Any
            // other context gets the toast below, and in that case the listener is never called.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    alertDialog.show();
                    return;
                }
            }

            Toast.makeText(context, "Failed to load Privacy Policy", Toast.LENGTH_LONG).show();

        } else {
            listener.privacyAgreement(true);
        }
    }


    //权限
    public static void enableJoke(final Context context, int item, boolean enabled) {
        // This item goes to the permission preferences under PER_K_KEY, the flag bmLogin280Dialog
        // reads to skip the storage request. For example, enableJoke(ctx, ENABLE_RED_AND_WRITE,
        // true) lets a later login on an older target SDK proceed without asking.
        if (item == ENABLE_RED_AND_WRITE) {
            setPermissionFlag(context, PER_K_KEY, enabled);
            return;
        }
        // apply() writes asynchronously, so a read right after this call may come before the value
        // is persisted to disk.
        context.getSharedPreferences("jokeSDKFile", Context.MODE_PRIVATE).edit().putBoolean("enableJoke_" + item, enabled).apply();

    }

    /**
     * Any exception, for example from a null context on first use, is swallowed and the flag is
     * not saved.
     */
    public static void setPermissionFlag(Context context, String key, boolean flag) {
        try {
            if (permissionPrefs == null) {
                permissionPrefs = context.getSharedPreferences(PERMISSION_PREFS_NAME, Context.MODE_PRIVATE);
            }
            permissionPrefs.edit().putBoolean(key, flag).apply();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the stored flag, or false when the key is absent. If opening or reading the
     * preferences throws, it returns true instead, which callers treat as consent already given or
     * storage already refused.
     */
    public static Boolean getPermissionFlag(Context context, String key) {
        try {
            if (permissionPrefs == null) {
                permissionPrefs = context.getSharedPreferences(PERMISSION_PREFS_NAME, Context.MODE_PRIVATE);
            }
            return permissionPrefs.getBoolean(key, false);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * The default true means an item that was never set counts as enabled.
     */
    public static boolean getEnableJoke(final Context context, int item) {
        return context.getSharedPreferences("jokeSDKFile", Context.MODE_PRIVATE).getBoolean("enableJoke_" + item, true);
    }


    /**
     * 切换账号
     */
    public static void bmAccountSwitch280(final BMSwitchAccountCallBackListener listener) {
        Log.i("com.torvenix.bm", "初始化切换账号bmAccountSwitch280");
        // Only hands the listener to BmNews280Manange; the switch result arrives later through
        // that listener.
        BmNews280Manange.switchAccountInit(listener);
    }

    /**
     * 支付
     */
    public static void bmPay280Activity(Bundle account, BMPaymentCallbackListener listener) {
        // Preconditions: newInstance or proxyLogin must have set appContext, and the plugin
        // package must be registered, which happens once a login has loaded it.
        if (appContext == null) {
            Log.i("com.torvenix.bm", "bmPay280Activity:context==null");
            return;
        }
        if (DLPluginManager.getInstance(appContext).getPackage(pluginPkg) == null) {
            Toast.makeText(appContext, "Please sign in to continue", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.i("com.torvenix.bm", "bmPay280Activity()");
        // getString returns null for a missing key and TextUtils.isEmpty treats null as empty, so
        // a missing name is rejected. Worked bounds: a 64-character name passes and a 65-character
        // one is refused.
        String proName = account.getString(BMApi.PRODUCT_NAME);
        if (TextUtils.isEmpty(proName) || proName.length() > 64) {
            Toast.makeText(appContext, "Product name must be 1–[X] characters", Toast.LENGTH_SHORT).show();
            return;
        }
        // getLong returns 0 for a missing key, so an absent amount passes as 0. Only strictly
        // negative amounts are refused.
        long totalAmount = account.getLong(BMApi.TOTAL_AMOUNT);
        if (totalAmount < 0) {
            Toast.makeText(appContext, "Price cannot be negative", Toast.LENGTH_SHORT).show();
            return;
        }

        String gameOrderNo = account.getString(BMApi.GAME_ORDER_NO);
        // Order number must be 1 to 100 characters long; a null or empty value is refused the same
        // way as the product name.
        if (TextUtils.isEmpty(gameOrderNo) || gameOrderNo.length() > 100) {
            Toast.makeText(appContext, "Order ID must be 1–[X] characters", Toast.LENGTH_SHORT).show();
            return;
        }
        String roleName = account.getString(BMApi.USER_ROLE_NAME);
        // Role name must be 1 to 80 characters long.
        if (TextUtils.isEmpty(roleName) || roleName.length() > 80) {
            Toast.makeText(appContext, "Character name must be 1–[X] chars", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.w("bm_order_", "gameOrderNo:" + account.getString(GAME_ORDER_NO) + " , productName:" + account.getString(PRODUCT_NAME) + " , totalAmount:" + account.getLong(TOTAL_AMOUNT) + " , roleName:" + account.getString(USER_ROLE_NAME));
        // The caller's bundle is modified in place: cpGameId and pay_env are added before it is
        // sent to the plugin.
        account.putInt("cpGameId", hwCpGameID);
        Log.w("com.torvenix.bm", "cpGameId:" + hwCpGameID);
        // pay_env is 1 by default and 2 when the "hostmain" preference "neturl" is true.
        // initBmPlugin2 passes the same flag as the boolean argument to the plugin's init.
        int payEnv = 1;
        if (appContext.getSharedPreferences("hostmain", Context.MODE_PRIVATE).getBoolean("neturl", false)) {
            payEnv = 2;
        }
        account.putInt("pay_env", payEnv);
        // Registered before PayActivity starts. Only status 512 with BmPayEntity content reaches
        // the listener: code 0 calls onPaymentSuccess, -1 calls onPaymentError, -400 calls
        // onPayCancel. Any other code, a null listener or any other status is dropped without a
        // callback.
        BmNewsManange.payInit(new SDKCallBackListener<BaseEntity<Object>>() {
            @Override
            public void onSccueess(BaseEntity<Object> o) {
                if (o != null) {
                    Log.i("com.torvenix.bm", "openBmLoginDialog:" + o.getStatus());
                    if (o.getStatus() == 512) {
                        Object content = o.getContent();
                        if (content instanceof BmPayEntity) {
                            BmPayEntity result = (BmPayEntity) content;
                            Log.i("com.torvenix.bm", "openBmLoginDialog:" + result.getCode() + ":" + result.getOrderNum() + ":" + result.getMsg());
                            if (listener != null) {
                                String orderNum = result.getOrderNum();
                                String msg = result.getMsg();
                                int type = result.getCode();
                                if (type == 0) {
                                    Log.i("com.torvenix.bm", "openBmLoginDialog:onPaymentSuccess");
                                    listener.onPaymentSuccess(type, msg, orderNum);
                                } else if (type == -1) {
                                    Log.i("com.torvenix.bm", "openBmLoginDialog:onPaymentError");
                                    listener.onPaymentError(type, msg, orderNum);
                                } else if (type == -400) {
                                    Log.i("com.torvenix.bm", "openBmLoginDialog:o.getStatus()");
                                    listener.onPayCancel(orderNum);
                                }
                            }
                        }
                    }

                }
            }
        });
        Log.i("com.torvenix.bm", "PayActivity()");
        // Starts the plugin's PayActivity with the validated bundle under the extra "paysdk".
        DLIntent intent = new DLIntent(pluginPkg, "com.torvenix.paysdk.PayActivity");
        intent.putExtra("paysdk", account);
        DLPluginManager.getInstance(appContext).startPluginActivity(appContext, intent);
    }




    /**
     * 登录 初始化
     */
    public static void initJiaLib() {
        // Registers a callback that only logs when the returned BaseEntity has status 1; no result
        // reaches the game.
        BmNewsLibManange.setJiaLibInIt(new SDKCallBackListener() {
            @Override
            public void onSccueess(Object o) {
                if (o instanceof BaseEntity) {
                    BaseEntity callback = (BaseEntity) o;
                    if (callback.getStatus() == 1) {
                        Log.i("com.torvenix.bm", "JiaLib entity.getStatus() == 1");
                    }
                }
            }
        });
    }

    public static void showFloatView() {
    }

    public static void hideFloatView() {
    }

    /**
     * logOut
     */
    public static void logOut(Context context) {
        Log.i("com.torvenix.bm", "调用BmApi_logOut");
        // A null context is logged and ignored.
        if (context == null) {
            Log.i("com.torvenix.bm", "logOut:context==null");
            return;
        }
        // When the plugin is not loaded, the two "bmsdk_config" flags are set to true instead of
        // calling into the plugin. Any exception while writing them is ignored.
        if (DLPluginManager.getInstance(context).getPackage(pluginPkg) == null) {
            Log.i("com.torvenix.bm", "logOut:context，请先登录");
            try {
                SharedPreferences.Editor edit = context.getSharedPreferences("bmsdk_config", Context.MODE_PRIVATE).edit();
                edit.putBoolean("login_no_auto", true);
                edit.putBoolean("login_min_account_no_auto", true);
                edit.apply();
            } catch (Exception e) {
            }
            return;
        }
        try {
            // Looks BmPluginInIt up inside the plugin package. invoke(null) requires its logOut to
            // be static. Reflection failures are logged and never reach the caller.
            Class clazz = BmResourceUtils.getClass(DLPluginManager.getInstance(context).getPackage(pluginPkg), "com.torvenix.plugin.mvp.BmPluginInIt");
            if (clazz != null) {
                clazz.getMethod("logOut").invoke(null);
                Log.i("com.torvenix.bm", "logOut clazz != null");
            } else {
                Log.i("com.torvenix.bm", "logOut clazz == null");
            }
        } catch (Exception e) {
            Log.e("com.torvenix.bm", "logOutNoSuchMethodException--" + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Same preconditions as payment: appContext set and plugin loaded. Otherwise a sign-in toast
     * is shown and nothing is forwarded.
     */
    public static void reportGameUserInfo(Bundle bundle) {
        Log.i("com.torvenix.bm", "调用BmApi_reportGameUserInfo");
        if (appContext == null) {
            Log.i("com.torvenix.bm", "reportGameUserInfo:context==null");
            return;
        }
        if (DLPluginManager.getInstance(appContext).getPackage(pluginPkg) == null) {
            Toast.makeText(appContext, "Please sign in to continue", Toast.LENGTH_SHORT).show();
            Log.i("com.torvenix.bm", "reportGameUserInfo:context，请先登录");
            return;
        }
        try {
            Class clazz = BmResourceUtils.getClass(DLPluginManager.getInstance(appContext).getPackage(pluginPkg), "com.torvenix.plugin.mvp.BmPluginInIt");
            if (clazz != null) {
                // The bundle goes unchanged to the plugin's static reportGameUserInfo(Bundle).
                // Every failure below is only logged, so the caller gets no error signal.
                clazz.getMethod("reportGameUserInfo", Bundle.class).invoke(null, bundle);
                Log.i("com.torvenix.bm", "reportServiceInfo clazz != null");
            } else {
                Log.i("com.torvenix.bm", "reportServiceInfo clazz == null");
            }
        } catch (NoSuchMethodException e) {
            Log.e("com.torvenix.bm", "NoSuchMethodException--" + e.toString());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.e("com.torvenix.bm", "IllegalAccessException--" + e.toString());
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.e("com.torvenix.bm", "InvocationTargetException--" + e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("com.torvenix.bm", "Exception--" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as reportGameUserInfo, but it forwards a single string to the plugin's static
     * reportServiceInfo(String).
     */
    public static void reportServiceInfo(String serviceInfo) {
        Log.i("com.torvenix.bm", "调用BmApi_ReportServiceInfo");
        if (appContext == null) {
            Log.i("com.torvenix.bm", "reportServiceInfo:context==null");
            return;
        }
        if (DLPluginManager.getInstance(appContext).getPackage(pluginPkg) == null) {
            Toast.makeText(appContext, "Please sign in to continue", Toast.LENGTH_SHORT).show();
            Log.i("com.torvenix.bm", "reportServiceInfo:context，请先登录");
            return;
        }
        try {
            Class clazz = BmResourceUtils.getClass(DLPluginManager.getInstance(appContext).getPackage(pluginPkg), "com.torvenix.plugin.mvp.BmPluginInIt");
            if (clazz != null) {
                clazz.getMethod("reportServiceInfo", String.class).invoke(null, serviceInfo);
                Log.i("com.torvenix.bm", "reportServiceInfo clazz != null");
            } else {
                Log.i("com.torvenix.bm", "reportServiceInfo clazz == null");
            }
        } catch (NoSuchMethodException e) {
            Log.e("com.torvenix.bm", "NoSuchMethodException--" + e.toString());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.e("com.torvenix.bm", "IllegalAccessException--" + e.toString());
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.e("com.torvenix.bm", "InvocationTargetException--" + e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("com.torvenix.bm", "Exception--" + e.toString());
            e.printStackTrace();
        }
    }


    //接收到异步消息后对应的处理逻辑
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == -100) {
                httpAndDownloadApkTime++;
                // The test is equality, not greater-or-equal. With the default max of 2, the first
                // -100 sets the count to 1 and nothing happens; the second sets 2 and loads the
                // plugin; a third sets 3 and is ignored. Nothing in this class resets the count.
                if (httpAndDownloadApkTime == maxHttpAndDownloadApkTime) {
                    pluginHelper.onDownloadComplete();
                    PluginLoader.getInstance().loadPlugin(appContext, new OnBackListener<Integer>() {
                        @Override
                        public void onBack(Integer type) {
                            //type为1表示插件加载成功
                            if (type == 1) {

                                Log.i("com.torvenix.bm", "cp:mSpeedHandler" + cpGameId);
                                initBmPlugin2(appContext, cpGameId, "", "");
                                onLogin280Callback(loginListener, appContext);

                            } else {
                                Log.i("com.torvenix.bm", "sdk插件加载失败-下次再说");
                                loginStartTime = 0L;
                                Toast.makeText(appContext, "Failed to load plugin", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * 登录
     */
    private void proxyLogin(Context context, BMLoginCallbackListener listener) {
        Log.i("com.torvenix.bm", "bmProxyLogin()");
        // A non-zero start time is the re-entry guard. It is cleared on the first-load path, in
        // login280Proxy and when the plugin fails to load, so a second call before then is dropped.
        if (loginStartTime != 0L) {
            Log.i("com.torvenix.bm", "bmProxyLogin() 正在调用登录中");
            return;
        }
        // The context and listener are stored on the instance because messageHandler and the
        // download callback use appContext and loginListener after this method returns.
        appContext = context;
        loginListener = listener;
        loginStartTime = System.currentTimeMillis();
        Log.i("com.torvenix.bm", "httpStartTime:" + loginStartTime);
        // A true flag means the plugin is already loaded, so the download step is skipped and
        // login starts at once.
        if (PluginLoader.isFirstLoadPlugin) {
            Log.i("com.torvenix.bm", "bmProxyLogin() isFirstLoadPlugin true");
            loginStartTime = 0L;
            onLogin280Callback(listener, context);
        } else {
            Log.i("com.torvenix.bm", "bmProxyLogin() isFirstLoadPlugin false");
            PluginLoader.getInstance().downloadPlugin(context, new PluginDownloadCallback(context, listener));
        }
    }

    /**
     * Receives the download result. On 1 it initialises the plugin using appContext rather than
     * its own stored context, then starts login. Any other value clears the guard and shows a
     * toast on the stored context.
     */
    private class PluginDownloadCallback implements OnBackListener<Integer> {

        private Context context;
        BMLoginCallbackListener listener;

        public PluginDownloadCallback(Context c, BMLoginCallbackListener l) {
            this.context = c;
            this.listener = l;
        }

        @Override
        public void onBack(Integer back) {
            //1表示下载插件成功
            Log.i("com.torvenix.bm", "bmProxyLogin() downLoad back : " + back);
            if (back == 1) {
                initBmPlugin2(appContext, cpGameId, "", "");
                onLogin280Callback(listener, appContext);
            } else {
                loginStartTime = 0L;
                Toast.makeText(context, "Failed to load plugin", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Passes straight through to login280Proxy, which clears the guard, so every successful path
     * leaves loginStartTime at 0.
     */
    private void onLogin280Callback(BMLoginCallbackListener listener, Context context) {
        Log.i("com.torvenix.bm", "login280ProxyCallBack()");
        login280Proxy(context, listener);
    }

    /**
     * Clears the guard, registers the login result callback and then launches the plugin's login
     * activity with isAutoLogin set to true.
     */
    private void login280Proxy(Context context, BMLoginCallbackListener listener) {
        Log.i("com.torvenix.bm", "login280Proxy()");
        loginStartTime = 0L;
        BmNews280Manange.logininit(new SDKCallBackListener<BaseEntity<Object>>() {
            @Override
            public void onSccueess(BaseEntity<Object> o) {
                if (o != null) {
                    Log.i("com.torvenix.bm", "login280:" + o.getStatus());
                    // Only status 256 with BmNewInfoEntity content calls onLoginSuccess. Every
                    // other outcome is dropped, so the game is never told through this callback
                    // about a failed or cancelled login.
                    if (o.getStatus() == 256) {
                        Object content = o.getContent();
                        if (content instanceof BmNewInfoEntity) {
                            BmNewInfoEntity result = (BmNewInfoEntity) content;
                            String code = result.getBmCode();
                            int uid = result.getUuid();
                            boolean auth = result.isAuth();
                            String birthday = result.getBirthday();

                            if (listener != null) {
                                // the login code is a credential and is not written to the log
                                Log.i("com.torvenix.bm", "openBmLoginDialog:" + uid + "&&" + auth + "&&" + birthday);
                                // Keys the game reads: "com.torvenix.sdk.code", "isAuthenticated",
                                // "com.torvenix.sdk.UID" and "birthday".
                                Bundle loginBundle = new Bundle();
                                loginBundle.putString("com.torvenix.sdk.code", code);
                                loginBundle.putBoolean("isAuthenticated", auth);
                                loginBundle.putInt("com.torvenix.sdk.UID", uid);
                                loginBundle.putString("birthday", birthday);
                                listener.onLoginSuccess(loginBundle);
                                // Runs only after the listener returns, and only when a listener
                                // was given.
                                LoginTracker.trackLogin();
                            }
                        }
                    }
                }
            }
        });
        Log.i("com.torvenix.bm", "login280Proxy()->startPluginActivity");
        DLIntent intent = new DLIntent(pluginPkg, "com.torvenix.plugin.mvp.ui.activity.BmLoginActiivty");
        intent.putExtra("isAutoLogin", true);
        int startResult = DLPluginManager.getInstance(context).startPluginActivity(context, intent);
        // Any result other than START_RESULT_SUCCESS is reported to PluginLoader with error type 1
        // and the game id. The error dialog then offers only exiting the game.
        if (startResult != DLPluginManager.START_RESULT_SUCCESS) {
            Log.i("com.torvenix.bm", "START_RESULT error = " + startResult);
            PluginLoader.reportError(getCpGameId(), 1, "BmApi login280Proxy startPluginActivity error = " + startResult);
            showErrorDialog(context);
        }
    }

    //---------------------------------------------------------------------------------------------------------------------


    public static void initBmPlugin2(Context context, int mCpGameId, String str, String payParams) {
        Log.i("com.torvenix.bm", "BmPluginInIt->initBmPlugin():" + hwCpGameID);
        try {
            Class clazz = BmResourceUtils.getClass(DLPluginManager.getInstance(context).getPackage(pluginPkg), "com.torvenix.plugin.mvp.BmPluginInIt");
            if (clazz != null) {
                Log.i("com.torvenix.bm", "BmPluginInIt->initBmPlugin clazz != null");
                boolean test = context.getSharedPreferences("hostmain", Context.MODE_PRIVATE).getBoolean("neturl", false);
                Object pluginInit = clazz.newInstance();
                try {
                    // Tries the five-argument init that takes the parameter map first, and falls
                    // back to the four-argument form when that overload is missing. If neither
                    // exists, the fallback throws NoSuchMethodException and the outer catch logs
                    // it.
                    Method method = clazz.getMethod("init", Context.class, int.class, String.class, Map.class, boolean.class);
                    Map<String, String> initParams = new HashMap<>();
                    initParams.put("md5", payParams);
                    initParams.put("host_version_name", HOST_VERSION);
                    method.invoke(pluginInit, context, BMApi.hwCpGameID, str, initParams, test);
                } catch (NoSuchMethodException e) {
                    Log.e("com.torvenix.bm", "BmPluginInIt init NoSuchMethodException--" + e.toString());
                    Method method = clazz.getMethod("init", Context.class, int.class, String.class, boolean.class);
                    method.invoke(pluginInit, context, BMApi.hwCpGameID, str, test);
                }
            } else {
                Log.i("com.torvenix.bm", "BmPluginInIt->initBmPlugin clazz == null");
            }

            // Runs even when the class was not found. A context that is not an Activity fails this
            // cast with a ClassCastException, which the final catch logs, so setVer is then
            // skipped. Example: 1920x1080 is landscape and gives setVer(false); 1080x1920 gives
            // setVer(true); a square screen also gives true.
            Display defaultDisplay = ((Activity) context).getWindowManager().getDefaultDisplay();
            Point point = new Point();
            defaultDisplay.getSize(point);
            if (point.x > point.y) {
                DLPluginManager.getInstance(context).setVer(false);
            } else {
                DLPluginManager.getInstance(context).setVer(true);
            }

            Log.i("com.torvenix.bm", "BmPluginInIt->success");
        } catch (NoSuchMethodException e) {
            Log.e("com.torvenix.bm", "NoSuchMethodException--" + e.toString());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.e("com.torvenix.bm", "IllegalAccessException--" + e.toString());
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.e("com.torvenix.bm", "InvocationTargetException--" + e.toString());
            e.printStackTrace();
        } catch (InstantiationException e) {
            Log.e("com.torvenix.bm", "InstantiationException--" + e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("com.torvenix.bm", "Exception--" + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * 显示登录弹框
     */
    public void bmLogin280Dialog(final Context context, final BMLoginCallbackListener listener) {
        Log.i("com.torvenix.bm", "bmLogin280Dialog");
        // If the target SDK cannot be read, Q is assumed, which takes the no-permission path
        // below.
        int targetSdkVersion = Build.VERSION_CODES.Q;
        try {
            targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        } catch (Exception ignored) {

        }

        if (targetSdkVersion >= Build.VERSION_CODES.Q) {
            Log.i("com.torvenix.bm", "bmLogin280Dialog 不请求权限");
            // proxyLogin runs whatever Boolean preparePlugin reports, so login is attempted even
            // when preparation did not succeed.
            PluginLoader.preparePlugin(context, new OnBackListener<Boolean>() {
                @Override
                public void onBack(Boolean prepared) {
                    proxyLogin(context, listener);
                }
            });
            PluginLoader.setGameId(BMApi.hwCpGameID);
            Log.i("com.torvenix.bm", "已有权限 ");
            return;
        }
        // True means the user refused storage access before, or enableJoke set the flag, so no
        // request is made.
        if (getPermissionFlag(context, PER_K_KEY)) {
            Log.i("com.torvenix.bm", "bmLogin280Dialog 拒绝请求权限");
            PluginLoader.preparePlugin(context, new OnBackListener<Boolean>() {
                @Override
                public void onBack(Boolean prepared) {
                    proxyLogin(context, listener);
                }
            });
            PluginLoader.setGameId(BMApi.hwCpGameID);
            Log.i("com.torvenix.bm", "已有权限 ");
        } else {
            String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

            // Already granted: the stored flag stays unchanged and login proceeds as on the other
            // paths.
            if (PermissionHelper.hasPermissions(context, storagePermissions)) {
                Log.i("com.torvenix.bm", "bmLogin280Dialog 已有权限");
                PluginLoader.preparePlugin(context, new OnBackListener<Boolean>() {
                    @Override
                    public void onBack(Boolean prepared) {
                        proxyLogin(context, listener);
                    }
                });
                PluginLoader.setGameId(BMApi.hwCpGameID);
                Log.i("com.torvenix.bm", "已有权限");
            } else {
                Log.i("com.torvenix.bm", "bmLogin280Dialog 申请权限");
                // The runtime request needs an Activity. With any other context only the toast
                // appears and login does not start.
                if (context instanceof Activity) {
                    PermissionHelper.with((Activity) context).permissions(storagePermissions).request(new PermissionResultCallback(context, listener));
                    return;

                }
                Toast.makeText(context, "context 需要传Activity的", Toast.LENGTH_SHORT).show();
            }

        }


    }

    /**
     * Either answer leads to login; only the stored flag differs. A grant stores false, so the
     * next login passes through hasPermissions. A refusal stores true, so later logins skip the
     * request entirely.
     */
    private class PermissionResultCallback implements PermissionCallback {
        private Context context;
        BMLoginCallbackListener listener;

        public PermissionResultCallback(Context c, BMLoginCallbackListener listener) {
            this.context = c;
            this.listener = listener;
        }

        @Override
        public void onResult(boolean allPermissionsGranted, String[] askedPermissions, String[] refusedPermissions, String[] noAskPermissions) {
            if (allPermissionsGranted) {  // 同意 获取读写权限
                setPermissionFlag(context, PER_K_KEY, false);
                Log.i("com.torvenix.bm", "同意获取读写权限");
                PluginLoader.preparePlugin(context, new OnBackListener<Boolean>() {
                    @Override
                    public void onBack(Boolean prepared) {
                        proxyLogin(context, listener);
                    }
                });
                PluginLoader.setGameId(BMApi.hwCpGameID);
            } else {
                setPermissionFlag(context, PER_K_KEY, true);
                Log.i("com.torvenix.bm", "拒绝请求权限");
                PluginLoader.preparePlugin(context, new OnBackListener<Boolean>() {
                    @Override
                    public void onBack(Boolean prepared) {
                        proxyLogin(context, listener);
                    }
                });
                PluginLoader.setGameId(BMApi.hwCpGameID);

            }
        }
    }


    /**
     * Tells PluginLoader about the error, then shows a dialog whose only button calls
     * System.exit(0) and ends the whole process.
     */
    private void showErrorDialog(final Context context) {
        if (context == null) {
            return;
        }
        PluginLoader.onPluginError(context);
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle("Error").setMessage("Something went wrong. Please try restarting the game.")
                .setPositiveButton("Exit Game", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                }).create();
        dialog.show();
    }


    /**
     * Logs out through the plugin when appContext is set. If the plugin is not loaded, logOut sets
     * the "bmsdk_config" flags instead.
     */
    public void onDestroy() {
        if (appContext != null) {
            logOut(appContext);
        }
    }

}
