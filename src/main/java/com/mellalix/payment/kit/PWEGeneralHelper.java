package com.mellalix.payment.kit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import datamodels.PWEStaticDataModel;

/** Checks and lookups that the checkout needs. */
public class PWEGeneralHelper {

    public PWEGeneralHelper(Context context) {}

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo active = cm.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }

    /** The device the checkout runs on, as the pay page is told it. */
    public static String identifyPlatform() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The test gateway for the test and dev modes, the live one for prod and production. */
    public String getPweAPIBaseURL(String payMode) {
        if ("test".equals(payMode) || "dev".equals(payMode)) {
            return PWEStaticDataModel.TEST_BASE_URL;
        }
        return PWEStaticDataModel.REST_BASE_URL;
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isAutoCollectKey(String accessKey) {
        return accessKey != null && accessKey.startsWith(PWEStaticDataModel.AUTOCOLLECT_KEY_PREFIX);
    }
}
