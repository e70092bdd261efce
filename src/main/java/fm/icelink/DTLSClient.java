/*
 * Drives the client half of the handshake through BouncyCastle. handshake builds an anonymous
 * DefaultTlsClient that shares the crypto, profile fields and datagram transport of DTLSPeer, and
 * DTLSClientProtocol.connect runs it to completion. Along the way the client puts its profiles
 * into use_srtp, checks the server's answer, verifies the server certificate against the expected
 * fingerprint, offers its own certificate, and exports the keying material once the handshake
 * ends. The returned DTLSTransport is what DTLSPeer.open keeps for application data.
 */
package fm.icelink;

import java.io.IOException;
import java.util.Hashtable;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DTLSClientProtocol;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsExtensionsUtils;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsSRTPUtils;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.UseSRTPData;

/**
 * The DTLS client side of a DTLS-SRTP key exchange (RFC 5764): it offers the supported SRTP
 * protection profiles, if any, and takes the one the server selects.
 */
class DTLSClient extends DTLSPeer
{
    public DTLSClient(Certificate localCertificate, String remoteFingerprintAlgorithm, String remoteFingerprint)
    {
        super(localCertificate, remoteFingerprintAlgorithm, remoteFingerprint);
    }

    @Override
    protected DTLSTransport handshake() throws IOException
    {
        // connect blocks until the handshake finishes or fails. It reads datagrams only through
        // _datagramTransport, so another thread must keep feeding DTLSPeer.receive in the
        // meantime.
        return new DTLSClientProtocol().connect(new DefaultTlsClient(_crypto)
        {
            @Override
            protected ProtocolVersion[] getSupportedVersions()
            {
                // Allows DTLS 1.2 and every version down to 1.0, so an older server can still
                // complete the handshake.
                return ProtocolVersion.DTLSv12.downTo(ProtocolVersion.DTLSv10);
            }

            @Override
            public Hashtable getClientExtensions() throws IOException
            {
                Hashtable extensions = TlsExtensionsUtils.ensureExtensionsInitialised(super.getClientExtensions());
                // With no profiles set, use_srtp is left out entirely, so the server has nothing
                // to pick and _selectedProfile stays 0.
                if (_supportedProfiles.length > 0)
                {
                    // The MKI is empty, so protected packets carry no master key identifier.
                    TlsSRTPUtils.addUseSRTPExtension(extensions, new UseSRTPData(_supportedProfiles, TlsUtils.EMPTY_BYTES));
                }
                return extensions;
            }

            @Override
            public void processServerExtensions(Hashtable serverExtensions) throws IOException
            {
                super.processServerExtensions(serverExtensions);
                UseSRTPData data = TlsSRTPUtils.getUseSRTPExtension(serverExtensions);
                if (data != null)
                {
                    int[] profiles = data.getProtectionProfiles();
                    // The server must name exactly one of the offered profiles. A list of two, an
                    // empty list or a profile not offered here aborts the handshake with
                    // illegal_parameter.
                    if (profiles.length != 1 || !contains(_supportedProfiles, profiles[0]))
                    {
                        throw new TlsFatalAlert(AlertDescription.illegal_parameter);
                    }
                    // Reached only with a valid answer. When the server sends no use_srtp, the
                    // field keeps its earlier value, which is 0 by default.
                    _selectedProfile = profiles[0];
                }
            }

            public TlsAuthentication getAuthentication()
            {
                return new TlsAuthentication()
                {
                    public void notifyServerCertificate(TlsServerCertificate serverCertificate) throws IOException
                    {
                        // A certificate whose fingerprint differs from the one given to the
                        // constructor makes checkFingerprint throw, which ends the handshake.
                        checkFingerprint(serverCertificate.getCertificate());
                    }

                    public TlsCredentials getClientCredentials(CertificateRequest certificateRequest) throws IOException
                    {
                        // The local certificate and key are returned whatever the server's request
                        // lists.
                        return getLocalCredentials(context);
                    }
                };
            }

            @Override
            public void notifyHandshakeComplete() throws IOException
            {
                super.notifyHandshakeComplete();
                // Calls super first, then exports the keying material while context still holds
                // the negotiated secrets.
                handshakeComplete(context);
            }
        }, _datagramTransport);
    }

    /**
     * A linear scan, shared with DTLSServer; it is always false for an empty array.
     */
    static boolean contains(int[] values, int value)
    {
        for (int v : values)
        {
            if (v == value)
            {
                return true;
            }
        }
        return false;
    }
}
