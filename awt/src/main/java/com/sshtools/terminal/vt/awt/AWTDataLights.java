/*
 * Shows a pair of status lights that flash when any session of a virtual session manager sends or
 * receives data. The constructor registers a manager listener. That listener attaches one shared
 * DataListener to each added session, keeps the session in a vector, and detaches the listener
 * when the session is removed. DataListener turns a light on only while it is off, and send or
 * receive then start a thread that turns it off again after half a second. cleanUp undoes the
 * manager and session registrations.
 */
package com.sshtools.terminal.vt.awt;

import com.sshtools.terminal.vt.VirtualTerminalAdapter;
import com.sshtools.ui.awt.BevelPanel;
import com.sshtools.ui.awt.ImageTextLabel;
import com.sshtools.ui.awt.UIUtil;
import com.sshtools.virtualsession.VirtualSession;
import com.sshtools.virtualsession.VirtualSessionManager;
import com.sshtools.virtualsession.VirtualSessionManagerAdapter;
import com.sshtools.virtualsession.status.StatusElement;

import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.util.Vector;

public class AWTDataLights extends BevelPanel implements StatusElement {
  /**
   * Each label has its own idle image field, but both fields load the same resource.
   */
  public static final Image IDLE1 = UIUtil.loadImage(AWTDataLights.class, "/images/idle-16x16.png");
  public static final Image IDLE2 = UIUtil.loadImage(AWTDataLights.class, "/images/idle-16x16.png");
  public static final Image SEND = UIUtil.loadImage(AWTDataLights.class, "/images/sent-16x16.png");
  public static final Image RECEIVED = UIUtil.loadImage(AWTDataLights.class, "/images/received-16x16.png");
  private ImageTextLabel sending;
  private ImageTextLabel receiving;
  /**
   * The data callbacks read these flags, and the switch-off threads started by send and receive
   * write them.
   */
  private volatile boolean sendOn;
  private volatile boolean receiveOn;
  private DataListener dataListener;
  private VirtualSessionManager terminal;
  private VirtualSessionManagerAdapter listener;
  /**
   * Sessions that currently carry dataListener, kept so that cleanUp can detach from each one.
   */
  private Vector<VirtualSession> sessions = new Vector<>();

  public AWTDataLights(int bevelType, VirtualSessionManager terminal) {
    super(bevelType, new GridLayout(1, 2));

    this.terminal = terminal;

    dataListener = new DataListener();

    sending = new ImageTextLabel();
    sending.setMargin(new Insets(1, 2, 1, 2));
    UIUtil.waitFor(IDLE1, sending);
    UIUtil.waitFor(SEND, sending);
    // Starts the light in its idle state, which also sets sendOn to false.
    setSending(false);

    receiving = new ImageTextLabel();
    receiving.setMargin(new Insets(1, 0, 1, 2));
    UIUtil.waitFor(IDLE2, receiving);
    UIUtil.waitFor(RECEIVED, receiving);
    setReceiving(false);

    add(sending);
    add(receiving);
    
    listener = new VirtualSessionManagerAdapter() {

		@Override
		public void virtualSessionAdded(VirtualSession session) {
			session.addVirtualSessionListener(dataListener);
			sessions.addElement(session);
		}

		@Override
		public void virtualSessionRemoved(VirtualSession session) {
			session.removeVirtualSessionListener(dataListener);
			sessions.removeElement(session);
		}
    	
    };
    terminal.addVirtualSessionManagerListener(listener);
  }
  
  /**
   * Removes the manager and session listeners so neither holds this panel; call it when the panel
   * is discarded.
   */
  public void cleanUp() {
	  terminal.removeVirtualSessionManagerListener(listener);
	  for (VirtualSession session : sessions)
		  session.removeVirtualSessionListener(dataListener);
  }

  public double getWeight() {
    return 0.0;
  }

  /**
   * @param receiving
   *          flag true if receiving should be shown, otherwise false
   */
  void setReceiving(boolean receiving) {
    receiveOn = receiving;
    this.receiving.setImage(receiving ? RECEIVED : IDLE2);
  }

  /**
   * @param sending
   *          flag true if sending should be shown, otherwise false
   */
  void setSending(boolean sending) {
    sendOn = sending;
    this.sending.setImage(sending ? SEND : IDLE1);
  }

  void send() {
    // While sendOn is true, dataSent skips this method, so a burst of ten packets within 500 ms
    // starts only one switch-off thread.
    setSending(true);
    // Keep the light on for a short fixed delay, then switch it off
    Thread t = new Thread("DataLightsSend") {
      public void run() {
        try {
          // An interrupt only ends the wait early; the light is still switched off below.
          Thread.sleep(500);
        }
        catch (InterruptedException ie) {
          
        }
        setSending(false);
      }
    };
    t.start();
  }

  void receive() {
    setReceiving(true);

    Thread t = new Thread("DataLighesReceive") {
      public void run() {
        try {
          Thread.sleep(500);
        }
        catch (InterruptedException ie) {

        }
        setReceiving(false);
      }
    };
    t.start();
  }

  class DataListener extends VirtualTerminalAdapter {
    public void dataSent(VirtualSession terminal, byte[] data, int len) {
      // Skipping while the light is lit keeps each packet from starting another thread.
      if (!sendOn) {
        send();
      }
    }

    public void dataReceived(VirtualSession terminal, byte[] data, int len) {
      // Same guard as dataSent, applied to the receive light.
      if (!receiveOn) {
        receive();
      }
    }
  }
}
