/*
 * Builds the single Retrofit service: base URL from resources, Gson for bodies, and an OkHttp
 * interceptor that adds a header to every request.
 */
package com.velnetec.buwanshouji.mvvm.model.net

import com.blankj.utilcode.util.SPUtils
import com.velnetec.buwanshouji.MyApp
import com.velnetec.buwanshouji.R
import com.velnetec.buwanshouji.mvvm.model.net.api.Api
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The one Retrofit client. Its base URL is the string resource base_url; every call carries the
 * stored login token in the header "token".
 */
class ApiClient private constructor() {

    /**
     * The interceptor reads the stored value at each request, so a changed token applies to the
     * next call without rebuilding the client.
     */
    private val api: Api = Retrofit.Builder()
        .baseUrl(MyApp.getContext().getString(R.string.base_url))
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("token", SPUtils.getInstance().getString("jmhkjhkvmvgbdhtfj")).build()
            )
        }.build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(Api::class.java)

    fun getApi(): Api = api

    companion object {
        /**
         * lazy is synchronized by default, so the client is built once; first use must come after
         * MyApp.onCreate, since the base URL needs its context.
         */
        val instance: ApiClient by lazy { ApiClient() }
    }
}
