/*
 * Checks static StampUtils lookups that take the application context: the sort keys, positions and
 * names for the search and favourite pickers. It also checks the key-to-name search over parallel
 * arrays and the Base64 decoding of image data.
 */
package jp.velrorio.android.stampdeco.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lookups the screens' sort pickers and category labels rest on, and the image decoding. */
@RunWith(RobolectricTestRunner.class)
public class StampUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sortKeysAndLabelsLineUp() {
        assertEquals("new", StampUtils.getSortKey(context, 0));
        // A position past the end of the sort list falls back to "new", the same key as position
        // 0.
        assertEquals("new", StampUtils.getSortKey(context, 9));
        assertEquals(1, StampUtils.getSortKeyPosition(context, "popular"));
        assertEquals("人気順", StampUtils.getSortNameByKey(context, "popular"));
        // A key that is not found gives an empty string, not null.
        assertEquals("", StampUtils.getSortNameByKey(context, "unknown"));
        // Favourite sort keys count from fix1 at position 0, so position 2 is "fix3" and "fix4" is
        // at position 3.
        assertEquals("fix3", StampUtils.getSortFavoriteKey(context, 2));
        assertEquals(3, StampUtils.getSortFavoriteKeyPosition(context, "fix4"));
        assertEquals("登録が新しい順", StampUtils.getSortFavoriteNameByKey(context, "fix3"));
    }

    @Test
    public void categoryNamesAreLookedUpByKeyUntilTheFirstEmptySlot() {
        String[] keys = {"0", "11", null, "12"};
        String[] names = {"全て", "動物", null, "食べ物"};
        assertEquals("動物", StampUtils.lookupByKey(keys, names, "11"));
        // The search stops at the first null key, so "12", which comes after it, is not found and
        // gives "".
        assertEquals("", StampUtils.lookupByKey(keys, names, "12"));
        // A null key array also gives "".
        assertEquals("", StampUtils.lookupByKey(null, names, "11"));
    }

    @Test
    public void imageDataDropsItsPrefixAndIsPaddedBeforeDecoding() {
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1};
        String unpadded = Base64.getEncoder().withoutPadding().encodeToString(image);
        // The first six characters are dropped before decoding, and the 5 bytes encode to 7
        // characters without padding, which decoding must still accept.
        assertArrayEquals(image, StampUtils.decodeBase64("abcdef" + unpadded));
        // "abcdefXYZ" loses its six-character prefix, and the 3 remaining characters are padded
        // with one '=' to a length of 4.
        assertEquals("XYZ=", StampUtils.normalizeBase64("abcdefXYZ"));
    }
}
