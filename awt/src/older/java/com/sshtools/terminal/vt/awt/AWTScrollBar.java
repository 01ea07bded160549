/*
 * An AWT scrollbar that acts as the terminal display's scroll bar. init hands it to the display
 * with setScrollBar. Each adjustment then becomes a single ScrollEvent that carries the new value
 * and is passed to every registered ScrollListener, last registered first. getExtent reports the
 * visible amount.
 */
package com.sshtools.terminal.vt.awt;

import com.sshtools.terminal.emulation.ScrollEvent;
import com.sshtools.terminal.emulation.ScrollListener;
import com.sshtools.terminal.emulation.VDUScrollBar;
import com.sshtools.terminal.vt.VirtualTerminal;
import com.sshtools.terminal.vt.commonawt.CommonAWTVirtualTerminalComponent;

import java.awt.Component;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Vector;

public class AWTScrollBar extends Scrollbar implements VDUScrollBar,
                AdjustmentListener, CommonAWTVirtualTerminalComponent {
        private Vector listenerList = new Vector();
        private VirtualTerminal terminal;

        public AWTScrollBar() {
                // The bar listens to itself, so each adjustment reaches adjustmentValueChanged.
                addAdjustmentListener(this);
        }

        public void addScrollListener(ScrollListener listener) {
                listenerList.addElement(listener);
        }

        public void removeScrollListener(ScrollListener listener) {
                listenerList.removeElement(listener);
        }

        public void adjustmentValueChanged(AdjustmentEvent e) {
                // The event is created on first use, so none is built when no listener is
                // registered, and all listeners share one instance.
                ScrollEvent evt = null;

                for (int i = listenerList.size() - 1; i >= 0; i--) {
                        if (evt == null)
                                evt = new ScrollEvent(this, 0, e.getValue());

                        ((ScrollListener)listenerList.elementAt(i)).scrollEvent(evt);
                }
        }

        public void init(VirtualTerminal terminal) {
                this.terminal = terminal;
                // Registering with the terminal's display links this bar to its scrolling.
                terminal.getDisplay().setScrollBar(this);
        }

        public Component getComponent() {
                return this;
        }

        public int getExtent() {
                return getVisibleAmount();
        }
}
