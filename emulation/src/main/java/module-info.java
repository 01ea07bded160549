/**
 * The emulator core: buffers, the DEC/xterm emulator, its display-facing API, and the
 * toolkit-free profile, transport and session packages.
 */
module com.sshtools.terminal.emulation {
	requires transitive java.desktop;
	requires transitive org.slf4j;
	exports com.sshtools.terminal.emulation;
	exports com.sshtools.terminal.emulation.emulator;
	exports com.sshtools.terminal.emulation.events;
	exports com.sshtools.terminal.emulation.util;
	exports com.sshtools.terminal.screen.input;
	exports com.sshtools.terminal.screen.output;
	opens com.sshtools.terminal.emulation;
	exports com.sshtools.terminal.emulation.buffer;
	exports com.sshtools.terminal.emulation.fonts;
	exports com.sshtools.terminal.emulation.images;
	exports com.sshtools.terminal.emulation.placements;
	exports com.sshtools.profile;
	exports com.sshtools.terminal.vt;
	exports com.sshtools.virtualsession;
	exports com.sshtools.virtualsession.status;
	exports com.sshtools.virtualsession.ui;

}
