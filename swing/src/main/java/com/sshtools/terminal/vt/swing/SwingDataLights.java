/*
 * Shows two icon lights in a status bar that flash when sessions of a manager send or receive
 * data. One data listener is shared by all sessions, attached to each session as the manager adds
 * it and detached as it is removed. Each data event posts work to the Swing event thread, which
 * sets the active icon and restarts a one-shot timer. When that timer fires, it puts back the idle
 * icon.
 */
package com.sshtools.terminal.vt.swing;

import com.sshtools.terminal.vt.VirtualTerminalAdapter;
import com.sshtools.terminal.vt.awt.AWTDataLights;
import com.sshtools.virtualsession.VirtualSession;
import com.sshtools.virtualsession.VirtualSessionManager;
import com.sshtools.virtualsession.VirtualSessionManagerAdapter;
import com.sshtools.virtualsession.status.StatusElement;

import java.awt.GridLayout;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Status element with a send light and a receive light, for every session of a manager. Each
 * turns on at a data event and goes off about 500 ms after the last one.
 */
public class SwingDataLights extends JPanel implements StatusElement {

	private static final long serialVersionUID = 1L;

	/**
	 * Both lights start idle. AWTDataLights supplies the images, so these lights look like the AWT
	 * version.
	 */
	private JLabel sending = new JLabel(new ImageIcon(AWTDataLights.IDLE1));
	private JLabel receiving = new JLabel(new ImageIcon(AWTDataLights.IDLE2));
	/**
	 * The actions of javax.swing.Timer run on the event thread, so resetting the icon here needs
	 * no invokeLater.
	 */
	private Timer sendOff = new Timer(500, e -> sending.setIcon(new ImageIcon(AWTDataLights.IDLE1)));
	private Timer receiveOff = new Timer(500, e -> receiving.setIcon(new ImageIcon(AWTDataLights.IDLE2)));

	public SwingDataLights(VirtualSessionManager terminal) {
		super(new GridLayout(1, 2, 2, 0));
		setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
		// Without one-shot timers, each timer would keep setting the idle icon every 500 ms after
		// its first firing.
		sendOff.setRepeats(false);
		receiveOff.setRepeats(false);
		add(sending);
		add(receiving);
		// A single instance is shared so that removeVirtualSessionListener finds the same object
		// that was added.
		VirtualTerminalAdapter dataListener = new VirtualTerminalAdapter() {
			@Override
			public void dataSent(VirtualSession session, byte[] data, int len) {
				light(sending, AWTDataLights.SEND, sendOff);
			}

			@Override
			public void dataReceived(VirtualSession session, byte[] data, int len) {
				light(receiving, AWTDataLights.RECEIVED, receiveOff);
			}
		};
		terminal.addVirtualSessionManagerListener(new VirtualSessionManagerAdapter() {
			@Override
			public void virtualSessionAdded(VirtualSession session) {
				session.addVirtualSessionListener(dataListener);
			}

			@Override
			public void virtualSessionRemoved(VirtualSession session) {
				session.removeVirtualSessionListener(dataListener);
			}
		});
	}

	@Override
	public double getWeight() {
		return 0.0;
	}

	/**
	 * restart() begins the 500 ms countdown again. For events at 0, 100 and 200 ms, the light
	 * stays on until about 700 ms. The update is posted with invokeLater because data events may
	 * come from any thread.
	 */
	private void light(JLabel label, Image image, Timer off) {
		SwingUtilities.invokeLater(() -> {
			label.setIcon(new ImageIcon(image));
			off.restart();
		});
	}
}
