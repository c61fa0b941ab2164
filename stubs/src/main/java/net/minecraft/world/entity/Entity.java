// Stand-in for Minecraft's entity: position, rotation, motion with plain physics, synched data, saving.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.entity.PartEntity;

public abstract class Entity {
    /**
     * Every entity shares one DamageSources built here, while the game takes them from the
     * entity's level.
     */
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private EntityDimensions dimensions;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public int tickCount;
    public boolean hurtMarked;
    public boolean noPhysics;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public double fallDistance;
    protected boolean onGround;
    protected boolean wasTouchingWater;
    private boolean noGravity;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean silent;
    private int remainingFireTicks;
    private float walkDistance;
    private float nextStep = 1.0F;
    @Nullable
    private RemovalReason removalReason;
    @Nullable
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = UUID.nameUUIDFromBytes(("entity-" + id + "-" + random.nextLong()).getBytes());
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    /** Called when set changes a synced value; the client's view shares the entity, so both sides see it. */
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    // ---- identity ----------------------------------------------------------------------------

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** Reserves a run of ids, as the game does for multipart entities. */
    public static int reserveIds(int count) {
        return ENTITY_COUNTER.getAndAdd(count) + 1;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public RandomSource getRandom() {
        return random;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public DamageSources damageSources() {
        return DAMAGE_SOURCES;
    }

    public boolean is(Entity entity) {
        return this == entity;
    }

    public Component getName() {
        // There is no custom name in this stub, so the type's description is always returned; the
        // game prefers a custom name when one is set.
        return type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public Component getTypeName() {
        return type.getDescription();
    }

    // ---- position, rotation and box ----------------------------------------------------------

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getY(double heightFraction) {
        return position.y + getBbHeight() * heightFraction;
    }

    public int getBlockX() {
        return Mth.floor(position.x);
    }

    public int getBlockY() {
        return Mth.floor(position.y);
    }

    public int getBlockZ() {
        return Mth.floor(position.z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()),
                Mth.lerp(partialTick, zo, getZ()));
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = dimensions.makeBoundingBox(x, y, z);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void absSnapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.xo = this.xOld = x;
        this.yo = this.yOld = y;
        this.zo = this.zOld = z;
        setYRot(yRot);
        setXRot(xRot);
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        absSnapTo(x, y, z, yRot, xRot);
    }

    public void snapTo(Vec3 pos) {
        absSnapTo(pos.x, pos.y, pos.z, getYRot(), getXRot());
    }

    public void teleportTo(double x, double y, double z) {
        absSnapTo(x, y, z, getYRot(), getXRot());
        resetFallDistance();
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) {
            this.xRot = Mth.clamp(xRot % 360.0F, -90.0F, 90.0F);
        }
    }

    public float getYHeadRot() {
        return getYRot();
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public Direction getHorizontalDirection() {
        return Direction.fromYRot(getYRot());
    }

    public Vec3 getLookAngle() {
        return Vec3.directionFromRotation(getXRot(), getYRot());
    }

    /**
     * The partial tick is ignored and the current look is returned; the game interpolates between
     * the previous and current rotations.
     */
    public Vec3 getViewVector(float partialTick) {
        return getLookAngle();
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB box) {
        this.bb = box;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose);
    }

    public EntityDimensions getDefaultDimensions(Pose pose) {
        return type.getDimensions();
    }

    /**
     * This stub always measures the standing pose, while the game uses the entity's current pose.
     */
    public void refreshDimensions() {
        EntityDimensions fresh = getDimensions(Pose.STANDING);
        if (fresh != null) {
            this.dimensions = fresh;
            this.bb = fresh.makeBoundingBox(position.x, position.y, position.z);
        }
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    /** Eye height comes from this hook, which entities may override. */
    protected float getStandingEyeHeight(Pose pose, EntityDimensions dimensions) {
        return dimensions.eyeHeight();
    }

    public float getEyeHeight() {
        return getStandingEyeHeight(Pose.STANDING, dimensions);
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    public Vec3 getEyePosition(float partialTick) {
        Vec3 pos = getPosition(partialTick);
        return new Vec3(pos.x, pos.y + getEyeHeight(), pos.z);
    }

    public AABB getBoundingBoxForRenderAtEyePosition() {
        return getBoundingBox();
    }

    public double distanceTo(Entity other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return position.distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return position.distanceToSqr(pos);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean closerThan(Entity other, double distance) {
        return distanceToSqr(other) < distance * distance;
    }

    // ---- motion ------------------------------------------------------------------------------

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    public void addDeltaMovement(Vec3 motion) {
        this.deltaMovement = deltaMovement.add(motion);
    }

    public void push(double x, double y, double z) {
        this.deltaMovement = deltaMovement.add(x, y, z);
    }

    public void push(Entity other) {
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max >= 0.01) {
            double len = Math.sqrt(max);
            dx = dx / len * Math.min(1.0, 1.0 / len) * 0.05;
            dz = dz / len * Math.min(1.0, 1.0 / len) * 0.05;
            if (isPushable()) {
                push(-dx, 0.0, -dz);
            }
            if (other.isPushable()) {
                other.push(dx, 0.0, dz);
            }
        }
    }

    public boolean isPushable() {
        return false;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void resetFallDistance() {
        this.fallDistance = 0.0;
    }

    /** Moves by the given offset, stopped by the collision boxes of solid blocks unless noPhysics is set. */
    public void move(MoverType moverType, Vec3 movement) {
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            horizontalCollision = false;
            verticalCollision = false;
            return;
        }
        Vec3 allowed = collide(movement);
        if (!onGround || allowed.y > 0.0 || movement.y > 0.0) {
            if ((allowed.x != movement.x || allowed.z != movement.z) && onGround && maxUpStep() > 0.0F) {
                Vec3 stepped = collide(new Vec3(movement.x, maxUpStep(), movement.z));
                Vec3 down = collideFrom(getBoundingBox().move(stepped), new Vec3(0.0, -maxUpStep(), 0.0));
                stepped = stepped.add(down);
                if (stepped.horizontalDistanceSqr() > allowed.horizontalDistanceSqr()) {
                    allowed = stepped;
                }
            }
        }
        setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
        if (onGround) {
            walkDistance += (float) allowed.horizontalDistance();
            if (walkDistance > nextStep) {
                nextStep = walkDistance + 1.0F;
                BlockPos below = BlockPos.containing(getX(), getY() - 0.2, getZ());
                playStepSound(below, level.getBlockState(below));
            }
        }
        horizontalCollision = !Mth.equal(movement.x, allowed.x) || !Mth.equal(movement.z, allowed.z);
        verticalCollision = movement.y != allowed.y;
        onGround = verticalCollision && movement.y < 0.0;
        if (onGround) {
            if (fallDistance > 0.0) {
                causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            }
            resetFallDistance();
        } else if (allowed.y < 0.0) {
            fallDistance -= allowed.y;
        }
        Vec3 motion = getDeltaMovement();
        if (horizontalCollision) {
            setDeltaMovement(Mth.equal(movement.x, allowed.x) ? motion.x : 0.0, motion.y,
                    Mth.equal(movement.z, allowed.z) ? motion.z : 0.0);
        }
        if (verticalCollision) {
            setDeltaMovement(getDeltaMovement().x, 0.0, getDeltaMovement().z);
        }
    }

    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    public boolean causeFallDamage(double distance, float multiplier, DamageSource source) {
        return false;
    }

    /**
     * Every entity can step up 0.6 blocks here, while the game's base entity returns zero and only
     * living entities get a step height.
     */
    public float maxUpStep() {
        return 0.6F;
    }

    private Vec3 collide(Vec3 movement) {
        return collideFrom(getBoundingBox(), movement);
    }

    private Vec3 collideFrom(AABB box, Vec3 movement) {
        List<AABB> obstacles = blockBoxes(box.expandTowards(movement));
        if (obstacles.isEmpty()) {
            return movement;
        }
        double dy = movement.y;
        for (AABB o : obstacles) {
            dy = clipY(box, o, dy);
        }
        box = box.move(0.0, dy, 0.0);
        double dx = movement.x;
        for (AABB o : obstacles) {
            dx = clipX(box, o, dx);
        }
        box = box.move(dx, 0.0, 0.0);
        double dz = movement.z;
        for (AABB o : obstacles) {
            dz = clipZ(box, o, dz);
        }
        return new Vec3(dx, dy, dz);
    }

    private List<AABB> blockBoxes(AABB area) {
        List<AABB> boxes = new ArrayList<>();
        int x0 = Mth.floor(area.minX - 1.0E-7), x1 = Mth.floor(area.maxX + 1.0E-7);
        int y0 = Mth.floor(area.minY - 1.0E-7) - 1, y1 = Mth.floor(area.maxY + 1.0E-7);
        int z0 = Mth.floor(area.minZ - 1.0E-7), z1 = Mth.floor(area.maxZ + 1.0E-7);
        // A swept area of more than 200,000 block cells gives no obstacles, so such a move passes
        // through unblocked; the game's collision search has no such limit.
        if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) > 200_000L) {
            return boxes;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) {
                        continue;
                    }
                    VoxelShape shape = state.getCollisionShape(level, pos);
                    if (!shape.isEmpty()) {
                        for (AABB part : shape.toAabbs()) {
                            boxes.add(part.move(x, y, z));
                        }
                    }
                }
            }
        }
        return boxes;
    }

    private static double clipY(AABB box, AABB o, double dy) {
        if (box.maxX <= o.minX || box.minX >= o.maxX || box.maxZ <= o.minZ || box.minZ >= o.maxZ) {
            return dy;
        }
        if (dy > 0.0 && box.maxY <= o.minY + 1.0E-7) {
            return Math.min(dy, o.minY - box.maxY);
        }
        if (dy < 0.0 && box.minY >= o.maxY - 1.0E-7) {
            return Math.max(dy, o.maxY - box.minY);
        }
        return dy;
    }

    private static double clipX(AABB box, AABB o, double dx) {
        if (box.maxY <= o.minY || box.minY >= o.maxY || box.maxZ <= o.minZ || box.minZ >= o.maxZ) {
            return dx;
        }
        if (dx > 0.0 && box.maxX <= o.minX + 1.0E-7) {
            return Math.min(dx, o.minX - box.maxX);
        }
        if (dx < 0.0 && box.minX >= o.maxX - 1.0E-7) {
            return Math.max(dx, o.maxX - box.minX);
        }
        return dx;
    }

    private static double clipZ(AABB box, AABB o, double dz) {
        if (box.maxY <= o.minY || box.minY >= o.maxY || box.maxX <= o.minX || box.minX >= o.maxX) {
            return dz;
        }
        if (dz > 0.0 && box.maxZ <= o.minZ + 1.0E-7) {
            return Math.min(dz, o.minZ - box.maxZ);
        }
        if (dz < 0.0 && box.minZ >= o.maxZ - 1.0E-7) {
            return Math.max(dz, o.maxZ - box.minZ);
        }
        return dz;
    }

    // ---- ticking -----------------------------------------------------------------------------

    /** Called by the level before each tick. */
    public void setOldPosAndRot() {
        this.xOld = this.xo = getX();
        this.yOld = this.yo = getY();
        this.zOld = this.zo = getZ();
        this.yRotO = getYRot();
        this.xRotO = getXRot();
    }

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        updateInWaterState();
        if (remainingFireTicks > 0) {
            if (fireImmune() || wasTouchingWater) {
                remainingFireTicks = 0;
            } else {
                remainingFireTicks--;
                if (remainingFireTicks % 20 == 0 && level instanceof ServerLevel server) {
                    hurtServer(server, new DamageSource("on_fire", null, null), 1.0F);
                }
            }
        }
        if (getY() < level.getMinY() - 64) {
            discard();
        }
    }

    /**
     * Only the touching flag and fall reset are updated; the game also measures fluid height and
     * pushes the entity along flowing water.
     */
    protected void updateInWaterState() {
        AABB box = getBoundingBox().deflate(0.001);
        wasTouchingWater = false;
        int x0 = Mth.floor(box.minX), x1 = Mth.floor(box.maxX);
        int y0 = Mth.floor(box.minY), y1 = Mth.floor(box.maxY);
        int z0 = Mth.floor(box.minZ), z1 = Mth.floor(box.maxZ);
        if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) > 20_000L) {
            y1 = y0;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1 && !wasTouchingWater; x++) {
            for (int z = z0; z <= z1 && !wasTouchingWater; z++) {
                for (int y = y0; y <= y1; y++) {
                    if (level.getFluidState(pos.set(x, y, z)).is(FluidTags.WATER)) {
                        wasTouchingWater = true;
                        break;
                    }
                }
            }
        }
        // Water breaks a fall.
        if (wasTouchingWater) {
            resetFallDistance();
        }
    }

    public boolean isInWater() {
        return wasTouchingWater;
    }

    /** Whether the bounding box moved by the offset meets neither a solid block nor a fluid. */
    public boolean isFree(double dx, double dy, double dz) {
        AABB box = getBoundingBox().move(dx, dy, dz);
        if (!level.noCollision(this, box)) {
            return false;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(box.minX); x < Mth.ceil(box.maxX); x++) {
            for (int y = Mth.floor(box.minY); y < Mth.ceil(box.maxY); y++) {
                for (int z = Mth.floor(box.minZ); z < Mth.ceil(box.maxZ); z++) {
                    if (!level.getFluidState(pos.set(x, y, z)).isEmpty()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The whole block at eye level counts as water here, whatever its fluid height; the game
     * checks whether the eyes are below the fluid surface.
     */
    public boolean isUnderWater() {
        return level.getFluidState(BlockPos.containing(getX(), getEyeY(), getZ())).is(FluidTags.WATER);
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0 && !fireImmune();
    }

    public void igniteForSeconds(float seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20));
    }

    public boolean fireImmune() {
        return type.fireImmune();
    }

    // ---- life and removal --------------------------------------------------------------------

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    @Nullable
    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            stopRiding();
            for (Entity passenger : List.copyOf(passengers)) {
                passenger.stopRiding();
            }
        }
    }

    public boolean shouldBeSaved() {
        return removalReason == null || removalReason.shouldSave();
    }

    /**
     * The damage source is ignored in this stub; the game also tests the invulnerable flag,
     * creative attackers, and fire or fall immunity against the damage type.
     */
    public boolean isInvulnerableToBase(DamageSource source) {
        return isRemoved() || this instanceof net.minecraft.world.entity.player.Player p && p.getAbilities().invulnerable;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isAttackable() {
        return true;
    }

    @Nullable
    public ItemStack getPickResult() {
        return null;
    }

    // ---- NeoForge multipart ------------------------------------------------------------------

    public boolean isMultipartEntity() {
        return false;
    }

    @Nullable
    public PartEntity<?>[] getParts() {
        return null;
    }

    // ---- riding ------------------------------------------------------------------------------

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    @Nullable
    public Entity getVehicle() {
        return vehicle;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    /**
     * Only riding itself or its own direct passenger is refused; the game also rejects longer
     * loops, asks the vehicle whether it accepts the passenger and fires riding events.
     */
    public boolean startRiding(Entity vehicle) {
        if (vehicle == this || vehicle.vehicle == this) {
            return false;
        }
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    // ---- flags -------------------------------------------------------------------------------

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    /**
     * Crouching here follows the sneak flag alone, while the game reads it from the crouching
     * pose.
     */
    public boolean isCrouching() {
        return shiftKeyDown;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isSpectator() {
        return false;
    }

    /**
     * Always false here; the game reads the invisible flag from the synched data.
     */
    public boolean isInvisible() {
        return false;
    }

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    public Set<String> getTags() {
        return tags;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    // ---- sounds, drops and events ------------------------------------------------------------

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!silent) {
            level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
        }
    }

    public void playSound(SoundEvent sound) {
        playSound(sound, 1.0F, 1.0F);
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    @Nullable
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        return spawnAtLocation(level, stack, 0.0F);
    }

    @Nullable
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack, float yOffset) {
        // The new item gets no pickup delay here, unlike the game, which gives dropped items the
        // default delay.
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        level.addFreshEntity(item);
        return item;
    }

    public void handleEntityEvent(byte event) {
    }

    /** Called by the level when this entity has been added to it. */
    public void onAddedToLevel() {
    }

    /** Called by the level when this entity has been taken out of it. */
    public void onRemovedFromLevel() {
    }

    public void startSeenByPlayer(ServerPlayer player) {
    }

    public void stopSeenByPlayer(ServerPlayer player) {
    }

    // ---- saving ------------------------------------------------------------------------------

    public void saveWithoutId(ValueOutput output) {
        output.putDouble("PosX", getX());
        output.putDouble("PosY", getY());
        output.putDouble("PosZ", getZ());
        output.putDouble("MotionX", deltaMovement.x);
        output.putDouble("MotionY", deltaMovement.y);
        output.putDouble("MotionZ", deltaMovement.z);
        output.putFloat("Yaw", getYRot());
        output.putFloat("Pitch", getXRot());
        output.putDouble("FallDistance", fallDistance);
        output.putBoolean("OnGround", onGround);
        output.putBoolean("NoGravity", noGravity);
        output.putInt("Fire", remainingFireTicks);
        output.store("UUID", UUIDUtil.CODEC, uuid);
        output.putString("Tags", String.join("\n", tags));
        if (persistentData != null) {
            output.store("NeoForgeData", CompoundTag.CODEC, persistentData);
        }
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        absSnapTo(input.getDoubleOr("PosX", 0.0), input.getDoubleOr("PosY", 0.0), input.getDoubleOr("PosZ", 0.0),
                input.getFloatOr("Yaw", 0.0F), input.getFloatOr("Pitch", 0.0F));
        setDeltaMovement(input.getDoubleOr("MotionX", 0.0), input.getDoubleOr("MotionY", 0.0),
                input.getDoubleOr("MotionZ", 0.0));
        fallDistance = input.getDoubleOr("FallDistance", 0.0);
        onGround = input.getBooleanOr("OnGround", false);
        noGravity = input.getBooleanOr("NoGravity", false);
        remainingFireTicks = input.getIntOr("Fire", 0);
        input.read("UUID", UUIDUtil.CODEC).ifPresent(id -> this.uuid = id);
        tags.clear();
        for (String tag : input.getStringOr("Tags", "").split("\n")) {
            if (!tag.isEmpty()) {
                tags.add(tag);
            }
        }
        persistentData = input.read("NeoForgeData", CompoundTag.CODEC).orElse(null);
        readAdditionalSaveData(input);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getId() + "] at "
                + String.format("%.1f %.1f %.1f", getX(), getY(), getZ());
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
