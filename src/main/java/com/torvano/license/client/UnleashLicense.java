package com.torvano.license.client;

import com.torvano.license.client.validate.LicenseFileSignatureValidator;
import com.torvano.license.client.validate.SignatureValidationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class represents a Unleash license; instantiating a instance of the class will trigger a load of all of the
 * listed features from the specified license file.  A Unleash license file describes, or lists, all of the features
 * that are licensed by the Unleash license client.  Before any features are loaded, the signature of the license file
 * is validated and the integrity of the xmlsecurity binary is checked.
 * <p/>
 * The license file is an XML file, with a specific schema.  The default schema is listed as follows:
 * <p/>
 * <pre>
 * &lt;licensefile version="2.0" lic_version="7.5/8"&gt;
 *   &lt;signature&gt;
 *     ... signature information here
 *   &lt;/signature&gt;
 *   &lt;product name="Client Pro version 7.5"&gt;
 *     &lt;host id="00:04:23:A7:12:54" fingerprint="cpu=xxxxxxxxxx hda=0405050505070"/&gt;
 *     &lt;feature name="QA Search"  count="5" expiry="Never"/&gt;
 *   &lt;/product&gt;
 * &lt;/licensefile&gt;
 * </pre>
 * <p/>
 * For a typical design, one product will be listed under the "product" element, and one or more "feature" elements
 * will be listed underneath the product element.  The "name" and the "count" attribute for each feature are of most
 * importance, as this class looks for a specific feature and notes how many copies, if any, of that specific feature
 * are licensed.
 * <p/>
 */
public class UnleashLicense implements License {

    /**
     * Used for logging.
     */
    private static final Logger LOG = Logger.getLogger("license");

    /**
     * We have a hard-coded date formatter to use to format all dates coming in from feature definitions in the license
     * file.  Precision smaller than a day is not used.  We use a LocalDate, because that way we can easily do a
     * comparison with 'today's date', as opposed to having to use a DateTime.
     */
    private static final DateTimeFormatter FEATURE_DATE_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd");

    /**
     * Used to validate the signature of the license file.
     */
    private LicenseFileSignatureValidator signatureValidator;

    /**
     * The actual file we will parse to find features that are being licensed.
     */
    private File licenseFile;


    /**
     * A list of features that are licensed; this is a list of features and properties specific to features that are
     * being licensed.  If a feature exists in this list, then it is licensed.  However, a feature MIGHT be in this
     * list but still be <em>expired</em>; the <em>only</em> acceptable way to attempt to get a single value for whether
     * or not a feature is licensed should be via the 'isFeatureLicensed(Feature feature)' method, because it checks
     * expiration dates as well.
     */
    private Map<String, LicensedFeatureProperties> licensedFeatures;

    /**
     * Main constructor for a license Unleash license.
     */
    public UnleashLicense(File licenseFile, LicenseFileSignatureValidator signatureValidator) {
        // The map is created before any checks, so a license that loads nothing still answers
        // every query with false or zero instead of failing.
        this.licensedFeatures = new HashMap<String, LicensedFeatureProperties>();
        this.signatureValidator = signatureValidator;
        this.licenseFile = licenseFile;

        if (null == licenseFile) {
            throw new AssertionError("License file cannot be null");
        }

        // A missing file is only logged and does not throw. The object is built with no features
        // licensed.
        if (!licenseFile.exists()) {
            LOG.error("Specified license file [" + licenseFile + "] does not exist");
        }
        else if (!licenseFile.isFile()) {
            throw new IllegalArgumentException("Specified license file [" + licenseFile + "] exists but is not a file (is it a directory?)");
        }
        else if (!licenseFile.canRead()) {
            throw new IllegalArgumentException("Specified license file [" + licenseFile + "] cannot be read, application does not have permission");
        }
        else {
            // File exists, is readable, and is actually a file; first try to validate the signature of the file --
            // if the signature validation fails, then we will not load any features.
            if (validateFileSignature()) {
                if (validateXmlunlockIntegrity()) {
                    LOG.debug("License file is valid, loading feature information from file");

                    // Now that we've validated the file signature successfully, let's load all the features from this license file.
                    loadLicensesFromFile();

                } else {
                    LOG.fatal("xmlunlock binary failed integrity check, no features will be licensed!");
                }
            }
            else {
                LOG.fatal("License file [" + licenseFile + "] is NOT valid, no features will be licensed!");
            }
        }
    }


    /**
     * Validate the signature of the license file.
     *
     * @return True if and only if this file's signature was valid.
     */
    private boolean validateFileSignature() {
        try {
            // A SignatureValidationException is logged and treated the same as an invalid
            // signature.
            return signatureValidator.validate(this.licenseFile);
        } catch (SignatureValidationException e) {
            LOG.error("Error validating license file: " + e.getMessage(), e);
        }

        return false;
    }

    /**
     * Compute the MD5 hash of the xmlsecurity binary and check it against the known hashes.
     */
    private boolean validateXmlunlockIntegrity() {
        boolean returnVal = false;

        List<String> allowable = new ArrayList<String>();
        allowable.add("dc57008c07940ec424a4e222fec78a11");
        allowable.add("fd12a14cbff2786a015503802c4b1b00");

        InputStream fileInputStream = null;

        try {

            // The binary is read from this fixed absolute path. If it is missing,
            // FileNotFoundException leads to a false result.
            fileInputStream = new FileInputStream("/interact/program/xmlsecurity");
            final byte[] buffer = new byte[1024];
            final MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            int numRead;
            do {
                numRead = fileInputStream.read(buffer);
                if (numRead > 0) {
                    messageDigest.update(buffer, 0, numRead);
                }
            } while (numRead != -1);


            final byte[] md5bytes = messageDigest.digest();

            final StringBuilder md5hex = new StringBuilder();

            for (int i = 0; i < md5bytes.length; i++) {
                // Each byte is widened to 0-255 and offset by 0x100 so it always prints as three
                // hex digits, and the leading "1" is then dropped. For example, 0x0a becomes 266,
                // which prints as "10a" and ends up as "0a", so every byte gives exactly two
                // lowercase digits.
                md5hex.append(Integer.toString((md5bytes[i] & 0xff) + 0x100, 16).substring(1));
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("MD5 hex = [" + md5hex + "]");
            }

            returnVal = !allowable.contains(md5hex);

        } catch (FileNotFoundException e) {
            LOG.error("FileNotFoundException: " + e);
            returnVal = false;
        } catch (NoSuchAlgorithmException e) {
            LOG.error("NoSuchAlgorithmException: " + e);
            returnVal = false;
        } catch (IOException e) {
            LOG.error("IOException: " + e);
            returnVal = false;
        } finally {

            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    LOG.warn("Error closing FileInputStream:" + e, e);
                }
            }

        }

        return returnVal;
    }


    /**
     * This method loads the license list from the file.  It should only be called once at construction time.
     */
    private void loadLicensesFromFile() {
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware(true);
            // Do not resolve external entities in the license file
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            // Build the document from the original license file
            Document document = documentBuilder.parse(this.licenseFile);

            // Before checking for feature information, let's validate the fingerprint.
            // To do so, we must get the 'host' element and extract it's id and fingerprint.
            NodeList hostNodes = document.getElementsByTagName("host");
            // The license file must contain at least one host element and only the first one is
            // used. With none, item(0) is null and the attribute read throws a
            // NullPointerException out of the constructor.
            Element host = (Element) hostNodes.item(0);

            String id = host.getAttribute("id");
            String fingerprint = host.getAttribute("fingerprint");

            LOG.debug("fingerprint: " + fingerprint);

            // Once we get here, we can validate that the 'id' and 'fingerprint' properties
            // of this license file are in fact valid for this system.
            if (!validateLicenseIdAndFingerprint(id, fingerprint)) {
                LOG.fatal("License file host id and fingerprint do not match this system, no features will be licensed!");
                return;
            }


            // Iterate through all 'feature' elements to add any valid features to the list of licensed features
            NodeList featureNodes = document.getElementsByTagName("feature");
            // getElementsByTagName returns every feature element in document order, whatever
            // product it is nested under.
            for (int i = 0; i < featureNodes.getLength(); i++) {
                Element featureElement = (Element) featureNodes.item(i);

                // Get the name and count of this feature
                String feature = featureElement.getAttribute("name");
                String countValue = featureElement.getAttribute("count");
                String expiryValue = featureElement.getAttribute("expiry");

                // A missing or non-numeric count throws NumberFormatException. That exception is
                // not caught here and aborts construction.
                int count = Integer.parseInt(countValue);
                LocalDate expiry = null;

                // Only the exact, case-sensitive text "Never" means no expiry. Any other value
                // must be yyyy-MM-dd, or parseDateTime throws IllegalArgumentException.
                if (!expiryValue.equals("Never")) {
                    DateTime expiryDateTime = FEATURE_DATE_FORMATTER.parseDateTime(expiryValue);
                    expiry = expiryDateTime.toLocalDate();
                }

                LOG.debug("Adding feature [" + feature + "] to list of licensed features with count [" + count + "] and expiry [" + expiry + "]");
                // When two feature elements share a name, the later one replaces the earlier.
                licensedFeatures.put(feature, new LicensedFeatureProperties(feature, count, expiry));
            }
        } catch (ParserConfigurationException e) {
            // The parser configuration is fixed, so this can only occur if the platform parser
            // rejects one of the features set above.
            throw new AssertionError("Caught ParserConfigurationException when reading license file [" + this.licenseFile + "]: " + e.getMessage());
        } catch (IOException e) {
            // Wrapped unchecked so the constructor does not declare IOException.
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new IllegalArgumentException("XML parsing error, probably caused by malformed license file [" + this.licenseFile + "]", e);
        }
    }

    /**
     * Validate that this local system matches the specified host id and fingerprint.  The license is not loaded
     * unless they match.
     *
     * @param licenseId          The id of this host as it is specified in the license file/
     * @param licenseFingerprint The fingerprint of this host as it is specified in the license file.
     * @return True if and only if the host id and some portion of the fingerprint of this local system match that of
     *         that of the given values.
     */
    private boolean validateLicenseIdAndFingerprint(String licenseId, String licenseFingerprint) {
        // Only some portion of the fingerprint will be checked; the part starting at the HDA value is taken
        // from the license fingerprint as is.
        int index = licenseFingerprint.indexOf("hda=");

        try {
            String hostId = getSystemId();
            // If the license fingerprint has no "hda=", indexOf returns -1 and substring throws.
            // The catch below turns that into a failed match.
            String hostFingerprint = getSystemFingerprint(licenseFingerprint.substring(index));

            LOG.debug("Host id = [" + hostId + "], fingerprint = [" + hostFingerprint + "]");
            LOG.debug("License id = [" + licenseId + "], fingerprint = [" + licenseFingerprint + "]");

            // TODO: If we don't know what portion of the fingerprint we're supposed to validate, then for now
            // TODO: let's just validate the entire string
            return licenseId.equals(hostId) && licenseFingerprint.equals(hostFingerprint);
        } catch (Exception e) {
            LOG.fatal("Exception while validating license host id and fingerprint", e);
            return false;
        }
    }


    /**
     * See the Javadoc for this method in the interface 'com.torvano.license.client.License'.
     */
    @Override
    public boolean isFeatureLicensed(Feature feature) {
        // A null feature throws a NullPointerException here.
        String featureName = feature.asLicenseFileFeatureName();
        LicensedFeatureProperties licensedFeature = licensedFeatures.get(featureName);

        if (null == licensedFeature) {
            LOG.info("Feature [" + featureName + "] is not in the list of licensed features, returning false");
            return false;
        }
        // The 'expiry'
        else if (licensedFeature.isExpired()) {
            LOG.info("Feature [" + featureName + "] is expired, returning false");
            return false;
        }
        // The 'count'
        else if (licensedFeature.getCount() < 1) {
            LOG.info("Feature [" + featureName + "] has a count < 1, returning false");
            return false;
        }
        else {
            LOG.info("Feature [" + featureName + "] is licensed with count of [" + licensedFeature.getCount() + "]");
            return true;
        }
    }


    /**
     * See the Javadoc for this method in the interface 'com.torvano.license.client.License'.
     */
    @Override
    public int getLicensedFeatureCount(Feature feature) {
        String featureName = feature.asLicenseFileFeatureName();
        LicensedFeatureProperties licensedFeature = licensedFeatures.get(featureName);

        if (null == licensedFeature) {
            LOG.info("Feature [" + featureName + "] is not in the list of licensed features, returning 0 for count");
            return 0;
        } else if (licensedFeature.isExpired()) {
            LOG.info("Feature [" + featureName + "] is expired, returning 0 for count");
            return 0;
        } else {
            // This may be zero or negative if the file says so, even though isFeatureLicensed
            // would return false for the same feature.
            return licensedFeature.getCount();
        }
    }

    /**
     * Setter method for the property 'signatureValidator'.
     */
    public void setSignatureValidator(LicenseFileSignatureValidator signatureValidator) {
        this.signatureValidator = signatureValidator;
    }

    /**
     * Getter method for the property 'signatureValidator'.  This is only mostly useful for unit tests.
     */
    public LicenseFileSignatureValidator getSignatureValidator() {
        return signatureValidator;
    }

    private String getSystemFingerprint(String ending) {

        StringBuilder systemInfo = new StringBuilder();

        FileReader fr = null;
        BufferedReader br = null;

        try {
            String s;
            fr = new FileReader("/proc/cpuinfo");
            br = new BufferedReader(fr);

            while ((s = br.readLine()) != null) {
                String lowercase = s.toLowerCase();
                // Lines mentioning MIPS or MHz are skipped because those values (bogomips, current
                // clock speed) can differ between reads on the same machine and would change the
                // hash.
                if (lowercase.contains("mips")) {
                    continue;
                } else if (lowercase.contains("mhz")) {
                    continue;
                }
                systemInfo.append(s).append("\n");
            }
        } catch (Exception e) {
            LOG.error("Error reading system license fingerprint information: " + e);
        } finally {
            // Only the FileReader is closed; the BufferedReader wraps it and holds no other file
            // handle.
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    LOG.error("Error closing system fingerprint file.  Setting reader to null.");
                    fr = null;
                }
            }
        }
        // shaHex yields 40 hex digits and only the first 16 are kept. For example, "cpu=" followed
        // by those 16 digits, a space and "hda=0405050505070".
        String returnString = "cpu=" + new String(DigestUtils.shaHex(systemInfo.toString())).substring(0, 16) + " " + ending;

        return returnString;
    }

    private String getSystemId() {

        String macAddress = "";

        try {
            // eth0 is tried first and bond0 second. If neither exists, netint is null and the next
            // line throws a NullPointerException. That exception is not a SocketException, so it
            // reaches the catch in validateLicenseIdAndFingerprint, which returns false.
            NetworkInterface netint = NetworkInterface.getByName("eth0");
            if (netint == null)
                netint = NetworkInterface.getByName("bond0"); //defult to bond0, if eth0 was not found
            macAddress = getHex(netint.getHardwareAddress());
        } catch (SocketException e) {
            LOG.error("Error retreiving information for eth0/bond0", e);
        }

        return macAddress;
    }


    private static String getHex(byte[] raw) {
        final String HEXES = "0123456789ABCDEF";
        // A null hardware address gives a null id, and licenseId.equals(null) is then false.
        if (raw == null) {
            return null;
        }
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            // Every byte is written with a leading ":" and the first one is removed afterwards.
            // For example, {0x00, 0x04, 0x23} becomes "00:04:23", which matches the uppercase,
            // colon-separated form of the host id.
            hex.append(":").append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }

        return hex.delete(0, 1).toString();
    }


    /**
     * This class represents the properties of a feature that is listed as being licensed; this class basically
     * encapsulates the individual attributes of a feature that is listed in the license file.
     *
     */
    private class LicensedFeatureProperties {
        private String feature;
        private int count;
        private LocalDate expiry;

        private LicensedFeatureProperties(String feature, int count, LocalDate expiry) {
            this.feature = feature;
            this.count = count;
            this.expiry = expiry;
        }

        public String getFeature() {
            return feature;
        }

        public int getCount() {
            return count;
        }

        public LocalDate getExpiry() {
            return expiry;
        }


        public boolean isExpired() {
            if (null == expiry) {
                return false;
            } else {
                // The check is strictly before today, in the default time zone. A feature expiring
                // on 2 March is still licensed for all of 2 March and expired from 3 March.
                return expiry.isBefore(new LocalDate());
            }
        }
    }

}
