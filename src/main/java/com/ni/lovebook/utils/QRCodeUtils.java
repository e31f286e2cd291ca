/*
 * Renders text as a QR code bitmap with coloured finder patterns. It encodes the content once to
 * learn the symbol's module count, then encodes it again through QRCodeWriter scaled to the
 * requested size, and walks every pixel. Dark pixels inside the centres of the top-left and
 * top-right finder patterns become red, the bottom-left centre gets its own colour, other dark
 * pixels are black, and light pixels come out white. Returns null if encoding fails.
 */
package com.ni.lovebook.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.HashMap;
import java.util.Map;

public class QRCodeUtils {
    private static final String TAG = "QRCodeUtils";

    /**
     * @param content 生成二维码信息
     * @param width  二维码宽度
     * @param height 二维码高度
     * @return 二维码图片
     */
    public static Bitmap generateBitmap(Context context, String content, int width, int height) {
        // A zero width defaults to 400 dp when a context is given; a zero height then copies the
        // width, giving a square image.
        if (width == 0 && context != null) {
            width = ScreenUtil.dip2px(context, 400f);
        }
        if (height == 0) {
            height = width;
        }
        LogUtils.e(TAG, "generateBitmap: " + width + "\t" + height);
        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, String> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // 生成二维码矩阵信息
        try {
            // Only the raw matrix width is used here, plus 8 for the four-module quiet zone
            // QRCodeWriter adds on each side by default; a version 1 symbol gives 21 + 8 = 29.
            QRCode qrcode = Encoder.encode(content,ErrorCorrectionLevel.L,hints);
            int modules = qrcode.getMatrix().getWidth()+8;

            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // 定义数组长度为矩阵高度*矩阵宽度，用于记录矩阵中像素信息
            int[] pixels = new int[width * height];
            // 二维码左侧留白宽度
            int edgeWidth = matrix.getEnclosingRectangle()[0];
            // 二维码上方留白高度
            int edgeHeight = matrix.getEnclosingRectangle()[1];
            // Approximate pixels per module, from the shorter side: 400 px / 29 modules = 13.
            int moduleSize = Math.min(width, height) / modules;
            // Right and bottom edges of the symbol, taking each margin as equal to its opposite.
            int rightEdge = width - edgeWidth;
            int bottomEdge = height - edgeHeight;

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                            int middleColor = -16743192;
                            // Rows and columns two to five module widths in from the symbol's
                            // top-left corner, the core of that finder pattern.
                            if (x >= edgeWidth + moduleSize * 2 && x <= edgeWidth + moduleSize * 5
                                    && y >= edgeHeight + moduleSize * 2 && y <= edgeHeight + moduleSize * 5) {
                                //左上角第三层red框
                                pixels[y * width + x] = Color.RED;
                            } else if (x >= rightEdge - moduleSize * 5 && x <= rightEdge - moduleSize * 2
                                    && y >= edgeHeight + moduleSize * 2 && y <= edgeHeight + moduleSize * 5) {
                                //右上角第三层red框
                                pixels[y * width + x] = Color.RED;
                            } else if (x >= edgeWidth + moduleSize * 2 && x <= edgeWidth + moduleSize * 5
                                    && y >= bottomEdge - moduleSize * 5 && y <= bottomEdge - moduleSize * 2) {
                                //左下角第三层框
                                pixels[y * width + x] = middleColor;
                            } else {
                                pixels[y * width + x] = Color.BLACK;
                            }
                    } else {
                            // Light pixels carry zero alpha, but RGB_565 has no alpha channel, so
                            // they come out white.
                            pixels[y * width + x] = 0x00FFFFFF;
                    }
                }
            }


            // Stride equals width because pixels holds the rows back to back.
            return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);
        } catch (WriterException e) {
            // Failures are only printed; callers receive null and must check for it.
            e.printStackTrace();
        }
        return null;
    }
}
