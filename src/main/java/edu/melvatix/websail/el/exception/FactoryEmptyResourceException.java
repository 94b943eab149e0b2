/*
 * Checked exception with the four usual Exception constructors, for an optional message and cause,
 * so callers must declare or catch it.
 */
package edu.melvatix.websail.el.exception;

public class FactoryEmptyResourceException extends Exception {
	/**
	 * The fixed id keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 2089690290605389585L;

	public FactoryEmptyResourceException() {
		super();
	};

	public FactoryEmptyResourceException(String message) {
		super(message);
	};

	public FactoryEmptyResourceException(Throwable throwable) {
		super(throwable);
	};

	public FactoryEmptyResourceException(String message, Throwable throwable) {
		super(message, throwable);
	};
}
