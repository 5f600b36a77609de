/*
 * Adapts Jetty's logging interface to the app's Log wrapper under one tag, so Jetty's own messages
 * reach the Android log. Warn and info messages with arguments are expanded by format() before
 * logging. Debug calls write nothing, and isDebugEnabled reports the Android log level set for the
 * tag.
 */
package com.norsatix.exgate.lib.proxy;

import com.norsatix.log.Log;

import org.eclipse.jetty.util.log.Logger;

public class ProxyLogger implements Logger {

	@Override
	public String getName() {
		return "com.norsatix.exgate.lib.proxy.ProxyLogger";
	}

	@Override
	public void warn(String msg, Object... args) {
		Log.w(Const.LOG_TAG, format(msg, args));
	}

	/**
	 * Fills each {} with the next argument in order; arguments left once placeholders run out go
	 * after the text, each preceded by a space, and unused {} stay literal. Example: format("a {}
	 * b", 1, 2) gives "a 1 b 2".
	 */
	private String format(String format, Object... args) {
		format = String.valueOf(format); // null -> "null"

		StringBuilder builder = new StringBuilder();
		int placeholderStart;
		int placeholderIndex = 0;

		for (Object arg : args) {
			placeholderStart = format.indexOf("{}", placeholderIndex);

			if (placeholderStart < 0) {
				builder.append(format.substring(placeholderIndex));
				// Moving the index to the end means any later leftover adds only the space and the
				// argument, and the final tail append adds nothing.
				placeholderIndex = format.length();
				builder.append(" ");
				builder.append(arg);
				continue;
			}
			builder.append(format.substring(placeholderIndex, placeholderStart));
			builder.append(String.valueOf(arg));

			placeholderIndex = placeholderStart + 2;
		}
		builder.append(format.substring(placeholderIndex));

		return builder.toString();
	}

	@Override
	public void warn(Throwable thrown) {
		Log.w(Const.LOG_TAG, thrown);
	}

	@Override
	public void warn(String msg, Throwable thrown) {
		Log.w(Const.LOG_TAG, msg, thrown);
	}

	@Override
	public void info(String msg, Object... args) {
		Log.i(Const.LOG_TAG, format(msg, args));
	}

	@Override
	public void info(Throwable thrown) {
		Log.i(Const.LOG_TAG, "", thrown);
	}

	@Override
	public void info(String msg, Throwable thrown) {
		Log.i(Const.LOG_TAG, msg, thrown);
	}

	@Override
	public boolean isDebugEnabled() {
		return Log.isLoggable(Const.LOG_TAG, android.util.Log.DEBUG);
	}

	@Override
	public void setDebugEnabled(boolean enabled) {

	}

	@Override
	public void debug(String msg, Object... args) {

	}

	@Override
	public void debug(Throwable thrown) {

	}

	@Override
	public void debug(String msg, Throwable thrown) {

	}

	@Override
	public Logger getLogger(String name) {
		// The name is ignored, so every logger returned writes under the same tag.
		return new ProxyLogger();
	}

	@Override
	public void ignore(Throwable ignored) {

	}
}
