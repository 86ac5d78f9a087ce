package com.ixvizo.smarthome.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class Util {
    /** Brands whose date picker dialog already darkens the screen itself, so ours must not dim again. */
    private static final Set<String> OWN_DIM_BRANDS = new HashSet<>(Arrays.asList("HUAWEI", "HONOR"));

    public static boolean clearFlagDimBehind(String brand, String model) {
        return brand != null && OWN_DIM_BRANDS.contains(brand.toUpperCase(Locale.ROOT));
    }
}
