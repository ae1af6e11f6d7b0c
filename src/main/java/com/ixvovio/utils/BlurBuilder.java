package com.ixvovio.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Makes a blurred copy of a picture for the player's background: the picture is scaled down and
 * box-blurred across and then down.
 */
public class BlurBuilder {

    private static final float SCALE = 0.4f;
    private static final int RADIUS = 8;

    /**
     * Returns a new bitmap at 40% of the picture's size; the picture itself is left as it was.
     */
    public static Bitmap blur(Context context, Bitmap image) {
        int width = Math.max(1, Math.round(image.getWidth() * SCALE));
        int height = Math.max(1, Math.round(image.getHeight() * SCALE));

        Bitmap small = Bitmap.createScaledBitmap(image, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);

        blurLines(pixels, height, width, width, 1);
        blurLines(pixels, width, height, 1, width);

        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Replaces each pixel of each line by the mean of the pixels up to RADIUS away on that line.
     * Line l starts at l * lineStep, and its pixels are step apart.
     */
    private static void blurLines(int[] pixels, int lines, int length, int lineStep, int step) {
        int[] line = new int[length];

        for (int l = 0; l < lines; l++) {
            int offset = l * lineStep;
            for (int i = 0; i < length; i++) {
                line[i] = pixels[offset + i * step];
            }

            for (int i = 0; i < length; i++) {
                int first = Math.max(0, i - RADIUS);
                int last = Math.min(length - 1, i + RADIUS);
                int a = 0, r = 0, g = 0, b = 0;
                for (int j = first; j <= last; j++) {
                    a += line[j] >>> 24;
                    r += (line[j] >> 16) & 0xff;
                    g += (line[j] >> 8) & 0xff;
                    b += line[j] & 0xff;
                }
                int count = last - first + 1;
                pixels[offset + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }
}
