package com.mellalix.payment.kit;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Builds the Retrofit client for the gateway's web services. */
public class PWERetrofitclient {

    private PWERetrofitclient() {}

    /** Callbacks run on the main thread, as the checkout's dialogs and results need; JSON bodies go through Gson. */
    public static Retrofit getClient(String baseUrl) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build();
    }
}
