/*
 * Converts colours and fonts between the terminal's VDU types and JavaFX types, and plays a beep
 * sound. The beep clip is static, so replacing it through any instance changes it for all of them.
 */
package com.sshtools.terminal.vt.javafx;

import com.sshtools.terminal.emulation.VDUColor;
import com.sshtools.terminal.emulation.VDUFont;

import java.net.MalformedURLException;
import java.net.URL;

import javafx.application.Platform;
import javafx.scene.media.AudioClip;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

public class JavaFXUtils {

    /**
     * Loaded once when the class initialises, from a classpath resource.
     */
    private static AudioClip beep = new AudioClip(JavaFXUtils.class.getResource("/beep.wav").toString());

    public JavaFXUtils() {
    }

    public void beep() {
        // Playback is handed to the FX thread, so beep can be called from any thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                beep.play();
            }
        });
    }

    public VDUColor javaFXColorToVDUColor(Color color) {
        // Each channel goes from 0–1 to 0–255 and is truncated, so 0.5 becomes 127; alpha is
        // dropped.
        return new VDUColor((int)(color.getRed() * 255), (int)(color.getGreen() * 255), (int)(color.getBlue() * 255));
    }

    public Color vduColorToJavaFXColor(VDUColor color) {
        // A null colour maps to null, and alpha is always opaque.
        return color == null ? null : new Color(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f, 1.0);
    }

    public VDUFont javaFXFontToVDUFont(Font font) {
        // Style is passed as 0 and size is truncated, so 12.5 becomes 12.
        return new VDUFont(font.getName(), 0, (int)font.getSize());
    }

    public Font vduFontToJavaFXFont(VDUFont font) {
        return Font.font(font.getName(), font.isBold() ? FontWeight.BOLD : FontWeight.NORMAL, font.isItalic() ? FontPosture.ITALIC : FontPosture.REGULAR, font.getSize());
    }

    public void setBeepAudioResource(URL beepAudioResource) {
        beep = new AudioClip(beepAudioResource.toExternalForm());
    }

    public URL getBeepAudioResource() {
        try { 
            // Rebuilds a URL from the clip's source string and gives null if that string is not a
            // valid URL.
            return new URL(beep.getSource()); 
        }
        catch(MalformedURLException mue) {
            return null;
        }
    }

}
