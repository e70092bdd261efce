package fm.icelink.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fm.SingleAction;
import fm.SingleFunction;
import fm.icelink.Candidate;
import fm.icelink.Conference;
import fm.icelink.LinkCandidateArgs;
import fm.icelink.LinkOfferAnswerArgs;
import fm.icelink.LinkUpArgs;
import fm.icelink.OfferAnswer;
import fm.icelink.StreamFormat;
import fm.icelink.VirtualAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Two Conferences on 127.0.0.1, each with an AudioStream; a's microphone is a tone, b's speaker a
 * recorder.
 */
public class AudioStreamTest
{
    private final List<Conference> conferences = new ArrayList<Conference>();
    private final List<LocalMediaStream> streams = new ArrayList<LocalMediaStream>();
    /**
     * Both conferences add to this one queue, so two entries mean that both ends of the link are
     * up.
     */
    private final BlockingQueue<Object> linksUp = new LinkedBlockingQueue<Object>();

    @After
    public void stop()
    {
        // Runs after every test, even a failed one, for each conference and stream the test
        // created.
        for (Conference conference : conferences)
        {
            conference.unlinkAll();
        }
        for (LocalMediaStream stream : streams)
        {
            stream.stop();
        }
    }

    private LocalMediaStream media(AudioCaptureProvider capture, final AudioRenderProvider render) throws Exception
    {
        final BlockingQueue<GetMediaSuccessArgs> started = new LinkedBlockingQueue<GetMediaSuccessArgs>();
        GetMediaArgs args = new GetMediaArgs(true, false);
        args.setAudioCaptureProvider(capture);
        // Every render request gets the same provider, so the stream plays into the recorder that
        // was passed in.
        args.setCreateAudioRenderProvider(new SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider>() { public AudioRenderProvider invoke(CreateAudioRenderProviderArgs e) { return render; } });
        args.setOnSuccess(new SingleAction<GetMediaSuccessArgs>() { public void invoke(GetMediaSuccessArgs e) { started.add(e); } });
        UserMedia.getMedia(args);
        // If getMedia does not succeed within 5 s, poll returns null and the test ends with a
        // NullPointerException here.
        LocalMediaStream stream = started.poll(5, TimeUnit.SECONDS).getLocalStream();
        streams.add(stream);
        return stream;
    }

    private Conference conference(LocalMediaStream media, StreamFormat format)
    {
        Conference conference = new Conference(new AudioStream(media, true, new StreamFormat[] { format }));
        conference.setVirtualAdapters(new VirtualAdapter[] { new VirtualAdapter("127.0.0.1") });
        conference.addOnLinkUp(new SingleAction<LinkUpArgs>() { public void invoke(LinkUpArgs e) { linksUp.add(e); } });
        conferences.add(conference);
        return conference;
    }

    private static void signal(final Conference from, final String fromId, final Conference to)
    {
        // Each offer or answer is turned into JSON and parsed back before it is delivered, so the
        // peer only sees what survives that conversion. fromId tells the receiver who sent it.
        from.addOnLinkOfferAnswer(new SingleAction<LinkOfferAnswerArgs>() { public void invoke(LinkOfferAnswerArgs e) { to.receiveOfferAnswer(OfferAnswer.fromJson(OfferAnswer.toJson(e.getOfferAnswer())), fromId); } });
        from.addOnLinkCandidate(new SingleAction<LinkCandidateArgs>() { public void invoke(LinkCandidateArgs e) { to.receiveCandidate(Candidate.fromJson(Candidate.toJson(e.getCandidate())), fromId); } });
    }

    // zero crossings per second of 16-bit mono PCM: twice the frequency of a tone
    private static int crossingsPerSecond(byte[] pcm, int from, int clockRate)
    {
        int crossings = 0;
        // The loop starts at from + 2 because each step compares the sample two bytes back. The
        // bound i + 1 < length makes sure both bytes of sample i exist.
        for (int i = from + 2; i + 1 < pcm.length; i += 2)
        {
            // A zero sample counts as non-negative, so only a change of sign is counted as a
            // crossing.
            if ((SoundUtility.readPcmShort(pcm, i - 2) < 0) != (SoundUtility.readPcmShort(pcm, i) < 0))
            {
                crossings++;
            }
        }
        // Take 16000 bytes with from = 1600: that leaves 14400 bytes, which is 7200 samples, or
        // 0.9 s at 8000 Hz. A 440 Hz tone crosses zero about 792 times in that span, and 792 *
        // 8000 * 2 / 14400 = 880. The product is worked out in long.
        return (int)((long)crossings * clockRate * 2 / (pcm.length - from));
    }

    private void carriesTheTone(StreamFormat format) throws Exception
    {
        RecordingAudioRenderProvider speaker = new RecordingAudioRenderProvider();
        // a's own speaker gets a separate recorder that is never checked.
        Conference a = conference(media(new ToneAudioCaptureProvider(440), new RecordingAudioRenderProvider()), format);
        // b captures nothing, so anything in b's recorder must have come from a.
        Conference b = conference(media(new NullAudioCaptureProvider(), speaker), format);
        signal(a, "a", b);
        signal(b, "b", a);
        // Only a calls link; b joins in by answering through the signal wiring.
        a.link("b");
        assertTrue(linksUp.poll(20, TimeUnit.SECONDS) != null && linksUp.poll(20, TimeUnit.SECONDS) != null);

        // Waits up to 10 s for 16000 bytes, which is one second of 16-bit mono at 8 kHz.
        long end = System.currentTimeMillis() + 10000;
        while (speaker.getRecorded().length < 16000 && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        byte[] heard = speaker.getRecorded();
        assertTrue(heard.length >= 16000);
        assertEquals(8000, speaker.getRecordedClockRate());
        // The first 1600 bytes (100 ms) are left out of the count.
        int crossings = crossingsPerSecond(heard, 1600, 8000);
        // A 440 Hz tone gives 880 crossings per second. A result under 840 or over 920 fails, and
        // the message shows the measured count.
        assertTrue(String.valueOf(crossings), Math.abs(crossings - 880) < 40);
    }

    @Test
    public void pcmuCarriesTheToneToTheOtherSpeaker() throws Exception
    {
        // Payload types 0 and 8 are the static RTP numbers for PCMU and PCMA.
        carriesTheTone(new StreamFormat(0, "PCMU", 8000));
    }

    @Test
    public void pcmaCarriesTheToneToTheOtherSpeaker() throws Exception
    {
        carriesTheTone(new StreamFormat(8, "PCMA", 8000));
    }
}
