/*
 * Parses SDP and writes it back. A full offer must round-trip to the identical text, and its typed
 * attributes are read through the attribute class and position in each list. An offer built in
 * code is edited after its parts are added and must serialize and reparse identically. Malformed
 * SDP and candidate lines must throw IllegalArgumentException.
 */
package fm.icelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SDPMessageTest
{
    // An offer in the style of the RFC 8829 section 7 examples: audio with SDES and candidates,
    // video with feedback and bandwidth, and an SCTP data section.
    private static final String OFFER = String.join("\r\n",
        "v=0",
        "o=- 4962303333179871722 1 IN IP4 0.0.0.0",
        "s=-",
        "t=0 0",
        "a=ice-options:trickle ice2",
        "a=group:BUNDLE a1 v1 d1",
        "a=ice-ufrag:ETEn",
        "a=ice-pwd:OtSK0WpNtpUjkY4+86js7ZQl",
        "m=audio 56500 UDP/TLS/RTP/SAVPF 96 0 97",
        "c=IN IP4 192.0.2.1",
        "a=mid:a1",
        "a=sendrecv",
        "a=rtpmap:96 opus/48000/2",
        "a=rtpmap:0 PCMU/8000",
        "a=rtpmap:97 telephone-event/8000",
        "a=fmtp:97 0-15",
        "a=fingerprint:sha-256 19:E2:1C:3B:4B:9F:81:E6:B8:5C:F4:A5:A8:D8:73:04:BB:05:2F:70:9F:04:A9:0E:05:E9:26:33:E8:70:88:A2",
        "a=setup:actpass",
        "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:PS1uQCVeeCFCanVmcjkpPywjNWhcYD0mXXtxaVBR",
        "a=rtcp:56501 IN IP4 192.0.2.1",
        "a=rtcp-mux",
        "a=candidate:3348148302 1 udp 2113937151 192.0.2.1 56500 typ host",
        "a=candidate:3348148302 2 UDP 2113937150 192.0.2.1 56501 typ host generation 0",
        "a=candidate:2981402014 1 udp 1694498815 198.51.100.1 49203 typ srflx raddr 192.0.2.1 rport 56500",
        "a=end-of-candidates",
        "m=video 0 UDP/TLS/RTP/SAVPF 100 101",
        "i=camera",
        "c=IN IP6 2001:db8::1",
        "b=AS:500",
        "a=mid:v1",
        "a=recvonly",
        "a=rtpmap:100 VP8/90000",
        "a=rtpmap:101 rtx/90000",
        "a=fmtp:101 apt=100",
        "a=rtcp-fb:100 nack pli",
        "m=application 9 UDP/DTLS/SCTP webrtc-datachannel",
        "c=IN IP4 0.0.0.0",
        "a=mid:d1",
        "a=ice-ufrag:7sFv",
        "a=ice-pwd:dOTZKZNVlO9RSGsEGM63JXT2",
        "a=setup:active",
        "a=sctp-port:5000",
        "a=max-message-size:262144",
        "");

    @Test
    public void offerRoundTrip()
    {
        SDPMessage message = SDPMessage.parse(OFFER);
        // Exact equality means attribute order, case and every line must survive parsing
        // unchanged.
        assertEquals(OFFER, message.toString());

        // Session attributes count only a= lines: ice-options, group, then ice-ufrag at index 2.
        assertEquals("ETEn", ((SDPIceUfragAttribute)message.getSessionAttributes()[2]).getUfrag());
        SDPMediaDescription[] media = message.getMediaDescriptions();
        assertEquals(3, media.length);
        assertTrue(media[0].getMedia() instanceof SDPRtpAvpMedia);
        // The UDP/TLS/RTP/SAVPF protocol maps to the Extended mode.
        assertEquals(RtpMode.Extended, SDPRtpAvpMedia.toRtpMode(media[0].getMedia().getTransportProtocol()));
        assertEquals("96 0 97", media[0].getMedia().getFormatDescription());
        SDPAttribute[] audio = media[0].getMediaAttributes();
        // Media attribute indexes count only a= lines, so c= is skipped: mid 0, sendrecv 1, the
        // three rtpmaps 2 to 4, fmtp 5, fingerprint 6, setup 7, crypto 8, rtcp 9, rtcp-mux 10,
        // candidates 11 to 13.
        SDPRtpMapAttribute opus = (SDPRtpMapAttribute)audio[2];
        assertEquals(96, opus.getPayloadType());
        assertEquals(48000, opus.getClockRate());
        assertEquals("2", opus.getEncodingParameters());
        SDPCryptoAttribute crypto = (SDPCryptoAttribute)audio[8];
        assertEquals(EncryptionMode.Default, SDPCryptoSuite.getEncryptionMode(crypto.getCryptoSuite()));
        // The inline value is split into a 16-byte key and a 14-byte salt.
        assertEquals(16, crypto.getKey().length);
        assertEquals(14, crypto.getSalt().length);
        SDPCandidateAttribute srflx = (SDPCandidateAttribute)audio[13];
        assertEquals("198.51.100.1", srflx.getConnectionAddress());
        assertEquals(1694498815L, srflx.getPriority());
        assertEquals("srflx", srflx.getCandidateType());
        assertEquals(56500, srflx.getRelatedPort());
        // The second candidate's protocol is kept in the case it was written in, which the exact
        // round trip depends on.
        assertEquals("UDP", ((SDPCandidateAttribute)audio[12]).getProtocol());
        assertTrue(audio[6] instanceof SDPFingerprintAttribute && audio[10] instanceof SDPRtcpMuxAttribute);
        // i=, c= and b= are not attributes, so recvonly follows mid at index 1.
        assertTrue(media[1].getMediaAttributes()[1] instanceof SDPReceiveOnlyAttribute);

        assertTrue(media[2].getMedia() instanceof SDPSctpMedia);
        assertEquals("webrtc-datachannel", media[2].getMedia().getFormatDescription());
        SDPAttribute[] data = media[2].getMediaAttributes();
        // Data section attributes: mid 0, ice-ufrag 1, ice-pwd 2, setup 3, sctp-port 4,
        // max-message-size 5.
        assertEquals(SDPSetup.getActive(), ((SDPSetupAttribute)data[3]).getSetup());
        assertEquals(5000, ((SDPSctpPortAttribute)data[4]).getPort());
        assertEquals(262144L, ((SDPSctpMaxMessageSizeAttribute)data[5]).getMaxMessageSize());
    }

    @Test
    public void builtOfferRoundTrip()
    {
        // Built the way ICEAgent and ICEMediaStream build an offer, then edited the way
        // ICEAgent.gatheredCandidatesEarly and webrtc.VideoStream edit it.
        SDPMessage message = new SDPMessage(new SDPOrigin("127.0.0.1"), "IceLink");
        // The port is 1 at first and the candidate address comes only later; the edits after
        // addMediaDescription must show in the output, so the message keeps the same description
        // and attribute objects.
        SDPMediaDescription video = new SDPMediaDescription(new SDPRtpAvpMedia(SDPMediaType.getVideo(), 1, SDPRtpAvpMedia.fromRtpMode(RtpMode.Extended, true), new int[] { 100 }));
        SDPRtcpAttribute rtcp = new SDPRtcpAttribute(1, "0.0.0.0");
        video.addMediaAttribute(rtcp);
        video.setConnectionData(new SDPConnectionData("0.0.0.0"));
        video.addMediaAttribute(new SDPIceUfragAttribute(SDPIceUfragAttribute.generateUfrag()));
        video.addMediaAttribute(new SDPIcePasswordAttribute(SDPIcePasswordAttribute.generatePassword("u")));
        byte[] key = new byte[16];
        byte[] salt = new byte[14];
        salt[13] = 7;
        // setKeySalt returns the attribute, so it is added in the same expression.
        video.addMediaAttribute(new SDPCryptoAttribute(1, SDPCryptoSuite.getCryptoSuite(EncryptionMode.NullWeak)).setKeySalt(key, salt));
        video.addMediaAttribute(new SDPRtpMapAttribute(100, "VP8", 90000, null));
        video.addMediaAttribute(new SDPCandidateAttribute("f1", 1, 2130706431L, "10.0.0.2", 4000, "host", null, 0));
        message.addMediaDescription(video);
        video.getMedia().setTransportPort(4000);
        video.getConnectionData().update("10.0.0.2");
        rtcp.update(4001, "10.0.0.2");
        video.addMediaAttribute(new SDPRtcpFeedbackAttribute(100, "nack", "pli"));

        String text = message.toString();
        // The rtcp attribute comes right after c= because it was added first, and it carries the
        // values from update, not those from construction.
        assertTrue(text, text.contains("\r\nm=video 4000 RTP/SAVPF 100\r\nc=IN IP4 10.0.0.2\r\na=rtcp:4001 IN IP4 10.0.0.2\r\n"));
        // The name given to SDPMessage becomes the s= line.
        assertTrue(text, text.contains("\r\ns=IceLink\r\nt=0 0\r\n"));
        // Attributes keep the order they were added in, so rtcp-fb, added last, follows the
        // candidate.
        assertTrue(text, text.contains("\r\na=rtpmap:100 VP8/90000\r\na=candidate:f1 1 udp 2130706431 10.0.0.2 4000 typ host\r\na=rtcp-fb:100 nack pli\r\n"));
        SDPMessage parsed = SDPMessage.parse(text);
        assertEquals(text, parsed.toString());
        // Index 3 after rtcp, ice-ufrag and ice-pwd.
        SDPCryptoAttribute crypto = (SDPCryptoAttribute)parsed.getMediaDescriptions()[0].getMediaAttributes()[3];
        assertEquals(EncryptionMode.NullWeak, SDPCryptoSuite.getEncryptionMode(crypto.getCryptoSuite()));
        assertArrayEquals(salt, crypto.getSalt());
        // A candidate as signalled on its own, through Candidate.getSdpCandidateAttribute.
        SDPCandidateAttribute relay = (SDPCandidateAttribute)SDPAttribute.parse("a=candidate:9 2 udp 16777215 203.0.113.5 3478 typ relay raddr 198.51.100.1 rport 40000");
        assertEquals(2, relay.getComponentId());
        assertEquals("198.51.100.1", relay.getRelatedAddress());
    }

    @Test
    public void badSdpThrows()
    {
        // In order: empty text, no v=, version 1, no o=, o= short of a field, a line without
        // type=, a non-numeric port, m= without formats, c= without an address, rtpmap without a
        // clock rate, a crypto key method other than inline, an inline key that is not base64, a
        // non-numeric sctp-port, and fingerprint without a value.
        String[] bad = {
            "",
            "o=- 1 1 IN IP4 0.0.0.0\r\ns=-\r\n",
            "v=1\r\no=- 1 1 IN IP4 0.0.0.0\r\n",
            "v=0\r\ns=-\r\nt=0 0\r\n",
            "v=0\r\no=- 1 IN IP4 0.0.0.0\r\n",
            "v=0\r\no=- 1 1 IN IP4 0.0.0.0\r\nbad line\r\n",
            "v=0\r\no=- 1 1 IN IP4 0.0.0.0\r\nm=audio nine RTP/AVP 0\r\n",
            "v=0\r\no=- 1 1 IN IP4 0.0.0.0\r\nm=audio 9 RTP/AVP\r\n",
            "v=0\r\no=- 1 1 IN IP4 0.0.0.0\r\nm=audio 9 RTP/AVP 0\r\nc=IN IP4\r\n",
            "v=0\r\no=- 1 1 IN IP4 0.0.0.0\r\nm=audio 9 RTP/AVP 0\r\na=rtpmap:0 PCMU\r\n",
            "v=0\r\no=- 1 1 IN IP4 0.0.0.0\r\nm=audio 9 RTP/AVP 0\r\na=crypto:1 AES_CM_128_HMAC_SHA1_80 uri:x\r\n",
            "v=0\r\no=- 1 1 IN IP4 0.0.0.0\r\nm=audio 9 RTP/AVP 0\r\na=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:!!\r\n",
            "v=0\r\no=- 1 1 IN IP4 0.0.0.0\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=sctp-port:x\r\n",
            "v=0\r\no=- 1 1 IN IP4 0.0.0.0\r\na=fingerprint:sha-256\r\n",
        };
        // Only IllegalArgumentException is caught; any other exception escapes and fails the test.
        for (String sdp : bad)
        {
            try
            {
                SDPMessage.parse(sdp);
                fail(sdp);
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
        // "type" in place of "typ", too few fields, and a non-numeric component id.
        String[] badCandidates = { "a=candidate:1 1 udp 1 10.0.0.1 5000 type host", "a=candidate:1 1 udp 1 10.0.0.1", "a=candidate:1 x udp 1 10.0.0.1 5000 typ host" };
        for (String candidate : badCandidates)
        {
            try
            {
                SDPAttribute.parse(candidate);
                fail(candidate);
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
    }
}
