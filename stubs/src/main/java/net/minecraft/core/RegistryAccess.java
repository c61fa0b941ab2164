// Stand-in for Minecraft's access to all registries (what Level.registryAccess() returns).
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILTIN = new RegistryAccess() {
    };
}
