package com.stambia.md.custom.exception;

/**
 * Stand-in for the designer's reverse failure.
 */
public class ReverseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ReverseException(Throwable cause) {
		super(cause);
	}

	public ReverseException(String message, Throwable cause) {
		super(message, cause);
	}
}
