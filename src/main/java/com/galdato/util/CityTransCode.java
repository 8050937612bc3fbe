package com.galdato.util;

/**
 * Plates travel to and from the server in raw form, ASCII only: the province character is replaced
 * by its two-digit administrative code, so 沪A12345 travels as 31A12345. Cooked is the plate as
 * shown. Anything that is not such a plate passes unchanged.
 */
public class CityTransCode {
	/**
	 * The two tables are parallel: the character at index i pairs with CODES[i], so 沪 at index 8
	 * pairs with "31". Both hold 31 entries and must be edited together.
	 */
	private static final String PROVINCES = "京津冀晋蒙辽吉黑沪苏浙皖闽赣鲁豫鄂湘粤桂琼渝川贵云藏陕甘青宁新";
	private static final String[] CODES = { "11", "12", "13", "14", "15", "21", "22", "23", "31",
			"32", "33", "34", "35", "36", "37", "41", "42", "43", "44", "45", "46", "50", "51", "52",
			"53", "54", "61", "62", "63", "64", "65" };

	public static String rawToCooked(String raw) {
		// Needs more than two characters, so a bare "31" is returned unchanged, and null comes
		// back as null.
		if (raw != null && raw.length() > 2) {
			String code = raw.substring(0, 2);
			for (int i = 0; i < CODES.length; i++) {
				if (CODES[i].equals(code)) {
					return PROVINCES.charAt(i) + raw.substring(2);
				}
			}
		}
		return raw;
	}

	public static String cookedToRaw(String cooked) {
		// Only the first character is looked up. A single-character string, or one starting with a
		// letter or digit, is returned as is.
		if (cooked != null && cooked.length() > 1) {
			int index = PROVINCES.indexOf(cooked.charAt(0));
			if (index >= 0) {
				return CODES[index] + cooked.substring(1);
			}
		}
		return cooked;
	}
}
