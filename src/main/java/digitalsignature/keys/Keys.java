/*
 * Loads a PKCS#12 file with the given password, which also unlocks the private key. It keeps the
 * key and certificate of the first alias, in the keystore's enumeration order, that is a key
 * entry. The constructor throws when the file can't be read or opened with that password, or when
 * no key entry exists.
 */
package digitalsignature.keys;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * The signer's private key and X.509 certificate, taken from the first entry of a PKCS#12
 * keystore that holds a key.
 */
public class Keys {

    private PrivateKey privateKey;
    private X509Certificate certificate;

    public Keys(String keystoreFile, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(keystoreFile)) {
            keyStore.load(is, password.toCharArray());
        }

        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Entries holding only a trusted certificate are skipped.
            if (keyStore.isKeyEntry(alias)) {
                this.privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
                this.certificate = (X509Certificate) keyStore.getCertificate(alias);
                return;
            }
        }

        throw new Exception("Magazyn kluczy nie zawiera klucza prywatnego: " + keystoreFile);
    }

    public PrivateKey getPrivate() {
        return privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
