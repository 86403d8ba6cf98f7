/*
 * Formats a message and sends it to the java.util.logging logger oracle.rsi, giving the class and
 * method names explicitly. Implementers only need to inherit these defaults.
 */
package oracle.rsi.diagnostics;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs the library's diagnostics to the logger {@code oracle.rsi}.
 */
public interface Diagnosable {

	/**
	 * Logs the message, or the thrown's text when the message is null, with the params appended.
	 */
	default void trace(Level level, String className, String methodName, String message, Throwable thrown,
			Object... params) {
		// With a null message and a thrown, the exception's toString becomes the text; with both
		// null the text stays null.
		String text = (message == null && thrown != null) ? thrown.toString() : message;
		if (params != null && params.length > 0) {
			// Params are appended after a space: message "bad row" with params 3 and "x" logs "bad
			// row [3, x]", and a null text here becomes "null [3, x]".
			text = text + " " + Arrays.toString(params);
		}
		Logger.getLogger("oracle.rsi").logp(level, className, methodName, text, thrown);
	}

	/**
	 * Logs a debugging message through {@link #trace}.
	 */
	default void debug(Level level, String className, String methodName, String message, Throwable thrown,
			Object... params) {
		trace(level, className, methodName, message, thrown, params);
	}
}
