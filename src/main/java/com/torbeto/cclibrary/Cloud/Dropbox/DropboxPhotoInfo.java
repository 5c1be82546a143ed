/*
 * Gson-mapped holder for photo metadata with a time_taken string and a lat_long list of doubles.
 */
package com.torbeto.cclibrary.Cloud.Dropbox;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DropboxPhotoInfo {

    /**
     * Kept as the raw JSON string, with no date parsing here.
     */
    @Expose
    @SerializedName("time_taken")
    private String timeTaken;
    /**
     * Starts as an empty list, so getLatLong returns non-null unless null is assigned.
     */
    @Expose
    @SerializedName("lat_long")
    private List<Double> latLong = new ArrayList<Double>();

    /**
     *
     * @return
     * The latLong
     */
    public List<Double> getLatLong() {
        return latLong;
    }

    /**
     *
     * @param latLong
     * The lat_long
     */
    public void setLatLong(List<Double> latLong) {
        this.latLong = latLong;
    }

    /**
     *
     * @return
     * The timeTaken
     */
    public String getTimeTaken() {
        return timeTaken;
    }

    /**
     *
     * @param timeTaken
     * The time_taken
     */
    public void setTimeTaken(String timeTaken) {
        this.timeTaken = timeTaken;
    }

}
