// Stand-in for Minecraft's particle options (what sendParticles/addParticle take).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
