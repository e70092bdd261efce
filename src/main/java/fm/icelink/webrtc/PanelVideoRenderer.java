package fm.icelink.webrtc;

import java.awt.image.BufferedImage;

/** 
 * Represents renderer that writes decoded video frames to a Swing control.
 */
public class PanelVideoRenderer
{
	private VideoPanel _panel;

	/**
 * Indicates if the image should be mirrored.
 */
	public boolean getMirror()
	{
		return _panel.getMirror();
	}
	
	/**
 * Indicates if the image should be mirrored.
 */
	public void setMirror(boolean value)
	{
		_panel.setMirror(value);
	}

	/**
 * Initializes a new instance of the PanelVideoRenderer class.
 */
	public PanelVideoRenderer(LayoutScale layoutScale) 
	{       		
		this(new VideoPanel(layoutScale));
	}

	/**
 * Initializes a new instance of the PanelVideoRenderer class.
 */
	public PanelVideoRenderer(VideoPanel panel) 
	{       		
		_panel = panel;
		// Non-opaque so the parent shows through areas the image does not cover.
		_panel.setOpaque(false);
	}

	/**
 * Renders the specified frame.
 */
	public void render(VideoBuffer frame, boolean asyncMode)
	{
		BufferedImage image = ImageUtility.bufferToBufferedImage(frame, asyncMode);
		// A null image leaves the previously set frame on screen.
		if (image != null)
		{
			_panel.setImage(image);
		}
	}

	public Object getControl()
	{
		return _panel;
	}
}
