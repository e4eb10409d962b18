/*
 * Stand-in for a real RFC 3161 time-stamp authority, which cannot be reached from here: an HTTP
 * server on 127.0.0.1 that signs time-stamp tokens with its own key and self-signed certificate,
 * made at start. For tests and local tries only.
 */
package tsa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.CollectionStore;

public class TimeStampServer {

    private final HttpServer server;
    private final TimeStampResponseGenerator responder;
    private long serial = 0;

    public TimeStampServer(int port) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        // The key pair and self-signed certificate are new at each start, so tokens from two runs
        // are signed by different keys that nothing vouches for, whereas a real authority signs
        // with a lasting key whose certificate a CA issued.
        KeyPair keyPair = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=TSA, O=Test");
        Date now = new Date();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()),
                now, new Date(now.getTime() + 365L * 24 * 3600 * 1000), name, keyPair.getPublic());
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
        X509CertificateHolder certificate = builder.build(signer);

        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        // the policy under which this stand-in issues its tokens
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSignerInfoGeneratorBuilder(digests).build(signer, certificate),
                digests.get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)), new ASN1ObjectIdentifier("1.2.3.4.1"));
        // sent only when a request asks for it
        tokens.addCertificates(new CollectionStore<X509CertificateHolder>(Collections.singletonList(certificate)));
        responder = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        try {
            TimeStampResponse response;
            try {
                TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
                response = responder.generate(request, nextSerial(), new Date());
            } catch (IOException ex) {
                response = responder.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat,
                        "Nieprawidłowe żądanie znacznika czasu");
            }
            answer = response.getEncoded();
        } catch (Exception ex) {
            throw new IOException(ex);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(answer);
        }
    }

    private synchronized BigInteger nextSerial() {
        // Serial numbers restart at 1 with each server, so two runs repeat them, whereas RFC 3161
        // wants a serial that is unique among all tokens of one authority.
        return BigInteger.valueOf(++serial);
    }

    public static void main(String[] args) throws Exception {
        TimeStampServer tsa = new TimeStampServer(Integer.parseInt(args[0]));
        System.out.println("Serwer znacznika czasu: http://127.0.0.1:" + tsa.getPort() + "/");
    }
}
