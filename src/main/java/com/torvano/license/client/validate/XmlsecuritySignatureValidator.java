/*
 * Verifies a license file's signature by running an external xmlsecurity program against a fixed
 * key file. An exit code of 0 counts as valid.
 */
package com.torvano.license.client.validate;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class XmlsecuritySignatureValidator implements
		LicenseFileSignatureValidator {

	private static final Logger LOG = Logger.getLogger("license");

	@Override
	public boolean validate(File file) throws SignatureValidationException {
		String keyFile = "/InteractLicensePublicKey.der";

		String programPath = "/interact/program/xmlsecurity";
		// The space-joined string is only written to the debug log; the array below is what gets
		// executed.
		String command = programPath + " -verify";

		command += " -infile " + file.getAbsolutePath();
		command += " -keyfile " + keyFile;

		// Pass arguments separately so the file path cannot inject extra options
		String[] commandArgs = { programPath, "-verify", "-infile",
				file.getAbsolutePath(), "-keyfile", keyFile };

		Runtime runtime = Runtime.getRuntime();

		LOG.debug("License verification command: [" + command + "]");
		final Process process;
		try {
			process = runtime.exec(commandArgs);
			// Blocks until the program ends, so the exit value read afterwards is final.
			process.waitFor();
			LOG.debug("Process exitValue = [" + process.exitValue() + "]");
		} catch (IOException e) {
			throw new SignatureValidationException(e);
		} catch (InterruptedException e) {
			throw new SignatureValidationException(e);
		}

        // Any nonzero exit code, including a failure inside the program, is reported as an invalid
        // signature.
        return process.exitValue() == 0;

	}
}
