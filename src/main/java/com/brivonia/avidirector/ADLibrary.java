package com.brivonia.avidirector;

/**
 * Version of the AVIDirector library.
 */
public class ADLibrary {
	static final String REVISION = "$Revision: 1 $";
	static final String DATE = "$JustDate: 12/17/26 $";

	/** Formatted version string */
	public static final String VERSION = "ADLibrary Ver. 1.7.6.0:" + AvidUtil.getVersion(REVISION) + " " + AvidUtil.getKeyWordString(DATE);
}
