package com.dalvadex.client.util;

import it.unimi.dsi.fastutil.ints.Int2ObjectArrayMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.text.DecimalFormat;

/**
 * Caches DecimalFormat instances per scale, and quotes CSV fields.
 */
public class FormatUtil {


    /**
     * Per thread, because DecimalFormat instances must not be shared between threads.
     */
    private static final ThreadLocal<Int2ObjectMap<DecimalFormat>> decimalFormatsThreadLocal = new ThreadLocal<>();


    public static DecimalFormat getDecimalFormatter(int scale) {
        Int2ObjectMap<DecimalFormat> decimalFormats = decimalFormatsThreadLocal.get();
        if (decimalFormats == null) {
            decimalFormats = new Int2ObjectArrayMap<>();
            decimalFormatsThreadLocal.set(decimalFormats);
        }
        DecimalFormat decimalFormat = decimalFormats.get(scale);
        if (decimalFormat == null) {
            // Built once per scale on each thread and reused after that.
            decimalFormat = FXUtil.getDecimalFormatter(scale);
            decimalFormats.put(scale, decimalFormat);
        }
        return decimalFormat;
    }

    /**
     * The value as text, quoted with inner quotes doubled when it holds a comma, a quote or a line
     * break.
     */
    public static String csvField(Object value) {
        String s = String.valueOf(value);
        if (s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }
}
