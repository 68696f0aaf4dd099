/*
 * Checks a license file's signature, returning whether it is valid.
 */
package com.torvano.license.client.validate;

import java.io.File;

public interface LicenseFileSignatureValidator {
	public boolean validate(File file) throws SignatureValidationException;
}
