package com.pelvaro.cck.core.x509.util;

/**
 * Checked exception that carries a message and the underlying cause of a
 * stream parsing failure.
 */
public class StreamParsingException extends Exception {

	/**
	 * The cause is kept in this field, not passed to super; getCause below returns it.
	 */
	Throwable cause;

	public StreamParsingException(String message, Throwable cause) {
		super(message);
		this.cause = cause;
	}

	@Override
	public Throwable getCause() {
		return cause;
	}

}
