/*
 * Signs XML as a plain enveloped XML-DSig signature: unlike the XAdES classes it sets no signing
 * time and adds no signed-properties reference, only the document and file references before the
 * SHA1withRSA value.
 */
package digitalsignature.xmldsig;

import digitalsignature.DigitalSignature;

import java.io.File;
import java.util.Iterator;

/**
 * <p>Bu sınıf, klasik XML dökümanların imzalanması amacıyla kullanılmaktadır.</p>
 */
public class XmlDsig extends DigitalSignature{
    @Override
    public void sign() throws Exception {
        buildSignature("XmlDsig");

        generateSignatureId();
        setCertificate(keys.getCertificate());


        if(in != null && in.exists()){
            addReference(ENVELOPED_TRANSFORM,"SHA1", b64e.encodeToString(calculateDigest("SHA1", c.canonicalizeSubtree(doc.getDocumentElement()))));
        }

        if(filesRefList.size() > 0){
            Iterator<File> rfI = filesRefList.iterator();
            while(rfI.hasNext()){
                File f = rfI.next();
                addFileReference("SHA1",f);
            }

        }

        calculateSignatureValue("SHA1withRSA");

        // imzalanmıs xml dokuman, ayrı oldugu icin
                // main document ile merge atiyoruz
        doc.getDocumentElement().appendChild(doc.importNode(signatureDocument.getDocumentElement(),true));
        render();
    }
}
