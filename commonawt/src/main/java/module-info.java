/**
 * Declares the module, passes its emulation and desktop dependencies on to modules that read it,
 * and exports both packages.
 */
@SuppressWarnings("module")
module com.sshtools.terminal.vt.commonawt {
    requires transitive com.sshtools.terminal.emulation;
    requires transitive java.desktop;
    exports com.sshtools.terminal.vt.commonawt;
    exports com.sshtools.virtualsession.ui.commonawt;
}
