/*
 * Talks to the firmware server through FirmwareService for three jobs: the latest version check,
 * the firmware download and the update report. Each request reads
 * AuthenticateRequest.authorization() at the moment it is made, so authentication has to finish
 * before these calls can carry a token. The version check and the report go through Retrofit's
 * enqueue, which delivers callbacks on the main looper. The download runs synchronously on the
 * shared firmware-server pool, and its result is posted back through mainHandler. isoDate formats
 * the report's timestamps.
 */
package com.valtanix.behringer.networking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonObject;
import com.valtanix.behringer.networking.models.FirmwareVersionResponseBody;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Asks the firmware server for the latest firmware, downloads it and reports update results. The
 * requests send the token of the last AuthenticateRequest; every callback runs on the main looper.
 */
public class FirmwareRequest {

    private static final String TAG = "FirmwareRequest";

    private final Context context;
    private final FirmwareService service;
    /**
     * This handler is bound to the main looper, so results posted from the download thread reach
     * FirmwareBinaryCallback on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FirmwareRequest(Context context) {
        this.context = context;
        service = FirmwareService.create(context);
    }

    /**
     * Only an answer with a version goes to onResponse; a refusal (HttpException, e.g. 401 or 404)
     * or an answer without a version of plain numbers goes to onFailure.
     */
    public void getLatestFirmwareVersion(String family, String model, final Callback<FirmwareVersionResponseBody> callback) {
        // Before any successful authentication, authorization() is null and the request goes
        // without the header.
        service.getLatestFirmwareVersion(AuthenticateRequest.authorization(), family, model).enqueue(new Callback<FirmwareVersionResponseBody>() {
            @Override
            public void onResponse(Call<FirmwareVersionResponseBody> call, Response<FirmwareVersionResponseBody> response) {
                if (!response.isSuccessful()) {
                    callback.onFailure(call, new HttpException(response));
                } else if (response.body() == null || response.body().getVersion() == null || !response.body().getVersion().matches("\\d+(\\.\\d+)*")) {
                    callback.onFailure(call, new IOException("The firmware server answered no version."));
                } else {
                    callback.onResponse(call, response);
                }
            }

            @Override
            public void onFailure(Call<FirmwareVersionResponseBody> call, Throwable t) {
                callback.onFailure(call, t);
            }
        });
    }

    /**
     * Downloads the firmware file on a background thread and saves it in the app's files. The
     * callback gets the file's name, which context.getFileStreamPath turns into its path.
     */
    public void getFirmwareBinary(String family, String model, String version, final FirmwareBinaryCallback callback) {
        // The call is built on the caller's thread but run with execute() inside the pool task, so
        // the network work never touches the caller's thread.
        final Call<ResponseBody> call = service.getFirmwareBinary(AuthenticateRequest.authorization(), family, model, version);
        // For family "f", model "m" and version "1.2.0", the name is firmware_f_m_1.2.0.bin.
        final String fileName = "firmware_" + family + "_" + model + "_" + version + ".bin";
        FirmwareService.EXECUTOR.execute(() -> {
            try {
                Response<ResponseBody> response = call.execute();
                if (!response.isSuccessful()) {
                    throw new HttpException(response);
                }
                byte[] firmwareBytes;
                // The whole body is read into memory and closed before the file is opened, so a
                // failed read happens before anything is written.
                try (ResponseBody body = response.body()) {
                    firmwareBytes = body.bytes();
                }
                // MODE_PRIVATE replaces any earlier file of the same name, which the same family,
                // model and version always produce.
                try (OutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    outputStream.write(firmwareBytes);
                }
                mainHandler.post(() -> callback.onSuccess(fileName));
            } catch (Exception exception) {
                // Any failure, whether HTTP or I/O, removes the file so a partly written one is
                // not left behind. deleteFile simply returns false when no file was made.
                context.deleteFile(fileName);
                mainHandler.post(() -> callback.onFailure(exception));
            }
        });
    }

    // Fire and forget: a failure is only logged.
    public void postNotifyComplete(String family, String model, String fromVersion, String toVersion, String mac,
                                   String result, Date start, Date end) {
        // The property names match the body that the result endpoint takes. The start and end
        // dates go through isoDate.
        JsonObject body = new JsonObject();
        body.addProperty("fromVersion", fromVersion);
        body.addProperty("toVersion", toVersion);
        body.addProperty("mac", mac);
        body.addProperty("result", result);
        body.addProperty("start", isoDate(start));
        body.addProperty("end", isoDate(end));
        service.postNotifyComplete(AuthenticateRequest.authorization(), family, model, body).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    Log.w(TAG, "The firmware server refused the update result: HTTP " + response.code());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.w(TAG, "Could not post the update result", t);
            }
        });
    }

    private static String isoDate(Date date) {
        // A missing date becomes a null property instead of failing.
        if (date == null) {
            return null;
        }
        // A new formatter is made per call because SimpleDateFormat keeps mutable state. Locale.US
        // keeps the digits ASCII, and the epoch formats as 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public interface FirmwareBinaryCallback {
        void onSuccess(String firmwareBinaryFilePath);
        void onFailure(Throwable throwable);
    }
}
