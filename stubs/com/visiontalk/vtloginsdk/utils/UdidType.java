// Stand-in for the book-recognition SDK's device id kinds.
package com.visiontalk.vtloginsdk.utils;

public enum UdidType {
    VISIONTALK_ID
}
