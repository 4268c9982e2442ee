/*
 * Holds no members; it declares an empty public utility class.
 */
package com.ralnobex.public_transport.lib.utils;

public class ComparableUtils {
}
