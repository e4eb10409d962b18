/*
 * Runs Main.run end to end on files in a per-test temporary folder, signing with a fixed PKCS#12
 * keystore while stdout and stderr are captured. Each test checks the exit code, then parses the
 * written XML namespace-aware and checks it: the signature value through Apache xmlsec, and
 * digests, certificate fields, reference URIs and Ids by hand. The XAdES-T tests start a local
 * TimeStampServer and check the embedded token against the signature value.
 */
package digitalsignature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import digitalsignature.keys.Keys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tsa.TimeStampServer;

class MainTest {

    /**
     * Every call made through sign passes this keystore and password, so the issuer name asserted
     * below depends on the certificate in this file.
     */
    private static final String KEYSTORE = "src/test/resources/podpis.p12";
    private static final String PASSWORD = "haslo123";
    private static final String DSIG = DigitalSignature.DSIG_NS;
    private static final String XADES = DigitalSignature.XADES_NS;

    /**
     * JUnit makes a fresh folder for each test; verify also resolves detached file references
     * against it.
     */
    @TempDir
    File dir;
    /**
     * New buffers for each test instance, so the exact stderr comparison in
     * xadesTFailsWithoutAnAnsweringTsa sees only that test's messages.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream systemOut;
    private PrintStream systemErr;

    @BeforeEach
    void capture() {
        systemOut = System.out;
        systemErr = System.err;
        // Autoflush and UTF-8, so the Polish messages can be compared as decoded strings right
        // after run returns.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restore() {
        // Puts the real streams back so output after this test isn't swallowed.
        System.setOut(systemOut);
        System.setErr(systemErr);
    }

    @Test
    void xmlDsigOfDocumentAndFilesVerifiesInTheRewrittenInput() throws Exception {
        File in = file("dokument.xml", "<dokument><tresc>Zażółć gęślą jaźń</tresc></dokument>");
        File a = file("a.txt", "pierwszy");
        File b = file("Łódź.txt", "drugi");

        // With no -out, the signed result is written back over the input file, which is why the
        // file is read again below.
        assertEquals(0, sign("XmlDsig", "-in", in.getPath(), "-files", a.getPath() + "," + b.getPath()));

        Document doc = parse(Files.readAllBytes(in.toPath()));
        verify(doc, "S-1");
        // The empty URI is the reference to the whole enclosing document; the detached files are
        // referenced by bare name, not by the given path, and the non-ASCII name stays unescaped.
        assertEquals(List.of("", "a.txt", "Łódź.txt"), referenceUris(doc));
    }

    @Test
    void xadesBesVerifiesAndNamesTheSigningCertificate() throws Exception {
        File in = file("dokument.xml", "<dokument><tresc>treść</tresc></dokument>");
        File signed = new File(dir, "podpisany.xml");

        assertEquals(0, sign("XAdES", "-in", in.getPath(), "-out", signed.getPath()));

        Document doc = parse(Files.readAllBytes(signed.toPath()));
        verify(doc, "S-1");
        X509Certificate certificate = new Keys(KEYSTORE, PASSWORD).getCertificate();
        // SigningTime must carry an offset and lie within 60 seconds of now.
        OffsetDateTime signingTime = OffsetDateTime.parse(text(doc, XADES, "SigningTime"), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        assertTrue(Math.abs(signingTime.toEpochSecond() * 1000 - System.currentTimeMillis()) < 60000);
        Element certDigest = (Element) doc.getElementsByTagNameNS(XADES, "CertDigest").item(0);
        // CertDigest holds the Base64 SHA-1 of the certificate's DER encoding.
        assertEquals(base64(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())),
                certDigest.getElementsByTagNameNS(DSIG, "DigestValue").item(0).getTextContent());
        // Issuer and serial are compared with the keystore certificate, the issuer as an RFC 2253
        // style string.
        assertEquals("CN=Jan Kowalski, O=Test, C=PL", text(doc, DSIG, "X509IssuerName"));
        assertEquals(certificate.getSerialNumber().toString(), text(doc, DSIG, "X509SerialNumber"));
    }

    @Test
    void detachedFilesAloneGoToStandardOutputAndAMissingFileFails() throws Exception {
        File a = file("a.txt", "pierwszy");
        File b = file("b.txt", "drugi");

        // Without -in, the signatures go under a new Signatures root, and "system" sends them to
        // stdout.
        assertEquals(0, sign("XmlDsig", "-files", a.getPath() + "," + b.getPath(), "-out", "system"));

        Document doc = parse(out.toByteArray());
        assertEquals("Signatures", doc.getDocumentElement().getTagName());
        assertEquals(List.of("a.txt", "b.txt"), referenceUris(doc));
        // The second DigestValue is that of b.txt, the SHA-1 of its raw bytes, so the file is
        // digested without any transform.
        assertEquals(base64(MessageDigest.getInstance("SHA-1").digest("drugi".getBytes(StandardCharsets.UTF_8))),
                text(doc, DSIG, "DigestValue", 1));
        verify(doc, "S-1");

        // A missing detached file ends with code 1 and a message naming the file by its bare name.
        assertEquals(1, sign("XAdES", "-files", new File(dir, "brak.txt").getPath(), "-out", "system"));
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("nie można znaleźć pliku: brak.txt"));
    }

    @Test
    void aSecondSignatureGetsTheNextId() throws Exception {
        // The input already holds an empty Signature without an Id.
        File in = file("dokument.xml", "<dokument><ds:Signature xmlns:ds=\"" + DSIG + "\"/></dokument>");

        assertEquals(0, sign("XmlDsig", "-in", in.getPath()));
        assertEquals(0, sign("XAdES", "-in", in.getPath()));

        Document doc = parse(Files.readAllBytes(in.toPath()));
        // Index 2 is the third Signature in document order, after the one given in the input and
        // the first new one, so the expected Id shows that the Id-less element doesn't advance the
        // numbering.
        assertEquals("S-2", ((Element) doc.getElementsByTagNameNS(DSIG, "Signature").item(2)).getAttribute("Id"));
        verify(doc, "S-2");
    }

    @Test
    void theNamedProviderMakesTheSignatureValue() throws Exception {
        File in = file("dokument.xml", "<dokument/>");

        // SunRsaSign implements SHA1withRSA. SUN has no RSA signatures, so that run fails with the
        // algorithm in the message, and an unknown name fails in Main's own check.
        assertEquals(0, sign("XmlDsig", "-in", in.getPath(), "-provider", "SunRsaSign"));
        verify(parse(Files.readAllBytes(in.toPath())), "S-1");

        assertEquals(1, sign("XmlDsig", "-in", in.getPath(), "-provider", "SUN"));
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("SHA1withRSA"));
        assertEquals(1, sign("XmlDsig", "-in", in.getPath(), "-provider", "Brak"));
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("Nieznany dostawca: Brak"));
    }

    @Test
    void aWrongArgumentPrintsTheUsage() {
        // The cases are an unknown type, a missing -password, an option without a value and an
        // unknown option; each returns 2 before any file is touched.
        assertEquals(2, Main.run(new String[] {"RSA", "-keystore", KEYSTORE, "-password", PASSWORD}));
        assertEquals(2, Main.run(new String[] {"XmlDsig", "-keystore", KEYSTORE}));
        assertEquals(2, sign("XmlDsig", "-in"));
        assertEquals(2, sign("XmlDsig", "-wyjscie", "system"));
        assertTrue(err.toString(StandardCharsets.UTF_8).startsWith("Użycie:"));
    }

    @Test
    void xadesTCarriesATimeStampOverTheSignatureValue() throws Exception {
        File in = file("dokument.xml", "<dokument><tresc>treść</tresc></dokument>");
        // Port 0 takes a free port, and the finally stops the server even when signing fails.
        TimeStampServer tsa = new TimeStampServer(0);
        try {
            assertEquals(0, sign("XAdES_T", "-in", in.getPath(), "-tsa", "http://127.0.0.1:" + tsa.getPort() + "/"));
        } finally {
            tsa.stop();
        }

        Document doc = parse(Files.readAllBytes(in.toPath()));
        verify(doc, "S-1");
        TimeStampToken token = new TimeStampToken(new CMSSignedData(
                Base64.getMimeDecoder().decode(text(doc, XADES, "EncapsulatedTimeStamp"))));
        // The token's imprint must equal the SHA-1 of the SignatureValue element canonicalized
        // with inclusive C14N without comments, so the time-stamp covers exactly that element.
        byte[] signatureValue = Canonicalizer.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315")
                .canonicalizeSubtree(doc.getElementsByTagNameNS(DSIG, "SignatureValue").item(0));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(signatureValue),
                token.getTimeStampInfo().getMessageImprintDigest());
        assertTrue(Math.abs(token.getTimeStampInfo().getGenTime().getTime() - System.currentTimeMillis()) < 60000);
    }

    @Test
    void xadesTFailsWithoutAnAnsweringTsa() throws Exception {
        File in = file("dokument.xml", "<dokument/>");
        int closedPort;
        // The socket is closed once its port is known, so nothing is expected to answer there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        assertEquals(1, sign("XAdES_T", "-in", in.getPath()));
        assertEquals(1, sign("XAdES_T", "-in", in.getPath(), "-tsa", "http://127.0.0.1:" + closedPort + "/"));
        // Both messages come through println, so the "\n" separators match only where the line
        // separator is "\n".
        assertEquals("Nie podano adresu serwera znacznika czasu\nNie otrzymano odpowiedzi z TSA\n",
                err.toString(StandardCharsets.UTF_8));
    }

    /**
     * Prepends the type and the keystore options, so each test passes only the options that
     * differ.
     */
    private int sign(String type, String... options) {
        List<String> args = new ArrayList<String>(List.of(type, "-keystore", KEYSTORE, "-password", PASSWORD));
        args.addAll(List.of(options));
        return Main.run(args.toArray(new String[0]));
    }

    private File file(String name, String content) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for every getElementsByTagNameNS lookup in these tests.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    // checks the signature of that id with xmlsec's verifier, the files of detached references
    // read from the test's folder
    private void verify(Document doc, String id) throws Exception {
        NodeList signatures = doc.getElementsByTagNameNS(DSIG, "Signature");
        for (int i = 0; i < signatures.getLength(); i++) {
            Element element = (Element) signatures.item(i);
            if (element.getAttribute("Id").equals(id)) {
                // The base URI is empty; the resolver added below serves only references that are
                // neither empty nor start with '#', which are the detached files, read by bare
                // name from the test folder.
                XMLSignature signature = new XMLSignature(element, "");
                signature.addResourceResolver(new ResourceResolverSpi() {
                    public boolean engineCanResolve(Attr uri, String baseUri) {
                        return !uri.getValue().isEmpty() && !uri.getValue().startsWith("#");
                    }

                    public XMLSignatureInput engineResolve(Attr uri, String baseUri) {
                        try {
                            return new XMLSignatureInput(Files.readAllBytes(new File(dir, uri.getValue()).toPath()));
                        } catch (IOException ex) {
                            throw new UncheckedIOException(ex);
                        }
                    }
                });
                // Checks against the certificate in the signature's own KeyInfo, so this proves
                // the value matches the signed content, not which key was expected.
                assertTrue(signature.checkSignatureValue(signature.getKeyInfo().getX509Certificate()));
                return;
            }
        }
        // Fails the test when no Signature carries that Id.
        throw new AssertionError("brak podpisu " + id);
    }

    private static List<String> referenceUris(Document doc) {
        List<String> uris = new ArrayList<String>();
        NodeList references = doc.getElementsByTagNameNS(DSIG, "Reference");
        for (int i = 0; i < references.getLength(); i++) {
            uris.add(((Element) references.item(i)).getAttribute("URI"));
        }
        return uris;
    }

    private static String text(Document doc, String ns, String name) {
        return text(doc, ns, name, 0);
    }

    private static String text(Document doc, String ns, String name, int index) {
        // A missing element or index gives null from item and so a NullPointerException, which
        // also fails the test.
        return doc.getElementsByTagNameNS(ns, name).item(index).getTextContent();
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
