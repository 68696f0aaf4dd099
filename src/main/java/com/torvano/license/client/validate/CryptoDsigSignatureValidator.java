/*
 * Checks an XML license file's signature against one RSA public key embedded in the class.
 * validate parses the file into a namespace-aware DOM and takes the first Signature element. The
 * XML Signature API then unmarshals and validates it, using a key selector from getKey that always
 * supplies that embedded key. A signature that does not verify returns false. I/O, parse and
 * signature-format errors become SignatureValidationException, while setup failures become
 * AssertionError or RuntimeException.
 */
package com.torvano.license.client.validate;

import java.io.File;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CryptoDsigSignatureValidator implements LicenseFileSignatureValidator {

    @Override
    public boolean validate(File file) throws SignatureValidationException {
        String provider = "org.jcp.xml.dsig.internal.dom.XMLDSigRI";
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // The XML Signature DOM API needs namespace-aware parsing to recognise the signature
            // elements and their attributes.
            dbf.setNamespaceAware(true);
            // Reject DOCTYPE declarations so the license file cannot pull in external entities
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(file);

            NodeList nl = doc.getElementsByTagName("Signature");
            // If several Signature elements are present, only the first is validated.
            if (nl.getLength() == 0) {
                throw new IllegalArgumentException(
                        "License file does not have a 'Signature' element");
            }

            // The provider is loaded by class name, so a missing or uninstantiable class surfaces
            // as one of the reflective exceptions caught below.
            Provider p = (Provider) Class.forName(provider).newInstance();

            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", p);

            // The signature element is the context node, and the selector returns the embedded key
            // whatever KeyInfo the file carries, so any other signer's key cannot be used.
            DOMValidateContext valContext = new DOMValidateContext(getKey(), nl.item(0));

            XMLSignature signature = fac.unmarshalXMLSignature(valContext);
            // A digest or signature mismatch gives false here rather than an exception.
            return signature.validate(valContext);

        } catch (ParserConfigurationException e) {
            // Parser and provider setup failures are treated as impossible and raised as
            // AssertionError instead of the checked exception callers handle.
            throw new AssertionError(e);
        } catch (IOException e) {
            // Problems with the input itself are wrapped so callers see one checked exception
            // type.
            throw new SignatureValidationException(e);
        } catch (SAXException e) {
            throw new SignatureValidationException(e);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } catch (InstantiationException e) {
            throw new AssertionError(e);
        } catch (MarshalException e) {
            throw new SignatureValidationException(e);
        } catch (XMLSignatureException e) {
            throw new SignatureValidationException(e);
        }
    }

    /**
     * Builds a key selector around a public key that is decoded fresh on each call from Base64
     * text in X.509 SubjectPublicKeyInfo form.
     */
    private KeySelector getKey() {
        String keyDataBase64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqY/jRr4i5qc36tzuuq5omCuTGua5ruw8dfXV5n3AwKmOY0WjtP16YFaI6+irI+LTOrPRWSpZ6kvW5P39K/bj5CnME1xTrpZQQFTacc4Ko1j/BK/N+4dLEN2abeVGxFoLSoi7BzhJUT66+w3fyLYRLONDtvIWR0LSxsUPOhAN+OCMNwj6P7OlXoVrfmGBZJcSXj/USYuFyWdr+Mvi7hRYHPq/VuVCtZQZvsPAAmWWdC70T6xUT8ebLo/PrkKFahaxzTLok4dhnzEhonuZzc4VAVn1STr7EugrcL/GJYqh4pzJFzcib2GbWh3Rwruqhj7zmjPdfS2WgqsD3c4E/67cMwIDAQAB";

        try {
            byte[] keyDataRaw = Base64.decodeBase64(keyDataBase64);

            KeyFactory fact = KeyFactory.getInstance("RSA");
            KeySpec ks = new X509EncodedKeySpec(keyDataRaw);

            // The cast holds because the factory is the RSA one.
            RSAPublicKey publicKey = (RSAPublicKey) fact.generatePublic(ks);
            return KeySelector.singletonKeySelector(publicKey);
        } catch (NoSuchAlgorithmException e) {
            // These can only come from the platform or the embedded constant, so they are rethrown
            // unchecked.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }

    }
}
