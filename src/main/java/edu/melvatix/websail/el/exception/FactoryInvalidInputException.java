/*
 * Checked exception with the four usual Exception constructors, for an optional message and cause,
 * so callers must declare or catch it.
 */
package edu.melvatix.websail.el.exception;

public class FactoryInvalidInputException extends Exception {
	/**
	 * The fixed id keeps the serialized form stable.
	 */
	private static final long serialVersionUID = -1483468994370499867L;

	public FactoryInvalidInputException() {
		super();
	};

	public FactoryInvalidInputException(String message) {
		super(message);
	};

	public FactoryInvalidInputException(Throwable throwable) {
		super(throwable);
	};

	public FactoryInvalidInputException(String message, Throwable throwable) {
		super(message, throwable);
	};
}
