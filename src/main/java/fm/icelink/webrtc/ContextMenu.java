/*
 * Builds a popup with two device submenus and two mute toggles for a Swing component and shows it
 * on the popup trigger. Each mute item calls the mute or the unmute listener according to the flag
 * last set, and the menu never flips that flag itself. The owner must therefore call setAudioMuted
 * or setVideoMuted after each change. attach must run before any setter, because the setters use
 * the menus it creates.
 */
package fm.icelink.webrtc;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * The right-click menu of a video control: the audio and video devices (the current one checked)
 * and items that mute or unmute audio and video.
 */
class ContextMenu {
	private JPopupMenu _menu;
	private Component _control;
	private MouseAdapter _mouseListener;
	private JMenu _audioDevices;
	private JMenu _videoDevices;
	private JMenuItem _audioMute;
	private JMenuItem _videoMute;
	private boolean _audioMuted;
	private boolean _videoMuted;

	public void attach(Component control, int audioDeviceNumber, int videoDeviceNumber, String[] audioDeviceNames, String[] videoDeviceNames, final ActionListener unmuteAudio, final ActionListener unmuteVideo, final ActionListener muteAudio, final ActionListener muteVideo) {
		_menu = new JPopupMenu();
		_audioDevices = deviceMenu("Microphone", audioDeviceNames, audioDeviceNumber);
		_videoDevices = deviceMenu("Camera", videoDeviceNames, videoDeviceNumber);
		_audioMute = new JMenuItem();
		_audioMute.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				(_audioMuted ? unmuteAudio : muteAudio).actionPerformed(e);
			}
		});
		_videoMute = new JMenuItem();
		_videoMute.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				(_videoMuted ? unmuteVideo : muteVideo).actionPerformed(e);
			}
		});
		_menu.add(_audioDevices);
		_menu.add(_videoDevices);
		_menu.addSeparator();
		_menu.add(_audioMute);
		_menu.add(_videoMute);
		// Starts both toggles as unmuted, so their labels read Mute Audio and Mute Video.
		setAudioMuted(false);
		setVideoMuted(false);

		_control = control;
		_mouseListener = new MouseAdapter() {
			// Listens on both press and release, because platforms differ in which of the two is
			// the popup trigger.
			public void mousePressed(MouseEvent e) {
				show(e);
			}
			public void mouseReleased(MouseEvent e) {
				show(e);
			}
		};
		_control.addMouseListener(_mouseListener);
	}

	private void show(MouseEvent e) {
		if (e.isPopupTrigger()) {
			_menu.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	private static JMenu deviceMenu(String title, String[] names, int number) {
		JMenu menu = new JMenu(title);
		// A null or empty name list gives a disabled submenu with no items.
		menu.setEnabled(names != null && names.length > 0);
		if (names != null) {
			for (String name : names) {
				JRadioButtonMenuItem item = new JRadioButtonMenuItem(name);
				// Device items only show which device is checked; since they are disabled,
				// clicking one never switches devices.
				item.setEnabled(false);
				menu.add(item);
			}
		}
		check(menu, number);
		return menu;
	}

	private static void check(JMenu menu, int number) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			// Checks the item at the given index and clears the rest; a number outside the list,
			// such as -1, leaves none checked.
			menu.getItem(i).setSelected(i == number);
		}
	}

	public void detach() {
		// Only the mouse listener is removed; the menu and its items remain, so the setters still
		// work after detach.
		if (_control != null) {
			_control.removeMouseListener(_mouseListener);
			_control = null;
		}
	}

	public void setAudioDeviceNumber(int number) {
		check(_audioDevices, number);
	}

	public void setVideoDeviceNumber(int number) {
		check(_videoDevices, number);
	}

	public void setAudioMuted(boolean muted) {
		_audioMuted = muted;
		_audioMute.setText(muted ? "Unmute Audio" : "Mute Audio");
	}

	public void setVideoMuted(boolean muted) {
		_videoMuted = muted;
		_videoMute.setText(muted ? "Unmute Video" : "Mute Video");
	}
}
