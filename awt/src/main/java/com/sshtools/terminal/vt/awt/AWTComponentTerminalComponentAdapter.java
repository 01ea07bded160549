/*
 * Wraps any AWT component so it can stand where a virtual session component is expected. The
 * constructor stores the component, and init later records the manager that getTerminalDisplay
 * returns; that manager is null until init runs.
 */
package com.sshtools.terminal.vt.awt;

import com.sshtools.virtualsession.VirtualSessionManager;
import com.sshtools.virtualsession.ui.VirtualSessionComponent;
import com.sshtools.virtualsession.ui.commonawt.CommonAWTVirtualSessionComponent;

import java.awt.Component;

public class AWTComponentTerminalComponentAdapter implements
    VirtualSessionComponent, CommonAWTVirtualSessionComponent {

    private Component component;
    private VirtualSessionManager display;

    public AWTComponentTerminalComponentAdapter(Component component) {
        this.component = component;
    }

    public void init(VirtualSessionManager display) {
        this.display = display;
    }

    public VirtualSessionManager getTerminalDisplay() {
        return display;
    }

    public Component getComponent() {
        return component;
    }

}
