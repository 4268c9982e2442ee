/*
 * Provides equality and hash helpers for objects, lists and int arrays that accept nulls; both
 * hash helpers start at 17 and fold in 31 per element.
 */
package com.ralnobex.public_transport.lib.utils;

import java.util.List;

public class EqualsUtils {
	public static int hashSeedA = 654123456;
	public static int hashSeedB = 654123457;
	
	public static <T> boolean objectsEqual (T object1, T object2) {
		if (object1 == null)
			return (object2 == null);
		else
			return object1.equals(object2);
	}
	
	public static <T> int hashOf (T object) {
		return (object == null ? 0 : object.hashCode());
	}
	
	public static boolean listsEqual (List<?> list1, List<?> list2) {
		if (list1 == list2)
			return true;
		
		// Reached only when the references differ; null on either side or unequal sizes ends the
		// check before any index is read.
		if (
			list1 != list2 &&
			(
				list1 == null ||
				list2 == null ||
				list1.size() != list2.size()
			)
		)
			return false;
		
		for (int i = 0 ; i < list1.size() ; i++) {
			// A null element matches only a null at the same index; otherwise the element's own
			// equals decides.
			if (list1.get(i) == null) {
				if (list2.get(i) != null)
					return false;
			} else {
				if (! list1.get(i).equals(list2.get(i)))
					return false;
			}
		}
		
		return true;
	}
	
	public static boolean arraysEqual (int [] array1, int [] array2) {
		if (array1 == array2)
			return true;
		
		if (array1 == null || array2 == null)
			return false;
		
		if (array1.length != array2.length)
			return false;
		
		for (int i = 0 ; i < array1.length ; i++) {
			if (array1[i] != array2[i])
				return false;
		}
		
		return true;
	}
	
	public static int listHash (List<?> list) {
		int hash = 17;

		if (list != null) {
			for (int i = 0 ; i < list.size() ; i++) {
				hash = hash * 31 + (list.get(i) == null ? 0 : list.get(i).hashCode());
			}
		}

		return hash;
	}

	public static int arrayHash (int [] array) {
		// Null and empty arrays both give 17, and overflow wraps silently; order matters, e.g. {1,
		// 2} gives (17*31+1)*31+2 = 16370 while {2, 1} gives 16400.
		int hash = 17;

		if (array != null) {
			for (int i = 0 ; i < array.length ; i++) {
				hash = hash * 31 + array[i];
			}
		}

		return hash;
	}
}
