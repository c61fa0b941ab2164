/*
 * Fence tiers. Each grade bundles its registry path, its containment tier, a fallback tier for
 * when power is off, its maximum integrity and its hardness. Pylon and gate registry paths and
 * translation keys are built from the base path. The nested GateSize gives opening dimensions and
 * the check for whether a creature fits through.
 */
package com.quaranor.enclosure.fence;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.core.ContainmentTier;

import net.minecraft.network.chat.Component;

/**
 * The fence tiers. Each grade has its own containment tier, integrity and
 * hardness.
 */
public enum FenceGrade {
    LIGHT("light_enclosure_fence", ContainmentTier.TIER_1, ContainmentTier.TIER_1, 420, 2.5f, false),
    MESH("reinforced_mesh_fence", ContainmentTier.TIER_2, ContainmentTier.TIER_2, 1000, 4.0f, false),
    HEAVY_STEEL("heavy_steel_fence", ContainmentTier.TIER_3, ContainmentTier.TIER_3, 2400, 7.5f, false),
    /** Tier 4 when powered; Tier 2 without power. */
    ELECTRIFIED("electrified_fence", ContainmentTier.TIER_4, ContainmentTier.TIER_2, 1900, 6.0f, true),
    BULWARK("containment_bulwark", ContainmentTier.TIER_5, ContainmentTier.TIER_5, 6500, 14.0f, false);

    /**
     * Base for every derived id; for example, LIGHT gives "light_enclosure_fence_pylon".
     */
    private final String path;
    private final ContainmentTier tier;
    private final ContainmentTier unpoweredTier;
    private final int maxIntegrity;
    private final float hardness;
    private final boolean needsPower;

    FenceGrade(String path, ContainmentTier tier, ContainmentTier unpoweredTier,
               int maxIntegrity, float hardness, boolean needsPower) {
        this.path = path;
        this.tier = tier;
        this.unpoweredTier = unpoweredTier;
        this.maxIntegrity = maxIntegrity;
        this.hardness = hardness;
        this.needsPower = needsPower;
    }

    public String path() {
        return path;
    }

    public String pylonPath() {
        return path + "_pylon";
    }

    /**
     * MESH with VEHICLE gives "reinforced_mesh_fence_vehicle_gate". The switch has no default, so
     * a new GateSize constant won't compile until a case is added.
     */
    public String gatePath(GateSize size) {
        return switch (size) {
            case SERVICE -> path + "_service_gate";
            case VEHICLE -> path + "_vehicle_gate";
            case TRANSFER -> path + "_transfer_gate";
        };
    }

    public ContainmentTier tier() {
        return tier;
    }

    public ContainmentTier effectiveTier(boolean powered) {
        // For grades that don't need power both tiers are equal, so the powered flag only matters
        // for ELECTRIFIED.
        return needsPower && !powered ? unpoweredTier : tier;
    }

    public int maxIntegrity() {
        return maxIntegrity;
    }

    public float hardness() {
        return hardness;
    }

    public boolean needsPower() {
        return needsPower;
    }

    public Component displayName() {
        return Component.translatable(Enclosures.tk("fence." + path));
    }

    /**
     * Gate opening sizes. A creature only fits through a gate if the opening is
     * wide and tall enough.
     */
    public enum GateSize {
        /**
         * Width then height in blocks: SERVICE is 1 wide and 3 tall.
         */
        SERVICE("service", 1, 3),
        VEHICLE("vehicle", 3, 4),
        TRANSFER("transfer", 6, 8);

        private final String key;
        /** Opening size in blocks. */
        private final int widthBlocks;
        private final int heightBlocks;

        GateSize(String key, int widthBlocks, int heightBlocks) {
            this.key = key;
            this.widthBlocks = widthBlocks;
            this.heightBlocks = heightBlocks;
        }

        public String key() {
            return key;
        }

        public int widthBlocks() {
            return widthBlocks;
        }

        public int heightBlocks() {
            return heightBlocks;
        }

        /** Whether a creature of the given footprint can walk through this opening. */
        public boolean admits(float width, float height) {
            // The bounds are inclusive, with 0.35 of slack on width and 0.5 on height. VEHICLE
            // admits up to 3.35 by 4.5, so a 3.3 by 4.2 creature fits and a 3.4-wide one does not.
            return width <= widthBlocks + 0.35f && height <= heightBlocks + 0.5f;
        }

        public Component displayName() {
            // Key built from "gate." plus the short key; for example, "gate.transfer".
            return Component.translatable(Enclosures.tk("gate." + key));
        }
    }
}
