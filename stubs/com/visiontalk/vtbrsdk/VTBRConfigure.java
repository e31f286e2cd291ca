// Stand-in for the book-recognition SDK's configuration.
package com.visiontalk.vtbrsdk;

import com.visiontalk.vtloginsdk.utils.UdidType;

public class VTBRConfigure {
    private static UdidType sUdidType = UdidType.VISIONTALK_ID;

    public static void setUdidType(UdidType udidType) {
        sUdidType = udidType;
    }

    public static UdidType getUdidType() {
        return sUdidType;
    }
}
