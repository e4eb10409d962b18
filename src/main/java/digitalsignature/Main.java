/*
 * Turns the command line into one signature object and runs it. The first argument picks XmlDsig,
 * XAdES or XAdES_T, and the rest are option/value pairs checked against a fixed list. The keys,
 * the document (read from -in, or a new one when absent), the detached files, the output, the TSA
 * address and the provider are then handed over in that order before sign() is called. run returns
 * the exit code: 0 on success, 1 when any step throws, with only its message on stderr, and 2
 * after printing the usage line for bad arguments.
 */
package digitalsignature;

import digitalsignature.keys.Keys;
import digitalsignature.xades.XAdES;
import digitalsignature.xades.XAdES_T;
import digitalsignature.xmldsig.XmlDsig;

import java.io.File;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The command line: picks the signature class by name, hands it the options and signs.
 */
public class Main {

    private static final String USAGE = "Użycie: java -jar digitalsignature.jar <XmlDsig|XAdES|XAdES_T>"
            + " -keystore <plik.p12> -password <hasło> [-in <dokument.xml>] [-files <plik1,plik2,...>]"
            + " [-out system|<plik>] [-tsa <url>] [-provider <nazwa>]";
    private static final List<String> OPTIONS = Arrays.asList(
            "-keystore", "-password", "-in", "-files", "-out", "-tsa", "-provider");

    public static void main(String[] args) {
        System.exit(run(args));
    }

    static int run(String[] args) {
        Map<String, String> options = new HashMap<String, String>();
        // Options come in pairs from index 1, since index 0 holds the signature type; for
        // {"XmlDsig", "-in"}, i is 1 and i + 1 equals the length 2, so a missing value gives the
        // usage. A repeated option keeps its last value.
        for (int i = 1; i < args.length; i += 2) {
            if (!OPTIONS.contains(args[i]) || i + 1 == args.length) {
                return usage();
            }
            options.put(args[i], args[i + 1]);
        }

        DigitalSignature signature;
        if (args.length == 0 || !options.containsKey("-keystore") || !options.containsKey("-password")) {
            return usage();
        } else if (args[0].equals("XmlDsig")) {
            signature = new XmlDsig();
        } else if (args[0].equals("XAdES")) {
            signature = new XAdES();
        } else if (args[0].equals("XAdES_T")) {
            signature = new XAdES_T();
        } else {
            return usage();
        }

        try {
            signature.setKeys(new Keys(options.get("-keystore"), options.get("-password")));
            if (options.containsKey("-in")) {
                signature.generateDocument(new File(options.get("-in")));
            } else {
                signature.generateDocument();
            }
            if (options.containsKey("-files")) {
                signature.setFilesRefList(options.get("-files"));
            }
            // after the input is read, as the output may be the same file
            if (options.containsKey("-out")) {
                signature.setOut(options.get("-out"));
            }
            if (options.containsKey("-tsa")) {
                signature.setTSAUrl(options.get("-tsa"));
            }
            if (options.containsKey("-provider")) {
                // getProvider gives null for a name that isn't installed, so this check turns it
                // into an exception whose message reaches stderr with code 1.
                Provider provider = Security.getProvider(options.get("-provider"));
                if (provider == null) {
                    throw new Exception("Nieznany dostawca: " + options.get("-provider"));
                }
                signature.setProvider(provider);
            }
            signature.sign();
            return 0;
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            return 1;
        }
    }

    private static int usage() {
        System.err.println(USAGE);
        return 2;
    }
}
