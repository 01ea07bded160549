/**
 * Open module exporting the JavaFX terminal classes and passing its dependencies on transitively.
 */
open module com.sshtools.terminal.vt.javafx {
	
	exports com.sshtools.terminal.vt.javafx;

	requires transitive org.slf4j;
	requires transitive javafx.media;
	requires transitive javafx.controls;
	requires transitive com.sshtools.terminal.emulation;
}
