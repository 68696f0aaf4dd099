/*
 * Drives both validators directly, without UnleashLicense, so a failure here points at signature
 * checking itself. Both must return false for the throwaway-key fixture, and
 * CryptoDsigSignatureValidator is also given temporary files to fix which exception each kind of
 * malformed input raises.
 */
package com.torvano.license.client.validate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Both validators against a licence file signed with a throwaway key, not the product's.
 */
public class SignatureValidatorTest {

    private static final File THROWAWAY_KEY_LICENCE =
            new File(SignatureValidatorTest.class.getResource("/throwaway-key-licence.xml").getFile());

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call creates a new uniquely named file in the per-test folder, which the rule deletes
     * after the test.
     */
    private File write(String content) throws IOException {
        File file = folder.newFile();
        FileWriter writer = new FileWriter(file);
        writer.write(content);
        writer.close();
        return file;
    }

    @Test
    public void inProcessCheck() throws Exception {
        CryptoDsigSignatureValidator validator = new CryptoDsigSignatureValidator();
        assertFalse(validator.validate(THROWAWAY_KEY_LICENCE));
        try {
            // Well-formed XML with no Signature element must raise IllegalArgumentException rather
            // than return false.
            validator.validate(write("<licensefile><product name=\"p\"/></licensefile>"));
            fail("a licence file without a Signature element is refused");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Unparseable input instead raises SignatureValidationException.
            validator.validate(write("not xml"));
            fail("a file that is not XML is refused");
        } catch (SignatureValidationException expected) {
        }
    }

    @Test
    public void externalCheck() throws Exception {
        assertFalse(new XmlsecuritySignatureValidator().validate(THROWAWAY_KEY_LICENCE));
    }
}
