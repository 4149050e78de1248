/*
 * Stand-in for OpenCV's Android-only org.opencv.android.Utils (not in the desktop OpenCV
 * build used here): the bitmap/Mat conversions the app calls, through Bitmap's pixel arrays.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /** Copies the bitmap's ARGB pixels into mat as a CV_8UC4 RGBA Mat of the bitmap's size. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);

        byte[] rgba = new byte[pixels.length * 4];
        int i = 0;
        for (int pixel : pixels) {
            rgba[i++] = (byte) (pixel >> 16);
            rgba[i++] = (byte) (pixel >> 8);
            rgba[i++] = (byte) pixel;
            rgba[i++] = (byte) (pixel >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /**
     * Copies a CV_8UC1 (grey) or CV_8UC4 (RGBA) Mat into the bitmap, which must have the
     * Mat's size.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int width = mat.cols();
        int height = mat.rows();
        int channels = mat.channels();
        byte[] data = new byte[width * height * channels];
        mat.get(0, 0, data);

        int[] pixels = new int[width * height];
        for (int p = 0, i = 0; p < pixels.length; p++, i += channels) {
            int r = data[i] & 0xff;
            int g = channels == 1 ? r : data[i + 1] & 0xff;
            int b = channels == 1 ? r : data[i + 2] & 0xff;
            int a = channels == 1 ? 0xff : data[i + 3] & 0xff;
            pixels[p] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
