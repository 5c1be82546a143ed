/*
 * Gson model of one item. folder is non-null only for folders, and eTag is used as the revision.
 */
package com.torbeto.cclibrary.Cloud.Onedrive;

import java.util.Map;

public class Metadata {
    public String name;
    public String eTag;
    public Map<String, Object> folder;
}
