/*
 * Holds a shared "#loc:" prefix string and a set of nested classes that declare no fields or
 * methods.
 */
package com.ralnobex.public_transport.crws;

public class CrwsEnums {
	public static class CrwsTtInfoDetails {
	}

	public static class Searchmode {
	}

	public static String locPrefix = "#loc:";

	public static class CrwsListId {
	}

	public static class CrwsRemMask {
	}

	public static class CrwsTrType {
	}

	public static class CrwsVf {
	}

	public static class CrwsFcs {
	}

	public static class CrwsExFunctionResult {
	}

	public static class CrwsTtDetails {
	}

	public static class CrwsLang {
	}
}
