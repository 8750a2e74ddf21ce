package com.stambia.md.custom.exception;

/**
 * Stand-in for the designer's metadata action failure.
 */
public class ExecuteException extends Exception {
	private static final long serialVersionUID = 1L;
}
