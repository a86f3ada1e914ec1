/*
 * Builds Retrofit instances of FinnsysApi on OkHttp clients derived from one shared base client.
 * getClient pairs scalar and SimpleXML converters with an RxJava2 call adapter, and passing a
 * Context also turns off automatic redirects and adds RedirectInterceptor; getGsonClient uses only
 * a Gson converter. A new Retrofit and OkHttpClient are built on every call.
 */
package com.fenvora.finnsys.common;

import android.content.Context;

import com.fenvora.finnsys.api.FinnsysApi;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class RetrofitUtil {
    /**
     * Built once when the class loads; its logging interceptor is set to NONE, so nothing is
     * logged until that level is raised.
     */
    private static final OkHttpClient client = okHttp();

    public static FinnsysApi getClient(final String baseUrl, final int timeout) {
        return retrofitBuilder(baseUrl, timeout, null).create(FinnsysApi.class);
    }

    public static FinnsysApi getClient(final String baseUrl, final int timeout, Context context) {
        return retrofitBuilder(baseUrl, timeout, context).create(FinnsysApi.class);
    }

    public static FinnsysApi getGsonClient(final String baseUrl, final int timeout) {
        return retrofitGsonBuilder(baseUrl, timeout).create(FinnsysApi.class);
    }

    private static Gson gson() {
        // Gson parses dates only in this pattern, with a numeric zone offset such as +0530.
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
    }

    public static Retrofit retrofitGsonBuilder(final String baseUrl, final int timeout) {
        return new Retrofit.Builder()
                .client(okHttp(timeout, null))
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson()))
                .build();
    }

    private static Retrofit retrofitBuilder(final String baseUrl, final int timeout, Context context) {
        Strategy strategy = new AnnotationStrategy();
        Serializer serializer = new Persister(strategy);
        return new Retrofit.Builder()
                .client(okHttp(timeout, context))
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(SimpleXmlConverterFactory.create(serializer))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    private static OkHttpClient okHttp(final int timeout, Context context) {
        // newBuilder keeps the base client's interceptor and shares its connection pool and
        // dispatcher, so only the settings below differ.
        OkHttpClient.Builder builder = client.newBuilder();
        // The same number of seconds applies separately to connect, read and write: 30 allows up
        // to 30 s for each phase.
        builder.connectTimeout(timeout, TimeUnit.SECONDS);
        builder.readTimeout(timeout, TimeUnit.SECONDS);
        builder.writeTimeout(timeout, TimeUnit.SECONDS);
        if (context != null) {
            // Redirects must not be followed here, or OkHttp would follow a 301 itself and
            // RedirectInterceptor would never see it.
            builder.followRedirects(false);
            builder.addInterceptor(new RedirectInterceptor(context));
        }

        return builder.build();
    }

    private static OkHttpClient okHttp() {
        //logging interceptor for debugging request and response
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE); // NONE, BASIC, HEADERS, BODY

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(logging); //logging interceptor

        return builder.build();
    }
}
