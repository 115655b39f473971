/*
 * Linear membership tests over int and object arrays, where a null array gives false instead of
 * throwing.
 */
package app.util;

import com.google.android.gms.common.internal.Objects;

public final class ArrayUtils {


    /**
     * The scan starts at index 0 and returns on the first match, so contains({4, 7}, 7) is true
     * after two comparisons.
     */
    public static boolean contains(int[] list, int elem) {
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                if (list[i] == elem) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null array is treated as empty. Elements are compared with Objects.equal, not with
     * ==.
     */
    public static <T> boolean containsObject(T[] list, T elem) {
        int length = list != null ? list.length : 0;
        for (int i = 0; i < length; i++) {
            // The first matching index returns at once, so later duplicates are never visited.
            if (Objects.equal(list[i], elem)) {
                return i >= 0;
            }
        }

        return false;
    }
}
