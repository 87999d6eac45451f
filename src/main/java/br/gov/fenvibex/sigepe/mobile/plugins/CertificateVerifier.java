package br.gov.fenvibex.sigepe.mobile.plugins;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class CertificateVerifier {

    //Registra o provedor na primeira vez que a classe é usada
    static {
        // This puts the provider at the highest priority. verifyCertificate uses providers[0], so
        // it relies on this entry staying first.
        Security.insertProviderAt(new BouncyCastleProvider(),1);
    }

    /**
     * Verifica se um dado certificado pode ser validado por uma das âncoras de confiabilidade informadas.
     *
     * @param cert       Certificado a validar.
     * @param allTrusted Conjunto de certificados auto-assinados confiáveis e certificados intermediários
     *                   que formam a cadeia de certificação entre a âncora e o certificado.
     * @return Uma estrutura que representa o resultado da verificação do certificado.
     */
    public static PKIXCertPathBuilderResult verifyCertificate(X509Certificate cert,
                                                              Collection<X509Certificate> allTrusted) {

        try {
            Set<X509Certificate> trustedCerts = new HashSet<X509Certificate>();
            Set<X509Certificate> intermediaryCerts = new HashSet<X509Certificate>();
            // Self-signed certificates become trust anchors and all others go to the certificate
            // store. A non-self-signed "trusted" certificate therefore only helps when it chains
            // to a self-signed anchor.
            for (X509Certificate certificate : allTrusted) {
                if (isSelfSigned(certificate)) {
                    trustedCerts.add(certificate);
                } else {
                    intermediaryCerts.add(certificate);
                }
            }
            // The builder finds the target certificate by searching the stores with the selector,
            // so the target must be in a store.
            intermediaryCerts.add(cert);

            // A path that cannot be built, or an empty anchor set (which PKIXBuilderParameters
            // rejects), ends here as null rather than as an exception.
            return verifyCertificate(cert, trustedCerts, intermediaryCerts);
        } catch (GeneralSecurityException e) {
            Log.e(CertificateVerifier.class.getName(), "", e);
            return null;
        }
    }

    /**
     * Verifica se um dado certificado é auto assinado.
     *
     * @param cert O certificado a ser verificado.
     * @return true, se o certificado for auto assinado, ou false, caso contrário.
     */
    public static boolean isSelfSigned(X509Certificate cert)
            throws CertificateException, NoSuchAlgorithmException,
            NoSuchProviderException {
        try {
            // Try to verify certificate signature with its own public key
            PublicKey key = cert.getPublicKey();
            // This succeeds only if the signature verifies with the certificate's own key. Any
            // GeneralSecurityException from verify means the certificate is not self-signed.
            cert.verify(key);
            return true;
        } catch (GeneralSecurityException sigEx) {
            return false;
        }
    }

    /**
     * Verifica se um dado certificado pode ser validado por uma das âncoras de confiabilidade informadas.
     *
     * @param cert              Certificado a validar.
     * @param trustedCerts      Certificados auto-assinados usados como âncoras.
     * @param intermediaryCerts Certificados intermediários disponíveis para montar a cadeia.
     * @return Uma estrutura que representa o resultado da verificação do certificado.
     */
    private static PKIXCertPathBuilderResult verifyCertificate(X509Certificate cert,
                                                               Set<X509Certificate> trustedCerts,
                                                               Set<X509Certificate> intermediaryCerts)
            throws GeneralSecurityException {
        // Create the selector that specifies the starting certificate
        X509CertSelector selector = new X509CertSelector();
        selector.setCertificate(cert);

        // Create the trust anchors (set of root CA certificates)
        Set<TrustAnchor> trustedCertificates = new HashSet<TrustAnchor>();
        for (X509Certificate trustedCert : trustedCerts) {
            trustedCertificates.add(new TrustAnchor(trustedCert, null));
        }

        // Configure the PKIX certificate builder algorithm parameters
        PKIXBuilderParameters pkixParams =
                new PKIXBuilderParameters(trustedCertificates, selector);

        // Disable CRL checks
        pkixParams.setRevocationEnabled(false);

        CollectionCertStoreParameters ccParams = new CollectionCertStoreParameters(intermediaryCerts);
        Provider providers[] = Security.getProviders();
        CertStore intermediates = CertStore.getInstance("Collection", ccParams, providers[0]);
        pkixParams.addCertStore(intermediates);
        // Build and verify the certification chain
        CertPathBuilder builder =
                CertPathBuilder.getInstance("PKIX", providers[0]);
        // build throws CertPathBuilderException when no path reaches an anchor, so this method
        // never returns null itself.
        return (PKIXCertPathBuilderResult) builder.build(pkixParams);
    }
}
