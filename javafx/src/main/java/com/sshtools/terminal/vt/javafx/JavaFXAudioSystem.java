/*
 * Plays the terminal bell through a JavaFX AudioClip, loaded by default from the beep.wav resource
 * next to the AudioSystem interface and replaceable by URL. Calls to beep from another thread are
 * re-posted to the FX application thread before playBeep runs.
 */
package com.sshtools.terminal.vt.javafx;

import com.sshtools.terminal.emulation.AudioSystem;

import java.net.MalformedURLException;
import java.net.URL;

import javafx.application.Platform;
import javafx.scene.media.AudioClip;

public class JavaFXAudioSystem implements AudioSystem {

	private AudioClip beep;

	public JavaFXAudioSystem() {
		beep  = new AudioClip(AudioSystem.class.getResource( "beep.wav" ).toString());
	}

	@Override
	public final void beep() {
		if(!Platform.isFxApplicationThread()) {
			Platform.runLater(this::beep);
		}
		else {
			playBeep();
		}
	}

	public void setBeepAudioResource(URL beepAudioResource) {
		beep = new AudioClip(beepAudioResource.toExternalForm());
	}

	public URL getBeepAudioResource() {
		try {
			// The clip's source string is parsed back into a URL; a source that is not a valid URL
			// gives null.
			return new URL(beep.getSource());
		} catch (MalformedURLException e) {
			return null;
		}
	}

	protected void playBeep() {
		beep.play();
	}

}
