/*
 * Keeps the latest image and repaints on each new one. paintComponent sizes it by the layout
 * scale, centres it and, when mirroring is on, flips it left to right.
 */
package fm.icelink.webrtc;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * A Swing panel that draws the last video image it was given, scaled to the panel by its layout
 * scale and optionally mirrored.
 */
public class VideoPanel extends JPanel {
	private LayoutScale _layoutScale;
	private boolean _mirror;
	/**
	 * Volatile so that an image set from a thread other than Swing's painting thread is seen when
	 * the panel paints.
	 */
	private volatile BufferedImage _image;

	public VideoPanel(LayoutScale layoutScale) {
		_layoutScale = layoutScale;
	}

	public boolean getMirror() {
		return _mirror;
	}

	public void setMirror(boolean value) {
		_mirror = value;
		repaint();
	}

	public void setImage(BufferedImage image) {
		_image = image;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The field is read once into a local, so an image swapped in during painting cannot mix
		// two frames' sizes in one paint.
		BufferedImage image = _image;
		if (image == null) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		if (_layoutScale != LayoutScale.Stretch) {
			double scaleX = (double)width / image.getWidth();
			double scaleY = (double)height / image.getHeight();
			// Cover takes the larger ratio and fills the panel, cropping the overflow; any other
			// non-Stretch scale fits inside it. For a 640x480 image in an 800x400 panel the ratios
			// are 1.25 and 0.833: Cover draws 800x600 at y=-100, and fit draws 533x400 at x=133.
			double scale = _layoutScale == LayoutScale.Cover ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
			width = (int)Math.round(image.getWidth() * scale);
			height = (int)Math.round(image.getHeight() * scale);
		}
		int x = (getWidth() - width) / 2;
		int y = (getHeight() - height) / 2;
		if (_mirror) {
			// Starting at the right edge with a negative width makes drawImage flip the image
			// horizontally within the same rectangle.
			g.drawImage(image, x + width, y, -width, height, null);
		} else {
			g.drawImage(image, x, y, width, height, null);
		}
	}
}
