/*
 * Declares a Retrofit service for reading OneDrive items by path: metadata, child listings and raw
 * file content. Each request comes in two forms, one resolving the path under the drive root and
 * one resolving it relative to a given item on a given drive. ENDPOINT holds the service's base
 * URL as a string.
 */
package com.torbeto.cclibrary.Cloud.Onedrive;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface OnedriveFileAPI {
    public static final String ENDPOINT = "https://api.onedrive.com/v1.0/";

    @GET("drive/root:{path}")
    Call<Metadata> getMetadata(@Path("path") String path);

    /**
     * The overloads taking driveId and itemId build the URL from that drive and item instead of
     * drive/root, then add the same path and suffix.
     */
    @GET("drives/{driveId}/items/{itemId}:{path}")
    Call<Metadata> getMetadata(@Path("driveId") String driveId, @Path("itemId") String itemId, @Path("path") String path);

    @GET("drive/root:{path}:/children")
    Call<Children> getChildren(@Path("path") String path);

    @GET("drives/{driveId}/items/{itemId}:{path}:/children")
    Call<Children> getChildren(@Path("driveId") String driveId, @Path("itemId") String itemId, @Path("path") String path);

    @GET("drive/root:{path}:/content")
    Call<ResponseBody> getFile(@Path("path") String path);

    @GET("drives/{driveId}/items/{itemId}:{path}:/content")
    Call<ResponseBody> getFile(@Path("driveId") String driveId, @Path("itemId") String itemId, @Path("path") String path);
}
