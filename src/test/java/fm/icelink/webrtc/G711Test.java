/*
 * Round-trips constant samples through the PCMU and PCMA codecs. Each codec is created through an
 * AudioRegistration, and the test checks the encoded byte and the decoded level in the middle of
 * one 20 ms frame.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fm.EmptyFunction;

import org.junit.Test;

public class G711Test
{
    /**
     * createCodec goes through the registration's callback, which returns the codec instance
     * passed in.
     */
    private static AudioCodec codec(String name, final AudioCodec codec)
    {
        AudioRegistration registration = new AudioRegistration();
        registration.setEncodingName(name);
        registration.setClockRate(8000);
        registration.setChannels(1);
        registration.setCreateCodecCallback(new EmptyFunction()
        {
            public Object invoke()
            {
                return codec;
            }
        });
        return registration.createCodec(CodecUsage.Encoder, null, null, null, null);
    }

    // 20 ms of 48 kHz stereo capture holding one constant sample
    private static AudioBuffer capture(short sample)
    {
        // 20 ms at 48000 Hz is 960 frames; times 2 channels times 2 bytes, that is 3840 bytes.
        byte[] data = new byte[3840];
        for (int i = 0; i < data.length; i += 2)
        {
            SoundUtility.writePcmShort(sample, data, i);
        }
        return new AudioBuffer(data, 0, data.length);
    }

    /**
     * Expected codes and levels worked out from G.711: mu-law adds the bias 132 and keeps a 3-bit
     * exponent and 4-bit mantissa, inverted; A-law keeps 13 bits, segment and mantissa, with the
     * even bits inverted.
     */
    private static void check(AudioCodec codec, short sample, int code, int level)
    {
        byte[][] frames = codec.encodeInternal(capture(sample));
        assertEquals(1, frames.length);
        // 20 ms at 8 kHz mono is 160 samples of one byte each, so the encoder turns the 48 kHz
        // stereo capture into a single 160-byte frame.
        assertEquals(160, frames[0].length);
        // Byte 80 is taken from the middle of the frame, away from both ends.
        assertEquals((byte)code, frames[0][80]);
        AudioBuffer decoded = codec.decodeInternal(frames[0]);
        assertEquals(320, decoded.getLength());
        // 320 decoded bytes are 160 16-bit samples; byte offset 160 is sample 80.
        assertEquals(level, SoundUtility.readPcmShort(decoded.getData(), 160));
    }

    @Test
    public void pcmuRoundTrip()
    {
        AudioCodec pcmu = codec("PCMU", new PcmuCodec());
        check(pcmu, (short)0, 0xFF, 0);
        // Tracing mu-law: 1000 + 132 = 1132. Its top set bit is bit 10, so the exponent is 3 and
        // the mantissa is (1132 >> 6) & 15 = 1. Inverting 0x31 gives 0xCE. Decoding gives ((1 <<
        // 3) + 132) << 3 - 132 = 988.
        check(pcmu, (short)1000, 0xCE, 988);
        check(pcmu, (short)-1000, 0x4E, -988);
        check(pcmu, (short)32767, 0x80, 32124);
        check(pcmu, (short)-32768, 0x00, -32124);
        // packetize places the encoded bytes in the payload unchanged.
        assertArrayEquals(new byte[] { (byte)0xFF, (byte)0xCE }, pcmu.packetize(new byte[] { (byte)0xFF, (byte)0xCE })[0].getPayload());
    }

    @Test
    public void pcmaRoundTrip()
    {
        AudioCodec pcma = codec("PCMA", new PcmaCodec());
        // In A-law, zero decodes to 8, the midpoint of the lowest step, rather than to 0.
        check(pcma, (short)0, 0xD5, 8);
        check(pcma, (short)1000, 0xFA, 1008);
        check(pcma, (short)-1000, 0x7A, -1008);
        check(pcma, (short)32767, 0xAA, 32256);
        check(pcma, (short)-32768, 0x2A, -32256);
    }
}
