/*
 * Builds a fresh Retrofit on every call and reads InterfaceConfig.getBaseUrl() at that moment, so
 * a host changed at runtime reaches only clients built afterwards.
 */
package com.peldelia.manage.net.retrofit;

import com.peldelia.manage.config.InterfaceConfig;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit on the backend's API base url, with Gson.
 */
public class RetrofitClient {

    public static Retrofit getClient() {
        return new Retrofit.Builder()
                .baseUrl(InterfaceConfig.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
