// Stand-in for Google Play billing's Base64 utility: hands on to Java's standard, padded encoder.
package com.android.vending.billing.util;

public class Base64 {

	public static String encode(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
