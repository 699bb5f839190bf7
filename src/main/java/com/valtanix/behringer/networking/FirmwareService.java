package com.valtanix.behringer.networking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.valtanix.behringer.R;
import com.valtanix.behringer.networking.models.FirmwareVersionResponseBody;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The firmware server's HTTP API, at the address in R.string.firmware_server_url. Every call but
 * authenticate needs an "Authorization: Bearer <token>" header with a token from authenticate.
 */
interface FirmwareService {

    // Daemon threads, so that OkHttp's idle threads do not keep a JVM (tests, the start command) alive.
    ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "firmware-server");
        thread.setDaemon(true);
        return thread;
    });
    OkHttpClient CLIENT = new OkHttpClient.Builder().dispatcher(new Dispatcher(EXECUTOR)).build();

    // Answers {"token": "..."}.
    @POST("authenticate")
    Call<JsonObject> authenticate();

    // Answers {"version": "major.minor.patch"}.
    @GET("firmware/{family}/{model}/latest")
    Call<FirmwareVersionResponseBody> getLatestFirmwareVersion(@Header("Authorization") String authorization,
            @Path("family") String family, @Path("model") String model);

    // Answers the firmware file's bytes.
    @GET("firmware/{family}/{model}/{version}")
    Call<ResponseBody> getFirmwareBinary(@Header("Authorization") String authorization,
            @Path("family") String family, @Path("model") String model, @Path("version") String version);

    // Takes {"fromVersion", "toVersion", "mac", "result", "start", "end"}, dates in ISO-8601 UTC.
    @POST("firmware/{family}/{model}/result")
    Call<Void> postNotifyComplete(@Header("Authorization") String authorization,
            @Path("family") String family, @Path("model") String model, @Body JsonObject body);

    /**
     * Retrofit delivers callbacks on the main thread only on a device; the executor makes it do so
     * everywhere (under Robolectric too), as the activity touches views in them.
     */
    static FirmwareService create(Context context) {
        return new Retrofit.Builder()
                .baseUrl(context.getString(R.string.firmware_server_url))
                .client(CLIENT)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(FirmwareService.class);
    }
}
