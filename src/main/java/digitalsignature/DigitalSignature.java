/*
 * Builds XML digital signatures from template files and writes them out with the document they
 * sign, leaving the signing order to concrete subclasses through sign(). A caller first sets keys,
 * an output and an optional provider and TSA address, then loads or creates the target document
 * with generateDocument. buildSignature loads a template into signatureDocument, and the protected
 * steps fill it in: identifiers, certificate, signing time, references, signature value and, for
 * XAdES_T, a time-stamp token. render serialises doc, so the signature appears in the output only
 * once it has been placed into doc.
 */
package digitalsignature;

import digitalsignature.keys.Keys;
import digitalsignature.xades.TimeStampTokenInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transform;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;
import sun.security.timestamp.HttpTimestamper;
import sun.security.timestamp.TSRequest;
import sun.security.timestamp.TSResponse;

/**
 * State shared by the steps: doc is the document being signed, signatureDocument is the template
 * being filled, and c is the canonicalizer created by buildSignature, which the digest and
 * signature steps rely on.
 */
public abstract class DigitalSignature {

    //Name spaces
    public static String DSIG_NS;
    public static String XADES_NS;
    //Algorithms
    public static String SHA1;
    public static String SIGNED_PROPS_TYPE;
    public static String ENVELOPED_TRANSFORM;
    //Signed data
    protected Keys keys;
    protected Document doc;
    //Technical details
    protected Provider provider = null;
    protected File in = null;
    protected OutputStream out = null;
    protected ArrayList<File> filesRefList = new ArrayList<File>();
    protected Document signatureDocument;
    protected Canonicalizer c;
    private String signatureType;
    // MIME lines of 76 characters ending in \r\n
    protected Base64.Encoder b64e = Base64.getMimeEncoder();
    private String signatureId = "";
    private String TSAUrl = "";

    static {
        // The XML security library is initialised once, before any Canonicalizer or Transform
        // instance is requested.
        Init.init();

        DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
        XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";

        SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1";
        SIGNED_PROPS_TYPE = "http://uri.etsi.org/01903#SignedProperties";
        ENVELOPED_TRANSFORM = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
    }

    /**
     * The private key of this object is used by calculateSignatureValue, so it has to be set
     * before signing.
     */
    public void setKeys(Keys keys) {
        this.keys = keys;
    }

    public void setOut(String out) throws FileNotFoundException {
        // The literal "system" selects standard output; any other value is a path, and that file
        // is created or truncated as soon as this is called.
        if (out.equals("system")) {
            this.out = System.out;
        } else {
            this.out = new FileOutputStream(new File(out));
        }
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    public void setTSAUrl(String TSAUrl) {
        this.TSAUrl = TSAUrl;
    }

    public void generateDocument(File file) throws ParserConfigurationException, IOException, SAXException {
        // Remembering the input file makes render overwrite it when no output stream has been set.
        this.in = file;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // do not resolve external entities of the input document
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder builder = dbf.newDocumentBuilder();

        doc = builder.parse(file);
    }

    public void generateDocument() throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder builder = dbf.newDocumentBuilder();
        // With no input file, doc starts as an empty "Signatures" root and in stays null, so
        // render falls back to a file name derived from the class.
        doc = builder.newDocument();
        Element root = doc.createElement("Signatures");
        doc.appendChild(root);
    }

    protected void buildSignature(String signatureType) throws ParserConfigurationException, SAXException,
            IOException, InvalidCanonicalizerException, NoSuchFieldException, IllegalArgumentException,
            IllegalAccessException, TransformerException {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder builder = dbf.newDocumentBuilder();
        
        // The template is read from "patterns/<type>.xml" relative to the working directory, and
        // the same type string later decides the XAdES branches (contains "XAdES") and the
        // time-stamp check (equals "XAdES_T").
        this.signatureDocument = builder.parse(new File("patterns" + File.separator + signatureType + ".xml"));
        this.signatureType = signatureType;
        // Inclusive C14N without comments; every digest and the signature value are computed over
        // bytes from this canonicalizer.
        this.c = Canonicalizer.getInstance(
                "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
    }

    protected void generateSignatureId() throws Exception {
        // The identifier is chosen only once; later calls keep it, so references and properties
        // built afterwards all point at the same Id.
        if (this.signatureId.isEmpty()) {
            int counter = 1;
            NodeList existingSignatures = doc.getElementsByTagNameNS(DSIG_NS, "Signature");

            // Counts up from S-1 until no ds:Signature already in doc carries that Id, e.g. with
            // S-1 and S-2 present the new signature gets S-3.
            while (isSignatureIdExists("S-" + counter, existingSignatures)) {
                counter++;
            }

            this.signatureId = "S-" + counter;

            // Requires buildSignature to have run, since the new Id is written into
            // signatureDocument straight away.
            setSignatureId();
        }
    }

    private boolean isSignatureIdExists(String sigId, NodeList existingSignatures) {
        for (int i = 0; i < existingSignatures.getLength(); i++) {
            // Signatures without an Id attribute are skipped and never count as a clash.
            Node id = existingSignatures.item(i).getAttributes().getNamedItem("Id");
            if (id != null && id.getTextContent().equals(sigId)) {
                return true;
            }
        }

        return false;
    }

    protected void setSignatureId() throws Exception {
        if (this.signatureId.isEmpty()) {
            throw new Exception("Nie wygenerowano identyfikatora sygnatury");
        }

        // The template must already hold Id attributes on Signature and SignatureValue, because
        // only existing attribute nodes are updated here.
        this.signatureDocument.getElementsByTagNameNS(DSIG_NS, "Signature").item(0).getAttributes().getNamedItem("Id").setNodeValue(this.signatureId);
        this.signatureDocument.getElementsByTagNameNS(DSIG_NS, "SignatureValue").item(0).getAttributes().getNamedItem("Id").setNodeValue(this.signatureId + "-sigvalue");
        if (signatureType.contains("XAdES")) {
            // For XAdES, QualifyingProperties targets "#S-n" and SignedProperties gets
            // "S-n-signedprops", the URI that addReferenceSignedProperties later references.
            this.signatureDocument.getElementsByTagNameNS(XADES_NS, "QualifyingProperties").item(0).getAttributes().getNamedItem("Target").setNodeValue("#" + this.signatureId);
            this.signatureDocument.getElementsByTagNameNS(XADES_NS, "SignedProperties").item(0).getAttributes().getNamedItem("Id").setNodeValue(this.signatureId + "-signedprops");
        }
    }

    protected void setCertificate(X509Certificate certificate) throws CertificateEncodingException,
             NoSuchAlgorithmException {
        // The DER certificate is Base64 encoded with MIME line breaks, and removing "\r" leaves
        // lines separated only by "\n".
        this.signatureDocument.getElementsByTagNameNS(
                DSIG_NS, "X509Certificate").item(0).setTextContent(
                        b64e.encodeToString(certificate.getEncoded()).replace("\r", ""));

        if (this.signatureType.contains("XAdES")) {
            Node signingCertificate = this.signatureDocument.getElementsByTagNameNS(XADES_NS, "SigningCertificate").item(0);

            Element cert = this.signatureDocument.createElementNS(XADES_NS, "xades:Cert");
            Element certDigest = this.signatureDocument.createElementNS(XADES_NS, "xades:CertDigest");

            // CertDigest holds a SHA-1 digest over the certificate's DER bytes, labelled with the
            // SHA1 algorithm URI.
            Element dm = (Element) certDigest.appendChild(this.signatureDocument.createElementNS(DSIG_NS, "ds:DigestMethod"));
            dm.setAttribute("Algorithm", SHA1);
            certDigest.appendChild(this.signatureDocument.
                    createElementNS(DSIG_NS, "ds:DigestValue")).setTextContent(
                    b64e.encodeToString(this.calculateDigest("SHA-1", certificate.getEncoded())));

            Element issuerSerial = this.signatureDocument.createElementNS(XADES_NS, "xades:IssuerSerial");

            issuerSerial.appendChild(this.signatureDocument.createElementNS(DSIG_NS, "ds:X509IssuerName")).setTextContent(
                    certificate.getIssuerDN().toString());
            issuerSerial.appendChild(this.signatureDocument.createElementNS(DSIG_NS, "ds:X509SerialNumber")).setTextContent(
                    certificate.getSerialNumber().toString());

            cert.appendChild(certDigest);
            cert.appendChild(issuerSerial);

            // The new Cert element is appended, so the template's SigningCertificate is expected
            // to start without one.
            signingCertificate.appendChild(cert);
        }
    }

    protected void setSigningTime() {
        if (this.signatureType.contains("XAdES")) {
            // The pattern gives an offset such as "+0200"; the split below turns it into "+02:00".
            DateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            String dateFormatted = f.format(new Date());
            // zone offset is "+HHMM" or "-HHMM"; insert a colon before the minutes
            int zoneMinutes = dateFormatted.length() - 2;
            this.signatureDocument.getElementsByTagNameNS(XADES_NS, "SigningTime").item(0).setTextContent(
                    dateFormatted.substring(0, zoneMinutes) + ":" + dateFormatted.substring(zoneMinutes));
        }
    }

    private void output(OutputStream os) throws TransformerConfigurationException, TransformerException {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer trans = tf.newTransformer();
        // Writes this.doc, not the signature template.
        trans.transform(new DOMSource(this.doc), new StreamResult(os));
    }

    protected void output(OutputStream os, Document document) throws TransformerConfigurationException, TransformerException {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer trans = tf.newTransformer();
        trans.transform(new DOMSource(document), new StreamResult(os));
    }

    protected byte[] calculateDigest(String algorithm, byte[] content) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        md.update(content);
        // Single-shot digest of the whole array; an unknown algorithm name raises
        // NoSuchAlgorithmException.
        return md.digest();
    }

    protected byte[] getFileInBytes(File file) throws FileNotFoundException, Exception {

        if (!file.exists()) {
            throw new FileNotFoundException("nie można znaleźć pliku: " + file.getName());
        }

        InputStream is = new FileInputStream(file);
        long length = file.length();

        // Files longer than Integer.MAX_VALUE bytes cannot fit in one array and are rejected
        // before any buffer is allocated.
        if (length > Integer.MAX_VALUE) {
            throw new Exception("Plik " + file.getName() + " jest za duży ("
                    + length + "), maksymalny rozmiar to: " + Integer.MAX_VALUE);
        }

        byte[] bytes = new byte[(int) length];

        int offset = 0;
        int numRead = 0;
        // read may return fewer bytes than asked for, so the loop keeps filling from offset until
        // the array is full or read returns -1 at end of stream.
        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }

        // A stream that ended early leaves offset short of the length and is reported; an empty
        // file yields an empty array.
        if (offset < bytes.length) {
            throw new IOException("Nie wczytano całego pliku: " + file.getName());
        }

        is.close();
        return bytes;
    }

    public void setFilesRefList(String refList) {
        if (refList.length() > 0) {
            // Paths are split on commas without trimming, so "a.xml,b.xml" adds two files, an
            // empty string adds none, and repeated calls keep appending.
            String[] paths = refList.split(",");

            for (int i = 0; i < paths.length; i++) {
                File f = new File(paths[i]);
                filesRefList.add(f);
            }
        }
    }

    protected void addReference(String transformAlgorithm, String digestMethodAlg, String digestValue)
            throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException, FileNotFoundException, Exception {
        Element ref = this.signatureDocument.createElementNS(DSIG_NS, "ds:Reference");
        // An empty URI refers to the whole document containing the signature.
        ref.setAttribute("URI", "");
        // An empty transformAlgorithm leaves out the Transforms element entirely.
        if (!transformAlgorithm.isEmpty()) {
            Element refTransforms = this.signatureDocument.createElementNS(DSIG_NS, "ds:Transforms");
            Element refTransformsTransform = this.signatureDocument.createElementNS(DSIG_NS, "ds:Transform");
            refTransformsTransform.setAttribute("Algorithm", transformAlgorithm);
            ref.appendChild(refTransforms).appendChild(refTransformsTransform);
        }

        Element refDigestMethod = this.signatureDocument.createElementNS(DSIG_NS, "ds:DigestMethod");
        // digestMethodAlg is the name of a public static field looked up by reflection, e.g.
        // "SHA1" yields the SHA-1 URI; a name with no such field raises NoSuchFieldException.
        refDigestMethod.setAttribute("Algorithm", (String) this.getClass().getField(digestMethodAlg).get(null));
        ref.appendChild(refDigestMethod);
        ref.appendChild(this.signatureDocument.createElementNS(DSIG_NS, "ds:DigestValue")).setTextContent(digestValue);

        // References are appended after whatever the template's SignedInfo already contains.
        this.signatureDocument.getElementsByTagNameNS(DSIG_NS, "SignedInfo").item(0).appendChild(ref);
    }

    protected void addFileReference(String digestMethodAlg, File file)
            throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException, FileNotFoundException, Exception {
        Element ref = this.signatureDocument.createElementNS(DSIG_NS, "ds:Reference");
        // Only the bare file name is put in the URI, so the directory part of the path is not
        // recorded.
        ref.setAttribute("URI", file.getName());

        Element refDigestMethod = this.signatureDocument.createElementNS(DSIG_NS, "ds:DigestMethod");
        refDigestMethod.setAttribute("Algorithm", (String) this.getClass().getField(digestMethodAlg).get(null));
        ref.appendChild(refDigestMethod);
        // The same digestMethodAlg string is used both as a field name and as a MessageDigest
        // algorithm name, so it has to be valid for both lookups.
        String digestValue = b64e.encodeToString(this.calculateDigest(digestMethodAlg, this.getFileInBytes(file)));
        ref.appendChild(this.signatureDocument.createElementNS(DSIG_NS, "ds:DigestValue")).setTextContent(digestValue);

        this.signatureDocument.getElementsByTagNameNS(DSIG_NS, "SignedInfo").item(0).appendChild(ref);
    }

    protected void addReferenceSignedProperties(String digestMethodAlg, String type)
            throws CanonicalizationException, NoSuchAlgorithmException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        Element ref = this.signatureDocument.createElementNS(DSIG_NS, "ds:Reference");
        ref.setAttribute("URI", "#" + this.signatureId + "-signedprops");
        ref.setAttribute("Type", type);
        // Digest method
        Element refDigestMethod = this.signatureDocument.createElementNS(DSIG_NS, "ds:DigestMethod");
        refDigestMethod.setAttribute("Algorithm", (String) this.getClass().getField(digestMethodAlg).get(null));
        ref.appendChild(refDigestMethod);
        //Digest Value
        String digestValue = b64e.encodeToString(this.calculateDigest(digestMethodAlg, this.c.canonicalizeSubtree(this.signatureDocument.getElementsByTagNameNS(XADES_NS, "SignedProperties").item(0))));
        ref.appendChild(this.signatureDocument.createElementNS(DSIG_NS, "ds:DigestValue")).setTextContent(digestValue);

        this.signatureDocument.getElementsByTagNameNS(DSIG_NS, "SignedInfo").item(0).appendChild(ref);
    }

    protected void calculateSignatureValue(String algorithm) throws CanonicalizationException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeyException, SignatureException {
        // SignedInfo has to hold every reference before this point, because later additions would
        // not be covered by the signature.
        byte[] signedInfoCanonized = this.c.canonicalizeSubtree(this.signatureDocument.getElementsByTagNameNS(DSIG_NS, "SignedInfo").item(0));
        
        String signedInfoCanonizedString = new String(signedInfoCanonized, StandardCharsets.UTF_8);        
        // When the canonical bytes begin with a bare "<ds:SignedInfo>" tag, the ds namespace
        // declaration is written into it, so the signed bytes carry that declaration.
        signedInfoCanonizedString = signedInfoCanonizedString.replace("<ds:SignedInfo>",
                "<ds:SignedInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">");
                
        Signature signature;

        if (this.provider != null) {
            // The provider is passed by name, so it has to be registered with the security
            // framework for this lookup to succeed.
            signature = Signature.getInstance(algorithm, this.provider.getName());
        } else {
            signature = Signature.getInstance(algorithm);
        }

        signature.initSign(this.keys.getPrivate());
        signature.update(signedInfoCanonizedString.getBytes(StandardCharsets.UTF_8));
        byte[] signatureValue = signature.sign();

        // Base64 of the raw signature bytes, with "\r" removed as for the certificate.
        this.signatureDocument.getElementsByTagNameNS(DSIG_NS, "SignatureValue").item(0).setTextContent(
                b64e.encodeToString(signatureValue).replace("\r", ""));
    }

    protected void setSignatureTimeStamp() throws Exception {
        // Both checks run before any network call, so an unsupported type or a missing TSA address
        // fails fast.
        if (!this.signatureType.equals("XAdES_T")) {
            throw new Exception("Znacznik czasu jest dostępny tylko dla podpisu XAdES T");
        }

        if (this.TSAUrl.isEmpty()) {
            throw new Exception("Nie podano adresu serwera znacznika czasu");
        }

        // The time-stamp covers the canonical SignatureValue element, so calculateSignatureValue
        // has to run first.
        Node signatureValueNode = this.signatureDocument.getElementsByTagNameNS(DSIG_NS, "SignatureValue").item(0);
        XMLSignatureInput input = new XMLSignatureInput(signatureValueNode);
        Document d = signatureValueNode.getOwnerDocument();
        Transform t = Transform.getInstance(d,
                    "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
        input = t.performTransform(input);

        // The request's message imprint is the SHA-1 of these bytes.
        TSRequest tsReq = new TSRequest(null, input.getBytes(), MessageDigest.getInstance("SHA-1"));
        // Asks the TSA to include its signing certificate in the returned token.
        tsReq.requestCertificate(true);

            TSResponse tsRes;
            try {
                // Any I/O failure, including a malformed response stream, is reported as no reply
                // from the TSA.
                tsRes = new HttpTimestamper(new URI(this.TSAUrl)).generateTimestamp(tsReq);
            } catch (IOException ex) {
                throw new Exception("Nie otrzymano odpowiedzi z TSA");
            }

            PKCS7 token = tsRes.getToken();
            if (null == token) {
                // A missing token means the request was refused, and the TSA's failure text
                // becomes the message.
                throw new Exception(tsRes.getFailureCodeAsText());
            }

            SignerInfo[] signerInfos = token.getSignerInfos();
            // A token whose signer list is missing or has any length other than one is rejected.
            if (null == signerInfos || signerInfos.length != 1) {
                throw new Exception("Only one signature should be present on time-stamp token");
            }

            // Only when the status is GRANTED_WITH_MODS is a TSA certificate required in the token.
            if (tsRes.getStatusCode() == TSResponse.GRANTED_WITH_MODS) {
                X509Certificate[] certs = token.getCertificates();
                if (null == certs || certs.length == 0) {
                    throw new Exception("TSA certificate wasn't included in the time-stamp response");
                }
            }    

            // parsing the token info validates the response content
            try {
                new TimeStampTokenInfo(token.getContentInfo().getContentBytes());
            } catch (IOException ex) {
                throw new Exception(ex.getMessage());
            }

            // The whole encoded token is stored Base64 encoded, without "\r", in the template's
            // EncapsulatedTimeStamp element.
            this.signatureDocument.getElementsByTagNameNS(
                    XADES_NS, "EncapsulatedTimeStamp").item(0).setTextContent(
                            b64e.encodeToString(tsRes.getEncodedToken()).replace("\r", ""));
        }

    /**
     * Subclasses decide the order of the protected steps above and finish with render.
     */
    public abstract void sign() throws Exception;

    protected void render() throws IOException, TransformerConfigurationException, TransformerException {
        // Fallback name built from the runtime class, e.g. a subclass named Foo writes
        // "podpis.xml.Foo" in the working directory.
        String fileName = "podpis.xml." + this.getClass().getSimpleName();
        OutputStream os;

        if (this.out != null) {
            // A stream set through setOut takes priority and is left open here, so standard output
            // is not closed.
            this.output(this.out);
        } else if (this.in != null) {
            // With no output stream, a document loaded from a file is written back over that same
            // file.
            os = new FileOutputStream(this.in);
            this.output(os);
            os.close();
        } else {
            os = new FileOutputStream(new File(fileName));
            this.output(os);
            os.close();
        }

    }

}
