/**
 * Open test module that requires the terminal emulation module transitively.
 */
open module com.sshtools.terminal.tests {
	
	requires transitive com.sshtools.terminal.emulation;
	
}
