/*
 * Callback contract for a Retrofit call's outcome: the response on success, or the thrown error.
 */
package com.torbeto.cclibrary.Cloud.utils;

import retrofit2.Call;
import retrofit2.Response;

public interface OnApiCallListener {
    void onSuccess(Call call, Response response);
    void onFailure(Call call, Throwable t);
}
