package com.sshtools.terminal.vt.commonawt;

import com.sshtools.terminal.emulation.AudioSystem;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Toolkit;
import java.net.URL;

public class CommonAWTAudioSystem implements AudioSystem {

	private URL beepAudioResource;
	private AudioClip beepClip;

	@Override
	public void beep() {

		if (beepAudioResource != null) {
			try {
				// The clip is created once and reused until the resource is changed.
				if (beepClip == null)
					beepClip = Applet.newAudioClip(beepAudioResource);
				beepClip.play();
			} catch (Throwable t) {
				// Any failure creating or playing the clip falls back to the system beep.
				Toolkit.getDefaultToolkit().beep();
			}
		} else
			Toolkit.getDefaultToolkit().beep();

	}

	/**
	 * Set the beep audio resource.
	 * 
	 * @param beepAudioResource resource
	 */
	public void setBeepAudioResource(URL beepAudioResource) {
		this.beepAudioResource = beepAudioResource;
		beepClip = null;
	}

	/**
	 * Get the beep audio resource.
	 * 
	 * @return resource
	 */
	public URL getBeepAudioResource() {
		return beepAudioResource;
	}
}
