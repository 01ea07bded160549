package com.sshtools.terminal.vt;

import com.sshtools.terminal.emulation.Terminal;

/**
 * A {@link TerminalProtocolTransport} for a {@link Terminal}.
 */
public interface TerminalProtocolTranport extends TerminalProtocolTransport<Terminal> {
}
