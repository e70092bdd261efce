/*
 * Paints PanelVideoRenderProvider's control into an offscreen image. With that, the first test
 * checks contain-scaling letterboxing and mirroring at known pixels, and the second checks that
 * initialize reports no failure to its authenticator.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * The Swing panel painted into an image, so no display is needed.
 */
public class PanelVideoRenderProviderTest
{
    private static BufferedImage paint(Component control) throws Exception
    {
        // An empty task posted with invokeAndWait returns only after everything already queued on
        // the event thread has run, so painting sees that work done.
        EventQueue.invokeAndWait(new Runnable() { public void run() { } });
        BufferedImage screen = new BufferedImage(control.getWidth(), control.getHeight(), BufferedImage.TYPE_INT_RGB);
        control.paint(screen.getGraphics());
        return screen;
    }

    @Test
    public void aRenderedFrameIsPaintedLetterboxedAndMirrored() throws Exception
    {
        PanelVideoRenderProvider provider = new PanelVideoRenderProvider(true, LayoutScale.Contain);
        Component control = (Component)provider.getControl();
        control.setSize(160, 240);
        // 320x240 bars, red green blue white, into a panel half as wide: 160x120 in the middle
        provider.render(ColorBarVideoCaptureProvider.frame(320, 240));

        BufferedImage screen = paint(control);
        // Contain fits 320x240 into a width of 160 as 160x120, centred at y 60 to 180, so (80, 20)
        // falls in the black band above the picture.
        assertEquals(0x000000, screen.getRGB(80, 20) & 0xFFFFFF);
        // Each bar is 40 pixels wide in the panel, so x = 20 is in the first (red) bar and x = 140
        // is in the last (white) bar.
        assertEquals(0xFF0000, screen.getRGB(20, 120) & 0xFFFFFF);
        assertEquals(0xFFFFFF, screen.getRGB(140, 120) & 0xFFFFFF);

        provider.setMirror(true);
        screen = paint(control);
        // Mirroring swaps the two sides, so the same two pixels trade colours.
        assertEquals(0xFFFFFF, screen.getRGB(20, 120) & 0xFFFFFF);
        assertEquals(0xFF0000, screen.getRGB(140, 120) & 0xFFFFFF);
    }

    @Test
    public void initializesWithTheContextMenuDisabled() throws Exception
    {
        PanelVideoRenderProvider provider = new PanelVideoRenderProvider(true);
        final AtomicReference<Exception> failure = new AtomicReference<Exception>();
        // Any failure the provider reports is stored here, to be checked after the event queue has
        // been flushed.
        provider.setAuthenticator(new RenderProvider.Authenticator() { public void failed(Exception ex) { failure.set(ex); } });
        VideoRenderInitializeArgs args = new VideoRenderInitializeArgs();
        args.setContext(new Container());
        args.setLocalStream(new LocalMediaStream());
        provider.initialize(args);
        EventQueue.invokeAndWait(new Runnable() { public void run() { } });
        assertNull(failure.get());
    }
}
