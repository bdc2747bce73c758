// Stand-in for the plugin's pay screen (the billing service is not rebuilt); tests only.
// It answers unpaid (-1) for the order it is given; only a test's own call to answerNext makes it answer otherwise.
package com.torvenix.paysdk;

import android.app.Activity;
import android.os.Bundle;

import com.torvenix.bamenshenqi.hostandpluginnews.BmNewsManange;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmPayEntity;
import com.torvenix.dynamicload.internal.DLPlugin;
import com.torvenix.sdk.BMApi;

public class PayActivity implements DLPlugin {
    private static int nextCode = -1;

    /** 0 paid, -400 cancelled: for the next order only. */
    public static void answerNext(int code) {
        nextCode = code;
    }

    @Override
    public void onCreate(Activity proxy, Bundle savedInstanceState) {
        Bundle order = proxy.getIntent().getBundleExtra("paysdk");
        int code = nextCode;
        nextCode = -1;
        String msg = code == 0 ? "paid" : code == -400 ? "cancelled" : "unpaid";
        BmNewsManange.payListener.onSccueess(new BaseEntity<Object>(512, new BmPayEntity(code, order.getString(BMApi.GAME_ORDER_NO), msg)));
        proxy.finish();
    }
}
