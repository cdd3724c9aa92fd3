package com.dalvadex.client.util;

import it.unimi.dsi.fastutil.ints.Int2ObjectArrayMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.text.DecimalFormat;

/**
 * Caches DecimalFormat instances per scale.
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
}
