package com.valtanix.behringer.networking;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Gets a token from the firmware server. The token is held statically, and every FirmwareRequest
 * made afterwards sends it.
 */
public class AuthenticateRequest {

    private static volatile String token;

    private final FirmwareService service;

    public AuthenticateRequest(Context context) {
        service = FirmwareService.create(context);
    }

    /**
     * Keeps the token, then hands the response to the callback, on the main looper. A refusal
     * (HttpException) or an answer without a token goes to onFailure.
     */
    public void authenticate(final Callback<JsonObject> callback) {
        service.authenticate().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonElement newToken = response.body() == null ? null : response.body().get("token");
                if (!response.isSuccessful()) {
                    callback.onFailure(call, new HttpException(response));
                } else if (newToken == null || !newToken.isJsonPrimitive()) {
                    callback.onFailure(call, new IOException("The firmware server answered no token."));
                } else {
                    token = newToken.getAsString();
                    callback.onResponse(call, response);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                callback.onFailure(call, t);
            }
        });
    }

    // The Authorization header value, or null (no header) before a token was had.
    static String authorization() {
        String currentToken = token;
        return currentToken == null ? null : "Bearer " + currentToken;
    }
}
