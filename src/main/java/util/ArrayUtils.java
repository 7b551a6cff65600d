/*
 * Wraps an array as a fixed-size list backed by that same array.
 */
package util;

import java.util.Arrays;
import java.util.List;

public class ArrayUtils {

    static <T> List<T> toList(T[] array) {
        return Arrays.asList(array);
    }
}
