/*
 * Null-tolerant emptiness check: null and empty both count as empty.
 */
package com.ixvizo.questionfeedback.utils;

import java.util.Collection;

public class ListUtils {

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
