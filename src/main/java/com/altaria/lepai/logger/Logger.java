/*
 * Wraps android.util.Log with a tag taken from the text after the last dot of a class name, so
 * "com.altaria.lepai.net.LoginManager" gives "LoginManager". Each getLogger call makes a new
 * instance, and each method writes only while isActived is true, logging "error!" in place of a
 * null message.
 */
package com.altaria.lepai.logger;

import android.util.Log;

public class Logger {
	private boolean isActived = false;
	private String classname = null;

	private Logger(String classname) {
		int index = classname.lastIndexOf('.');
		if (index != -1) {
			this.classname = classname.substring(index + 1);
		} else
			this.classname = classname;
	}

	public static synchronized Logger getLogger(String classname) {
		return new Logger(classname);
	}

	public void debug(String s) {
		if (!isActived)
			return;
		s = (s == null) ? "error!" : s;
		Log.d(classname, s);
	}

	public void info(String s) {
		if (!isActived)
			return;
		s = (s == null) ? "error!" : s;
		Log.i(classname, s);
	}

	public void error(String s) {
		if (!isActived)
			return;
		s = (s == null) ? "error!" : s;
		Log.e(classname, s);
	}

}
