package com.valtanix.behringer.networking.models;

import com.google.gson.annotations.SerializedName;

/**
 * The firmware server's answer to a latest version request: {"version": "major.minor.patch"}.
 */
public class FirmwareVersionResponseBody {

    @SerializedName("version")
    private String version;

    public String getVersion() {
        return version;
    }
}
