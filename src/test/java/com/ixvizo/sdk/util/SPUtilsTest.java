/*
 * Stores a string, an int and a boolean through SPUtils and reads them back with typed defaults.
 * It then removes one key and clears the rest.
 */
package com.ixvizo.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SPUtilsTest {

    @Test
    public void storesValuesByTypeAndClearsThem() {
        // init must run before any put or get.
        SPUtils.init(RuntimeEnvironment.getApplication());
        SPUtils.put(SPUtils.KEY_TOKEN, "abc");
        SPUtils.put(SPUtils.KEY_ROOM_ID, 7);
        SPUtils.put(SPUtils.KEY_NOW_SHARE, true);

        assertEquals("abc", SPUtils.get(SPUtils.KEY_TOKEN, ""));
        assertEquals(7, SPUtils.get(SPUtils.KEY_ROOM_ID, 0));
        assertEquals(true, SPUtils.get(SPUtils.KEY_NOW_SHARE, false));
        // A key that was never stored returns the default given, here 5L.
        assertEquals(5L, SPUtils.get(SPUtils.KEY_BRIEF_END_TIME, 5L));

        SPUtils.remove(SPUtils.KEY_TOKEN);
        assertFalse(SPUtils.contains(SPUtils.KEY_TOKEN));
        assertTrue(SPUtils.contains(SPUtils.KEY_ROOM_ID));
        SPUtils.clear();
        // clear removes the keys that were still stored, ROOM_ID and NOW_SHARE, leaving nothing
        // behind.
        assertTrue(SPUtils.getAll().isEmpty());
    }
}
