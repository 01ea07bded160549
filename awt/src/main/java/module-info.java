/**
 * AWT terminal module; readers also get the common AWT module through requires transitive.
 */
module com.sshtools.terminal.vt.awt {

	requires com.sshtools.terminal.emulation;
	requires transitive com.sshtools.terminal.vt.commonawt;
	requires java.desktop;

	exports com.sshtools.terminal.vt.awt;
	exports com.sshtools.ui.awt;
	exports com.sshtools.virtualsession.status.awt;
	exports com.sshtools.virtualsession.ui.awt;

}
