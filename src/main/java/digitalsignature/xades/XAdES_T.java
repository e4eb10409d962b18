/*
 * Signs the input XML in XAdES-T form, following the same inherited step order as XAdES-BES but
 * adding a signature timestamp once the signature value exists, before the signature is merged
 * into the document root and rendered.
 */
package digitalsignature.xades;

import digitalsignature.DigitalSignature;

import java.io.File;
import java.util.Iterator;

/**
 * <p>Bu sınıf belgeleri <b>XAdES-T</b> biçiminde imzalar. İmza değeri hesaplandıktan sonra
 * imzaya zaman damgası eklenir. Özet için <b>SHA1</b>, imza için <b>SHA1withRSA</b> kullanılır.</p>
 */
public class XAdES_T extends DigitalSignature{
    @Override
    public void sign() throws Exception{

        buildSignature("XAdES_T");
        generateSignatureId();
        setCertificate(keys.getCertificate());
        setSigningTime();
        addReferenceSignedProperties("SHA1",SIGNED_PROPS_TYPE);



        if(in != null && in.exists()){
            addReference(ENVELOPED_TRANSFORM,"SHA1",b64e.encodeToString(calculateDigest("SHA1",c.canonicalizeSubtree(doc.getDocumentElement()))));
        }

        // An empty file list skips the loop, and each listed file gets its own SHA1 reference.
        if(filesRefList.size() > 0){
            Iterator<File> rfI = filesRefList.iterator();
            while(rfI.hasNext()){
                File f = rfI.next();
                addFileReference("SHA1",f);
            }

        }

        calculateSignatureValue("SHA1withRSA");
        // Comes after calculateSignatureValue because the XAdES-T timestamp covers the computed
        // signature value.
        setSignatureTimeStamp();

        // imzalanmıs xml dokuman, ayrı oldugu icin
        // main document ile merge atiyoruz
        doc.getDocumentElement().appendChild(doc.importNode(signatureDocument.getDocumentElement(),true));
        render();


    }

}
