/*
 * WebChromeClient that watches page console output and handles only ERROR-level messages. Each
 * error is classified as syntax, reference, type or other from its text and recorded with its line
 * number. The three named kinds also post a RelayTask to the main handler 800 ms later. Messages
 * are always reported as handled.
 */
package net.ralbezo.live;

import android.webkit.WebChromeClient;

import app.relay.RelayTask;

// Records page script errors; syntax, reference and type errors also
// schedule a follow-up task.
public final class ConsoleErrorClient extends WebChromeClient {

	public final MainActivity activity;

	public ConsoleErrorClient(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onConsoleMessage(android.webkit.ConsoleMessage message) {
		if (message.messageLevel()
			== android.webkit.ConsoleMessage
				.MessageLevel.ERROR) {
			// A null message becomes empty text and is classed as "other".
			String text = message.message() == null
				? "" : message.message();
			// The first match wins, so text containing both SyntaxError and TypeError is classed
			// as syntax.
			String type = text.contains("SyntaxError")
				? "syntax"
				: text.contains("ReferenceError")
					? "reference"
					: text.contains("TypeError")
						? "type"
						: "other";
			Diagnostics.recordEvent(
				"web_error",
				"error_type", type,
				"error_line", Math.max(0, message.lineNumber())
			);
			if ("syntax".equals(type)
				|| "reference".equals(type)
				|| "type".equals(type)) {
				activity.mainHandler.postDelayed(
					new RelayTask(
						this,
						type,
						10
					),
					800
				);
			}
		}
		// Returning true tells the WebView the message has been handled.
		return true;
	}
}
