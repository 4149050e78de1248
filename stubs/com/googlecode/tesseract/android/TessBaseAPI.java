/*
 * Stand-in for tess-two's com.googlecode.tesseract.android.TessBaseAPI (tess-two's native
 * libraries are Android builds that can't load here): the members the app calls, handing the
 * work on to tess4j's TessAPI (JNA) over the host's libtesseract 5.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

import java.io.File;
import java.nio.ByteBuffer;

public class TessBaseAPI {

    /** Iterator levels, numbered as tesseract's PageIteratorLevel enum. */
    public static final class PageIteratorLevel {
        public static final int RIL_BLOCK = 0;
        public static final int RIL_PARA = 1;
        public static final int RIL_TEXTLINE = 2;
        public static final int RIL_WORD = 3;
        public static final int RIL_SYMBOL = 4;
    }

    private static final String VAR_CHAR_WHITELIST = "tessedit_char_whitelist";

    private final ITessAPI.TessBaseAPI handle;

    public TessBaseAPI() {
        handle = TessAPI.INSTANCE.TessBaseAPICreate();
    }

    /**
     * tess-two takes the folder that holds tessdata/; tesseract 5 takes tessdata/ itself.
     */
    public boolean init(String datapath, String language) {
        if (!datapath.endsWith(File.separator)) {
            datapath += File.separator;
        }
        return TessAPI.INSTANCE.TessBaseAPIInit3(handle, datapath + "tessdata", language) == 0;
    }

    /**
     * Tesseract 5 leaves out the spaces between words when a whitelist has no space, so a
     * space is added to a whitelist that lacks one.
     */
    public boolean setVariable(String var, String value) {
        if (VAR_CHAR_WHITELIST.equals(var) && value.indexOf(' ') < 0) {
            value += " ";
        }
        return TessAPI.INSTANCE.TessBaseAPISetVariable(handle, var, value) != 0;
    }

    /** Hands the bitmap's pixels to tesseract as 4 bytes a pixel: R, G, B, A. */
    public void setImage(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);

        ByteBuffer bytes = ByteBuffer.allocateDirect(pixels.length * 4);
        for (int pixel : pixels) {
            bytes.put((byte) (pixel >> 16));
            bytes.put((byte) (pixel >> 8));
            bytes.put((byte) pixel);
            bytes.put((byte) (pixel >>> 24));
        }
        bytes.flip();
        TessAPI.INSTANCE.TessBaseAPISetImage(handle, bytes, width, height, 4, width * 4);
    }

    /** Recognises the image set and returns its text, trimmed; null when tesseract gives none. */
    public String getUTF8Text() {
        String text = takeText(TessAPI.INSTANCE.TessBaseAPIGetUTF8Text(handle));
        return text == null ? null : text.trim();
    }

    /** Frees the engine; it can't be used after. */
    public void end() {
        TessAPI.INSTANCE.TessBaseAPIDelete(handle);
    }

    public ResultIterator getResultIterator() {
        ITessAPI.TessResultIterator iterator = TessAPI.INSTANCE.TessBaseAPIGetIterator(handle);
        return iterator == null ? null : new ResultIterator(iterator);
    }

    /** Copies a string that tesseract allocated, then frees it. */
    static String takeText(Pointer text) {
        if (text == null) {
            return null;
        }
        try {
            return text.getString(0, "UTF-8");
        } finally {
            TessAPI.INSTANCE.TessDeleteText(text);
        }
    }
}
