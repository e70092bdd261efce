/*
 * Runs a DTLS client and server against each other in one process, with no network between them.
 * handshake starts both opens on two pool threads and gives each side the peer's receive as its
 * send callback, then returns the two results once both finish. Each test builds both sides from a
 * freshly generated certificate and the SHA-256 fingerprint string of the peer's certificate, and
 * sets their SRTP profile lists. The tests then check the open results, the profile both sides
 * chose and the keying material both exported.
 */
package fm.icelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fm.SingleAction;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DTLSTest
{
    /**
     * Opens both sides at once, each one's datagrams fed straight to the other; the results of
     * the client's and the server's open.
     */
    static boolean[] handshake(final DTLSClient client, final DTLSServer server) throws Exception
    {
        // Each open returns only its final result, so both must run at the same time; on a single
        // thread the first open would have no peer answering its datagrams.
        ExecutorService executor = Executors.newFixedThreadPool(2);
        try
        {
            // The send callback is the peer's receive, so every datagram is handed over on the
            // sending thread, in order and without loss.
            Future<Boolean> serverOpen = executor.submit(new Callable<Boolean>()
            {
                public Boolean call()
                {
                    return server.open(new SingleAction<byte[]>() { public void invoke(byte[] data) { client.receive(data); } });
                }
            });
            Future<Boolean> clientOpen = executor.submit(new Callable<Boolean>()
            {
                public Boolean call()
                {
                    return client.open(new SingleAction<byte[]>() { public void invoke(byte[] data) { server.receive(data); } });
                }
            });
            // The result is always client first, then server, whatever the submission order; each
            // get waits at most 30 seconds, so a stalled handshake ends in a TimeoutException
            // instead of hanging the test.
            return new boolean[] { clientOpen.get(30, TimeUnit.SECONDS), serverOpen.get(30, TimeUnit.SECONDS) };
        }
        finally
        {
            // shutdownNow interrupts a side still running after a timeout or a failure, so its
            // thread does not outlive the test.
            executor.shutdownNow();
        }
    }

    /**
     * Each side checks the other's certificate against the fingerprint it was given; both
     * agree on the first common SRTP profile of the client's list and export the same 60 bytes.
     */
    @Test
    public void handshakeExportsTheSameSrtpKeys() throws Exception
    {
        Certificate clientCertificate = Certificate.generateCertificate(), serverCertificate = Certificate.generateCertificate();
        // The client is given the fingerprint as generated and the server a lowercased copy, so
        // the handshake only succeeds if the fingerprint comparison ignores case.
        DTLSClient client = new DTLSClient(clientCertificate, "sha-256", serverCertificate.toX509().getSha256FingerprintString());
        DTLSServer server = new DTLSServer(serverCertificate, "sha-256", clientCertificate.toX509().getSha256FingerprintString().toLowerCase());
        // The two sides list the same two profiles in opposite orders; the assertions below expect
        // _32, the client's first choice, so the client's order decides.
        client.setSupportedSrtpProtectionProfiles(new int[] { SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_32(), SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_80() });
        server.setSupportedSrtpProtectionProfiles(new int[] { SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_80(), SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_32() });

        boolean[] opened = handshake(client, server);
        assertTrue(opened[0] && opened[1]);
        assertEquals(SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_32(), client.getSelectedSrtpProtectionProfile());
        assertEquals(SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_32(), server.getSelectedSrtpProtectionProfile());
        // 60 bytes equals two 16-byte keys plus two 14-byte salts, the sizes the Encryptor tests
        // use for SDES keys and salts.
        assertEquals(60, client.getKeyingMaterial().length);
        // Comparing the whole arrays shows that both ends derived the same material from one
        // handshake.
        assertArrayEquals(client.getKeyingMaterial(), server.getKeyingMaterial());
        client.close();
        server.close();
    }

    /**
     * A certificate other than the one the SDP fingerprint names fails the handshake, on
     * either side.
     */
    @Test
    public void wrongFingerprintFailsTheHandshake() throws Exception
    {
        Certificate clientCertificate = Certificate.generateCertificate(), serverCertificate = Certificate.generateCertificate();
        // Fingerprint of a third certificate that neither side uses, so it matches no peer.
        String other = Certificate.generateCertificate().toX509().getSha256FingerprintString();
        int[] profiles = new int[] { SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_80() };

        // First case: only the client expects the wrong certificate while the server's expectation
        // is right, yet both opens must return false, so the failure has to end the handshake on
        // the other side too.
        DTLSClient client = new DTLSClient(clientCertificate, "sha-256", other);
        DTLSServer server = new DTLSServer(serverCertificate, "sha-256", clientCertificate.toX509().getSha256FingerprintString());
        client.setSupportedSrtpProtectionProfiles(profiles);
        server.setSupportedSrtpProtectionProfiles(profiles);
        boolean[] opened = handshake(client, server);
        assertFalse(opened[0] || opened[1]);

        // Second case swaps which side gets the wrong fingerprint; fresh objects are built because
        // the first pair has already been used for a handshake.
        client = new DTLSClient(clientCertificate, "sha-256", serverCertificate.toX509().getSha256FingerprintString());
        server = new DTLSServer(serverCertificate, "sha-256", other);
        client.setSupportedSrtpProtectionProfiles(profiles);
        server.setSupportedSrtpProtectionProfiles(profiles);
        opened = handshake(client, server);
        assertFalse(opened[0] || opened[1]);
    }
}
