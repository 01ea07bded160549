/**
 * The emulator core: buffers, the DEC/xterm emulator, its display-facing API, and the
 * toolkit-free profile, transport and session packages.
 */
module com.sshtools.terminal.emulation {
	requires transitive java.desktop;
	requires transitive org.slf4j;
	exports com.sshtools.terminal.emulation.buffer;

}
