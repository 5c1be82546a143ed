package com.torbeto.cclibrary.Cloud.Dropbox;

import com.google.a.a.a_2;
import com.google.a.a.c_2;

import java.util.ArrayList;
import java.util.List;

public class DropboxPhotoInfo {

    @a_2
    @c_2(a = "time_taken")
    private String timeTaken;
    @a_2
    @c_2(a = "lat_long")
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
