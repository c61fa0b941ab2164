// Stand-in for Photon's "play an effect at a block" packet; the client only records that it arrived.
package com.lowdragmc.photon.command;

import com.lowdragmc.photon.client.fx.FXHelper;

import net.minecraft.client.FrameRecord;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public class BlockEffectCommand implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<BlockEffectCommand> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("photon", "block_effect"));
    public static final StreamCodec<FriendlyByteBuf, BlockEffectCommand> STREAM_CODEC = StreamCodec.of(
            (buffer, command) -> command.write(buffer),
            BlockEffectCommand::read);

    private Identifier location;
    private BlockPos pos = BlockPos.ZERO;
    private Vec3 offset = Vec3.ZERO;
    private Vec3 rotation = Vec3.ZERO;
    private Vec3 scale = new Vec3(1.0, 1.0, 1.0);
    private int delay;
    private boolean forcedDeath;
    private boolean allowMulti;
    private boolean checkState;

    public void setLocation(Identifier location) {
        this.location = location;
    }

    public void setPos(BlockPos pos) {
        this.pos = pos;
    }

    public void setOffset(Vec3 offset) {
        this.offset = offset;
    }

    public void setRotation(Vec3 rotation) {
        this.rotation = rotation;
    }

    public void setScale(Vec3 scale) {
        this.scale = scale;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setForcedDeath(boolean forcedDeath) {
        this.forcedDeath = forcedDeath;
    }

    public void setAllowMulti(boolean allowMulti) {
        this.allowMulti = allowMulti;
    }

    public void setCheckState(boolean checkState) {
        this.checkState = checkState;
    }

    @Override
    public Type<BlockEffectCommand> type() {
        return TYPE;
    }

    private void write(FriendlyByteBuf buffer) {
        buffer.writeIdentifier(location);
        buffer.writeBlockPos(pos);
        writeVec(buffer, offset);
        writeVec(buffer, rotation);
        writeVec(buffer, scale);
        buffer.writeVarInt(delay);
        buffer.writeBoolean(forcedDeath);
        buffer.writeBoolean(allowMulti);
        buffer.writeBoolean(checkState);
    }

    private static BlockEffectCommand read(FriendlyByteBuf buffer) {
        BlockEffectCommand command = new BlockEffectCommand();
        command.location = buffer.readIdentifier();
        command.pos = buffer.readBlockPos();
        command.offset = readVec(buffer);
        command.rotation = readVec(buffer);
        command.scale = readVec(buffer);
        command.delay = buffer.readVarInt();
        command.forcedDeath = buffer.readBoolean();
        command.allowMulti = buffer.readBoolean();
        command.checkState = buffer.readBoolean();
        return command;
    }

    private static void writeVec(FriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.x);
        buffer.writeDouble(vec.y);
        buffer.writeDouble(vec.z);
    }

    private static Vec3 readVec(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /** Client side: the effect is not drawn; its arrival is noted in the next frame. */
    public void handleClient() {
        Vec3 at = Vec3.atLowerCornerOf(pos).add(offset);
        // Delay, forcedDeath, allowMulti and checkState are only printed here, and FXHelper is
        // asked only whether the file exists, while Photon's client acts on these values when it
        // plays the effect.
        FrameRecord.note(String.format("photon effect %s (%s) at %.2f %.2f %.2f rotation %s scale %s delay %d forcedDeath %s allowMulti %s checkState %s",
                location, FXHelper.getFX(location) == null ? "no fx file" : "fx file found", at.x, at.y, at.z,
                rotation, scale, delay, forcedDeath, allowMulti, checkState));
    }
}
