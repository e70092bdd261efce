/*
 * Holds the state that both handshake sides share and connects two threads of control to
 * BouncyCastle. receive queues incoming datagrams, and the DatagramTransport that the subclass's
 * handshake runs on drains them; outgoing datagrams are copied and passed to the send action. open
 * runs handshake on the caller's thread, then starts a daemon reader thread that hands decrypted
 * application data to the current callback until close. Callers set the profiles before open, keep
 * feeding receive while open blocks, and read the profile and keying material only after open
 * returns true.
 */
package fm.icelink;

import fm.Log;
import fm.SingleAction;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.DatagramTransport;
import org.bouncycastle.tls.ExporterLabel;
import org.bouncycastle.tls.HashAlgorithm;
import org.bouncycastle.tls.SignatureAlgorithm;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

/**
 * What DTLSClient and DTLSServer share. BouncyCastle runs the DTLS 1.0/1.2 handshake over a
 * datagram transport whose outgoing datagrams go to the send action given to open and whose
 * incoming ones are those given to receive. The peer's certificate must match the a=fingerprint
 * of its SDP (RFC 5763 section 5), the use_srtp extension picks the SRTP protection profile and
 * the keying material is exported as RFC 5764 section 4.2 says. After the handshake the
 * association carries application data, which is how SCTP travels (RFC 8261).
 */
abstract class DTLSPeer
{
    /**
     * The largest datagram reported to BouncyCastle as the send limit; the library sizes its
     * records and handshake fragments to fit it.
     */
    private static final int _datagramLimit = 1472;

    protected final BcTlsCrypto _crypto = new BcTlsCrypto(new SecureRandom());
    private Certificate _localCertificate;
    private String _remoteFingerprintAlgorithm;
    private String _remoteFingerprint;
    /**
     * Empty by default, which makes the client omit use_srtp and the server select nothing.
     */
    protected int[] _supportedProfiles = new int[0];
    /**
     * 0 stands for no profile chosen; DTLSServer tests for exactly that before adding use_srtp.
     */
    protected int _selectedProfile;
    /**
     * Null until the handshake completes, then 60 bytes.
     */
    private byte[] _keyingMaterial;
    private SingleAction<byte[]> _send;
    private SingleAction<byte[]> _onApplicationData;
    /**
     * Datagrams given to receive wait here until the transport polls them; the queue has no bound.
     */
    private final LinkedBlockingQueue<byte[]> _received = new LinkedBlockingQueue<byte[]>();
    /**
     * volatile because close runs on a caller's thread while the handshake and the reader thread
     * test it.
     */
    private volatile boolean _closed;
    private DTLSTransport _transport;

    protected final DatagramTransport _datagramTransport = new DatagramTransport()
    {
        public int getReceiveLimit() { return 65536; }

        public int getSendLimit() { return _datagramLimit; }

        // Waits at most waitMillis for a queued datagram. Returning -1 tells BouncyCastle that
        // nothing arrived in time, so it can retransmit or keep waiting.
        public int receive(byte[] buf, int off, int len, int waitMillis) throws IOException
        {
            byte[] data;
            try
            {
                data = _received.poll(waitMillis, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException ex)
            {
                throw new IOException(ex);
            }
            // Tested after the poll because close queues an empty array to wake a blocked poll.
            // The poll then returns and this throws, ending the handshake or the reader loop
            // instead of passing the empty datagram on.
            if (_closed)
            {
                throw new IOException("DTLS closed.");
            }
            if (data == null)
            {
                return -1;
            }
            // A datagram longer than len is cut to len bytes, and the rest is dropped.
            int length = Math.min(len, data.length);
            System.arraycopy(data, 0, buf, off, length);
            return length;
        }

        public void send(byte[] buf, int off, int len)
        {
            // Copies the slice into its own array of exactly len bytes, so the send action gets a
            // whole array it can keep whatever later happens to buf.
            byte[] data = new byte[len];
            System.arraycopy(buf, off, data, 0, len);
            _send.invoke(data);
        }

        public void close()
        {
            _closed = true;
        }
    };

    protected DTLSPeer(Certificate localCertificate, String remoteFingerprintAlgorithm, String remoteFingerprint)
    {
        _localCertificate = localCertificate;
        _remoteFingerprintAlgorithm = remoteFingerprintAlgorithm;
        _remoteFingerprint = remoteFingerprint;
    }

    /**
     * Runs the handshake of this side and returns the protected transport.
     */
    protected abstract DTLSTransport handshake() throws IOException;

    public void setSupportedSrtpProtectionProfiles(int[] profiles)
    {
        _supportedProfiles = profiles;
    }

    /**
     * Blocks until the handshake has completed (true) or failed (false). Every outgoing datagram
     * goes to send; afterwards a thread reads the application data.
     */
    public boolean open(SingleAction<byte[]> send)
    {
        // Set before the handshake, because the first outgoing flight is sent from inside
        // handshake().
        _send = send;
        try
        {
            // Blocks this thread for the whole handshake. Any failure, including a fingerprint
            // mismatch or a close during the handshake, is logged and gives false, and no reader
            // thread starts.
            _transport = handshake();
        }
        catch (Exception ex)
        {
            Log.warn("DTLS handshake failed.", ex);
            return false;
        }
        Thread reader = new Thread(new Runnable()
        {
            public void run()
            {
                byte[] buffer = new byte[65536];
                while (!_closed)
                {
                    try
                    {
                        // The 100 ms wait bounds how long the loop takes to notice _closed after
                        // close.
                        int length = _transport.receive(buffer, 0, buffer.length, 100);
                        // Read once into a local, so a concurrent setOnApplicationData(null)
                        // cannot slip in between the null test and the call. Data arriving while
                        // no callback is set is dropped.
                        SingleAction<byte[]> onApplicationData = _onApplicationData;
                        if (length >= 0 && onApplicationData != null)
                        {
                            // Copies the data out because buffer is reused for the next record.
                            byte[] data = new byte[length];
                            System.arraycopy(buffer, 0, data, 0, length);
                            onApplicationData.invoke(data);
                        }
                    }
                    catch (IOException ex)
                    {
                        // An exception after close is expected, because closing makes the
                        // transport throw, so it is logged only when the association ended on its
                        // own. Either way the thread exits.
                        if (!_closed)
                        {
                            Log.warn("DTLS association ended.", ex);
                        }
                        return;
                    }
                }
            }
        }, "DTLS receive");
        // Daemon, so a reader that is still waiting never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    /**
     * Feeds one received datagram (one or more DTLS records).
     */
    public void receive(byte[] data)
    {
        // Never blocks, and may be called before open; datagrams queued early are read once the
        // handshake starts polling.
        _received.add(data);
    }

    /**
     * Sends application data over the completed association.
     */
    public void send(byte[] data) throws IOException
    {
        // Valid only after open has returned true; before that _transport is null.
        _transport.send(data, 0, data.length);
    }

    /**
     * Where received application data goes.
     */
    public void setOnApplicationData(SingleAction<byte[]> value)
    {
        // The reader thread reads this field for each record it delivers.
        _onApplicationData = value;
    }

    public int getSelectedSrtpProtectionProfile() { return _selectedProfile; }

    /**
     * Client key (16), server key (16), client salt (14) and server salt (14).
     */
    public byte[] getKeyingMaterial() { return _keyingMaterial; }

    public void close()
    {
        // The close alert goes out only when a handshake produced a transport and the peer was not
        // closed yet, so a second close only queues another wake-up.
        if (_transport != null && !_closed)
        {
            try
            {
                _transport.close();
            }
            catch (IOException ex)
            {
                Log.debug("Could not send the DTLS close alert.", ex);
            }
        }
        _closed = true;
        // Wakes a poll blocked in the datagram transport; see the _closed test there.
        _received.add(new byte[0]);
    }

    protected void handshakeComplete(TlsContext context)
    {
        // Exports with the dtls_srtp label and no context value: 2 * (16 + 14) = 60 bytes, two
        // 16-byte master keys followed by two 14-byte master salts.
        _keyingMaterial = context.exportKeyingMaterial(ExporterLabel.dtls_srtp, null, 2 * (16 + 14));
    }

    /**
     * Throws a bad_certificate alert unless the peer's end-entity certificate has the expected
     * fingerprint.
     */
    protected void checkFingerprint(org.bouncycastle.tls.Certificate chain) throws IOException
    {
        // Any missing piece fails the check: no chain, an empty chain, or no expected fingerprint
        // or algorithm. Only the first certificate of the chain is compared, and case is ignored,
        // so AB:CD matches ab:cd.
        if (chain == null || chain.isEmpty() || _remoteFingerprint == null || _remoteFingerprintAlgorithm == null
            || !new X509Certificate(chain.getCertificateAt(0).getEncoded()).getFingerprintString(_remoteFingerprintAlgorithm).equalsIgnoreCase(_remoteFingerprint))
        {
            throw new TlsFatalAlert(AlertDescription.bad_certificate, "The DTLS certificate does not match the remote fingerprint.");
        }
    }

    protected TlsCredentialedSigner getLocalCredentials(TlsContext context) throws IOException
    {
        // Builds a one-certificate chain from the local certificate's X.509 bytes and pairs it
        // with the certificate's private key.
        X509Certificate x509 = _localCertificate.toX509();
        // For DTLS 1.2 the signature algorithm is fixed to ECDSA with SHA-256, which needs an EC
        // private key; for DTLS 1.0, which negotiates no signature algorithm, null is passed.
        return new BcDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), _crypto,
            PrivateKeyFactory.createKey(_localCertificate.getPrivateKey().getEncoded()),
            new org.bouncycastle.tls.Certificate(new TlsCertificate[] { _crypto.createCertificate(x509.getBytes()) }),
            TlsUtils.isTLSv12(context) ? SignatureAndHashAlgorithm.getInstance(HashAlgorithm.sha256, SignatureAlgorithm.ecdsa) : null);
    }
}
