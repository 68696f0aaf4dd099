/*
 * Checked exception wrapping whatever cause stopped a signature check from finishing.
 */
package com.torvano.license.client.validate;

public class SignatureValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public SignatureValidationException(Throwable cause) {
		super(cause);
	}
}
