package com.torbeto.cclibrary.Cloud.Onedrive;

import com.google.a.a.a_2;
import com.google.a.a.c_2;

public class Hashes {

    @a_2
    @c_2(a = "@odata.type")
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
