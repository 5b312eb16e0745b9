package com.ibm.relm.explorer.service.internal;

public class PathUtils {

	public static final String USER_HOME_DIR_PATH = System.getProperty("user.home");
	public static final String FILE_SEPARATOR = System.getProperty("file.separator");
	public static final String RELM_DIR = "RELM";
	
	/**
	 * Constructs a path starting with the given starting directory string and then appending each of the additional values.
	 * Each part is followed by the OS specific file separator (in the case of Linux/MacOS the '/', and for Windows '\').
	 * 
	 * @param start A string representing the initial root directory path.
	 * @param values optional number of strings representing directories.
	 * 
	 * @return The built path, ending with a file separator.
	 */
	public static String buildFilePath(String start, String... values) {
	
		// start must be non-null. A separator is appended only if start does not already end with
		// one.
		StringBuilder filePath = new  StringBuilder(start);
		if (!start.endsWith(FILE_SEPARATOR)) {
			filePath.append(FILE_SEPARATOR);
		}
		// On Linux, buildFilePath("/home/u", "RELM", "x") gives "/home/u/RELM/x/". With no values,
		// the result is start plus a separator.
		for(String val : values) {
			filePath.append(val).append(FILE_SEPARATOR);
		}
		return filePath.toString();
	}
	
	
	private PathUtils() {
		// Hide the constructor.
	}
	
}
