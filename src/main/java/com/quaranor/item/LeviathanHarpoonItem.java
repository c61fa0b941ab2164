/*
 * A main-hand melee weapon with extra damage, slower swings and longer reach, whose use action
 * casts a straight line from the player's eye. The line is tested against block colliders first
 * and then against the part boxes of nearby Vorathyx entities, and the closest hit wins. A part
 * hit damages the part and hauls the player toward it, or, while sneaking, deals capped damage and
 * staggers the parent. A block hit only hauls the player, and a miss only plays a sound. Each
 * outcome sets its own cooldown.
 */
package com.quaranor.item;

import com.quaranor.entity.VorathyxEntity;

import java.util.Optional;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

public final class LeviathanHarpoonItem extends Item {
    /**
     * These three values are added to the base attributes only while the item is in the main hand;
     * reach adds to the entity interaction range.
     */
    private static final double ATTACK_DAMAGE = 13.0D;
    private static final double ATTACK_SPEED = -2.7D;
    private static final double EXTRA_REACH = 3.0D;
    /**
     * Length of the normal line in blocks; it is also the distance at which haul() reaches full
     * pull strength.
     */
    private static final double LINE_RANGE = 132.0D;
    private static final float LINE_DAMAGE = 14.0F;
    private static final double LINE_PULL = 2.35D;
    private static final double LINE_LIFT = 0.42D;
    private static final int LINE_COOLDOWN = 30;
    private static final int MISS_COOLDOWN = 12;
    /**
     * Cooldowns in ticks: a braced part hit costs 60, a normal part or block hit costs 30, a miss
     * costs 12.
     */
    private static final int BRACED_COOLDOWN = 60;
    private static final double BRACED_RANGE = 80.0D;
    /**
     * Vorathyx entities are gathered from a box this many blocks beyond the player's own box on
     * every side; only their part boxes are then tested against the line.
     */
    private static final double SEARCH_RADIUS = 600.0D;
    private static final Identifier BASE = Identifier.fromNamespaceAndPath("extinction_echoes", "leviathan_harpoon");

    public LeviathanHarpoonItem(Properties properties) {
        super(properties.attributes(modifiers()));
    }

    /**
     * Each modifier id is BASE plus its own suffix, which keeps the ids distinct for each
     * attribute.
     */
    private static ItemAttributeModifiers modifiers() {
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE.withSuffix("_damage"), ATTACK_DAMAGE, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE.withSuffix("_speed"), ATTACK_SPEED, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ENTITY_INTERACTION_RANGE, new AttributeModifier(BASE.withSuffix("_reach"), EXTRA_REACH, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .build();
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The cooldown is checked before the side check, so a cooling harpoon fails on the client
        // as well.
        if (player.getCooldowns().isOnCooldown(stack)) return InteractionResult.FAIL;
        // The client returns SUCCESS here; everything after this point runs on the server.
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.SUCCESS;

        boolean braced = player.isShiftKeyDown();
        Vec3 eye = player.getEyePosition();
        // The end point lies along the look direction, 132 blocks out normally and 80 while
        // sneaking.
        Vec3 target = eye.add(player.getLookAngle().scale(braced ? BRACED_RANGE : LINE_RANGE));
        PartEntity<?> hitPart = null;
        Vec3 hitPoint = null;
        // Only block colliders stop this trace; with Fluid.NONE the line passes through water.
        HitResult block = level.clip(new ClipContext(eye, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Parts beyond the first solid collider are out of the line's reach.
        double nearest = block.getType() != HitResult.Type.MISS ? eye.distanceToSqr(block.getLocation()) : Double.MAX_VALUE;

        AABB scan = player.getBoundingBox().inflate(SEARCH_RADIUS);
        for (VorathyxEntity vorathyx : serverLevel.getEntitiesOfClass(VorathyxEntity.class, scan)) {
            for (PartEntity<?> part : vorathyx.getParts()) {
                // Gives the point where the line segment enters the part's box, or empty when the
                // segment misses that box.
                Optional<Vec3> hit = part.getBoundingBox().clip(eye, target);
                if (hit.isEmpty()) continue;
                double distance = eye.distanceToSqr(hit.get());
                // Squared distances are compared, which avoids square roots; on a tie the part
                // found first is kept.
                if (distance < nearest) {
                    nearest = distance;
                    hitPart = part;
                    hitPoint = hit.get();
                }
            }
        }

        if (hitPart != null) {
            // Null when the part's parent is not a Vorathyx.
            VorathyxEntity vorathyx = hitPart.getParent() instanceof VorathyxEntity parent ? parent : null;
            if (braced) {
                // A braced strike on a part without a Vorathyx parent fails with no cooldown and
                // no durability loss.
                if (vorathyx == null) return InteractionResult.FAIL;
                // Braced damage is the per-section cap reported by the entity, not LINE_DAMAGE.
                float braceDamage = VorathyxEntity.sectionDamageCap();
                hitPart.hurtServer(serverLevel, player.damageSources().playerAttack(player), braceDamage);
                // A braced strike does not pull the player; it staggers the parent instead and
                // costs 2 durability.
                stagger(serverLevel, vorathyx, eye, hitPoint);
                trace(serverLevel, eye, hitPoint);
                serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 1.4F, 0.7F);
                player.getCooldowns().addCooldown(stack, BRACED_COOLDOWN);
                stack.hurtAndBreak(2, player, EquipmentSlot.MAINHAND);
                return InteractionResult.SUCCESS;
            }

            // Normal part hit: 14 damage, then the player is pulled toward the hit point, at a
            // cost of 1 durability.
            hitPart.hurtServer(serverLevel, player.damageSources().playerAttack(player), LINE_DAMAGE);
            haul(serverLevel, player, eye, hitPoint);
            trace(serverLevel, eye, hitPoint);
            serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 1.1F, 0.8F);
            player.getCooldowns().addCooldown(stack, LINE_COOLDOWN);
            stack.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
            return InteractionResult.SUCCESS;
        }

        // Reached when no part lay closer than the block, or no part was hit at all; the block
        // pull does no damage and costs no durability.
        if (block.getType() != HitResult.Type.MISS) {
            haul(serverLevel, player, eye, block.getLocation());
            trace(serverLevel, eye, block.getLocation());
            serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.0F, 0.6F);
            player.getCooldowns().addCooldown(stack, LINE_COOLDOWN);
            return InteractionResult.SUCCESS;
        }

        // Nothing was hit within range, so the use only plays a sound and sets the short cooldown.
        serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.7F, 1.3F);
        player.getCooldowns().addCooldown(stack, MISS_COOLDOWN);
        return InteractionResult.SUCCESS;
    }

    /**
     * Adds a pull toward the target and a fixed upward lift to the player's current motion. The
     * pull is 2.35 × (0.45 + 0.55 × min(d/132, 1)): a target 66 blocks away gives 2.35 × 0.725 ≈
     * 1.70, and one 132 or more blocks away gives the full 2.35.
     */
    private static void haul(ServerLevel level, Player player, Vec3 eye, Vec3 target) {
        Vec3 towardTarget = target.subtract(eye);
        // A target within 0.01 blocks of the eye has no usable direction to normalize, so nothing
        // happens.
        if (towardTarget.lengthSqr() < 1.0E-4D) return;
        double falloff = Math.min(towardTarget.length() / LINE_RANGE, 1.0D);
        Vec3 pull = towardTarget.normalize().scale(LINE_PULL * (0.45D + 0.55D * falloff));
        player.setDeltaMovement(player.getDeltaMovement().add(pull).add(0.0D, LINE_LIFT, 0.0D));
        // Clears the player's accumulated fall distance at the moment of the pull.
        player.resetFallDistance();
        if (player instanceof ServerPlayer serverPlayer) {
            // The server does not pass motion it sets on a player to that player's client by
            // itself, so the motion packet is sent here.
            serverPlayer.connection.send(new ClientboundSetEntityMotionPacket(serverPlayer));
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.CROSSBOW_LOADING_END.value(), SoundSource.PLAYERS, 0.8F, 1.4F);
    }

    private static void stagger(ServerLevel level, VorathyxEntity vorathyx, Vec3 eye, Vec3 hitPoint) {
        vorathyx.staggerFromStrike();
        // Burst of 90 bubble particles spread about 2 blocks around the hit point.
        level.sendParticles(ParticleTypes.BUBBLE, hitPoint.x, hitPoint.y, hitPoint.z, 90, 2.0D, 2.0D, 2.0D, 0.35D);
    }

    /**
     * Draws the line as particles at steps + 1 evenly spaced points, including both ends. The step
     * count is the length in blocks clamped to 4..96 and truncated, so a 10.7-block line gets 10
     * steps (11 points) and a 2-block line still gets 4.
     */
    private static void trace(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        int steps = (int) Math.max(4, Math.min(delta.length(), 96));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.add(delta.scale((double) i / steps));
            level.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, point.x, point.y, point.z, 1, 0, 0, 0, 0);
        }
        level.sendParticles(ParticleTypes.SPLASH, to.x, to.y, to.z, 18, 0.5D, 0.5D, 0.5D, 0.15D);
    }
}
