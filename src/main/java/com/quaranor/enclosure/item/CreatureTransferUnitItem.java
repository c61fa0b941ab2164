/*
 * Moves one mob in or out of a transfer unit by storing its saved data in the item's custom data.
 * Capture serializes the mob under two keys, removes it from its enclosure's residents and
 * discards it. Release rebuilds an entity of the stored type from that data, places it against the
 * clicked face, spawns it, clears the keys, and registers it with any enclosure that contains its
 * X/Z position. `isLoaded` and `capturedType` read the same keys to drive the glint, the tooltip
 * and the one-creature rule.
 */
package com.quaranor.enclosure.item;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.core.EnclosureData;
import com.quaranor.enclosure.core.EnclosureEvaluator;
import com.quaranor.enclosure.core.EnclosureManager;
import com.quaranor.enclosure.creature.CreatureState;
import com.quaranor.enclosure.registry.EnclosureComponents;
import com.quaranor.enclosure.species.SpeciesProfile;
import com.quaranor.enclosure.species.SpeciesProfiles;
import com.quaranor.enclosure.util.ItemData;

import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

/**
 * Moves a living creature between places. Using the item on a containable mob
 * stores the mob's full saved data in the item and discards it; using the
 * loaded item on a block releases the creature next to the clicked face.
 *
 * <p>One unit, one creature. A creature released inside an enclosure is
 * registered there as a resident straight away.
 */
public class CreatureTransferUnitItem extends Item {

    /**
     * Holds the mob's saved data, and its presence alone marks the unit as loaded. `TAG_TYPE`
     * holds the entity type id as a string, which `recreate` needs to pick the `EntityType`
     * because `saveWithoutId` leaves the id out.
     */
    private static final String TAG_ENTITY = "CapturedEntity";
    private static final String TAG_TYPE = "CapturedType";

    public CreatureTransferUnitItem(Properties properties) {
        super(properties);
    }

    /**
     * Checks only the entity key, so a unit can count as loaded while its type string is missing
     * or bad; `useOn` handles that case by clearing the unit when `recreate` fails.
     */
    public static boolean isLoaded(ItemStack stack) {
        CompoundTag tag = ItemData.tag(stack);
        return tag != null && tag.contains(TAG_ENTITY);
    }

    /**
     * Returns null when the item has no custom data or when the stored string does not parse as an
     * id.
     */
    @Nullable
    public static Identifier capturedType(ItemStack stack) {
        CompoundTag tag = ItemData.tag(stack);
        return tag == null ? null : Identifier.tryParse(tag.getStringOr(TAG_TYPE, ""));
    }

    // Capture.
    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // The client only reports success, and all state changes happen on the server side.
        if (player.level().isClientSide()) return InteractionResult.SUCCESS;

        // Each unit holds one creature, so a loaded unit refuses a second capture and does not
        // touch the target.
        if (isLoaded(stack)) {
            player.sendSystemMessage(Component.translatable(Enclosures.tk("transfer.occupied")));
            return InteractionResult.CONSUME;
        }
        // Living entities that are not mobs, such as players, return PASS so other handling can
        // still run.
        if (!(target instanceof Mob mob)) return InteractionResult.PASS;

        // A null profile means the species has no containment rules and cannot be captured.
        SpeciesProfile profile = SpeciesProfiles.get(mob.getType());
        if (profile == null) {
            player.sendSystemMessage(Component.translatable(Enclosures.tk("transfer.not_containable")));
            return InteractionResult.CONSUME;
        }
        if (!profile.captureAllowed()) {
            player.sendSystemMessage(Component.translatable(Enclosures.tk("transfer.too_large"), profile.displayName()));
            return InteractionResult.CONSUME;
        }

        // Serialization problems are dropped silently. The registry access lets fields that refer
        // to registries be written.
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, player.level().registryAccess());
        mob.saveWithoutId(out);
        CompoundTag entityTag = out.buildResult();

        // Leave the source enclosure's books first — the creature is gone.
        EnclosureManager.get((ServerLevel) player.level()).releaseResident(mob.getUUID());

        // Creates the custom data if the stack has none, so the two keys always have a tag to go
        // into.
        CompoundTag tag = ItemData.orCreate(stack);
        tag.put(TAG_ENTITY, entityTag);
        // If the type has no registry key, an empty string is stored; `recreate` treats an empty
        // type as unrecoverable.
        Identifier type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        tag.putString(TAG_TYPE, type == null ? "" : type.toString());

        // Runs after the data is saved and residency is released, so the saved copy comes from the
        // live mob before it is removed.
        mob.discard();
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.6f, 1.6f);
        player.sendSystemMessage(Component.translatable(Enclosures.tk("transfer.captured"), profile.displayName()));
        return InteractionResult.CONSUME;
    }

    // Release.
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        ItemStack stack = context.getItemInHand();
        Player player = context.getPlayer();

        // `player` can be null in a use context, so every message is guarded. An empty unit
        // reports and does nothing.
        if (!isLoaded(stack)) {
            if (player != null) player.sendSystemMessage(Component.translatable(Enclosures.tk("transfer.empty")));
            return InteractionResult.CONSUME;
        }

        // If the stored data cannot become an entity, the unit is cleared so it does not stay
        // loaded with nothing it can release.
        Optional<Entity> recreated = recreate(ItemData.orCreate(stack), (ServerLevel) level);
        if (recreated.isEmpty()) {
            Enclosures.LOGGER.warn("Transfer unit held an entity that could not be recreated; clearing");
            clear(stack);
            return InteractionResult.CONSUME;
        }
        Entity entity = recreated.get();

        // Uses the block touching the clicked face, centred on X/Z with the saved rotation. For
        // example, clicking the top of (10,64,5) gives (10,65,5) and the entity lands at (10.5,
        // 65, 5.5). This overrides the position loaded from the saved data.
        BlockPos at = context.getClickedPos().relative(context.getClickedFace());
        entity.absSnapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, entity.getYRot(), entity.getXRot());

        // If the level refuses the spawn, the stored data stays in place, so the player can try
        // again somewhere else.
        if (!level.addFreshEntity(entity)) return InteractionResult.CONSUME;

        // The unit is emptied only after a successful spawn, so a failed spawn never loses the
        // creature.
        clear(stack);

        // Register the creature with the enclosure it lands in, if any.
        ServerLevel server = (ServerLevel) level;
        EnclosureManager manager = EnclosureManager.get(server);
        // The lookup uses only X and Z, so the release height does not decide membership. The
        // creature is assigned, tagged with the enclosure id, and then the enclosure's census and
        // evaluation run.
        EnclosureData data = manager.enclosureContaining(entity.getX(), entity.getZ());
        if (data != null) {
            manager.assignResident(entity, data);
            CreatureState.setEnclosure(entity, data.id());
            manager.census(server, data);
            EnclosureEvaluator.evaluate(server, manager, data);
            if (player != null) player.sendSystemMessage(Component.translatable(
                    Enclosures.tk("transfer.released_into"), data.displayName()));
        } else if (player != null) {
            player.sendSystemMessage(Component.translatable(Enclosures.tk("transfer.released_wild")));
        }
        level.playSound(null, at, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.6f, 1.2f);
        return InteractionResult.CONSUME;
    }

    /**
     * Returns empty when the type string is empty, the entity key is missing, the id does not
     * parse, the type is not registered, or `create` returns null. Otherwise the new entity loads
     * the stored data and is returned without being added to the level.
     */
    private static Optional<Entity> recreate(CompoundTag tag, ServerLevel level) {
        String typeId = tag.getStringOr(TAG_TYPE, "");
        if (typeId.isEmpty() || !tag.contains(TAG_ENTITY)) return Optional.empty();

        Identifier id = Identifier.tryParse(typeId);
        if (id == null) return Optional.empty();
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        if (type == null) return Optional.empty();

        Entity entity = type.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (entity == null) return Optional.empty();
        entity.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                tag.getCompoundOrEmpty(TAG_ENTITY)));
        return Optional.of(entity);
    }

    /**
     * Removes both keys. If nothing else is left in the tag, the whole component is removed so an
     * emptied unit carries no leftover custom data.
     */
    private static void clear(ItemStack stack) {
        CompoundTag tag = ItemData.tag(stack);
        if (tag == null) return;
        tag.remove(TAG_ENTITY);
        tag.remove(TAG_TYPE);
        if (tag.isEmpty()) stack.remove(EnclosureComponents.DATA);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The enchantment glint shows exactly while the unit is loaded.
        return isLoaded(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // Whether the unit is empty is decided from the parsed type, not from `isLoaded`. The
        // creature name uses the vanilla key `entity.<namespace>.<path>`, so `minecraft:cow`
        // becomes `entity.minecraft.cow`.
        Identifier type = capturedType(stack);
        if (type == null) {
            tooltip.accept(Component.translatable(Enclosures.tk("transfer.empty"))
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else {
            tooltip.accept(Component.translatable(Enclosures.tk("transfer.holding"),
                    Component.translatable("entity." + type.getNamespace() + "." + type.getPath()))
                    .withStyle(ChatFormatting.AQUA));
        }
        tooltip.accept(Component.translatable(Enclosures.tk("transfer.tooltip"))
                .withStyle(ChatFormatting.GRAY));
    }
}
