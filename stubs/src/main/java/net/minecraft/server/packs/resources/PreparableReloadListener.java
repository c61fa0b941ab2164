// Stand-in for Minecraft's reload listener; the stand-in server calls reloadFromClasspath() at start.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reloadFromClasspath();
}
