/*
 * generateCertificate builds an instance and fills it through regenerate, which replaces the
 * private key, the DER bytes and the expiry together, and only once all of them have been built.
 * toX509 wraps the DER bytes, and getPrivateKey serves the handshake within the package. clone
 * shares the present values, so a copy stays stable while the original regenerates.
 */
package fm.icelink;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The local certificate offered in a DTLS handshake: a self-signed X.509 certificate over a
 * fresh ECDSA P-256 key, as WebRTC peers use (RFC 8827 section 6.5). It is valid for 30 days
 * and counts as expiring on its last day; a generated certificate regenerates itself then.
 */
public class Certificate
{
    /**
     * Thirty days is 2,592,000,000 ms, more than an int holds (2,147,483,647), so 30L keeps the
     * arithmetic in long.
     */
    private static final long _lifetime = 30L * 24 * 3600 * 1000;
    /**
     * One day, 86,400,000 ms.
     */
    private static final long _expiringWindow = 24L * 3600 * 1000;

    private PrivateKey _privateKey;
    private byte[] _der;
    private Date _notAfter;

    private Certificate()
    {
    }

    public static Certificate generateCertificate()
    {
        Certificate certificate = new Certificate();
        certificate.regenerate();
        return certificate;
    }

    public boolean getIsExpiring()
    {
        // For example, 23 hours left is 82,800,000 ms, which is under the window, so this returns
        // true.
        return _notAfter.getTime() - System.currentTimeMillis() < _expiringWindow;
    }

    public boolean getAutoRegenerate() { return true; }

    /**
     * Replaces the key and the certificate with new ones.
     */
    public void regenerate()
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair keyPair = generator.generateKeyPair();
            long now = System.currentTimeMillis();
            X500Name name = new X500Name("CN=IceLink");
            Date notAfter = new Date(now + _lifetime);
            // Issuer and subject are the same name, and the certificate is signed with its own
            // key. The serial is the current time in milliseconds. Validity starts an hour back,
            // so a peer whose clock runs up to an hour behind still accepts it.
            byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 3600 * 1000), notAfter, name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())).getEncoded();
            // Assigned only after the build has succeeded, so a failure leaves the previous key
            // and certificate in place.
            _privateKey = keyPair.getPrivate();
            _der = der;
            _notAfter = notAfter;
        }
        catch (Exception ex)
        {
            // Checked exceptions from key generation and signing are wrapped, so callers need no
            // throws clause.
            throw new RuntimeException("Could not generate a DTLS certificate.", ex);
        }
    }

    PrivateKey getPrivateKey() { return _privateKey; }

    public X509Certificate toX509() { return new X509Certificate(_der); }

    /**
     * A copy that keeps the present key and certificate when this one regenerates.
     */
    @Override
    public Certificate clone()
    {
        Certificate certificate = new Certificate();
        certificate._privateKey = _privateKey;
        certificate._der = _der;
        certificate._notAfter = _notAfter;
        return certificate;
    }
}
