/**
 * Exports the TrueType font package; transitive requires pass the emulation and FontBox types on
 * to users.
 */
open module com.sshtools.terminal.fonts {
	requires transitive com.sshtools.terminal.emulation;
	requires transitive org.apache.fontbox;
	requires org.apache.pdfbox.io;

	exports com.sshtools.terminal.fonts;
}
