package com.lanteza.util;

/**
 * Provides some array utility methods
 */
public class ArrayUtils
{

    /**
     * Checks if an array is empty
     * @param array The array to check
     * @return boolean Whether the array is empty
     */
    public static boolean isEmpty(byte[] array)
    {
        // A null array and a zero-length array both count as empty.
        return (array == null || array.length == 0);
    }

    /**
     * Checks if an array is empty
     * @param array The array to check
     * @return boolean Whether the array is empty
     */
    public static boolean isEmpty(short[] array)
    {
        return (array == null || array.length == 0);
    }

    /**
     * Checks if an array is empty
     * @param array The array to check
     * @return boolean Whether the array is empty
     */
    public static boolean isEmpty(Object[] array)
    {
        return (array == null || array.length == 0);
    }


    /**
     * Gets the length of the provided array
     * @param array The array to check
     * @return int The length
     */
    public static int length(byte[] array)
    {
        // A null array reports length 0, so callers need no separate null check.
        return (array == null) ? 0 : array.length;
    }


}
