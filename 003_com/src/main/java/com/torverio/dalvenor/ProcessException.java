package com.torverio.dalvenor;

/**
 * Thrown when an encryption step can not be carried out.
 */
public class ProcessException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProcessException(String message) {
		super(message);
	}

	public ProcessException(String message, Throwable cause) {
		super(message, cause);
	}
}
