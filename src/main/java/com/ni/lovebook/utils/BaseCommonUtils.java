/*
 * Returns a random int from 0 up to max minus one; max must be positive.
 */
package com.ni.lovebook.utils;

import java.util.Random;

public class BaseCommonUtils {
    /**
     *
     * @return 随机数
     */
    public static int makeRandom(int max) {
        return new Random().nextInt(max);
    }


}
