/*
 * Builds one Retrofit proxy for NorriliaApi when the object is first accessed and returns that
 * same instance through api and apiInstance. The base URL comes from the norrilia.baseUrl system
 * property, read once.
 */
package com.norrilia.network

import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {


    val api: NorriliaApi
        get() = withinEarthApi
    /**
     * JvmName avoids a clash with the getApi getter that the api property generates.
     */
    @JvmName("apiInstance") fun getApi(): NorriliaApi = api
    /**
     * Built during object initialization, so norrilia.baseUrl must be set before RetrofitClient is
     * first used.
     */
    private val withinEarthApi=initRetrofitClient().create(NorriliaApi::class.java)

    /**
     * DESC: builds the Retrofit client with long timeouts and a lenient Gson converter
     */
    private fun initRetrofitClient(): Retrofit {
        val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.MINUTES)
                .readTimeout(5, TimeUnit.MINUTES)
                .build()

        val gson = GsonBuilder()
                .setLenient()
                .create()

        return Retrofit.Builder()
                .baseUrl(System.getProperty("norrilia.baseUrl", "https://api.tripservice.example/"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build()
    }



}
