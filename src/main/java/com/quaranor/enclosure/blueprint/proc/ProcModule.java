package com.quaranor.enclosure.blueprint.proc;

import com.quaranor.enclosure.fence.FenceGrade;
import com.google.gson.JsonObject;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.Mth;

/**
 * One module's placement: what it is, where it points relative to the blueprint frame, how many, and
 * which gate size to use.
 *
 * @param bearing degrees in the blueprint-local frame
 * @param spread  arc in degrees across {@code count} instances; 0 = single-position
 * @param inward  blocks to pull the module in from the perimeter
 * @param scale   proportion multiplier (1.0 default)
 * @param gate    gate size for ring-type modules
 */
public record ProcModule(
        ModuleKind kind,
        float bearing,
        float spread,
        int count,
        int inward,
        float scale,
        FenceGrade.GateSize gate
) {

    public BuildSector sector() {
        return kind.sector();
    }

    /** Angle of instance {@code index}, in radians, in the blueprint frame. */
    public double angleOf(int index) {
        float degrees = bearing;
        // With one instance, or none, the module sits at the bearing alone.
        if (count > 1) {
            // Below 359 degrees the instances span the arc edge to edge, centred on the bearing.
            // Bearing 0, spread 90 and count 3 give -45, 0 and 45. A full circle divides by count
            // instead, so the last instance does not land on the first: spread 360 and count 4
            // give 0, 90, 180 and 270.
            float step = spread >= 359.0F ? (spread / count) : (spread / Math.max(1, count - 1));
            degrees += step * index - (spread >= 359.0F ? 0.0F : spread / 2.0F);
        }
        return Math.toRadians(degrees);
    }

    public static ProcModule fromJson(JsonObject object) {
        ModuleKind kind = ModuleKind.byName(GsonHelper.getAsString(object, "kind", "camera_post"));
        // spread, count and scale are clamped; bearing and inward are taken as given.
        return new ProcModule(
                kind,
                GsonHelper.getAsFloat(object, "bearing", 0.0F),
                Mth.clamp(GsonHelper.getAsFloat(object, "spread", 0.0F), 0.0F, 360.0F),
                Mth.clamp(GsonHelper.getAsInt(object, "count", 1), 1, 64),
                GsonHelper.getAsInt(object, "inward", 0),
                Mth.clamp(GsonHelper.getAsFloat(object, "scale", 1.0F), 0.25F, 6.0F),
                gateSize(GsonHelper.getAsString(object, "gate", "vehicle"))
        );
    }

    private static FenceGrade.GateSize gateSize(String text) {
        for (FenceGrade.GateSize size : FenceGrade.GateSize.values()) {
            if (size.name().equalsIgnoreCase(text) || size.key().equalsIgnoreCase(text)) {
                return size;
            }
        }
        // An unknown gate name falls back to VEHICLE.
        return FenceGrade.GateSize.VEHICLE;
    }

    public void write(FriendlyByteBuf buf) {
        // Field order must match read exactly.
        buf.writeEnum(kind);
        buf.writeFloat(bearing);
        buf.writeFloat(spread);
        buf.writeVarInt(count);
        // The 512 offset keeps small negative values small, since a negative VarInt always takes
        // five bytes. read subtracts the same amount.
        buf.writeVarInt(inward + 512);
        buf.writeFloat(scale);
        buf.writeEnum(gate);
    }

    public static ProcModule read(FriendlyByteBuf buf) {
        // No clamping here, so the values are used as sent.
        return new ProcModule(
                buf.readEnum(ModuleKind.class),
                buf.readFloat(),
                buf.readFloat(),
                buf.readVarInt(),
                buf.readVarInt() - 512,
                buf.readFloat(),
                buf.readEnum(FenceGrade.GateSize.class)
        );
    }
}
