/* Stand-in for the host's class of the same name. */
package org.jkiss.utils;

/**
 * Array utils.
 */
public class ArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
