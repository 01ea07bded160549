/*
 * Measures text width, line height and descent for a JavaFX font. The constructor tries to fetch
 * the toolkit's internal font metrics object reflectively and leaves it null if any step fails.
 * Each measuring method calls that object when it is present. Otherwise it lays the text out in a
 * throwaway Text node and reads the node's layout bounds, or returns 0 for descent. Other
 * reflective failures surface as UnsupportedOperationException.
 */
package com.sshtools.terminal.vt.javafx;

import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class JavaFXFontMetrics {
	/**
	 * Null when the reflective lookup failed, which sends every measuring method to its fallback.
	 */
	private Object metrics;

	public JavaFXFontMetrics(Font font) {
		// Look up the toolkit's internal font metrics reflectively, if available
		try {
			Class<?> tkclazz = Class.forName("com.sun.javafx.tk.Toolkit");
			Object tk = tkclazz.getMethod("getToolkit").invoke(null);
			Object fl = tkclazz.getMethod("getFontLoader").invoke(tk);
			Class<?> flclazz = Class.forName("com.sun.javafx.tk.FontLoader");
			// Any exception in this chain is swallowed, so construction never fails because of the
			// lookup.
			metrics = flclazz.getMethod("getFontMetrics", Font.class).invoke(fl, font);
		}
		catch(Exception e) {
		}
	}

	public float computeStringWidth(String string) {
		if(metrics == null)
			return (float) getBounds(string).getWidth();
		try {
			return (Float)metrics.getClass().getMethod("computeStringWidth", String.class).invoke(metrics, string);
		} catch (NoSuchMethodException nsme) {
			try {
				float x = 0;
				// Sums the width of each character, so "ab" gives width('a') + width('b'); the
				// method is looked up again for every character.
				for(char c : string.toCharArray()) {
					x += (Float)metrics.getClass().getMethod("getCharWidth", Character.TYPE).invoke(metrics, c);
				}
				return x;
			} catch (NoSuchMethodException nsme2) {
				return (float) getBounds(string).getWidth();
			} catch (Exception e) {
				throw new UnsupportedOperationException("Cannot determine font metrics.");
			}
		} catch(UnsupportedOperationException uoe) {
			throw uoe;
		} catch (Exception e) {
			throw new UnsupportedOperationException("Cannot determine font metrics.");
		}
	}

	public float getLineHeight() {
		if(metrics == null)
			return (float) getBounds("W").getHeight();
		try {
			return (Float)metrics.getClass().getMethod("getLineHeight").invoke(metrics);
		} catch (NoSuchMethodException nsme) {
			return (float) getBounds("W").getHeight();
		} catch(UnsupportedOperationException uoe) {
			throw uoe;
		} catch (Exception e) {
			throw new UnsupportedOperationException("Cannot determine font metrics.");
		}
	}

	public float getDescent() {
		if(metrics == null)
			return 0;
		try {
			return (Float)metrics.getClass().getMethod("getDescent").invoke(metrics);
		} catch (NoSuchMethodException nsme) {
			return 0;
		} catch (Exception e) {
			throw new UnsupportedOperationException("Cannot determine font metrics.");
		}
	}

	private Bounds getBounds(String string) {
		Text text = new Text(string);
		@SuppressWarnings("unused")
		Scene scene = new Scene(new Group(new Node[] { text }));
		text.applyCss();
		return text.getLayoutBounds();
	}
}
