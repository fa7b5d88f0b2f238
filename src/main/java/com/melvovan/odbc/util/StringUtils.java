/*
 * Static string helpers for blank checks, signed-integer text checks, and splitting a path into
 * its file name and extension.
 */
package com.melvovan.odbc.util;

import java.io.File;
import java.util.regex.Pattern;

/**
 * 字符串处理类  增加了是否空字符串，文件名，扩展名处理，数字判断
 *
 */
public class StringUtils {
	/**
	 * 是否是空字符串
	 */
	public static boolean isBlank(String str) {
		return (str == null || str.trim().equals(""));
	}

	/**
	 * 是否是数字
	 */
	public static boolean isNumeric(String str) {
		if (isBlank(str)) {
			return false;
		}

		// Allows one optional leading sign and then digits only: "+12" and "-3" match, while "1.5"
		// and "12a" do not.
		String regex = "^(-|\\+)?\\d+$";
		Pattern pattern = Pattern.compile(regex);
		return pattern.matcher(str).matches();
	}

	public static String fileName(String path) {
		if (isBlank(path)) {
			return "";
		}

		int index = path.lastIndexOf(File.separator);

		// If there is no separator, or it is the last character, the whole path is returned, e.g.
		// /a/b/ stays /a/b/.
		return (index != -1 && index < path.length() - 1) ? path
				.substring(index + 1) : path;
	}

	public static String extension(String path) {
		if (isBlank(path)) {
			return "";
		}

		int index = path.lastIndexOf(".");

		// If there is no dot, or it is the last character, the whole path is returned, e.g.
		// /x/readme stays /x/readme.
		return (index != -1 && index < path.length() - 1) ? path
				.substring(index + 1) : path;
	}
}
