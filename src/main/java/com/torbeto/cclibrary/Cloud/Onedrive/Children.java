/*
 * Gson model of one page of a folder's children. nextLink is null on the last page.
 */
package com.torbeto.cclibrary.Cloud.Onedrive;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Children {
    public List<Metadata> value;
    @SerializedName("@odata.nextLink")
    public String nextLink;
}
