/*
 * Drives the server half of the handshake. handshake builds an anonymous DefaultTlsServer, and
 * DTLSServerProtocol.accept runs it over the shared datagram transport, blocking until the
 * handshake is done. The server limits versions and cipher suites, reads the client's use_srtp
 * list into _selectedProfile and echoes that choice in its own extensions, and signs with the
 * local credentials. It also demands a client certificate, checks it against the expected
 * fingerprint, and exports the keying material into DTLSPeer when the handshake ends.
 */
package fm.icelink;

import java.io.IOException;
import java.util.Hashtable;

import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.ClientCertificateType;
import org.bouncycastle.tls.DTLSServerProtocol;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsSRTPUtils;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.UseSRTPData;

/**
 * The DTLS server side of a DTLS-SRTP key exchange (RFC 5764): it signs with the ECDSA key of
 * its certificate (ECDHE_ECDSA suites, GCM for DTLS 1.2 and CBC for 1.0), asks for the client's
 * certificate and selects the first SRTP protection profile of the client's list that it
 * supports.
 */
class DTLSServer extends DTLSPeer
{
    public DTLSServer(fm.icelink.Certificate localCertificate, String remoteFingerprintAlgorithm, String remoteFingerprint)
    {
        super(localCertificate, remoteFingerprintAlgorithm, remoteFingerprint);
    }

    @Override
    protected DTLSTransport handshake() throws IOException
    {
        return new DTLSServerProtocol().accept(new DefaultTlsServer(_crypto)
        {
            @Override
            protected ProtocolVersion[] getSupportedVersions()
            {
                // Same version range as the client: DTLS 1.2 down to 1.0.
                return ProtocolVersion.DTLSv12.downTo(ProtocolVersion.DTLSv10);
            }

            @Override
            protected int[] getSupportedCipherSuites()
            {
                // Keeps only those listed suites that the crypto provider supports. All of them
                // use ECDHE with ECDSA signatures, so the local certificate needs an EC key.
                return TlsUtils.getSupportedCipherSuites(getCrypto(), new int[] { CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA });
            }

            @Override
            public void processClientExtensions(Hashtable clientExtensions) throws IOException
            {
                super.processClientExtensions(clientExtensions);
                UseSRTPData data = TlsSRTPUtils.getUseSRTPExtension(clientExtensions);
                if (data != null)
                {
                    // Walks the client's list in its own order and takes the first entry found in
                    // _supportedProfiles, so the client's preference wins: offered [A, B] with
                    // local support for [B, A] selects A.
                    for (int profile : data.getProtectionProfiles())
                    {
                        if (DTLSClient.contains(_supportedProfiles, profile))
                        {
                            _selectedProfile = profile;
                            break;
                        }
                    }
                }
            }

            @Override
            public Hashtable getServerExtensions() throws IOException
            {
                Hashtable extensions = super.getServerExtensions();
                // Zero means no common profile, or no use_srtp from the client. The reply then
                // carries no use_srtp, though handshakeComplete still exports keying material.
                if (_selectedProfile != 0)
                {
                    // Exactly one profile with an empty MKI, which is the form DTLSClient accepts.
                    TlsSRTPUtils.addUseSRTPExtension(extensions, new UseSRTPData(new int[] { _selectedProfile }, TlsUtils.EMPTY_BYTES));
                }
                return extensions;
            }

            @Override
            protected TlsCredentialedSigner getECDSASignerCredentials() throws IOException
            {
                // The ECDSA suites ask for this signer, which is built from the local certificate
                // for this handshake's context.
                return getLocalCredentials(context);
            }

            @Override
            public CertificateRequest getCertificateRequest()
            {
                // Asks for an ECDSA-signing certificate; signature algorithms are listed only for
                // DTLS 1.2.
                return new CertificateRequest(new short[] { ClientCertificateType.ecdsa_sign },
                    TlsUtils.isTLSv12(context) ? TlsUtils.getDefaultSupportedSignatureAlgorithms(context) : null, null);
            }

            @Override
            public void notifyClientCertificate(Certificate clientCertificate) throws IOException
            {
                // An empty chain or a fingerprint mismatch makes checkFingerprint throw
                // bad_certificate, which ends the handshake.
                checkFingerprint(clientCertificate);
            }

            @Override
            public void notifyHandshakeComplete() throws IOException
            {
                super.notifyHandshakeComplete();
                // Same order as the client: super first, then the export while context still holds
                // the negotiated secrets.
                handshakeComplete(context);
            }
        }, _datagramTransport);
    }
}
