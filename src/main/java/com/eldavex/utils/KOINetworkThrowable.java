package com.eldavex.utils;

import java.io.IOException;

/**
 * A failed service call (an HTTP error reply, or code 0 for a transport failure), delivered to
 * Callback.onFailure. An IOException so that it can also be thrown from OkHttp interceptors.
 */
public class KOINetworkThrowable extends IOException {

    private final int mCode;

    public KOINetworkThrowable(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
