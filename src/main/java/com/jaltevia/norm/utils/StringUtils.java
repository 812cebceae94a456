/*
 * Adds a date formatter and the field-to-column name rule to commons-lang3 StringUtils, under one
 * class name.
 */
package com.jaltevia.norm.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * commons-lang's StringUtils, with the date and column-name helpers of this package.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

	/**
	 * With time, " HH:mm:ss" follows the date pattern.
	 */
	public static String formatDate(Date date, boolean withTime, String datePattern) {
		return new SimpleDateFormat(withTime ? datePattern + " HH:mm:ss" : datePattern).format(date);
	}

	/**
	 * Field name to column name: "fullName" gives "full_name".
	 */
	public static String unCamelCase(String name) {
		StringBuilder sb = new StringBuilder();
		// Each capital turns into _ plus its lower case: Name gives _name and URLId gives
		// _u_r_l_id; a null name throws.
		for (char c : name.toCharArray()) {
			if (Character.isUpperCase(c)) {
				sb.append('_').append(Character.toLowerCase(c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
