/*
 * Signs the input XML in XAdES-BES form by driving inherited DigitalSignature steps in a fixed
 * order: properties and references first, then the SHA1withRSA signature value, then merging the
 * signature into the document and rendering it.
 */
package digitalsignature.xades;

import digitalsignature.DigitalSignature;

import java.io.File;
import java.util.Iterator;

/**
 * <p>Bu sınıf XAdES imzalama işlemlerini gerçekleştiren kod parçasını içerir.
 * Belge <b>XAdES-BES</b> biçiminde, <b>SHA1</b> özet ve <b>SHA1withRSA</b> imza algoritması ile imzalanır.</p>
 */
public class XAdES extends DigitalSignature {
    public XAdES() {
        super();
    }

    @Override
    public void sign() throws Exception{

        buildSignature("XAdES_BES");
        generateSignatureId();
        setCertificate(keys.getCertificate());
        setSigningTime();
        addReferenceSignedProperties("SHA1",SIGNED_PROPS_TYPE);



        // Without an existing input file no document reference is made, leaving only the file
        // references.
        if(in != null && in.exists()){
            // The digest is taken over the root before the signature is appended, so it covers the
            // document without its own signature.
            addReference(ENVELOPED_TRANSFORM,"SHA1",b64e.encodeToString(calculateDigest("SHA1",c.canonicalizeSubtree(doc.getDocumentElement()))));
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
