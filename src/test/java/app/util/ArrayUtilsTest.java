/*
 * Checks ArrayUtils: a null array contains nothing, containsObject matches by value, and
 * containsObject finds a null element.
 */
package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArrayUtilsTest {

    @Test
    public void containsComparesByValueAndTreatsNullAsEmpty() {
        assertTrue(ArrayUtils.contains(new int[]{630, 636}, 636));
        assertFalse(ArrayUtils.contains(null, 630));
        // new String gives a separate instance, so this match needs equals rather than ==.
        assertTrue(ArrayUtils.containsObject(new String[]{"630", null}, new String("630")));
        assertTrue(ArrayUtils.containsObject(new String[]{"630", null}, null));
        assertFalse(ArrayUtils.containsObject(null, "630"));
    }
}
