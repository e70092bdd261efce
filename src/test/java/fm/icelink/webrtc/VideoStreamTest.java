package fm.icelink.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fm.SingleAction;
import fm.SingleFunction;
import fm.icelink.Candidate;
import fm.icelink.Conference;
import fm.icelink.LinkCandidateArgs;
import fm.icelink.LinkOfferAnswerArgs;
import fm.icelink.LinkUpArgs;
import fm.icelink.OfferAnswer;
import fm.icelink.RTPPacket;
import fm.icelink.VirtualAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Two Conferences on 127.0.0.1, each with a VideoStream of the registered formats (JPEG, RED,
 * ULPFEC); a's camera shows colour bars, b's screen records.
 */
public class VideoStreamTest
{
    /**
     * Kept so the teardown can unlink every conference and stop every stream made in a test.
     */
    private final List<Conference> conferences = new ArrayList<Conference>();
    private final List<LocalMediaStream> streams = new ArrayList<LocalMediaStream>();
    /**
     * Receives one event per side once a link is up, so a two-way link yields two entries.
     */
    private final BlockingQueue<Object> linksUp = new LinkedBlockingQueue<Object>();

    @After
    public void stop()
    {
        for (Conference conference : conferences)
        {
            conference.unlinkAll();
        }
        for (LocalMediaStream stream : streams)
        {
            stream.stop();
        }
    }

    private LocalMediaStream media(VideoCaptureProvider capture, final VideoRenderProvider render) throws Exception
    {
        // Filled by the asynchronous success callback; the caller blocks on it.
        final BlockingQueue<GetMediaSuccessArgs> started = new LinkedBlockingQueue<GetMediaSuccessArgs>();
        GetMediaArgs args = new GetMediaArgs(false, true);
        args.setVideoCaptureProvider(capture);
        // The factory hands back the given instance, so the test keeps hold of the screen it reads
        // frames from.
        args.setCreateVideoRenderProvider(new SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider>() { public VideoRenderProvider invoke(CreateVideoRenderProviderArgs e) { return render; } });
        args.setOnSuccess(new SingleAction<GetMediaSuccessArgs>() { public void invoke(GetMediaSuccessArgs e) { started.add(e); } });
        UserMedia.getMedia(args);
        // If no success arrives within five seconds, poll returns null and getLocalStream fails
        // the test with a NullPointerException.
        LocalMediaStream stream = started.poll(5, TimeUnit.SECONDS).getLocalStream();
        streams.add(stream);
        return stream;
    }

    private Conference conference(LocalMediaStream media)
    {
        VideoStream stream = new VideoStream(media);
        // FEC on from the first frame, whatever the loss
        stream.setPercentLossToTriggerFEC(0);
        Conference conference = new Conference(stream);
        conference.setVirtualAdapters(new VirtualAdapter[] { new VirtualAdapter("127.0.0.1") });
        // Every conference reports into the same shared queue.
        conference.addOnLinkUp(new SingleAction<LinkUpArgs>() { public void invoke(LinkUpArgs e) { linksUp.add(e); } });
        conferences.add(conference);
        return conference;
    }

    private static void signal(final Conference from, final String fromId, final Conference to)
    {
        // Offers, answers and candidates go through a JSON round trip as they would over real
        // signalling; fromId is the id the receiving side files them under.
        from.addOnLinkOfferAnswer(new SingleAction<LinkOfferAnswerArgs>() { public void invoke(LinkOfferAnswerArgs e) { to.receiveOfferAnswer(OfferAnswer.fromJson(OfferAnswer.toJson(e.getOfferAnswer())), fromId); } });
        from.addOnLinkCandidate(new SingleAction<LinkCandidateArgs>() { public void invoke(LinkCandidateArgs e) { to.receiveCandidate(Candidate.fromJson(Candidate.toJson(e.getCandidate())), fromId); } });
    }

    @Test
    public void jpegFramesReachTheOtherScreen() throws Exception
    {
        // Registered before any stream here is built, so both streams carry JPEG.
        VideoStream.registerJpegCodec();
        RecordingVideoRenderProvider screen = new RecordingVideoRenderProvider();
        Conference a = conference(media(new ColorBarVideoCaptureProvider(), new RecordingVideoRenderProvider()));
        Conference b = conference(media(new NullVideoCaptureProvider(), screen));
        // Signalling is wired both ways before linking, because b must send its answer and
        // candidates back to a.
        signal(a, "a", b);
        signal(b, "b", a);
        // a starts the link toward the id b's messages arrive under.
        a.link("b");
        // Both polls must return within 20 seconds each: one link-up per side.
        assertTrue(linksUp.poll(20, TimeUnit.SECONDS) != null && linksUp.poll(20, TimeUnit.SECONDS) != null);

        VideoBuffer frame = screen.getFrames().poll(10, TimeUnit.SECONDS);
        assertNotNull(frame);
        // every frame of the next second (15 a second) is complete, FEC packets in between
        Thread.sleep(1000);
        // At 15 frames a second about 15 arrive in a second; 12 leaves room for timing.
        assertTrue(screen.getFrames().size() >= 12);
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());
        // the middle of each bar, BGR, within JPEG's error
        int[][] bars = { { 0, 0, 255 }, { 0, 255, 0 }, { 255, 0, 0 }, { 255, 255, 255 } };
        byte[] data = frame.getPlane().getData();
        for (int bar = 0; bar < 4; bar++)
        {
            // Bytes of the pixel in the middle row and the middle of the bar, three bytes a pixel:
            // for bar 2, (120 * 320 + 2 * 80 + 40) * 3 = 115800 past the plane's index.
            int pixel = frame.getPlane().getIndex() + (120 * 320 + bar * 80 + 40) * 3;
            for (int c = 0; c < 3; c++)
            {
                // Masked to read the byte unsigned; each channel must be within 23 of the bar's
                // value.
                assertTrue(Math.abs((data[pixel + c] & 0xFF) - bars[bar][c]) < 24);
            }
        }
    }

    @Test
    public void aFrameAfterOneRebuiltFromFecIsComplete() throws Exception
    {
        // RED and ULPFEC around the media, which a RED codec passes through
        VideoCodec[] decoders = { new RedCodec(), new UlpFecCodec(), new RedCodec() };
        String[] names = { "red", "ulpfec", "media" };
        // Payload types follow names: 97 for red and 96 for ulpfec, which the producer's RED and
        // FEC packets below use.
        int[] payloadTypes = { 97, 96, 120 };
        for (int i = 0; i < 3; i++)
        {
            // 90000 is the standard RTP clock rate for video.
            decoders[i].initializeBase(CodecUsage.Decoder, null, null, null, null, names[i], 90000);
            decoders[i].setPayloadType(payloadTypes[i]);
        }
        VideoStream stream = new VideoStream(media(new NullVideoCaptureProvider(), new RecordingVideoRenderProvider()));
        // Packets reach this provider only through receive, so the test controls exactly what is
        // lost.
        RemoteVideoCaptureProvider capture = new RemoteVideoCaptureProvider(null, null, stream, 0, decoders, null, 0, 0);
        final List<Object> frames = new ArrayList<Object>();
        capture.addOnFrame(new SingleAction<VideoFrameCapturedArgs>() { public void invoke(VideoFrameCapturedArgs e) { frames.add(e); } });
        capture.start();

        // two frames of two packets, each followed by its FEC; the first frame's second packet is lost
        FecProducer producer = new FecProducer(new FecContext());
        FecProtectionParameters parameters = new FecProtectionParameters();
        parameters.setFecRate(255);
        // With one frame per FEC group, each frame's FEC packets become available as soon as that
        // frame's packets are in.
        parameters.setMaxFecFrames(1);
        producer.setFecParameters(parameters, 0);
        FrameGenerator generator = new FrameGenerator();
        for (int frame = 0; frame < 2; frame++)
        {
            generator.newFrame(2);
            for (int i = 0; i < 2; i++)
            {
                FecRtpPacket media = generator.nextPacket(i, 20);
                // The RTP fixed header is 12 bytes, so the payload length is the packet length
                // minus 12.
                producer.addRtpPacketAndGenerateFec(media.getData(), media.getLength() - 12, 12);
                FecRedPacket red = producer.buildRedPacket(media.getData(), media.getLength() - 12, 12, 97);
                // Frame 0's second packet is left out; it can only come back through that frame's
                // FEC.
                if (frame == 1 || i == 0)
                {
                    // The packet is copied to its exact length, since the producer's buffer may
                    // run longer.
                    capture.receive(RTPPacket.parseBytes(Arrays.copyOf(red.getData(), red.getLength())), 96);
                }
            }
            // Drains every FEC packet built for the frame just sent, each with a fresh sequence
            // number.
            while (producer.getFecAvailable())
            {
                FecRedPacket fec = producer.getFecPacket(97, 96, generator.nextSeqNum(), 12);
                capture.receive(RTPPacket.parseBytes(Arrays.copyOf(fec.getData(), fec.getLength())), 96);
            }
        }
        // Two frames: the first rebuilt from FEC, the second complete from its packets.
        assertEquals(2, frames.size());
    }
}
