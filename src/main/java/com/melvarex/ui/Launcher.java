/*
 * Forwards its arguments unchanged to PacketUpdaterApp.main, which launches the window.
 */
package com.melvarex.ui;

public class Launcher {
    public static void main(String[] args) { PacketUpdaterApp.main(args); }
}
