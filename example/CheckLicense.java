import java.io.File;

import org.apache.log4j.BasicConfigurator;

import com.torvano.license.client.Feature;
import com.torvano.license.client.UnleashLicense;
import com.torvano.license.client.validate.CryptoDsigSignatureValidator;
import com.torvano.license.client.validate.LicenseFileSignatureValidator;
import com.torvano.license.client.validate.XmlsecuritySignatureValidator;

/**
 * Example caller: asks a licence file whether each named feature is licensed, and for how many desktops.
 * <p/>
 * Usage: CheckLicense LICENCE_FILE dsig|xmlsecurity FEATURE...
 */
public class CheckLicense {

    /**
     * Prints one line "NAME: licensed=... count=..." for each feature named on the command line.
     */
    public static void main(String[] args) {
        // The mode must be exactly "dsig" or "xmlsecurity", and at least one feature must follow;
        // anything else exits with status 2.
        if (args.length < 3 || !(args[1].equals("dsig") || args[1].equals("xmlsecurity"))) {
            System.err.println("usage: CheckLicense LICENCE_FILE dsig|xmlsecurity FEATURE...");
            System.exit(2);
        }
        BasicConfigurator.configure();

        // The usage check has already refused other modes, so everything but "dsig" means
        // "xmlsecurity".
        LicenseFileSignatureValidator validator = args[1].equals("dsig")
                ? new CryptoDsigSignatureValidator() : new XmlsecuritySignatureValidator();
        UnleashLicense license = new UnleashLicense(new File(args[0]), validator);

        for (int i = 2; i < args.length; i++) {
            final String name = args[i];
            // Features are matched by this name verbatim, so a name with spaces such as "QA
            // Search" must be passed as one argument.
            Feature feature = new Feature() {
                @Override
                public String asLicenseFileFeatureName() {
                    return name;
                }
            };
            System.out.println(name + ": licensed=" + license.isFeatureLicensed(feature)
                    + " count=" + license.getLicensedFeatureCount(feature));
        }
    }
}
