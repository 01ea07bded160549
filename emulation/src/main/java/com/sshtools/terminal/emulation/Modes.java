/*
 * Keeps the on/off state of each terminal mode and the mouse report level in plain fields that the
 * setters change with no checks and no notifications. Each field's initialiser is its power-on
 * value, and reset copies those values from a fresh instance for every field except cursor blink
 * and auto repeat.
 */
package com.sshtools.terminal.emulation;

/**
 * The switchable modes of a terminal (ANSI SM/RM and DEC private DECSET/DECRST modes).
 */
public class Modes {
	private boolean cursorBlink;
	/**
	 * Starts on, and like cursor blink it keeps its current value through reset.
	 */
	private boolean autoRepeat = true;
	private boolean applicationCursorKeys;
	private boolean applicationKeypad;
	private boolean origin;
	/**
	 * Starts on, so reset turns wrapping back on rather than off, because it copies the fresh
	 * instance's true.
	 */
	private boolean autoWrap = true;
	private boolean insert;
	private boolean lineFeedNewLine;
	private boolean reverseVideo;
	/**
	 * The cursor starts shown, and reset shows it again.
	 */
	private boolean cursorVisible = true;
	/**
	 * Zero means no mouse reporting. The setter stores any int as given, without checking it
	 * against the listed modes.
	 */
	private int mouseReport;
	private boolean sgrMouse;
	private boolean bracketedPaste;
	private boolean alternateScreen;

	public boolean isCursorBlink() {
		return cursorBlink;
	}

	public void setCursorBlink(boolean cursorBlink) {
		this.cursorBlink = cursorBlink;
	}

	public boolean isAutoRepeat() {
		return autoRepeat;
	}

	public void setAutoRepeat(boolean autoRepeat) {
		this.autoRepeat = autoRepeat;
	}

	public boolean isApplicationCursorKeys() {
		return applicationCursorKeys;
	}

	public void setApplicationCursorKeys(boolean applicationCursorKeys) {
		this.applicationCursorKeys = applicationCursorKeys;
	}

	public boolean isApplicationKeypad() {
		return applicationKeypad;
	}

	public void setApplicationKeypad(boolean applicationKeypad) {
		this.applicationKeypad = applicationKeypad;
	}

	public boolean isOrigin() {
		return origin;
	}

	public void setOrigin(boolean origin) {
		this.origin = origin;
	}

	public boolean isAutoWrap() {
		return autoWrap;
	}

	public void setAutoWrap(boolean autoWrap) {
		this.autoWrap = autoWrap;
	}

	public boolean isInsert() {
		return insert;
	}

	public void setInsert(boolean insert) {
		this.insert = insert;
	}

	public boolean isLineFeedNewLine() {
		return lineFeedNewLine;
	}

	public void setLineFeedNewLine(boolean lineFeedNewLine) {
		this.lineFeedNewLine = lineFeedNewLine;
	}

	public boolean isReverseVideo() {
		return reverseVideo;
	}

	public void setReverseVideo(boolean reverseVideo) {
		this.reverseVideo = reverseVideo;
	}

	public boolean isCursorVisible() {
		return cursorVisible;
	}

	public void setCursorVisible(boolean cursorVisible) {
		this.cursorVisible = cursorVisible;
	}

	/**
	 * The mouse mode the host asked for: 0 for none, or 9, 1000, 1002 or 1003.
	 */
	public int getMouseReport() {
		return mouseReport;
	}

	public void setMouseReport(int mouseReport) {
		this.mouseReport = mouseReport;
	}

	public boolean isSgrMouse() {
		return sgrMouse;
	}

	public void setSgrMouse(boolean sgrMouse) {
		this.sgrMouse = sgrMouse;
	}

	public boolean isBracketedPaste() {
		return bracketedPaste;
	}

	public void setBracketedPaste(boolean bracketedPaste) {
		this.bracketedPaste = bracketedPaste;
	}

	public boolean isAlternateScreen() {
		return alternateScreen;
	}

	public void setAlternateScreen(boolean alternateScreen) {
		this.alternateScreen = alternateScreen;
	}

	/**
	 * The modes the host sets back to their power-on values (cursor blink and auto repeat are the
	 * display's settings and stay).
	 */
	public void reset() {
		// This throwaway instance supplies the defaults, so changing a field initialiser also
		// changes what reset restores. A field that is not copied below keeps its value across
		// reset.
		var m = new Modes();
		applicationCursorKeys = m.applicationCursorKeys;
		applicationKeypad = m.applicationKeypad;
		origin = m.origin;
		autoWrap = m.autoWrap;
		insert = m.insert;
		lineFeedNewLine = m.lineFeedNewLine;
		reverseVideo = m.reverseVideo;
		cursorVisible = m.cursorVisible;
		mouseReport = m.mouseReport;
		sgrMouse = m.sgrMouse;
		bracketedPaste = m.bracketedPaste;
		// Only the flag goes back to false here. Nothing in this class changes which screen is
		// shown.
		alternateScreen = m.alternateScreen;
	}
}
