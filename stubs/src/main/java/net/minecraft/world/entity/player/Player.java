// Stand-in for Minecraft's player: inventory, abilities, game mode, cooldowns, experience, messages, attacks.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final String name;
    private GameType gameMode = GameType.SURVIVAL;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    /** Every chat and action-bar message this player got, oldest first. */
    private final List<String> messages = new ArrayList<>();

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED, 4.0)
                .add(Attributes.ENTITY_INTERACTION_RANGE, 3.0);
    }

    public String getPlayerName() {
        return name;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public GameType gameMode() {
        return gameMode;
    }

    public void setGameMode(GameType mode) {
        this.gameMode = mode;
        abilities.instabuild = mode == GameType.CREATIVE;
        abilities.mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        abilities.invulnerable = abilities.mayfly;
        abilities.mayBuild = mode != GameType.ADVENTURE && mode != GameType.SPECTATOR;
        // Spectators keep whatever flying flag they had, while vanilla switches them to flying,
        // but the other ability flags match vanilla.
        if (!abilities.mayfly) {
            abilities.flying = false;
        }
    }

    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedItem();
            case OFFHAND -> inventory.getOffhand();
            default -> super.getItemBySlot(slot);
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setSelectedItem(stack);
            case OFFHAND -> inventory.setOffhand(stack);
            default -> super.setItemSlot(slot, stack);
        }
    }

    /**
     * Nothing is sent to a client: each message is only stored as text with a [chat] or
     * [actionbar] prefix, for reading back through getMessages.
     */
    public void sendSystemMessage(Component message) {
        receiveMessage("[chat] " + message.getString());
    }

    public void sendOverlayMessage(Component message) {
        receiveMessage("[actionbar] " + message.getString());
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) {
            sendOverlayMessage(message);
        } else {
            sendSystemMessage(message);
        }
    }

    public void receiveMessage(String line) {
        messages.add(line);
    }

    public List<String> getMessages() {
        return messages;
    }

    public void giveExperiencePoints(int points) {
        totalExperience += points;
        // Level and progress are rebuilt from totalExperience alone, so a level written straight
        // into experienceLevel is overwritten, while vanilla adds to the current progress and
        // keeps the total from going below zero.
        int remaining = totalExperience;
        int level = 0;
        while (remaining >= xpNeededFor(level)) {
            remaining -= xpNeededFor(level);
            level++;
        }
        experienceLevel = level;
        experienceProgress = (float) remaining / xpNeededFor(level);
    }

    private static int xpNeededFor(int level) {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) {
        // Only mayBuild decides, whereas vanilla also allows adventure players whose held stack's
        // placement rules match the block.
        return abilities.mayBuild;
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) {
            return null;
        }
        // throwRandomly is ignored and the item always flies along the look direction, while
        // vanilla scatters it when the flag is set and adds a pickup delay.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        Vec3 look = getLookAngle();
        item.setDeltaMovement(look.x * 0.3, look.y * 0.3 + 0.1, look.z * 0.3);
        if (!level().isClientSide()) {
            level().addFreshEntity(item);
        }
        return item;
    }

    /** A melee hit with the held item, as a left click does. */
    public void attack(Entity target) {
        if (!target.isAttackable() || !(level() instanceof ServerLevel server)) {
            return;
        }
        // Every hit deals the full ATTACK_DAMAGE value with a fixed 0.4 knockback, whereas vanilla
        // scales damage by attack cooldown and adds criticals, sweeps and enchantment bonuses.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        if (target.hurtServer(server, damageSources().playerAttack(this), damage) && target instanceof LivingEntity living) {
            living.knockback(0.4, getX() - target.getX(), getZ() - target.getZ());
        }
    }

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
    }
}
