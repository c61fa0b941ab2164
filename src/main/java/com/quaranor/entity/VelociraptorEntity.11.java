package com.quaranor.entity;
import com.geckolib.animatable.GeoEntity;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A tamable raptor that pounces on targets and then pins them or latches onto one of six body
 * slots. The attached target id, slot and yaw are synced to clients.
 */
public final class VelociraptorEntity extends TamableAnimal implements GeoEntity {
    /**
     * A value of -1 means nothing is attached. releaseAttachment always restores -1.
     */
    private static final EntityDataAccessor<Integer> ATTACHED_TARGET_ID = SynchedEntityData.defineId(VelociraptorEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LATCH_SLOT = SynchedEntityData.defineId(VelociraptorEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> ATTACHMENT_YAW = SynchedEntityData.defineId(VelociraptorEntity.class,
            EntityDataSerializers.FLOAT);
    private int pounceCooldown;
    private int attachmentBiteCooldown;
    /**
     * Peers read this in chooseLatchSlot to avoid claiming the same slot. A value of -1 means no
     * slot is pending.
     */
    private int pendingLatchSlot = -1;
    private int pounceSetupTicks;
    private int pounceSetupTargetEntityId = -1;
    private int pounceTargetEntityId = -1;
    private int missedPounces;
    private int largeLatchRepositionAttempts;
    private boolean largeLatchStanceLocked;
    @Nullable
    private Vec3 pounceLaunchPosition;
    private String lastPounceDecision = "none";
    private boolean mealClaimedForCurrentTarget;
    private int largeLatchPlanTicks;
    private String lastLatchContactRejection = "none";

    private boolean latchApproachMatchesSlot(LivingEntity target, int slot) {
        if (!isLargeLatchTarget(target) || slot < 0 || slot >= 6) return false;

        Vec3 anchor = horizontalOffset(getLargePhysicalLatchAnchorAt(target, slot, target.position(), target.getYRot()),
                target.position());
        Vec3 self = horizontalOffset(getBoundingBox().getCenter(), target.position());
        // Offsets under 0.1 blocks cannot be normalised meaningfully, so they are rejected.
        if (anchor.lengthSqr() < 0.01D || self.lengthSqr() < 0.01D) return false;

        Vec3 toward = anchor.normalize();
        Vec3 side = self.normalize();
        // The raptor must approach from roughly the same direction as the slot's anchor.
        if (side.dot(toward) < 0.52D) return false;

        Vec3 forward = horizontalBodyForward(target);
        // Reject approaches from too far in front of the target.
        double posteriorLimit = target instanceof BrachiosaurusEntity ? 0.74D : 0.70D;
        // With limits of 0.70 and 0.74, the approach must be more than about 46 or 42 degrees off
        // the target's facing.
        return forward.dot(side) < posteriorLimit;
    }

    /**
     * Swept contact test against the reserved slot's anchor and then the
     * slot's body contact centre, between the previous and the current tick.
     */
    private boolean hasSweptLargeLatchContact(LivingEntity target, int slot) {
        if (getBehaviorState() != VelociraptorBehaviorState.POUNCE_AIR) {
            lastLatchContactRejection = "not airborne";
            return false;
        }
        if (!isLargeLatchTarget(target) || slot < 0 || slot >= 6) {
            lastLatchContactRejection = "invalid target or slot";
            return false;
        }
        // Peer reservation is checked before any physics.
        if (!isLatchSlotExclusiveForAttached(target, slot)) {
            lastLatchContactRejection = "slot occupied by attached raptor";
            return false;
        }

        Vec3 oldPosition = new Vec3(target.xo, target.yo, target.zo);
        float oldYaw = target.yRotO;
        Vec3 oldRaptor = previousBoundingBoxCentre();
        Vec3 newRaptor = getBoundingBox().getCenter();

        // The raptor's path must pass through an ellipsoid around the reserved slot's anchor.
        Vec3 oldAnchor = getLargePhysicalLatchAnchorAt(target, slot, oldPosition, oldYaw).add(0.0D,
                -1.775D + getBbHeight() * 0.5D, 0.0D);
        Vec3 newAnchor = getLargePhysicalLatchAnchorAt(target, slot, target.position(), target.getYRot()).add(0.0D,
                -1.775D + getBbHeight() * 0.5D, 0.0D);
        double anchorWidth = (target instanceof BrachiosaurusEntity ? 2.18D : 1.82D) + getBbWidth() * 0.46D;
        double anchorHeight = (target instanceof BrachiosaurusEntity ? 2.48D : 2.02D) + getBbHeight() * 0.42D;
        Vec3 oldAnchorOffset = oldRaptor.subtract(oldAnchor);
        Vec3 newAnchorOffset = newRaptor.subtract(newAnchor);
        // Offsets are divided by the radii, so a squared distance of at most 1 means the path from
        // last tick to this tick passed inside the ellipsoid. A fast raptor that crosses the
        // anchor between ticks still counts. For example, with a raptor width of 1.0 against a
        // brachiosaurus, the horizontal radius is 2.18 + 0.46 = 2.64.
        double anchorDistance = segmentPointDistanceSqr(
                new Vec3(oldAnchorOffset.x / anchorWidth, oldAnchorOffset.y / anchorHeight,
                        oldAnchorOffset.z / anchorWidth),
                new Vec3(newAnchorOffset.x / anchorWidth, newAnchorOffset.y / anchorHeight,
                        newAnchorOffset.z / anchorWidth),
                Vec3.ZERO);
        if (anchorDistance > 1.0D) {
            // The logged value is the distance in multiples of the ellipsoid radius, so anything
            // above 1.00 missed.
            String decision = String.format(Locale.ROOT, "anchor envelope %.2f", Math.sqrt(anchorDistance));
            lastLatchContactRejection = decision;
            return false;
        }

        // The torso envelope confirms the contact, using the per-slot
        // contact centre at both the previous and the current pose.
        Vec3 oldContactCentre = getLargeLatchContactCentreAt(target, slot, oldPosition, oldYaw);
        Vec3 newContactCentre = getLargeLatchContactCentre(target, slot);
        double bodyWidth = (target instanceof BrachiosaurusEntity ? 3.45D
                : Math.max(2.25D, largeTargetContactReach(target) * 0.82D)) + getBbWidth() * 0.42D;
        double bodyHeight = (target instanceof BrachiosaurusEntity ? 2.85D : 2.25D) + getBbHeight() * 0.34D;
        Vec3 oldBodyOffset = oldRaptor.subtract(oldContactCentre);
        Vec3 newBodyOffset = newRaptor.subtract(newContactCentre);
        double bodyDistance = segmentPointDistanceSqr(
                new Vec3(oldBodyOffset.x / bodyWidth, oldBodyOffset.y / bodyHeight, oldBodyOffset.z / bodyWidth),
                new Vec3(newBodyOffset.x / bodyWidth, newBodyOffset.y / bodyHeight, newBodyOffset.z / bodyWidth),
                Vec3.ZERO);

        // A swept bounding-box overlap with the target also confirms the contact.
        boolean broadContact = sweptPounceBox().intersects(target.getBoundingBox().inflate(0.34D));
        // The body test allows 1.20 (about 1.095 radii) and can be passed by the box overlap
        // alone. The anchor test above cannot be skipped.
        if (bodyDistance > 1.20D && !broadContact) {
            lastLatchContactRejection = String.format(Locale.ROOT,
                    "body confirmation %.2f", Math.sqrt(bodyDistance));
            return false;
        }
        lastLatchContactRejection = broadContact
                ? "physical reserved-anchor and body overlap" : "physical reserved-anchor and torso contact";
        return true;
    }

    /**
     * Returns a box enclosing both points, padded by the horizontal radius on x and z and the
     * vertical radius on y.
     */
    private AABB movingContactZone(Vec3 oldZone, Vec3 newZone, double horizontalRadius,
                                   double verticalRadius) {
        return new AABB(Math.min(oldZone.x, newZone.x) - horizontalRadius,
                Math.min(oldZone.y, newZone.y) - verticalRadius,
                Math.min(oldZone.z, newZone.z) - horizontalRadius,
                Math.max(oldZone.x, newZone.x) + horizontalRadius,
                Math.max(oldZone.y, newZone.y) + verticalRadius,
                Math.max(oldZone.z, newZone.z) + horizontalRadius);
    }

    private boolean largeLatchContractValid(LivingEntity target) {
        // A target that enters water breaks the latch contract.
        if (!target.isAlive() || !isLargeLatchTarget(target) || target.isInWater()) return false;
        if ((Integer) entityData.get(ATTACHED_TARGET_ID) != target.getId()) return false;
        VelociraptorBehaviorState state = getBehaviorState();
        if (state != VelociraptorBehaviorState.LATCH_CONTACT && state != VelociraptorBehaviorState.LATCH_LARGE) return false;
        int slot = (Integer) entityData.get(LATCH_SLOT);
        return slot >= 0 && slot < 6 && isLatchSlotExclusiveForAttached(target, slot);
    }

    /**
     * The same raptor, target and salt always give the same value in [min, max]. floorMod keeps
     * the result non-negative even when the hash arithmetic overflows, and a range of at least 1
     * means max below min yields min. For example, min 20 and max 40 give 21 possible values.
     */
    private int deterministicAttachmentDuration(int min, int max, LivingEntity target, int salt) {
        int range = Math.max(1, max - min + 1);
        return min + Math.floorMod(31 * (31 * getUUID().hashCode() + target.getUUID().hashCode()) + salt, range);
    }

    private void failPounce(ServerLevel level, String decision, int missCooldown) {
        // The token is always released for at least 24 ticks, even when a smaller miss cooldown is
        // passed.
        releaseAttackToken(level, Math.max(24, missCooldown));
        pendingLatchSlot = -1;
        pounceTargetEntityId = -1;
        pounceLaunchPosition = null;
        // The cooldown is computed before missedPounces is incremented, so a first miss gives 42.
        // It reaches its cap of 66 at eight prior misses, which is also where missedPounces stops.
        pounceCooldown = Math.max(pounceCooldown, 42 + Math.min(24, missedPounces * 3));
        missedPounces = Math.min(8, missedPounces + 1);
        lastPounceDecision = "miss: " + decision;
        enterState(VelociraptorBehaviorState.RECOVER, missCooldown);
    }

    private void beginPlayerPinContact(ServerLevel level, Player player) {
        if (!canPhysicallyPinTarget(player) || !hasSweptPinContact(player)) {
            cleanFailPounce(level, "player pin contract failed", 42);
            return;
        }

        missedPounces = 0;
        pounceTargetEntityId = -1;
        pounceLaunchPosition = null;
        lastPounceDecision = "player pin contact";
        // Damage lands before the attachment. If the bite kills, only the token is released and no
        // attachment state is written.
        player.hurtServer((ServerLevel) player.level(), damageSources().mobAttack(this), 2.5F * biteDamageMultiplier());
        if (!player.isAlive()) {
            releaseAttackToken(level, 24);
            return;
        }

        // Competing pounces are cancelled before the player is claimed as this raptor's attached
        // target.
        cancelCompetingPlayerPounces(level, player);
        entityData.set(ATTACHED_TARGET_ID, player.getId());
        // A slot of -1 marks a pin attachment rather than a large-target latch.
        entityData.set(LATCH_SLOT, -1);
        entityData.set(ATTACHMENT_YAW, player.getYRot());
        attachmentBiteCooldown = 15;
        getNavigation().stop();
        setNoGravity(true);
        noPhysics = true;
        releaseAttackToken(level, 97);
        enterState(VelociraptorBehaviorState.PIN_CONTACT, 9);
        updateAttachmentTransform();
    }

    private void beginWeakPreyPinContact(ServerLevel level, LivingEntity target) {
        if (!isImmediatePinTarget(target) || !canPhysicallyPinTarget(target) || !hasSweptPinContact(target)) {
            cleanFailPounce(level, "small-prey pin contract failed", 42);
            return;
        }

        missedPounces = 0;
        pounceTargetEntityId = -1;
        pounceLaunchPosition = null;
        lastPounceDecision = "prey pin contact";
        target.hurtServer((ServerLevel) target.level(), damageSources().mobAttack(this), 3.4F * biteDamageMultiplier());
        if (!target.isAlive()) {
            releaseAttackToken(level, 24);
            return;
        }

        entityData.set(ATTACHED_TARGET_ID, target.getId());
        entityData.set(LATCH_SLOT, -1);
        entityData.set(ATTACHMENT_YAW, target.getYRot());
        attachmentBiteCooldown = 10;
        mealClaimedForCurrentTarget = false;
        getNavigation().stop();
        setNoGravity(true);
        noPhysics = true;
        releaseAttackToken(level, 96);
        enterState(VelociraptorBehaviorState.PIN_PREY_CONTACT, 9);
        updateAttachmentTransform();
    }

    private void beginLargeLatch(ServerLevel level, LivingEntity target, int slot) {
        // Commit only while still airborne and while the slot is not held by another attached raptor.
        if (getBehaviorState() != VelociraptorBehaviorState.POUNCE_AIR || !isLargeLatchTarget(target)
                || !isLatchSlotExclusiveForAttached(target, slot)) {
            cleanFailPounce(level, "large-target latch commit invalidated", 36);
            return;
        }
        missedPounces = 0;
        pounceTargetEntityId = -1;
        pounceLaunchPosition = null;
        lastPounceDecision = "latch contact slot " + slot;
        entityData.set(ATTACHED_TARGET_ID, target.getId());
        // The latched slot is written before pendingLatchSlot is cleared, so the slot is held by
        // either the pending or the latched value.
        entityData.set(LATCH_SLOT, slot);
        entityData.set(ATTACHMENT_YAW, target.getYRot());
        pendingLatchSlot = -1;
        pounceSetupTargetEntityId = -1;
        pounceSetupTicks = 0;
        largeLatchPlanTicks = 0;
        largeLatchRepositionAttempts = 0;
        largeLatchStanceLocked = false;
        attachmentBiteCooldown = 14;
        getNavigation().stop();
        setNoGravity(true);
        noPhysics = true;
        fallDistance = 0.0F;
        setDeltaMovement(Vec3.ZERO);
        // There is no alive check after this bite. If it kills, updateAttachmentTransform below
        // releases the attachment on the server.
        target.hurtServer((ServerLevel) target.level(), damageSources().mobAttack(this), 2.4F * biteDamageMultiplier());
        releaseAttackToken(level, 34);
        enterState(VelociraptorBehaviorState.LATCH_CONTACT, 10);
        updateAttachmentTransform();
        // Marks the zeroed velocity and the snap to the anchor to be sent to clients.
        hurtMarked = true;
    }

    private void updateAttachmentTransform() {
        Entity entity = level().getEntity((Integer) entityData.get(ATTACHED_TARGET_ID));
        // Only the server releases. A client that cannot resolve the target just skips this tick.
        if (!(entity instanceof LivingEntity target) || !target.isAlive()) {
            if (!level().isClientSide()) {
                releaseAttachment(false);
            }
            return;
        }

        noPhysics = true;
        setNoGravity(true);
        fallDistance = 0.0F;
        if (getBehaviorState().isPinState()) {
            Vec3 forward = horizontalBodyForward(target);
            Vec3 side = new Vec3(-forward.z, 0.0D, forward.x);
            boolean player = target instanceof Player;
            // UUID parity puts each raptor consistently on one side, so two raptors pinning the
            // same prey tend to split.
            double sideways = Math.floorMod(getUUID().hashCode(), 2) == 0 ? -0.16D : 0.16D;
            // Players get a fixed offset behind the body; other prey scale the offset with their size.
            double back = player ? 1.46D : Math.max(0.36D, target.getBbWidth() * 0.30D);
            double height = player ? 0.04D : Math.max(0.18D, target.getBbHeight() * 0.52D);
            Vec3 position = target.position().subtract(forward.scale(back)).add(side.scale(sideways)).add(0.0D, height, 0.0D);
            float yaw = target.getYRot();
            setPos(position.x, position.y, position.z);
            setYRot(yaw);
            setXRot(0.0F);
            yBodyRot = yaw;
            yHeadRot = yaw;
            // Copying the target's velocity keeps client interpolation moving with the target.
            setDeltaMovement(target.getDeltaMovement());
            return;
        }

        if (getBehaviorState() == VelociraptorBehaviorState.LATCH_CONTACT
                || getBehaviorState() == VelociraptorBehaviorState.LATCH_LARGE) {
            int slot = (Integer) entityData.get(LATCH_SLOT);
            Vec3 anchor = getLargeLatchPosition(target, slot);
            setPos(anchor.x, anchor.y, anchor.z);
            // Follow the target's yaw; the pitch depends on the slot's row.
            int row = Math.max(0, slot) / 2;
            float nominalYaw = target.getYRot();
            float pitchOffset = row == 0 ? -5.0F : (row == 2 ? 4.0F : -1.0F);
            setYRot(nominalYaw);
            setXRot(pitchOffset);
            yBodyRot = nominalYaw;
            yHeadRot = nominalYaw;
            entityData.set(ATTACHMENT_YAW, nominalYaw);
            setDeltaMovement(target.getDeltaMovement());
        }
    }

    public void forceAttachmentRelease(Vec3 repulsionOrigin, double radialSpeed, double verticalSpeed) {
        Vec3 direction = position().subtract(repulsionOrigin);
        direction = new Vec3(direction.x, 0.0D, direction.z);
        // A raptor standing on the origin is pushed along +X.
        if (direction.lengthSqr() < 0.01D) direction = new Vec3(1.0D, 0.0D, 0.0D);
        // releaseAttachment may skip DISMOUNT while feeding, but this method enters DISMOUNT
        // unconditionally afterwards.
        releaseAttachment(false);
        setDeltaMovement(direction.normalize().scale(radialSpeed).add(0.0D, verticalSpeed, 0.0D));
        hurtMarked = true;
        enterState(VelociraptorBehaviorState.DISMOUNT, 10);
    }

    private void releaseAttachment(boolean applyDismount) {
        Entity target = level().getEntity((Integer) entityData.get(ATTACHED_TARGET_ID));
        // The outward direction is taken before the attached id is cleared, because the lookup
        // needs it.
        Vec3 outward = target == null ? new Vec3(1.0D, 0.0D, 0.0D) : position().subtract(target.position());
        outward = new Vec3(outward.x, 0.0D, outward.z);
        if (outward.lengthSqr() < 0.01D) {
            outward = new Vec3(1.0D, 0.0D, 0.0D);
        }

        entityData.set(ATTACHED_TARGET_ID, -1);
        entityData.set(LATCH_SLOT, -1);
        pendingLatchSlot = -1;
        noPhysics = false;
        setNoGravity(false);
        fallDistance = 0.0F;
        if (applyDismount) {
            // Push away from the target, harder from a brachiosaurus.
            double horizontal = target instanceof BrachiosaurusEntity ? 0.92D : 0.78D;
            double vertical = target instanceof BrachiosaurusEntity ? 0.44D : 0.36D;
            setDeltaMovement(outward.normalize().scale(horizontal).add(0.0D, vertical, 0.0D));
            hurtMarked = true;
        }
        // The cooldown is between 48 and 69 ticks, and it overwrites rather than extends any
        // existing value.
        pounceCooldown = 48 + random.nextInt(22);
        // FEED is kept so that releasing a carcass does not interrupt feeding.
        if (!level().isClientSide() && getBehaviorState() != VelociraptorBehaviorState.FEED) {
            enterState(VelociraptorBehaviorState.DISMOUNT, 10);
        }
    }

    private Vec3 getLargeLatchPosition(LivingEntity target, int slot) {
        return getLargeLatchPositionAt(target, slot, target.position(), target.getYRot());
    }

    private Vec3 getLargeLatchPositionAt(LivingEntity target, int slot, Vec3 targetPosition, float targetYaw) {
        // The same physical anchor used for contact, lowered to the raptor's position.
        return getLargePhysicalLatchAnchorAt(target, slot, targetPosition, targetYaw)
                .add(0.0D, -1.775D, 0.0D);
    }

    private Vec3 getLargePhysicalLatchAnchorAt(LivingEntity target, int slot, Vec3 targetPosition,
                                               float targetYaw) {
        if (target instanceof BrachiosaurusEntity brachiosaurus) {
            return brachiosaurus.getRaptorLatchAnchorAt(slot, targetPosition, targetYaw);
        }
        if (target instanceof TyrannosaurusEntity tyrannosaurus) {
            return tyrannosaurus.getRaptorLatchAnchorAt(slot, targetPosition, targetYaw);
        }
        // Slots outside 0-5 wrap around. Even slots use the negative lateral side and odd slots
        // the positive side. Row 0 sits toward the facing direction.
        int normalizedSlot = Math.floorMod(slot, 6);
        int side = (normalizedSlot & 1) == 0 ? -1 : 1;
        int row = normalizedSlot / 2;
        Vec3 facing = Vec3.directionFromRotation(0.0F, targetYaw);
        facing = new Vec3(facing.x, 0.0D, facing.z);
        // A degenerate facing falls back to +Z.
        if (facing.lengthSqr() < 0.001D) {
            facing = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            facing = facing.normalize();
        }
        Vec3 lateral = new Vec3(-facing.z, 0.0D, facing.x);
        // Three rows along the body, each with a left and a right slot.
        double alongBody = switch (row) {
            case 0 -> target.getBbWidth() * 0.58D;
            case 1 -> 0.0D;
            default -> -target.getBbWidth() * 0.58D;
        };
        double vertical = target.getBbHeight() * switch (row) {
            case 0 -> 0.59D;
            case 1 -> 0.48D;
            default -> 0.37D;
        };
        // For example, a target 4 wide and 3 tall at slot 3 gives row 1, along 0, vertical 1.44
        // and outward 1.70.
        double outward = target.getBbWidth() * 0.39D + 0.14D;
        return targetPosition.add(facing.scale(alongBody))
                .add(lateral.scale(side * outward))
                .add(0.0D, vertical, 0.0D);
    }

    private Vec3 getLargeLatchContactCentre(LivingEntity target, int slot) {
        return getLargeLatchContactCentreAt(target, slot, target.position(), target.getYRot());
    }

    /**
     * Same row placement as the anchor but on the body midline, so both slots of a row share one
     * contact centre.
     */
    private Vec3 getLargeLatchContactCentreAt(LivingEntity target, int slot,
                                              Vec3 targetPosition, float targetYaw) {
        if (target instanceof BrachiosaurusEntity brachiosaurus) {
            return brachiosaurus.getRaptorLatchContactCentreAt(slot, targetPosition, targetYaw);
        }
        if (target instanceof TyrannosaurusEntity tyrannosaurus) {
            return tyrannosaurus.getRaptorLatchContactCentreAt(slot, targetPosition, targetYaw);
        }
        int row = Math.floorMod(slot, 6) / 2;
        Vec3 facing = Vec3.directionFromRotation(0.0F, targetYaw);
        facing = new Vec3(facing.x, 0.0D, facing.z);
        if (facing.lengthSqr() < 0.001D) {
            facing = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            facing = facing.normalize();
        }
        double alongBody = switch (row) {
            case 0 -> target.getBbWidth() * 0.58D;
            case 1 -> 0.0D;
            default -> -target.getBbWidth() * 0.58D;
        };
        double vertical = target.getBbHeight() * switch (row) {
            case 0 -> 0.59D;
            case 1 -> 0.48D;
            default -> 0.37D;
        };
        return targetPosition.add(facing.scale(alongBody)).add(0.0D, vertical, 0.0D);
    }

    private double largeTargetContactReach(LivingEntity target) {
        if (target instanceof BrachiosaurusEntity) return 5.4D;
        if (target instanceof TyrannosaurusEntity tyrannosaurus) return tyrannosaurus.raptorLatchContactReach();
        // Other targets use half their width. In the body test this is scaled by 0.82 and never
        // goes below 2.25.
        return target.getBbWidth() * 0.50D;
    }

    private int chooseLatchSlot(LivingEntity target) {
        boolean[] reserved = new boolean[6];
        List<VelociraptorEntity> allies = level().getEntitiesOfClass(
                VelociraptorEntity.class, target.getBoundingBox().inflate(31.0D),
                raptor -> raptor != this && raptor.isAlive());
        for (VelociraptorEntity ally : allies) {
            boolean latched = (ally.getBehaviorState() == VelociraptorBehaviorState.LATCH_CONTACT
                    || ally.getBehaviorState() == VelociraptorBehaviorState.LATCH_LARGE)
                    && (Integer) ally.entityData.get(ATTACHED_TARGET_ID) == target.getId();
            // Operator precedence matters here. A circling ally counts only while its setup target
            // is this target, but an ally in windup or in the air counts for any pending slot.
            boolean preparing = ally.pendingLatchSlot >= 0 && ally.getTarget() == target
                    && (ally.getBehaviorState() == VelociraptorBehaviorState.CIRCLE
                        && ally.pounceSetupTargetEntityId == target.getId()
                        || ally.getBehaviorState() == VelociraptorBehaviorState.POUNCE_WINDUP
                        || ally.getBehaviorState() == VelociraptorBehaviorState.POUNCE_AIR);
            // A latched ally's slot takes precedence over its pending slot.
            int slot = latched ? ally.getLatchSlot() : preparing ? ally.pendingLatchSlot : -1;
            if (slot >= 0 && slot < reserved.length) reserved[slot] = true;
        }

        int[] priority = sideRelativeToTarget(target) < 0
                ? new int[]{4, 2, 0, 5, 3, 1} : new int[]{5, 3, 1, 4, 2, 0};
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        // Priority order only breaks distance ties, because a later slot replaces the best one
        // only when it is strictly closer. Returns -1 when all six slots are reserved.
        for (int slot : priority) {
            if (reserved[slot]) continue;
            // Distance is measured to the latch position, which is at foot level like position().
            double distance = position().distanceToSqr(getLargeLatchPosition(target, slot));
            if (distance < bestDistance) { bestDistance = distance; best = slot; }
        }
        return best;
    }
}
