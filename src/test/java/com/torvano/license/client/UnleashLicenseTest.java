/*
 * Checks that UnleashLicense grants nothing when its licence file cannot be trusted. Both
 * validators run against the throwaway-key fixture, and bad paths are tried with
 * CryptoDsigSignatureValidator. Each case builds a fresh UnleashLicense and expects no licence and
 * a count of zero. A directory or null path must instead fail at construction.
 */
package com.torvano.license.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torvano.license.client.validate.CryptoDsigSignatureValidator;
import com.torvano.license.client.validate.LicenseFileSignatureValidator;
import com.torvano.license.client.validate.XmlsecuritySignatureValidator;

/**
 * The licence file used here lists "QA Search" with a count of 5 and is signed with a throwaway key, not the
 * product's, so every validator must refuse it and nothing is licensed.
 */
public class UnleashLicenseTest {

    /**
     * Its name must match the fixture's entry, since this string is the only link between the test
     * and the file's contents.
     */
    private static final Feature QA_SEARCH = new Feature() {
        @Override
        public String asLicenseFileFeatureName() {
            return "QA Search";
        }
    };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Loaded from the test classpath root; getResource returns null if the file is absent, so a
     * missing fixture surfaces here as a NullPointerException.
     */
    private static File throwawayKeyLicence() {
        return new File(UnleashLicenseTest.class.getResource("/throwaway-key-licence.xml").getFile());
    }

    /**
     * An untrusted file must give both false and 0, not the listed count of 5.
     */
    private static void assertNothingLicensed(LicenseFileSignatureValidator validator, File file) {
        UnleashLicense license = new UnleashLicense(file, validator);
        assertFalse(license.isFeatureLicensed(QA_SEARCH));
        assertEquals(0, license.getLicensedFeatureCount(QA_SEARCH));
    }

    @Test
    public void inProcessCheckRefusesLicenceNotSignedWithProductKey() {
        assertNothingLicensed(new CryptoDsigSignatureValidator(), throwawayKeyLicence());
    }

    @Test
    public void externalCheckRefusesLicenceNotSignedWithProductKey() {
        assertNothingLicensed(new XmlsecuritySignatureValidator(), throwawayKeyLicence());
    }

    @Test
    public void badLicencePaths() {
        // A missing file must not throw; it simply licenses nothing.
        assertNothingLicensed(new CryptoDsigSignatureValidator(), new File(folder.getRoot(), "missing.xml"));
        try {
            new UnleashLicense(folder.getRoot(), new CryptoDsigSignatureValidator());
            fail("a directory is not a licence file");
        } catch (IllegalArgumentException expected) {
        }
        try {
            new UnleashLicense(null, new CryptoDsigSignatureValidator());
            fail("a null licence file is refused");
        } catch (AssertionError expected) {
        }
    }
}
