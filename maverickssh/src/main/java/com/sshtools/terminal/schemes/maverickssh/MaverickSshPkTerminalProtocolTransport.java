/*
 * Authenticates with a private key in place of the parent transport's password, overriding only
 * the authentication step of its connect flow. It asks on the terminal for a key file path or the
 * pasted key text, reads the file when that path exists, and otherwise treats the typed text
 * itself as the key. The key is parsed, a passphrase is asked for only when the key is protected,
 * and the decoded private key is returned in a public-key authentication.
 */
package com.sshtools.terminal.schemes.maverickssh;

import com.maverick.ssh.PublicKeyAuthentication;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.components.SshKeyPair;
import com.sshtools.profile.ProfileTransport;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.publickey.InvalidPassphraseException;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import com.sshtools.terminal.emulation.Terminal;
import com.sshtools.terminal.screen.input.ScreenInput;
import com.sshtools.terminal.screen.output.ScreenOutput;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Sub-class of the {@link MaverickSshTerminalProtocolTransport} that uses an
 * SSH key to authenticate. The user is prompted for the key file location or
 * the entire key content, and for a passphrase if the key is protected.
 */
public class MaverickSshPkTerminalProtocolTransport extends
        MaverickSshTerminalProtocolTransport {

    public MaverickSshPkTerminalProtocolTransport() {
    }

    @Override
    protected SshAuthentication createAuthentication(
            ResourceProfile<? extends ProfileTransport<Terminal>> profile)
            throws IOException, InvalidPassphraseException {
        PublicKeyAuthentication pauth = new PublicKeyAuthentication();
        String username = profile.getUsername();
        pauth.setUsername(username);

        // The prompt reads and echoes through the terminal set by init, so init must have run
        // before connect reaches this method.
        ScreenInput reader = new ScreenInput(getHandler());
        ScreenOutput writer = reader.getOutput();
        String pk = reader
                .readLine("Filename to private key or paste key content: ");

        // An empty answer throws here, and connect wraps it as a ProfileException, so no
        // authentication is attempted.
        if (pk.equals("")) {
            throw new IOException("Cancelled.");
        }

        File pkFile = new File(pk);
        byte[] keyData;
        // Text that names an existing file is read as that file; any other text, including a
        // mistyped path, goes to the parser as key content.
        if (pkFile.exists()) {
            writer.printStringNewline("Using key from " + pkFile);
            keyData = Files.readAllBytes(pkFile.toPath());
        } else {
            // getBytes uses the platform default charset.
            keyData = pk.getBytes();
        }
        SshPrivateKeyFile privateKeyFile = SshPrivateKeyFileFactory.parse(keyData);
        String passphrase = null;
        if (privateKeyFile.isPassphraseProtected()) {
            passphrase = reader.readLine("Passphrase for private key: ");
        }
        // The passphrase stays null for an unprotected key; a wrong one raises
        // InvalidPassphraseException, which connect wraps.
        SshKeyPair pair = privateKeyFile.toKeyPair(passphrase);
        pauth.setPrivateKey(pair.getPrivateKey());
        return pauth;
    }
}
