/*
 * Joins street, city and state into one address string, adding ", " after street and city and
 * skipping any part that validText rejects.
 */
package com.ixvefen.util;

public class ValidTextUtil {

	public static String getValidAddressText(String city, String state,
			String street) {

		// A separator is written only after street and city. For example, city "Boston" with
		// street null and state "" gives "Boston, ", with the trailing separator left in place.
		StringBuilder result = new StringBuilder();

		if (validText(street)) {
			result.append(street + ", ");
		}

		if (validText(city)) {
			result.append(city + ", ");
		}

		if (validText(state)) {
			result.append(state);
		}

		return result.toString();
	}

	/**
	 * Rejects null, the empty string and the literal text "null".
	 */
	public static boolean validText(String text) {
		return (text != null && !text.equals("") && !text.equals("null"));
	}
}
