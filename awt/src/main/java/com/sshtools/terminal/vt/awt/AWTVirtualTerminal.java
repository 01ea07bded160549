/*
 * A panel that runs an ANSI terminal emulation, draws it with an AWTTerminalPanel and links it to
 * a profile transport. The constructor nests BorderLayout panels as rings so add-on components can
 * surround the display at different depths. init must run to place the display in the innermost
 * panel. connect joins the transport's input and optional error stream to the emulation, and the
 * emulation's input to the transport, through IOStreamConnectors whose listeners relay data
 * events. Connection, title and resize changes go to the listener list, with the most recently
 * added listener called first.
 */
package com.sshtools.terminal.vt.awt;

import com.sshtools.profile.ProfileTransport;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.terminal.emulation.IOStreamConnector;
import com.sshtools.terminal.emulation.ResizeStrategy;
import com.sshtools.terminal.emulation.TerminalEmulation;
import com.sshtools.terminal.emulation.TerminalEmulationListener;
import com.sshtools.terminal.emulation.TerminalOutputStream;
import com.sshtools.terminal.emulation.VDUDisplay;
import com.sshtools.terminal.vt.TerminalProtocolTranport;
import com.sshtools.terminal.vt.TerminalUtil;
import com.sshtools.terminal.vt.UnbufferedTerminalProtocolTransport;
import com.sshtools.terminal.vt.VirtualTerminalComponent;
import com.sshtools.terminal.vt.VirtualTerminalListener;
import com.sshtools.terminal.vt.commonawt.CommonAWTVirtualTerminal;
import com.sshtools.terminal.vt.commonawt.CommonAWTVirtualTerminalComponent;
import com.sshtools.virtualsession.VirtualSessionListener;
import com.sshtools.virtualsession.VirtualSessionManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Panel;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class AWTVirtualTerminal extends Panel implements
                CommonAWTVirtualTerminal {
        /**
         * Number of ring panels; valid ring indexes are 0 to 3.
         */
        static final int RING_COUNT = 4;

        /**
         * Ring panels indexed by ring number, from this panel (ring 0) inward.
         */
        private Vector   rings = new Vector();
        /**
         * Every component added through addVirtualTerminalComponent is appended here.
         */
        private Vector   components = new Vector();
        private TerminalEmulation  emulation;
        private VDUDisplay display;
        private InputStream        in;
        private OutputStream       out;
        private InputStream        ein;
        private IOStreamConnector  tx;
        private IOStreamConnector  rx;
        private IOStreamConnector  ex;
        private SendIOStreamListener sendListener = new SendIOStreamListener();
        private ReceiveIOStreamListener receiveListener = new ReceiveIOStreamListener();
        /**
         * Session listeners; each fire loop walks this list from the end, so the newest listener
         * is called first.
         */
        private Vector             listenerList = new Vector();
        private Panel              mainPanel;
        
        private ResourceProfile profile;
        
        private VirtualSessionManager vsManager;
        private TerminalProtocolTranport transport;
        /**
         * The value -1 lets connect choose the timeout: 0 for an unbuffered transport, otherwise
         * 10.
         */
        private int readTimeout = -1;

        public AWTVirtualTerminal() throws IOException {
                super(new BorderLayout());

                // Create the terminal emulation
                emulation = new TerminalEmulation("ansi");
                emulation.addTerminalEmulationListener(new TerminalEmulationListener() {
                    
                	public void screenResize(int w, int h, boolean remote) {
                        // Emulation resizes go through screenResized, which also redraws the
                        // display and tells the terminal listeners.
                        screenResized(w, h, remote);		
                	}
                    
                    public void windowTitleChanged(String newWindowTitle) {
                        fireTitleChanged(newWindowTitle);
                    }

                });

                // Create the display
                display = new AWTTerminalPanel();
                display.init(emulation);
                display.setResizeStrategy(ResizeStrategy.FONT);

                // Create rings
                setLayout(new BorderLayout());
                mainPanel = this;
                // Each pass records the current panel as ring i, then nests a new panel in its
                // centre. After four passes, rings holds this panel and three nested ones, and
                // mainPanel is a fifth, innermost panel left for the display.
                for (int i=0;i<RING_COUNT;i++) {
                        rings.addElement(mainPanel);
                        Panel p = new Panel(new BorderLayout());
                        mainPanel.add(p, BorderLayout.CENTER);
                        mainPanel = p;
                }
                
                addComponentListener(new ComponentAdapter() {
                	
                	@Override
                	public void componentShown(ComponentEvent e) {
                		// Gives the terminal focus each time the panel is shown.
                		display.focusTerminal();
                	}
                });
        }
        
        public int getReadTimeout() {
			return readTimeout;
		}

		public void setReadTimeout(int readTimeout) {
			this.readTimeout = readTimeout;
		}

		public void init(VirtualSessionManager virtualSessionManager) {
        	vsManager = virtualSessionManager;
            // The display goes in the innermost panel, inside every ring.
            mainPanel.add((Component)display, BorderLayout.CENTER);
        }

        public void addVirtualTerminalComponent(VirtualTerminalComponent component,
                                         String position,
                                         int ring) {
                if (ring < 0 || ring >= RING_COUNT)
                        throw new IllegalArgumentException("Invalid ring. 0<"+RING_COUNT);
                // Only edge positions are accepted, because the CENTER of each ring already holds
                // the next panel inward.
                if (!(BorderLayout.NORTH.equals(position) ||
                      BorderLayout.SOUTH.equals(position) ||
                      BorderLayout.WEST.equals(position) ||
                      BorderLayout.EAST.equals(position)))
                        throw new IllegalArgumentException("Invalid position.");

                Panel p = (Panel)rings.elementAt(ring);

                // The component must also implement CommonAWTVirtualTerminalComponent or the cast
                // fails. A null component is left out of the layout, but it is still recorded and
                // still gets init.
                Component c = ((CommonAWTVirtualTerminalComponent)component)
                                .getComponent();
                if (c != null)
                        p.add(c, position);

                components.addElement(component);

                // init runs after layout and receives this terminal; AWTScrollBar, for example,
                // uses it to register with the display.
                component.init(this);
        }
        
		public TerminalEmulation getEmulation() {
            return emulation;
        }

        public VDUDisplay getDisplay() {
            return display;
        }
        
		public void reset() {
            emulation.reset();
            // Redisplay so the panel shows the cleared emulation state.
            display.redisplay();
		}
		        
		public void connect(ProfileTransport transport) {
    		// Only a TerminalProtocolTranport can be used, since the streams below are taken from
    		// it.
    		if(!(transport instanceof TerminalProtocolTranport)) {
    			throw new IllegalArgumentException(getClass().getName() 
    			            + " only supports " + TerminalProtocolTranport.class.getName() 
    					+ " to connect to a resource.");
    		}
    		
    		this.transport = (TerminalProtocolTranport)transport;

    		// Initialize terminal settings
    		reset();
        	
    		// Create input/output streams
    		in = this.transport.getInputStream();
    		out = this.transport.getOutputStream();
    		
    		// Transport input goes to the terminal, terminal input goes to the transport
    		rx = new IOStreamConnector();
    		rx.addListener(receiveListener);
    		// For example, a readTimeout of -1 gives 0 on an unbuffered transport and 10 on any
    		// other; any other value is used as set.
    		rx.setReadTimeout(
    		        readTimeout==-1 
    		        ? (this.transport instanceof UnbufferedTerminalProtocolTransport ? 0:10 ) 
    		        : readTimeout);
    		// Bytes from the transport are written into the emulation and reported to listeners as
    		// received.
    		rx.connect(in, emulation.getTerminalOutputStream());
    		
    		tx = new IOStreamConnector();
    		tx.addListener(sendListener);
    		// Bytes the emulation produces go to the transport and are reported as sent.
    		tx.connect(emulation.getTerminalInputStream(), out);
    		
    		// Error output is optional. When present it is buffered with 32768 bytes, drawn by the
    		// emulation in ERROR mode and also reported as received.
    		if(this.transport.getErrorInputStream() != null) {
    			ein = new BufferedInputStream(this.transport.getErrorInputStream(), 32768);
    			ex = new IOStreamConnector();
    			ex.addListener(receiveListener);
    			ex.connect(ein, new TerminalOutputStream(emulation, TerminalOutputStream.ERROR));
    		}
    		// Listeners hear connected before the title change, and the title now reflects the
    		// connected state.
    		fireConnected();
        	fireTitleChanged(getSessionTitle());
        }

		public ProfileTransport getTransport()  {
			return transport;
		}

		public void disconnect(boolean doDisconnect, Throwable exception) {
        
    		// When doDisconnect is false, nothing is closed; the transport is only cleared and
    		// listeners are notified.
    		if(doDisconnect && transport != null) {
			   if (tx != null) {
			    	tx.close();
			    	tx.removeListener(sendListener);
			   }
			   if (rx != null) {
			    	rx.close();
			    	rx.removeListener(receiveListener);
			   }
			   if (ex != null) {
			    	ex.close();
			    	ex.removeListener(receiveListener);
			   }
	           
			   // Disconnect transport
			   try {
				   if(transport != null) {
					   transport.disconnect();
				   }
			   }
			   catch (IOException e) {
				   e.printStackTrace();
			   }
    		}
    		
    		// Clearing the transport makes isConnected false, so the title sent below is
    		// "Disconnected".
    		transport = null;
    		
    	    fireDisconnected(exception);
    	    fireTitleChanged(getSessionTitle());
	                       
		}
		
		public void addVirtualSessionListener(VirtualSessionListener listener) {
        	listenerList.addElement(listener);
        }

    	public void removeVirtualSessionListener(VirtualSessionListener listener) {
        	listenerList.removeElement(listener);
        }

        public void screenResized(int w, int h, boolean remote) {
                
        	// Force the display to update, except if we are called during construction
            if(display != null) {
                // The null check covers the call made during construction, before display is
                // assigned.
                display.redisplay();
            }
            // Only listeners that are VirtualTerminalListener receive the resize.
            int s  = listenerList.size();
            for(int i = s-1;i>=0;i--) {
            	VirtualSessionListener l = (VirtualSessionListener)listenerList.elementAt(i);
            	if(l instanceof VirtualTerminalListener)
            		((VirtualTerminalListener)l).screenResized(this, w, h, remote);
            }
            
        }
        
        public String getSessionTitle() {
        	// When connected with no profile or a profile without a name, the title is "<Unamed>";
        	// when disconnected it is "Disconnected".
        	return isConnected() ? (   profile!=null && profile.getName() != null 
        			? profile.getName() 
        					: "<Unamed>"  ) : "Disconnected";
        }

		public boolean isConnected() {
			return getTransport()!=null && getTransport().isConnected();
		}
        
        public void setProfile(ResourceProfile profile) {
    		this.profile = profile;
    		// The title depends on the profile name, so a redisplay and a title event follow the
    		// change.
    		display.redisplay();
    		fireTitleChanged(getSessionTitle());
    	}
        
        public ResourceProfile getProfile() {
    		return profile;
    	}        
        class SendIOStreamListener implements IOStreamConnector.IOStreamConnectorListener {
            public void connectorClosed(IOStreamConnector connector) {
            }
            /* (non-Javadoc)
             * @see com.sshtools.terminal.emulation.IOStreamConnector.IOStreamConnectorListener#dataTransfered(byte[], int)
             */
            public void dataTransfered(byte[] data, int len) {
            	   int s = listenerList.size();
                   for(int i = s-1;i>=0;i--) {
                	  ((VirtualSessionListener)listenerList.elementAt(i)).
                                dataSent(AWTVirtualTerminal.this, data, len);
                   }
            }
        }

        class ReceiveIOStreamListener implements IOStreamConnector.IOStreamConnectorListener {
            public void connectorClosed(IOStreamConnector connector) {
               // When an input or error connector closes, the whole session disconnects with no
               // exception.
               disconnect(true, null);
            }
            /* (non-Javadoc)
             * @see com.sshtools.terminal.emulation.IOStreamConnector.IOStreamConnectorListener#dataTransfered(byte[], int)
             */
            public void dataTransfered(byte[] data, int len) {
               	   int s = listenerList.size();
                   for(int i = s-1;i>=0;i--) {
                	  ((VirtualSessionListener)listenerList.elementAt(i)).
                                dataReceived(AWTVirtualTerminal.this, data, len);
                   }
            }
        }
        
        private void fireTitleChanged(String newTitle) {
        	int s = listenerList.size();
            for(int i = s-1;i>=0;i--) 
            	  ((VirtualSessionListener)listenerList.elementAt(i)).titleChanged(this, newTitle);
        }
        
        private void fireConnected() {
        	int s = listenerList.size();
            for(int i = s-1;i>=0;i--) 
            	  ((VirtualSessionListener)listenerList.elementAt(i)).connected(this);
        }
        
        private void fireDisconnected(Throwable exception) {
        	int s = listenerList.size();
            for(int i = s-1;i>=0;i--) 
            	  ((VirtualSessionListener)listenerList.elementAt(i)).disconnected(this, exception);
        }
		
		public VirtualSessionManager getVirtualSessionManager() {			
			return vsManager;
		}
		
		public void setVirtualSessionProperties(ResourceProfile profile) {			
			// Applies the profile's settings to this terminal through TerminalUtil.
			TerminalUtil.setVirtualTerminalProperties(profile, this);			
		}
		

}
