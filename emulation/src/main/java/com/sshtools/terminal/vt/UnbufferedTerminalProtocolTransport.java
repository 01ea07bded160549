package com.sshtools.terminal.vt;

/**
 * Marks a transport whose input should be passed on as soon as it arrives,
 * without waiting for more (a read timeout of 0).
 */
public interface UnbufferedTerminalProtocolTransport extends TerminalProtocolTranport {
}
