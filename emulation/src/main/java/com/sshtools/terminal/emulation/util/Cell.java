package com.sshtools.terminal.emulation.util;

/**
 * A cell position: column x, buffer row y.
 */
public record Cell(int x, int y) {
}
