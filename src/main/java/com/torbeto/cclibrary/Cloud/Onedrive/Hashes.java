/*
 * Gson-mapped object holding only the @odata.type string; Gson ignores any other keys in the
 * parsed object.
 */
package com.torbeto.cclibrary.Cloud.Onedrive;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Hashes {

    /**
     * A Java field name can't contain the @ or the dot, so SerializedName maps the JSON key.
     */
    @Expose
    @SerializedName("@odata.type")
    private String OdataType;

    /**
     * 
     * @return
     *     The OdataType
     */
    public String getOdataType() {
        return OdataType;
    }

    /**
     * 
     * @param OdataType
     *     The @odata.type
     */
    public void setOdataType(String OdataType) {
        this.OdataType = OdataType;
    }

}
