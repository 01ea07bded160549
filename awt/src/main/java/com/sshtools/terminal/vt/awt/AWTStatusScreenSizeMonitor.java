/*
 * Shows the selected terminal's size as columns "x" rows in a status label. When a session is
 * selected, a resize listener is attached to it and the size is written at once. On deselection
 * the listener is detached and the label is blanked. Each resize event rewrites the text from the
 * emulation.
 */
package com.sshtools.terminal.vt.awt;

import com.sshtools.terminal.vt.VirtualTerminal;
import com.sshtools.terminal.vt.VirtualTerminalAdapter;
import com.sshtools.virtualsession.VirtualSession;
import com.sshtools.virtualsession.VirtualSessionManager;
import com.sshtools.virtualsession.VirtualSessionManagerAdapter;
import com.sshtools.virtualsession.status.awt.AWTStatusLabel;

public class AWTStatusScreenSizeMonitor extends AWTStatusLabel {
    private ScreenSizeListener screenSizeListener = new ScreenSizeListener();
    
    public AWTStatusScreenSizeMonitor(int borderType, VirtualSessionManager terminal) {
        super(borderType, 0.2);
        
        terminal.addVirtualSessionManagerListener(new VirtualSessionManagerAdapter() {

			@Override
			public void virtualSessionSelected(VirtualSession session) {
                session.addVirtualSessionListener(screenSizeListener);
                // The cast means the selected session must be a VirtualTerminal, or a
                // ClassCastException is thrown.
                setSizeText((VirtualTerminal) session);
			}

			@Override
			public void virtualSessionDeselected(VirtualSession session) {
                session.removeVirtualSessionListener(screenSizeListener);
                setText("      ");
			}
        	
        });
        setText("      ");
    }

    /**
     * For example, 80 columns and 24 rows give the text "80x24".
     */
    private void setSizeText(VirtualTerminal terminal) {
        // Width and height both come from the emulation.
        setText(String.valueOf(terminal.getEmulation().getColumns()) +
                "x" + String.valueOf(terminal.getEmulation().getRows()));
    }
    
    class ScreenSizeListener extends VirtualTerminalAdapter {
        public void screenResized(VirtualTerminal terminal, int w, int h,
                                  boolean resize) {
                // The w and h arguments are ignored; the size is read again from the emulation.
                setSizeText(terminal);
        }
    }
}
