/*
 * Gives subclasses a settable failure callback and a bind helper that fills an AWT container with
 * one control.
 */
package fm.icelink.webrtc;

import fm.Dynamic;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

/**
 * Base class for render providers.
 */
public abstract class RenderProvider extends Dynamic {
	/**
	 * Told when a render provider could not attach its control.
	 */
	public interface Authenticator {
		void failed(Exception ex);
	}

	private Authenticator _authenticator;
	public Authenticator getAuthenticator() {
		return _authenticator;
	}
	public void setAuthenticator(Authenticator value) {
		_authenticator = value;
	}

	/**
	 * Puts the control into the container, filling it.
	 */
	protected void bind(Component control, Container container) {
		// Replaces the container's layout so the control in CENTER takes all the space; validate
		// and repaint then lay it out and draw it.
		container.setLayout(new BorderLayout());
		container.add(control, BorderLayout.CENTER);
		container.validate();
		container.repaint();
	}
}
