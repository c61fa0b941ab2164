/*
 * Places the blocks of one procedural enclosure module into the scratch ProcContext, using only
 * static builders. build picks a builder by module kind. Most builders turn the angle and inward
 * distance into a Frame via frameAt, whose outward direction is the angle snapped to a cardinal,
 * and then write blocks at whole outward and sideways steps from that anchor. Arc builders repeat
 * this for arcSteps + 1 frames across a spread, while scatter builders choose an anchor with
 * scatterInward and draw positions from ctx.random(salt). Sizes grow with module.scale() above
 * fixed minimums, and heights are offsets handed to the context, either fixed or taken from
 * groundOffset.
 */
package com.quaranor.enclosure.blueprint.proc;

import com.quaranor.enclosure.block.EnclosureControllerBlock;
import com.quaranor.enclosure.block.EnclosureSignBlock;
import com.quaranor.enclosure.block.FeederBlock;
import com.quaranor.enclosure.block.SecurityFixtureBlock;
import com.quaranor.enclosure.fence.ContainmentPylonBlock;
import com.quaranor.enclosure.fence.EnclosureFenceBlock;
import com.quaranor.enclosure.fence.EnclosureGateBlock;
import com.quaranor.enclosure.fence.FenceGrade;
import com.quaranor.enclosure.registry.EnclosureBlocks;
import com.quaranor.enclosure.species.SpeciesProfile;
import com.quaranor.enclosure.world.TreeShapes;
import com.quaranor.enclosure.world.TreeSpecies;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds each procedural module kind. Geometry is derived from the spec (grade, gate, wall
 * height, water) and the module's angle, inward distance and scale.
 *
 * <p>Modules write through the scratch {@link ProcContext}. Tree and rock scatter keeps an
 * inset margin from the boundary.
 */
public final class ProcModules {

    /**
     * A private constructor, since the class holds only static builders.
     */
    private ProcModules() {}

    /**
     * The angle is in radians, because it reaches Math.cos and Math.sin unchanged through
     * outwardFacing. Several kinds share a builder through a flag or a fixture kind:
     * EMERGENCY_BULKHEAD is a gatehouse with emergency set, and BACKUP_POWER is a power station
     * with backup set.
     */
    static void build(ProcContext ctx, ProcModule module, double angle, int salt) {
        // Only the random-scatter and feeding builders take the salt. Any other kind places
        // nothing.
        switch (module.kind()) {
            case GATEHOUSE -> gatehouse(ctx, module, angle, false);
            case AIRLOCK -> airlock(ctx, module, angle);
            case VIEWING_GALLERY -> viewingGallery(ctx, module, angle);
            case OBSERVATION_DECK -> observationDeck(ctx, module, angle);
            case OBSERVATION_TOWER -> observationTower(ctx, module, angle);
            case VIEWING_SHELTER -> viewingShelter(ctx, module, angle);
            case GUEST_FRONTAGE -> guestFrontage(ctx, module, angle);
            case PATH_SEGMENT -> pathSegment(ctx, module, angle);
            // The last argument is the post height before scaling: 3 for cameras and beacons, 4
            // for floodlights.
            case CAMERA_POST -> fixturePost(ctx, module, angle, SecurityFixtureBlock.Kind.CAMERA, 3);
            case FLOODLIGHT -> fixturePost(ctx, module, angle, SecurityFixtureBlock.Kind.FLOODLIGHT, 4);
            case EMERGENCY_BEACON -> fixturePost(ctx, module, angle, SecurityFixtureBlock.Kind.BEACON, 3);
            case EMERGENCY_BULKHEAD -> gatehouse(ctx, module, angle, true);
            case SERVICE_COMPOUND -> serviceCompound(ctx, module, angle);
            case POWER_SUBSTATION -> powerStation(ctx, module, angle, false);
            case BACKUP_POWER -> powerStation(ctx, module, angle, true);
            case CONTROLLER_STATION -> controllerStation(ctx, module, angle);
            case ENRICHMENT_POINT -> enrichment(ctx, module, angle, salt);
            case FEEDING_ZONE -> feedingZone(ctx, module, angle, salt);
            case TREE_CLUSTER -> treeCluster(ctx, module, angle, salt);
            case ROCK_CLUSTER -> rockCluster(ctx, module, angle, salt);
            case SHELTER_ZONE -> shelterZone(ctx, module, angle);
            case WATER_BASIN -> waterBody(ctx, module, angle, false);
            case DEEP_WATER_ZONE -> waterBody(ctx, module, angle, true);
            case RESEARCH_DOCK -> researchDock(ctx, module, angle);
            case FEEDING_BUOY -> feedingBuoy(ctx, module, angle);
            case UNDERWATER_GALLERY -> underwaterGallery(ctx, module, angle);
            default -> {
            }
        }
    }

    // --- Gatehouse / airlock / bulkhead -----------------------------------------------------

    private static void gatehouse(ProcContext ctx, ProcModule module, double angle, boolean emergency) {
        // Every part below is placed from one Frame. Lateral offsets step by (sx, sz) and depth
        // offsets by (fx, fz). A negative depth moves in the frame's inward direction.
        Frame f = frameAt(ctx, angle, module.inward());
        FenceGrade grade = ctx.spec().grade();
        FenceGrade.GateSize gate = module.gate();
        // Half the gate width, with a floor of 1: a 5-wide gate gives 2, and a 1-wide gate also
        // gives 1. The opening height is capped at the wall height.
        int half = Math.max(1, gate.widthBlocks() / 2);
        int openHeight = Math.min(ctx.spec().wallHeight(), gate.heightBlocks());
        int wallTop = ctx.spec().wallHeight();

        // Aperture through the wall and its lintel.
        BlockState gateState = EnclosureBlocks.gate(grade, gate).defaultBlockState()
                .setValue(EnclosureGateBlock.FACING, f.outward)
                .setValue(EnclosureGateBlock.OPEN, false);
        // Each point from ringNear at reach half + 1 becomes one column. It holds gate blocks up
        // to openHeight, structure up to wallTop and an accent cap at wallTop. With wall 6 and
        // gate height 4, a column reads gate ×4, structure ×2, accent ×1.
        for (int[] point : ctx.ringNear(f.x, f.z, half + 1)) {
            for (int y = 0; y < openHeight; y++) {
                ctx.set(point[0], y, point[1], gateState);
            }
            for (int y = openHeight; y < wallTop; y++) {
                ctx.set(point[0], y, point[1], ctx.materials().structure());
            }
            ctx.set(point[0], wallTop, point[1], ctx.materials().structureAccent());
        }

        // Heavy-containment pylons flank the opening.
        ContainmentPylonBlock pylon = EnclosureBlocks.pylon(grade);
        // Pylons rise four above the wall top. The loop starts at y = -1, so each pylon is sunk
        // one block. segmentAt gets y + 1 against pylonTop + 1, which keeps its first argument
        // between 0 and pylonTop.
        int pylonTop = wallTop + 4;
        // Pylon centres sit at ±(half + 2), one step beyond the reach used for the aperture. Each
        // centre is widened through ringNear at reach 1.
        for (int side : new int[] {-(half + 2), half + 2}) {
            for (int[] point : ctx.ringNear(f.x + f.sx * side, f.z + f.sz * side, 1)) {
                for (int y = -1; y < pylonTop; y++) {
                    ctx.set(point[0], y, point[1], pylon.defaultBlockState()
                            .setValue(ContainmentPylonBlock.SEGMENT, ProcBuilder.segmentAt(y + 1, pylonTop + 1)));
                }
            }
        }
        // A crossbar spans the opening between the pylons.
        for (int offset = -(half + 2); offset <= half + 2; offset++) {
            // The crossbar covers the same span as the pylon centres: structure at wallTop + 1 and
            // an accent course above it.
            ctx.set(f.x + f.sx * offset, wallTop + 1, f.z + f.sz * offset, ctx.materials().structure());
            ctx.set(f.x + f.sx * offset, wallTop + 2, f.z + f.sz * offset, ctx.materials().structureAccent());
        }
        // Gate floodlights on the lintel.
        for (int offset : new int[] {-half, 0, half}) {
            // Floodlights go at both gap edges and at the centre, one outward step from the
            // crossbar line. They hang on its outer face instead of sharing its cells.
            ctx.set(f.x + f.sx * offset + f.fx, wallTop + 1, f.z + f.sz * offset + f.fz,
                    fixture(SecurityFixtureBlock.Kind.FLOODLIGHT, f.outward));
        }

        // Two staggered rows of bollard posts in front of the gate.
        for (int offset = -(half + 1); offset <= half + 1; offset += 2) {
            for (int depth = 3; depth <= 5; depth += 2) {
                ctx.set(f.x + f.fx * -depth + f.sx * offset, 0, f.z + f.fz * -depth + f.sz * offset,
                        ctx.materials().trim());
            }
        }

        // Control panel — its own plinth beside the gate, kept clear of the gate itself.
        int panelOffset = half + 4;
        // The panel sits at half + 4 on the positive side, two steps inward, on a plinth two
        // blocks high. This keeps it between the pylon at half + 2 and the service gate at half +
        // 6.
        ctx.fill(f.x + f.sx * panelOffset - f.fx * 2, 0, f.z + f.sz * panelOffset - f.fz * 2,
                f.x + f.sx * panelOffset - f.fx * 2, 1, f.z + f.sz * panelOffset - f.fz * 2,
                ctx.materials().plinth());
        ctx.set(f.x + f.sx * panelOffset - f.fx * 2, 2, f.z + f.sz * panelOffset - f.fz * 2,
                fixture(SecurityFixtureBlock.Kind.MAINTENANCE_STATION, f.inward));

        // Camera on a plinth on the opposite side.
        ctx.set(f.x + f.sx * -panelOffset - f.fx * 2, 0, f.z + f.sz * -panelOffset - f.fz * 2,
                ctx.materials().plinth());
        // The camera mirrors the panel at -panelOffset. Its plinth is only one high, so the camera
        // sits one block lower than the panel.
        ctx.set(f.x + f.sx * -panelOffset - f.fx * 2, 1, f.z + f.sz * -panelOffset - f.fz * 2,
                fixture(SecurityFixtureBlock.Kind.CAMERA, f.inward));

        // A small service gate beside the main one.
        BlockState serviceGate = EnclosureBlocks.gate(grade, FenceGrade.GateSize.SERVICE).defaultBlockState()
                .setValue(EnclosureGateBlock.FACING, f.outward)
                .setValue(EnclosureGateBlock.OPEN, false);
        // The service gate uses reach 0 where the main aperture uses half + 1. Its height is
        // three, or the wall height if that is lower.
        for (int[] point : ctx.ringNear(f.x + f.sx * (half + 6), f.z + f.sz * (half + 6), 0)) {
            for (int y = 0; y < Math.min(wallTop, 3); y++) {
                ctx.set(point[0], y, point[1], serviceGate);
            }
        }

        // Signage.
        signAt(ctx, f, half + 3, -1, 1, emergency ? EnclosureSignBlock.Kind.RESTRICTED : EnclosureSignBlock.Kind.DANGER);
        // Both signs sit at ±(half + 3), one step inward, between the pylon and the panel. The
        // negative side always shows TIER, and only the positive side changes with emergency.
        signAt(ctx, f, -(half + 3), -1, 1, EnclosureSignBlock.Kind.TIER);
        if (emergency) {
            ctx.set(f.x - f.fx * 3, 1, f.z - f.fz * 3, fixture(SecurityFixtureBlock.Kind.BEACON, f.inward));
        }
    }

    /**
     * A full gatehouse is built first, and the bay is written after it, so the bay's blocks come
     * last wherever the two share a cell. The frame is recomputed from the same angle and
     * distance, so the bay lines up with the gatehouse.
     */
    private static void airlock(ProcContext ctx, ProcModule module, double angle) {
        gatehouse(ctx, module, angle, false);
        Frame f = frameAt(ctx, angle, module.inward());
        FenceGrade grade = ctx.spec().grade();
        int half = Math.max(1, module.gate().widthBlocks() / 2);
        // Bay walls stand one lower than the enclosure wall but are at least 3 high. The bay is at
        // least 6 deep; scale 1 gives round(8) = 8.
        int height = Math.max(3, ctx.spec().wallHeight() - 1);
        int depth = Math.max(6, Math.round(8 * module.scale()));

        EnclosureFenceBlock fence = EnclosureBlocks.fence(grade);
        // Side walls stand at ±(half + 3). With half = 2 the end wall spans laterals -5 to 5,
        // eleven blocks, around a 5-block gate.
        int side = half + 3;
        // Side walls running outward from the boundary.
        for (int out = 1; out <= depth; out++) {
            for (int lateral : new int[] {-side, side}) {
                for (int y = 0; y < height; y++) {
                    ctx.set(f.x - f.fx * out + f.sx * lateral, y, f.z - f.fz * out + f.sz * lateral,
                            fence.defaultBlockState().setValue(EnclosureFenceBlock.SEGMENT, ProcBuilder.segmentAt(y, height)));
                }
            }
        }
        // Outer gate at the far end.
        EnclosureGateBlock gate = EnclosureBlocks.gate(grade, module.gate());
        for (int lateral = -side; lateral <= side; lateral++) {
            // Only columns within half of the centre line take gate blocks, and only below the
            // gate height. The rest of the end wall, including any part above the gate, is fence.
            boolean opening = Math.abs(lateral) <= half;
            for (int y = 0; y < height; y++) {
                BlockState state = opening && y < Math.min(height, module.gate().heightBlocks())
                        ? gate.defaultBlockState().setValue(EnclosureGateBlock.FACING, f.outward).setValue(EnclosureGateBlock.OPEN, false)
                        : fence.defaultBlockState().setValue(EnclosureFenceBlock.SEGMENT, ProcBuilder.segmentAt(y, height));
                ctx.set(f.x - f.fx * depth + f.sx * lateral, y, f.z - f.fz * depth + f.sz * lateral, state);
            }
        }
        // Hardstanding floor inside the bay.
        for (int out = 1; out < depth; out++) {
            for (int lateral = -side + 1; lateral <= side - 1; lateral++) {
                ctx.set(f.x - f.fx * out + f.sx * lateral, -1, f.z - f.fz * out + f.sz * lateral,
                        ctx.materials().hardstanding());
            }
        }
        // Coverage on the two side walls.
        ctx.set(f.x - f.fx * (depth - 1) + f.sx * (side - 1), 1, f.z - f.fz * (depth - 1) + f.sz * (side - 1),
                fixture(SecurityFixtureBlock.Kind.CAMERA, f.outward));
        // The camera and the beacon each sit one step short of the end wall and one in from their
        // own side wall, and both face outward.
        ctx.set(f.x - f.fx * (depth - 1) + f.sx * -(side - 1), 1, f.z - f.fz * (depth - 1) + f.sz * -(side - 1),
                fixture(SecurityFixtureBlock.Kind.BEACON, f.outward));
    }

    // --- Viewing --------------------------------------------------------------------------

    private static void viewingGallery(ProcContext ctx, ProcModule module, double angle) {
        // The arc is the spread in degrees when it is positive, else 26, and never under 6. A
        // spread of 0 gives 26°, about 0.454 radians, centred on angle.
        double arc = Math.toRadians(Math.max(6, module.spread() > 0 ? module.spread() : 26));
        // For example, 0.454 × a larger radius of 40 = 18.2, which rounds up to 19 steps. The loop
        // then visits 20 frames from angle - arc/2 to angle + arc/2 inclusive.
        int steps = arcSteps(ctx, arc);
        int depth = Math.max(4, Math.round(6 * module.scale()));
        for (int i = 0; i <= steps; i++) {
            double a = angle - arc / 2.0 + arc * i / steps;
            Frame f = frameAt(ctx, a, module.inward());
            // The first and last frames are end bays. They are filled with structure from step 2
            // to depth over y 0 to 3, which also covers the glass front at step 2.
            boolean bay = i == 0 || i == steps;
            // Glass front.
            for (int y = 0; y < 4; y++) {
                ctx.set(f.x - f.fx * 2, y, f.z - f.fz * 2, EnclosureBlocks.VIEWING_WINDOW.defaultBlockState());
            }
            // Deck slab out to the brace beams.
            for (int out = 3; out <= depth; out++) {
                ctx.set(f.x - f.fx * out, -1, f.z - f.fz * out, ctx.materials().decking());
                ctx.clear(f.x - f.fx * out, 0, f.z - f.fz * out);
                ctx.clear(f.x - f.fx * out, 1, f.z - f.fz * out);
            }
            // Overhead brace.
            for (int out = depth - 2; out <= depth; out++) {
                ctx.set(f.x - f.fx * out, 4, f.z - f.fz * out, ctx.materials().structure());
            }
            if (bay) {
                for (int y = 0; y < 4; y++) {
                    for (int out = 2; out <= depth; out++) {
                        ctx.set(f.x - f.fx * out, y, f.z - f.fz * out, ctx.materials().structure());
                    }
                }
            }
            // Floodlights land on frames 3, 9, 15 and so on, and VIEWING signs on frames 4, 13, 22
            // and so on. A short arc may reach none of these indices.
            if (i % 6 == 3) {
                ctx.set(f.x - f.fx * depth, 2, f.z - f.fz * depth, fixture(SecurityFixtureBlock.Kind.FLOODLIGHT, f.inward));
            }
            if (i % 9 == 4) {
                ctx.set(f.x - f.fx * (depth - 1), 1, f.z - f.fz * (depth - 1),
                        sign(EnclosureSignBlock.Kind.VIEWING, f.inward));
            }
        }
    }

    private static void observationDeck(ProcContext ctx, ProcModule module, double angle) {
        Frame f = frameAt(ctx, angle, module.inward());
        // At scale 1 the width is 5 and the depth 6, so the platform covers steps 3 to 8 and
        // laterals -5 to 5, 66 columns. Each column has structure, decking at y 2 and a cleared
        // cell above.
        int width = Math.max(3, Math.round(5 * module.scale()));
        int depth = Math.max(4, Math.round(6 * module.scale()));
        for (int out = 3; out <= depth + 2; out++) {
            for (int lateral = -width; lateral <= width; lateral++) {
                int dx = f.x - f.fx * out + f.sx * lateral;
                int dz = f.z - f.fz * out + f.sz * lateral;
                ctx.column(dx, dz, -1, 1, ctx.materials().structure());
                ctx.set(dx, 2, dz, ctx.materials().decking());
                ctx.clear(dx, 3, dz);
                // Glass railing goes only on the two side edges and the far row. The near row at
                // step 3 stays open.
                boolean edge = lateral == -width || lateral == width || out == depth + 2;
                if (edge) {
                    ctx.set(dx, 3, dz, ctx.materials().glass());
                }
            }
        }
        // The floodlight sits on the near row, one inside the positive-side railing. The sign is
        // written into the centre of the far railing row.
        ctx.set(f.x - f.fx * 3 + f.sx * (width - 1), 3, f.z - f.fz * 3 + f.sz * (width - 1),
                fixture(SecurityFixtureBlock.Kind.FLOODLIGHT, f.inward));
        ctx.set(f.x - f.fx * (depth + 2), 3, f.z - f.fz * (depth + 2),
                sign(EnclosureSignBlock.Kind.VIEWING, f.inward));
    }

    private static void observationTower(ProcContext ctx, ProcModule module, double angle) {
        Frame f = frameAt(ctx, angle, module.inward());
        // The height is at least 10, and 18 at scale 1. The tower centre stands eight steps
        // inward.
        int height = Math.max(10, Math.round(18 * module.scale()));
        int cx = f.x - f.fx * 8;
        int cz = f.z - f.fz * 8;
        // Footing.
        ctx.fill(cx - 2, -2, cz - 2, cx + 2, -1, cz + 2, ctx.materials().plinth());
        // Braced shaft with a clear ladder core.
        for (int y = 0; y < height - 3; y++) {
            // Every fifth course, y = 4, 9 and 14 at height 18, uses the accent block. The centre
            // is cleared after each course is drawn, and that order keeps the core open.
            ctx.frame(cx - 1, y, cz - 1, cx + 1, y, cz + 1, y % 5 == 4 ? ctx.materials().structureAccent() : ctx.materials().structure());
            ctx.clear(cx, y, cz);
        }
        // Viewing deck.
        int deck = height - 3;
        ctx.fill(cx - 2, deck, cz - 2, cx + 2, deck, cz + 2, ctx.materials().decking());
        for (int y = deck + 1; y <= deck + 2; y++) {
            ctx.frame(cx - 2, y, cz - 2, cx + 2, y, cz + 2, ctx.materials().glass());
            // The glazing is drawn on the 5×5 edge, and then the inner 3×3 is set to air on both
            // glazed courses.
            ctx.fill(cx - 1, y, cz - 1, cx + 1, y, cz + 1, Blocks.AIR.defaultBlockState());
        }
        ctx.fill(cx - 2, deck + 3, cz - 2, cx + 2, deck + 3, cz + 2, ctx.materials().structure());
        ctx.set(cx, deck + 4, cz, fixture(SecurityFixtureBlock.Kind.FLOODLIGHT, f.inward));
        // Camera in the deck's glass wall.
        ctx.set(cx + 2, deck + 1, cz, fixture(SecurityFixtureBlock.Kind.CAMERA, f.inward));
        // The sign at y 1 sits at cz - 2, outside the 3×3 shaft and above the edge of the 5×5
        // footing.
        ctx.set(cx, 1, cz - 2, sign(EnclosureSignBlock.Kind.VIEWING, f.inward));
    }

    private static void viewingShelter(ProcContext ctx, ProcModule module, double angle) {
        Frame f = frameAt(ctx, angle, module.inward());
        int width = Math.max(2, Math.round(3 * module.scale()));
        // The width is at least 2, and 3 at scale 1, which gives depth 7: steps 3 to 7 and
        // laterals -3 to 3, with decking at -1 and a roof at y 3.
        int depth = 4 + width;
        for (int out = 3; out <= depth; out++) {
            for (int lateral = -width; lateral <= width; lateral++) {
                int x = f.x - f.fx * out + f.sx * lateral;
                int z = f.z - f.fz * out + f.sz * lateral;
                ctx.set(x, -1, z, ctx.materials().decking());
                ctx.set(x, 3, z, ctx.materials().structure());
                if (lateral == -width || lateral == width) {
                    // Side posts skip step 3, which leaves the shelter's near end open.
                    if (out > 3) {
                        ctx.column(x, z, 0, 2, ctx.materials().structure());
                    }
                }
            }
        }
        ctx.set(f.x - f.fx * 3, 1, f.z - f.fz * 3, sign(EnclosureSignBlock.Kind.VIEWING, f.inward));
    }

    private static void guestFrontage(ProcContext ctx, ProcModule module, double angle) {
        // The arc sweep is the same as the gallery's, with a default of 40° and a floor of 10°.
        double arc = Math.toRadians(Math.max(10, module.spread() > 0 ? module.spread() : 40));
        int steps = arcSteps(ctx, arc);
        for (int i = 0; i <= steps; i++) {
            double a = angle - arc / 2.0 + arc * i / steps;
            Frame f = frameAt(ctx, a, module.inward());
            // The path band covers steps 4 to 6, with headroom cleared at y 0.
            for (int out = 4; out <= 6; out++) {
                ctx.set(f.x - f.fx * out, -1, f.z - f.fz * out, ctx.materials().path());
                ctx.clear(f.x - f.fx * out, 0, f.z - f.fz * out);
            }
            // Barriers land on frames 2, 10, 18 and so on at step 3. Floodlights land on frames 7,
            // 21 and so on at step 7, just past the path.
            if (i % 8 == 2) {
                // Crowd barrier with a warning sign.
                ctx.set(f.x - f.fx * 3, 0, f.z - f.fz * 3, ctx.materials().trim());
                ctx.set(f.x - f.fx * 3, 1, f.z - f.fz * 3, sign(EnclosureSignBlock.Kind.DANGER, f.inward));
            }
            if (i % 14 == 7) {
                ctx.set(f.x - f.fx * 7, 0, f.z - f.fz * 7, fixture(SecurityFixtureBlock.Kind.FLOODLIGHT, f.inward));
            }
        }
    }

    private static void pathSegment(ProcContext ctx, ProcModule module, double angle) {
        double arc = Math.toRadians(Math.max(10, module.spread() > 0 ? module.spread() : 90));
        int steps = arcSteps(ctx, arc);
        // Inward 0 gives 10. Any other value is negated and floored at 8, so inward -15 gives 15
        // and any positive inward gives 8. pointAt then receives -dist.
        int dist = Math.max(8, module.inward() == 0 ? 10 : -module.inward());
        for (int i = 0; i <= steps; i++) {
            double a = angle - arc / 2.0 + arc * i / steps;
            int[] point = ctx.shape().pointAt(a, -dist);
            // Each point is widened along its frame's outward step, not the sideways one, so the
            // path is three blocks deep across its run along the arc.
            Direction out = outwardFacing(a);
            int tx = out.getStepX();
            int tz = out.getStepZ();
            for (int lateral = -1; lateral <= 1; lateral++) {
                ctx.set(point[0] + tx * lateral, -1, point[1] + tz * lateral, ctx.materials().path());
                ctx.clear(point[0] + tx * lateral, 0, point[1] + tz * lateral);
            }
        }
    }

    // --- Operations -----------------------------------------------------------------------

    private static void serviceCompound(ProcContext ctx, ProcModule module, double angle) {
        Frame f = frameAt(ctx, angle, module.inward());
        // At scale 1 the width is 7 and the depth 10: hardstanding at steps 3 to 10 and laterals
        // -7 to 7.
        int width = Math.max(4, Math.round(7 * module.scale()));
        int depth = Math.max(6, Math.round(10 * module.scale()));
        for (int out = 3; out <= depth; out++) {
            for (int lateral = -width; lateral <= width; lateral++) {
                int x = f.x - f.fx * out + f.sx * lateral;
                int z = f.z - f.fz * out + f.sz * lateral;
                ctx.set(x, -1, z, ctx.materials().hardstanding());
                ctx.clear(x, 0, z);
                // Walls close the far row and both sides: two blocks of structure plus an accent
                // course. The near row at step 3 has none.
                if (out == depth || Math.abs(lateral) == width) {
                    ctx.column(x, z, 0, 1, ctx.materials().structure());
                    ctx.set(x, 2, z, ctx.materials().structureAccent());
                }
            }
        }
        // Maintenance stations sit on row depth - 2 at laterals ±(width - 2), which is ±5 on row 8
        // at scale 1. A floodlight stands above the row's centre at y 3.
        int rowX = f.x - f.fx * (depth - 2);
        int rowZ = f.z - f.fz * (depth - 2);
        ctx.set(rowX + f.sx * (width - 2), 0, rowZ + f.sz * (width - 2),
                fixture(SecurityFixtureBlock.Kind.MAINTENANCE_STATION, f.outward));
        ctx.set(rowX + f.sx * -(width - 2), 0, rowZ + f.sz * -(width - 2),
                fixture(SecurityFixtureBlock.Kind.MAINTENANCE_STATION, f.outward));
        ctx.set(rowX, 3, rowZ, fixture(SecurityFixtureBlock.Kind.FLOODLIGHT, f.inward));
        ctx.set(f.x - f.fx * 4 + f.sx * (width - 1), 1, f.z - f.fz * 4 + f.sz * (width - 1),
                fixture(SecurityFixtureBlock.Kind.CAMERA, f.inward));
        // out = -depth puts the sign on the far wall row, one in from the positive corner, at y 2
        // where that row's accent course lies.
        signAt(ctx, f, width - 1, -depth, 2, EnclosureSignBlock.Kind.RESTRICTED);
    }

    private static void controllerStation(ProcContext ctx, ProcModule module, double angle) {
        Frame f = frameAt(ctx, angle, module.inward());
        // The controller stands four steps inward on a 3×3 plinth and faces outward. Trim with a
        // TIER sign is on one side, and a floodlight is on the other.
        int cx = f.x - f.fx * 4;
        int cz = f.z - f.fz * 4;
        ctx.fill(cx - 1, -1, cz - 1, cx + 1, -1, cz + 1, ctx.materials().plinth());
        ctx.set(cx, 0, cz, EnclosureBlocks.CONTROLLER.defaultBlockState()
                .setValue(EnclosureControllerBlock.FACING, f.outward));
        ctx.set(cx + f.sx, 0, cz + f.sz, ctx.materials().trim());
        ctx.set(cx + f.sx, 1, cz + f.sz, sign(EnclosureSignBlock.Kind.TIER, f.outward));
        ctx.set(cx - f.sx, 0, cz - f.sz, fixture(SecurityFixtureBlock.Kind.FLOODLIGHT, f.outward));
    }

    private static void powerStation(ProcContext ctx, ProcModule module, double angle, boolean backup) {
        Frame f = frameAt(ctx, angle, module.inward());
        int cx = f.x - f.fx * 5;
        int cz = f.z - f.fz * 5;
        // The main station uses a 5×5 plinth (reach 2) and the backup a 3×3 plinth (reach 1), both
        // centred five steps inward.
        int reach = backup ? 1 : 2;
        ctx.fill(cx - reach, -1, cz - reach, cx + reach, -1, cz + reach, ctx.materials().plinth());
        // Hazard strip along the wall-side edge of the plinth.
        for (int lateral = -reach; lateral <= reach; lateral++) {
            ctx.set(cx + f.sx * lateral + f.fx * reach, 0, cz + f.sz * lateral + f.fz * reach,
                    ctx.materials().hazard());
        }
        Block unit = backup ? EnclosureBlocks.BACKUP_GENERATOR : EnclosureBlocks.POWER_UNIT;
        ctx.set(cx, 0, cz, unit.defaultBlockState());
        if (!backup) {
            // The second unit sits two sideways steps out, on the plinth's positive edge, which
            // only reach 2 covers.
            ctx.set(cx + f.sx * 2, 0, cz + f.sz * 2, EnclosureBlocks.POWER_UNIT.defaultBlockState());
        }
        ctx.set(cx - f.sx * reach, 0, cz - f.sz * reach, ctx.materials().trim());
        ctx.set(cx - f.sx * reach, 1, cz - f.sz * reach, sign(EnclosureSignBlock.Kind.ELECTRIFIED, f.outward));
        // This fixture sits at y 1 above the middle of the hazard strip: a beacon for backup, a
        // floodlight otherwise.
        ctx.set(cx + f.fx * reach, 1, cz + f.fz * reach,
                fixture(backup ? SecurityFixtureBlock.Kind.BEACON : SecurityFixtureBlock.Kind.FLOODLIGHT, f.inward));
    }

    // --- Equipment ------------------------------------------------------------------------

    private static void fixturePost(ProcContext ctx, ProcModule module, double angle,
                                    SecurityFixtureBlock.Kind kind, int postHeight) {
        Frame f = frameAt(ctx, angle, module.inward());
        int x = f.x - f.fx * 2;
        int z = f.z - f.fz * 2;
        // Scaled post height with a floor of 2. A floodlight at scale 0.4 gets round(1.6) = 2:
        // structure at y 0, trim at y 1 and the fixture at y 2.
        int height = Math.max(2, Math.round(postHeight * module.scale()));
        ctx.set(x, -1, z, ctx.materials().plinth());
        for (int y = 0; y < height; y++) {
            ctx.set(x, y, z, y == height - 1 ? ctx.materials().trim() : ctx.materials().structure());
        }
        ctx.set(x, height, z, fixture(kind, f.inward));
    }

    private static void enrichment(ProcContext ctx, ProcModule module, double angle, int salt) {
        RandomSource rand = ctx.random(salt);
        // The anchor is the pinned inward distance, or else 14% to 42% of the minor axis.
        int dist = scatterInward(ctx, module, rand, 0.14, 0.42);
        int[] point = ctx.shape().pointAt(angle, dist);

        // Dry ground: log stumps around a post topped with bars.
        if (ctx.spec().waterMode() == ProceduralSpec.WaterMode.NONE && !ctx.isWaterColumn(point[0], point[1])) {
            int ground = ctx.groundOffset(point[0], point[1]);
            // Three stumps, each offset -2 to 2 on both axes, so offsets may repeat. Each reaches
            // ground + 1 or ground + 2.
            for (int n = 0; n < 3; n++) {
                int dx = point[0] + rand.nextInt(5) - 2;
                int dz = point[1] + rand.nextInt(5) - 2;
                ctx.column(dx, dz, ground, ground + 1 + rand.nextInt(2), Blocks.STRIPPED_OAK_LOG.defaultBlockState());
            }
            ctx.column(point[0], point[1], ground, ground + 3, ctx.materials().structureAccent());
            ctx.set(point[0], ground + 4, point[1], ctx.materials().trim());
            // The bars sit one block east (+x) of the trim cap.
            ctx.set(point[0] + 1, ground + 4, point[1], Blocks.IRON_BARS.defaultBlockState());
            return;
        }

        // Aquatic: a lit plinth on the bed.
        aquaticEnrichment(ctx, point, rand);
    }

    private static void aquaticEnrichment(ProcContext ctx, int[] point, RandomSource rand) {
        // The bed level is the water depth, at least 4 down: depth 7 gives -7, and depth 2 gives
        // -4.
        int depth = -Math.max(4, ctx.spec().waterDepth());
        ctx.fill(point[0] - 1, depth, point[1] - 1, point[0] + 1, depth, point[1] + 1, ctx.materials().plinth());
        ctx.column(point[0], point[1], depth + 1, -1, ctx.materials().structureAccent());
        ctx.set(point[0], 0, point[1], ctx.materials().trim());
        // Facings here are fixed to north, since no Frame exists for a scattered point.
        ctx.set(point[0], 1, point[1], fixture(SecurityFixtureBlock.Kind.BEACON, Direction.NORTH));
        for (int n = 0; n < 4; n++) {
            // Four lights at quarter turns, each jittered by up to 0.4 radians and rounded at
            // radius 4. n = 0 with no jitter lands at (+4, 0).
            double a = n * Math.PI * 0.5 + rand.nextDouble() * 0.4;
            int fx = point[0] + (int) Math.round(Math.cos(a) * 4);
            int fz = point[1] + (int) Math.round(Math.sin(a) * 4);
            ctx.set(fx, depth, fz, ctx.materials().plinth());
            ctx.set(fx, depth + 1, fz, ctx.materials().light());
        }
        ctx.set(point[0] + 2, 0, point[1], fixture(SecurityFixtureBlock.Kind.CAMERA, Direction.NORTH));
    }

    // --- Feeding / aquatic ----------------------------------------------------------------

    private static void feedingZone(ProcContext ctx, ProcModule module, double angle, int salt) {
        // The anchor is the pinned inward distance, or else a sixth of the minor axis floored at
        // 8. A minor axis of 90 gives 15.
        int dist = module.inward() > 0 ? module.inward() : Math.max(8, ctx.shape().minorAxis() / 6);
        int[] point = ctx.shape().pointAt(angle, dist);
        int ground = ctx.groundOffset(point[0], point[1]);
        // The radius is at least 3, and 4 at scale 1.
        double radius = Math.max(3.0, 4.0 * module.scale());
        ctx.disc(point[0], point[1], ground - 1, radius, ctx.materials().subsoil());
        // The clearing loop uses the same x² + z² ≤ r² test, bounded by ceil(radius). With radius
        // 4 it scans -4 to 4 and clears ground level above the subsoil disc.
        for (int z = -Mth.ceil(radius); z <= Mth.ceil(radius); z++) {
            for (int x = -Mth.ceil(radius); x <= Mth.ceil(radius); x++) {
                if (x * x + z * z <= radius * radius) {
                    ctx.clear(point[0] + x, ground, point[1] + z);
                }
            }
        }
        // The feeder kind comes from the context's diet and the module scale.
        FeederBlock.FeederKind feeder = feederFor(ctx.diet(), module.scale());
        ctx.set(point[0], ground, point[1], EnclosureBlocks.feeder(feeder).defaultBlockState());
        ctx.set(point[0] + 2, ground, point[1], ctx.materials().trim());
        ctx.set(point[0] + 2, ground + 1, point[1], sign(EnclosureSignBlock.Kind.FEEDING, Direction.NORTH));
        // Camera watching the feeding ground.
        ctx.set(point[0] - 2, ground, point[1] + 2, fixture(SecurityFixtureBlock.Kind.CAMERA, Direction.NORTH));
    }

    private static void researchDock(ProcContext ctx, ProcModule module, double angle) {
        Frame f = frameAt(ctx, angle, module.inward());
        // The dock runs in the frame's outward direction, opposite to most builders, and is at
        // least 8 long (14 at scale 1).
        int length = Math.max(8, Math.round(14 * module.scale()));
        for (int out = 1; out <= length; out++) {
            for (int lateral = -1; lateral <= 1; lateral++) {
                int x = f.x + f.fx * out + f.sx * lateral;
                int z = f.z + f.fz * out + f.sz * lateral;
                ctx.set(x, 1, z, ctx.materials().decking());
                // Rails go on both edges every third step, and piles from -3 to 0 under the centre
                // every sixth step. At length 14 that is rails at 3, 6, 9 and 12 and piles at 6
                // and 12.
                if (Math.abs(lateral) == 1 && out % 3 == 0) {
                    ctx.set(x, 2, z, ctx.materials().trim());
                }
                if (out % 6 == 0 && lateral == 0) {
                    ctx.column(x, z, -3, 0, ctx.materials().structure());
                }
            }
        }
        int endX = f.x + f.fx * length;
        int endZ = f.z + f.fz * length;
        // The feeder and both fixtures are at y 2, on top of the end of the y 1 decking.
        ctx.set(endX, 2, endZ, EnclosureBlocks.feeder(FeederBlock.FeederKind.AQUATIC).defaultBlockState());
        ctx.set(endX + f.sx * 2, 2, endZ + f.sz * 2, fixture(SecurityFixtureBlock.Kind.FLOODLIGHT, f.inward));
        ctx.set(endX - f.sx * 2, 2, endZ - f.sz * 2, fixture(SecurityFixtureBlock.Kind.CAMERA, f.inward));
    }

    private static void feedingBuoy(ProcContext ctx, ProcModule module, double angle) {
        // The anchor is the pinned inward distance, or else a quarter of the minor axis.
        int dist = module.inward() > 0 ? module.inward() : ctx.shape().minorAxis() / 4;
        int[] point = ctx.shape().pointAt(angle, dist);
        ctx.fill(point[0] - 1, 1, point[1] - 1, point[0] + 1, 1, point[1] + 1, ctx.materials().decking());
        ctx.set(point[0], 2, point[1], EnclosureBlocks.feeder(FeederBlock.FeederKind.AQUATIC).defaultBlockState());
        ctx.set(point[0] + 1, 2, point[1] + 1, fixture(SecurityFixtureBlock.Kind.BEACON, Direction.NORTH));
    }

    private static void underwaterGallery(ProcContext ctx, ProcModule module, double angle) {
        Frame f = frameAt(ctx, angle, module.inward());
        // The tube runs in the outward direction, at least 10 long (18 at scale 1). Its floor is
        // half the water depth, at least 4 down.
        int length = Math.max(10, Math.round(18 * module.scale()));
        int floor = -Math.max(4, ctx.spec().waterDepth() / 2);
        for (int out = 0; out <= length; out++) {
            for (int lateral = -2; lateral <= 2; lateral++) {
                for (int y = floor; y <= floor + 4; y++) {
                    int x = f.x + f.fx * out + f.sx * lateral;
                    int z = f.z + f.fz * out + f.sz * lateral;
                    // Hull cells are both sides at ±2, the floor, the roof at floor + 4 and the
                    // far end. The 3×3 interior is cleared. Step 0 has no end wall, which leaves
                    // it open toward the shaft.
                    boolean hull = Math.abs(lateral) == 2 || y == floor || y == floor + 4 || out == length;
                    if (hull) {
                        // Structural floor, glass walls and roof.
                        BlockState panel = y == floor ? ctx.materials().structure() : ctx.materials().glass();
                        ctx.set(x, y, z, panel);
                    } else {
                        ctx.clear(x, y, z);
                    }
                }
            }
            // Roof lights sit on the centre line every fifth step: 0, 5, 10 and 15 at length 18.
            if (out % 5 == 0) {
                ctx.set(f.x + f.fx * out, floor + 4, f.z + f.fz * out, ctx.materials().light());
            }
        }
        // Access shaft up to the surface.
        for (int y = floor; y <= 1; y++) {
            ctx.frame(f.x - f.fx - 1, y, f.z - f.fz - 1, f.x - f.fx + 1, y, f.z - f.fz + 1, ctx.materials().structure());
            ctx.clear(f.x - f.fx, y, f.z - f.fz);
            // The shaft wall facing the tube stays open at tube height, joining shaft and tube.
            if (y > floor && y < floor + 4) {
                // The shaft's 3×3 outline covers the tube's first centre cell, so this clear must
                // come after the frame call. Only that one column, floor + 1 to floor + 3, is
                // reopened.
                ctx.clear(f.x, y, f.z);
            }
        }
    }

    // --- Vegetation -----------------------------------------------------------------------

    private static void treeCluster(ProcContext ctx, ProcModule module, double angle, int salt) {
        RandomSource rand = ctx.random(salt);
        // The anchor is the pinned inward distance, or else 12% to 44% of the minor axis.
        int dist = scatterInward(ctx, module, rand, 0.12, 0.44);
        int[] point = ctx.shape().pointAt(angle, dist);
        double scatter = Math.max(4.0, 6.0 * module.scale());
        // The count grows with the square of the scale: scale 1 gives 5, scale 1.5 gives
        // floor(11.25) = 11, and small scales stop at 3.
        int count = Math.max(3, Mth.floor(5 * module.scale() * module.scale()));
        TreeSpecies[] stand = standFor(rand);

        for (int n = 0; n < count; n++) {
            double theta = rand.nextDouble() * Math.PI * 2.0;
            // The square root spreads points evenly over the disc's area instead of bunching them
            // at the centre.
            double reach = Math.sqrt(rand.nextDouble()) * scatter;
            int x = point[0] + (int) Math.round(Math.cos(theta) * reach);
            int z = point[1] + (int) Math.round(Math.sin(theta) * reach);
            // Repeats in a stand weight the pick, so {TREE_FERN, TREE_FERN, GINKGO} yields tree
            // fern two times in three.
            TreeSpecies species = stand[rand.nextInt(stand.length)];

            // Keep the crown clear of the boundary — checked per tree.
            double crown = 4.0 + species.maxCrown() + 1.0;
            if (!ctx.shape().insideInset(x, z, crown)) {
                continue;
            }
            // The budget is checked only after the inset test. Once it is exceeded, the whole
            // cluster stops instead of skipping one tree.
            if (ctx.overBudget()) {
                return;
            }
            int ground = ctx.groundOffset(x, z);
            // The tree is grown first, and rooted dirt then goes one block below its base at
            // ground - 1.
            TreeShapes.grow(species, placerFor(ctx, species), rand, x, ground, z);
            // Rooted dirt under the trunk.
            ctx.set(x, ground - 1, z, Blocks.ROOTED_DIRT.defaultBlockState());

            // Only species taller than 6 can seed a sapling, one time in three, within two blocks
            // and 4 inside the boundary. The sapling is the same species or a cycad, each with
            // even odds.
            if (species.maxHeight() > 6 && rand.nextInt(3) == 0) {
                int sx = x + rand.nextInt(5) - 2;
                int sz = z + rand.nextInt(5) - 2;
                if (ctx.shape().insideInset(sx, sz, 4.0)) {
                    int groundAtSapling = ctx.groundOffset(sx, sz);
                    ctx.set(sx, groundAtSapling - 1, sz, Blocks.ROOTED_DIRT.defaultBlockState());
                    ctx.set(sx, groundAtSapling, sz,
                            EnclosureBlocks.treeSapling(rand.nextBoolean() ? species : TreeSpecies.CYCAD).defaultBlockState());
                }
            }
        }
    }

    /** Picks one of a few seeded stand compositions. */
    private static TreeSpecies[] standFor(RandomSource r) {
        // nextInt(5) makes the five stands equally likely; value 4 falls to the default.
        return switch (r.nextInt(5)) {
            case 0 -> new TreeSpecies[] {TreeSpecies.TREE_FERN, TreeSpecies.TREE_FERN, TreeSpecies.GINKGO};
            case 1 -> new TreeSpecies[] {TreeSpecies.ARAUCARIA, TreeSpecies.CYCAD, TreeSpecies.CYCAD};
            case 2 -> new TreeSpecies[] {TreeSpecies.ARAUCARIA, TreeSpecies.GINKGO, TreeSpecies.CYCAD, TreeSpecies.TREE_FERN};
            case 3 -> new TreeSpecies[] {TreeSpecies.CYCAD};
            default -> new TreeSpecies[] {TreeSpecies.GINKGO, TreeSpecies.GINKGO, TreeSpecies.CYCAD};
        };
    }

    /** A placer that writes the species' log and leaves into the context. */
    private static TreeShapes.TreePlacer placerFor(ProcContext ctx, TreeSpecies species) {
        // The log and leaves are read once per placer. canPlaceFoliage always returns true, so
        // every foliage cell the shape asks for is written.
        BlockState log = species.log();
        BlockState leaves = species.leaves();
        return new TreeShapes.TreePlacer() {
            @Override
            public void placeTrunk(int x, int y, int z) {
                ctx.set(x, y, z, log);
            }

            @Override
            public void placeFoliage(int x, int y, int z) {
                ctx.set(x, y, z, leaves);
            }

            @Override
            public boolean canPlaceFoliage(int x, int y, int z) {
                return true;
            }
        };
    }

    private static void rockCluster(ProcContext ctx, ProcModule module, double angle, int salt) {
        RandomSource rand = ctx.random(salt);
        // The anchor is the pinned inward distance, or else 10% to 40% of the minor axis.
        int dist = scatterInward(ctx, module, rand, 0.10, 0.40);
        int[] point = ctx.shape().pointAt(angle, dist);
        double scatter = Math.max(3.0, 5.0 * module.scale());
        // The scatter radius is at least 3 (5 at scale 1), and the count is floor(4 × scale) with
        // a floor of 2.
        int count = Math.max(2, Mth.floor(4 * module.scale()));
        for (int n = 0; n < count; n++) {
            double theta = rand.nextDouble() * Math.PI * 2.0;
            double reach = Math.sqrt(rand.nextDouble()) * scatter;
            int x = point[0] + (int) Math.round(Math.cos(theta) * reach);
            int z = point[1] + (int) Math.round(Math.sin(theta) * reach);
            if (!ctx.shape().insideInset(x, z, 4.0)) {
                continue;
            }
            int ground = ctx.groundOffset(x, z);
            // Each rock is 1 to 3 layers above the base, with its radius shrinking by one per
            // layer down to a single top block.
            int size = 1 + rand.nextInt(3);
            for (int y = 0; y <= size; y++) {
                int r = size - y;
                for (int dz = -r; dz <= r; dz++) {
                    for (int dx = -r; dx <= r; dx++) {
                        // The + 1 slack rounds each layer: radius 1 keeps the full 3×3, and radius
                        // 2 drops only the four corners, where dx² + dz² = 8.
                        if (dx * dx + dz * dz <= r * r + 1) {
                            ctx.set(x + dx, ground + y, z + dz,
                                    rand.nextInt(4) == 0 ? Blocks.MOSSY_COBBLESTONE.defaultBlockState()
                                            : ctx.materials().liner());
                        }
                    }
                }
            }
        }
    }

    private static void shelterZone(ProcContext ctx, ProcModule module, double angle) {
        // The anchor is the pinned inward distance, or else a quarter of the minor axis floored at
        // 10.
        int dist = module.inward() > 0 ? module.inward() : Math.max(10, ctx.shape().minorAxis() / 4);
        int[] point = ctx.shape().pointAt(angle, dist);
        int ground = ctx.groundOffset(point[0], point[1]);
        int wing = Math.max(2, Math.round(3 * module.scale()));
        // At scale 1 the wing is 3 and the height 5: corner posts from ground to ground + 4, then
        // a 7×7 SHELTER roof at ground + 5.
        int height = Math.max(4, Math.round(5 * module.scale()));
        // Four posts, a roof, and a shelter block.
        for (int x : new int[] {-wing, wing}) {
            for (int z : new int[] {-wing, wing}) {
                ctx.column(point[0] + x, point[1] + z, ground, ground + height - 1, ctx.materials().structureAccent());
            }
        }
        ctx.fill(point[0] - wing, ground + height, point[1] - wing, point[0] + wing, ground + height, point[1] + wing,
                EnclosureBlocks.SHELTER.defaultBlockState());
        ctx.disc(point[0], point[1], ground - 1, wing + 1.5, ctx.materials().subsoil());
        // The extra shelter block stands at ground level midway along the +x side, between the two
        // +x posts.
        ctx.set(point[0] + wing, ground, point[1], EnclosureBlocks.SHELTER.defaultBlockState());
    }

    // --- Water ----------------------------------------------------------------------------

    private static void waterBody(ProcContext ctx, ProcModule module, double angle, boolean deep) {
        if (ctx.spec().waterMode() == ProceduralSpec.WaterMode.EXISTING) {
            // Existing water is left as it is.
            return;
        }
        ProceduralSpec spec = ctx.spec();
        // The radii default to a third of the shape's radii. Deep water halves them, with a floor
        // of 2, before scaling: a radiusX of 60 gives 20, then 10 when deep, then 12 at scale 1.2.
        int rx = spec.waterRadiusX() > 0 ? spec.waterRadiusX() : ctx.shape().radiusX() / 3;
        int rz = spec.waterRadiusZ() > 0 ? spec.waterRadiusZ() : ctx.shape().radiusZ() / 3;
        if (deep) {
            rx = Math.max(2, rx / 2);
            rz = Math.max(2, rz / 2);
        }
        rx = Math.round(rx * module.scale());
        rz = Math.round(rz * module.scale());
        // Water depth 5 gives 5 for deep and 4 for a basin. Both are at least 1.
        int depth = deep ? Math.max(1, spec.waterDepth()) : Math.max(1, spec.waterDepth() - 1);
        // Inward 0 centres the body on (0, 0) and ignores the angle.
        int[] point = module.inward() == 0 ? new int[] {0, 0} : ctx.shape().pointAt(angle, module.inward());
        int border = spec.shoreWidth();

        // The scan grows by the shore width, and cells within 3 of the boundary are skipped.
        for (int z = -rz - border; z <= rz + border; z++) {
            for (int x = -rx - border; x <= rx + border; x++) {
                double inEllipse = (double) x * x / ((double) rx * rx) + (double) z * z / ((double) rz * rz);
                int px = point[0] + x;
                int pz = point[1] + z;
                if (!ctx.shape().insideInset(px, pz, 3.0)) {
                    continue;
                }
                // With rx 12 and rz 8, (6, 4) scores 0.25 + 0.25 = 0.5 and is water. (12, 4)
                // scores 1.25 and becomes shore, but only when the shore width is above 0.
                if (inEllipse <= 1.0) {
                    // This loop runs once, laying a single liner layer at -depth - 1 under the
                    // water.
                    for (int y = -depth - 1; y < -depth; y++) {
                        ctx.set(px, y, pz, ctx.materials().liner());
                    }
                    for (int y = -depth; y <= -1; y++) {
                        ctx.set(px, y, pz, Blocks.WATER.defaultBlockState());
                    }
                    ctx.clear(px, 0, pz);
                } else if (inEllipse <= 1.6 && border > 0) {
                    ctx.set(px, -1, pz, ctx.materials().shore());
                    ctx.clear(px, 0, pz);
                }
            }
        }
    }

    // --- Shared helpers -------------------------------------------------------------------

    /** Where a module sits and faces, with its outward (fx, fz) and sideways (sx, sz) steps. */
    private record Frame(int x, int z, Direction outward, Direction inward, int fx, int fz, int sx, int sz) {}

    /**
     * Angle 0 snaps to EAST, so fx = 1, fz = 0, and the clockwise side SOUTH gives sx = 0, sz = 1.
     * Angle π/2 gives SOUTH with side WEST, sx = -1.
     */
    private static Frame frameAt(ProcContext ctx, double angle, int inward) {
        int[] point = ctx.shape().pointAt(angle, inward);
        Direction outward = outwardFacing(angle);
        Direction right = outward.getClockWise();
        return new Frame(point[0], point[1], outward, outward.getOpposite(),
                outward.getStepX(), outward.getStepZ(), right.getStepX(), right.getStepZ());
    }

    private static Direction outwardFacing(double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // Ties go to east or west: at π/4, cos is not below sin in double arithmetic, so the
        // result is EAST. Angle π gives WEST.
        if (Math.abs(cos) >= Math.abs(sin)) {
            return cos >= 0 ? Direction.EAST : Direction.WEST;
        }
        return sin >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** Scatter anchor: the pinned distance when set, otherwise a seeded fraction of the axis. */
    private static int scatterInward(ProcContext ctx, ProcModule module, RandomSource rand, double from, double to) {
        if (module.inward() > 0) {
            return module.inward();
        }
        // With minor axis 60, bounds 0.14 to 0.42 and a draw of 0.5, the result is 60 × 0.28 =
        // 16.8, rounded to 17. It never falls under 6.
        return Math.max(6, (int) Math.round(ctx.shape().minorAxis() * (from + rand.nextDouble() * (to - from))));
    }

    private static int arcSteps(ProcContext ctx, double arc) {
        // The step count is the arc length at the larger radius, clamped to 4..420. A tiny arc
        // still gets 5 frames.
        return Mth.clamp((int) Math.ceil(arc * Math.max(ctx.shape().radiusX(), ctx.shape().radiusZ())), 4, 420);
    }

    private static BlockState sign(EnclosureSignBlock.Kind kind, Direction facing) {
        return EnclosureBlocks.sign(kind).defaultBlockState().setValue(EnclosureSignBlock.FACING, facing);
    }

    private static BlockState fixture(SecurityFixtureBlock.Kind kind, Direction facing) {
        return EnclosureBlocks.fixture(kind).defaultBlockState().setValue(SecurityFixtureBlock.FACING, facing);
    }

    private static void signAt(ProcContext ctx, Frame f, int side, int out, int y, EnclosureSignBlock.Kind kind) {
        // side moves along the sideways step and out along the outward step, negative for inward.
        // The sign always faces outward.
        ctx.set(f.x + f.sx * side + f.fx * out, y, f.z + f.sz * side + f.fz * out, sign(kind, f.outward));
    }

    private static FeederBlock.FeederKind feederFor(SpeciesProfile.Diet diet, float scale) {
        return switch (diet) {
            // A carnivore at scale 1.5 or more gets CARCASS, a piscivore AQUATIC, and every other
            // diet HERBIVORE.
            case CARNIVORE -> scale >= 1.5f ? FeederBlock.FeederKind.CARCASS : FeederBlock.FeederKind.CARNIVORE;
            case PISCIVORE -> FeederBlock.FeederKind.AQUATIC;
            default -> FeederBlock.FeederKind.HERBIVORE;
        };
    }
}
