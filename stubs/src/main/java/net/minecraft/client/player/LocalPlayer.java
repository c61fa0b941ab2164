// Stand-in for Minecraft's client-side player: a separate copy mirroring the joined server player each tick.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.Inventory;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, ServerPlayer source) {
        super(level, source.getPlayerName());
        setUUID(source.getUUID());
        setId(source.getId());
    }

    /** Copies position, rotation, health, game mode, abilities and the inventory (as copies) from the server player. */
    public void mirror(ServerPlayer source) {
        // In this stub the client player takes its position, rotation and other state straight
        // from the server player on each call, unlike Minecraft, where the client player moves
        // from its own input and the server corrects it through packets.
        xo = source.xo;
        yo = source.yo;
        zo = source.zo;
        yRotO = source.yRotO;
        xRotO = source.xRotO;
        setPos(source.getX(), source.getY(), source.getZ());
        setYRot(source.getYRot());
        setXRot(source.getXRot());
        yBodyRotO = source.yBodyRotO;
        yBodyRot = source.yBodyRot;
        yHeadRotO = source.yHeadRotO;
        yHeadRot = source.yHeadRot;
        setDeltaMovement(source.getDeltaMovement());
        setOnGround(source.onGround());
        setShiftKeyDown(source.isShiftKeyDown());
        setHealth(source.getHealth());
        deathTime = source.deathTime;
        setGameMode(source.gameMode());
        Abilities from = source.getAbilities();
        Abilities to = getAbilities();
        to.invulnerable = from.invulnerable;
        to.flying = from.flying;
        to.mayfly = from.mayfly;
        to.instabuild = from.instabuild;
        to.mayBuild = from.mayBuild;
        Inventory server = source.getInventory();
        Inventory client = getInventory();
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            client.setItem(slot, server.getItem(slot).copy());
        }
        client.setOffhand(server.getOffhand().copy());
        client.setSelectedSlot(server.getSelectedSlot());
    }
}
