package com.sshtools.terminal.schemes.maverickssh;

import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshSession;
import com.sshtools.net.SocketTransport;
import com.sshtools.terminal.emulation.TerminalEmulation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Command {

	/**
	 * Feed the stream through a vt320 emulation, recording only the printable
	 * output to the given stream.
	 */
    public static void filter(InputStream in, OutputStream out) throws IOException {

        TerminalEmulation emulation = new TerminalEmulation("vt320");
        emulation.setRecordPrintableOnly(true);
        emulation.startRecording(out);
        
        byte[] buf = new byte[1024];
        int r;
        while ((r = in.read(buf)) != -1) {
            emulation.writeBytes(buf, 0, r);
        }
    	
    }
	
	/**
	 * Execute a command on an SSH server. This example shows how 1) Configure
	 * your connection contexts 2) Connect to the server 3) Authenticate 4)
	 * Open a Terminal Session Channel 5) Execute / 'start' a command 6) Read
	 * the input stream and output to the System.out In this case, no pseudo
	 * terminal is requested, so terminal aware programs may not function as
	 * expected.
	 */
	public static void main(String[] args) throws Exception {

		/**
		 * The hostname, port of the SSH server are passed in as the first
		 * two parameters
		 */
		if (args.length != 5) {
			System.err
					.println("Usage: " + Command.class.getName() + " <hostname> <port> <username> <password> <command>");
			System.exit(2);
		}

		/**
		 * Get a connector instance
		 */
		SshConnector con = SshConnector.createInstance();

		/**
		 * Connect to the host over a plain socket. No host key verification is
		 * set, so the key is checked against the known hosts file: a new host is
		 * added, a changed key refused
		 */
		SshClient client = con.connect(new SocketTransport(args[0], Integer
				.parseInt(args[1])), args[2]);

		/**
		 * Authenticate with the password given on the command line
		 */
		PasswordAuthentication passwordAuthentication = new PasswordAuthentication();

		passwordAuthentication.setUsername(args[2]);
		passwordAuthentication.setPassword(args[3]);

		if (client.authenticate(passwordAuthentication) != SshAuthentication.COMPLETE) {
			System.err.println("Failed to authenticate");
			System.exit(1);
		}

		/**
		 * Open a session channel and execute the command in it
		 */
		SshSession session = client.openSessionChannel();

        session.executeCommand(args[4]);
        
        filter(session.getInputStream(), System.out);

	}
}
