// Stand-in for Minecraft's client options.
package net.minecraft.client;

public final class Options {
    /** Toggled by F1: hides the in-game GUI. */
    public boolean hideGui;
}
