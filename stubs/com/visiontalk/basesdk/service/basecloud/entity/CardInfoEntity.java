// Stand-in for the book-recognition SDK's card info.
package com.visiontalk.basesdk.service.basecloud.entity;

public class CardInfoEntity {
}
