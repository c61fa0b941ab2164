// Stand-in for Minecraft's ground navigation: a plain A* over walkable blocks, followed by the move control.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private static final int[][] STEPS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    protected final Mob mob;
    protected final Level level;
    @Nullable
    protected Path path;
    protected double speedModifier;
    private int tick;
    private int lastStuckCheck;
    private Vec3 lastStuckCheckPos = Vec3.ZERO;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(BlockPos.containing(x, y, z), 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(createPath(entity.blockPosition(), 1), speed);
    }

    public boolean moveTo(@Nullable Path path, double speed) {
        if (path == null) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speed;
        this.lastStuckCheck = tick;
        this.lastStuckCheckPos = mob.position();
        if (path.isDone()) {
            return false;
        }
        return true;
    }

    @Nullable
    public Path createPath(BlockPos target, int accuracy) {
        return createPath(target, accuracy, (float) Math.max(16.0, mob.getAttributeValue(Attributes.FOLLOW_RANGE)));
    }

    @Nullable
    public Path createPath(Entity entity, int accuracy) {
        return createPath(entity.blockPosition(), accuracy);
    }

    @Nullable
    protected Path createPath(BlockPos target, int accuracy, float range) {
        // The game returns the current path when it still runs to the same target; this searches
        // again on every call, so repeated moveTo calls restart the route.
        BlockPos start = groundAt(mob.blockPosition());
        if (start == null) {
            start = mob.blockPosition();
        }
        double maxDistance = range * 4.0;
        if (Math.sqrt(start.distSqr(target)) > maxDistance) {
            return null;
        }
        // A path to a block a mob can stand on ends on that block; the accuracy only widens an unstandable goal.
        return search(start, target, standable(target) ? 0 : accuracy, Mth.clamp((int) (range * 40), 400, 6000));
    }

    private record Node(BlockPos pos, double g, double f) {
    }

    @Nullable
    private Path search(BlockPos start, BlockPos target, int accuracy, int budget) {
        Map<BlockPos, BlockPos> cameFrom = new HashMap<>();
        Map<BlockPos, Double> cost = new HashMap<>();
        PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> Double.compare(a.f(), b.f()));
        open.add(new Node(start, 0.0, heuristic(start, target)));
        cost.put(start, 0.0);
        BlockPos best = start;
        double bestH = heuristic(start, target);
        int visited = 0;
        while (!open.isEmpty() && visited++ < budget) {
            Node node = open.poll();
            BlockPos pos = node.pos();
            if (node.g() > cost.getOrDefault(pos, Double.MAX_VALUE)) {
                continue;
            }
            double h = heuristic(pos, target);
            if (h < bestH) {
                bestH = h;
                best = pos;
            }
            if (closeEnough(pos, target, accuracy)) {
                return build(cameFrom, pos, target, true);
            }
            for (int[] step : STEPS) {
                BlockPos next = stepTo(pos, step[0], step[1]);
                if (next == null) {
                    continue;
                }
                if (step[0] != 0 && step[1] != 0
                        && (stepTo(pos, step[0], 0) == null || stepTo(pos, 0, step[1]) == null)) {
                    continue;
                }
                double g = node.g() + Math.sqrt(step[0] * step[0] + step[1] * step[1])
                        + Math.abs(next.getY() - pos.getY()) * 0.5 + malus(next);
                if (g < cost.getOrDefault(next, Double.MAX_VALUE)) {
                    cost.put(next, g);
                    cameFrom.put(next, pos);
                    open.add(new Node(next, g, g + heuristic(next, target)));
                }
            }
        }
        if (best.equals(start)) {
            return null;
        }
        return build(cameFrom, best, target, false);
    }

    private static boolean closeEnough(BlockPos pos, BlockPos target, int accuracy) {
        int dx = Math.abs(pos.getX() - target.getX());
        int dz = Math.abs(pos.getZ() - target.getZ());
        int dy = Math.abs(pos.getY() - target.getY());
        return Math.max(dx, dz) <= accuracy && dy <= Math.max(2, accuracy + 1);
    }

    private static double heuristic(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        double dy = a.getY() - b.getY();
        return Math.sqrt(dx * dx + dz * dz + dy * dy * 0.25);
    }

    private static Path build(Map<BlockPos, BlockPos> cameFrom, BlockPos end, BlockPos target, boolean reached) {
        List<BlockPos> nodes = new ArrayList<>();
        for (BlockPos p = end; p != null; p = cameFrom.get(p)) {
            nodes.add(p);
        }
        Collections.reverse(nodes);
        if (nodes.size() > 1) {
            nodes.removeFirst();
        }
        return new Path(nodes, target, reached);
    }

    protected double malus(BlockPos pos) {
        // Only water adds cost here, while the game bars lava and adds cost near fire and other
        // hazards, so a route here can run through lava.
        return level.getFluidState(pos).is(FluidTags.WATER) ? 4.0 : 0.0;
    }

    /** The standing position reached from pos by one horizontal step, climbing one block or dropping up to three. */
    @Nullable
    protected BlockPos stepTo(BlockPos pos, int dx, int dz) {
        for (int dy = 1; dy >= -3; dy--) {
            BlockPos candidate = pos.offset(dx, dy, dz);
            if (dy == 1 && !passable(pos.above(2))) {
                continue;
            }
            if (standable(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    @Nullable
    private BlockPos groundAt(BlockPos pos) {
        for (int dy = 0; dy >= -4; dy--) {
            BlockPos candidate = pos.offset(0, dy, 0);
            if (standable(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private boolean standable(BlockPos pos) {
        if (!passable(pos) || !passable(pos.above())) {
            return false;
        }
        if (level.getFluidState(pos).is(FluidTags.WATER)) {
            return true;
        }
        BlockState below = level.getBlockState(pos.below());
        // Nothing stands on a block taller than one (a fence): it is a wall to the walker, as in the game.
        if (below.getCollisionShape(level, pos.below()).toAabbs().stream().anyMatch(box -> box.maxY > 1.0)) {
            return false;
        }
        return !below.getCollisionShape(level, pos.below()).isEmpty()
                || level.getFluidState(pos.below()).is(FluidTags.WATER);
    }

    private boolean passable(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.isAir() || state.getCollisionShape(level, pos).isEmpty();
    }

    public void tick() {
        tick++;
        if (path == null || path.isDone()) {
            return;
        }
        BlockPos node = path.getNextNodePos();
        // A wide mob passes a node within its half-width, but walks its centre onto the last node.
        double reach = Math.max(0.7, mob.getBbWidth() / 2.0 + 0.2);
        double dx = node.getX() + 0.5 - mob.getX();
        double dz = node.getZ() + 0.5 - mob.getZ();
        double dy = node.getY() - mob.getY();
        // The game passes a waypoint within half the width for mobs wider than 0.75, else 0.75
        // minus half the width; this uses the fixed rule above.
        while (dx * dx + dz * dz < (path.getNextNodeIndex() == path.getNodeCount() - 1 ? 0.49 : reach * reach)
                && Math.abs(dy) < 1.5) {
            path.advance();
            if (path.isDone()) {
                return;
            }
            node = path.getNextNodePos();
            dx = node.getX() + 0.5 - mob.getX();
            dz = node.getZ() + 0.5 - mob.getZ();
            dy = node.getY() - mob.getY();
        }
        mob.getMoveControl().setWantedPosition(node.getX() + 0.5, node.getY(), node.getZ() + 0.5, speedModifier);
        if (tick - lastStuckCheck > 100) {
            if (mob.position().distanceToSqr(lastStuckCheckPos) < 2.25) {
                stop();
            }
            lastStuckCheck = tick;
            lastStuckCheckPos = mob.position();
        }
    }

    public void stop() {
        path = null;
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public boolean isInProgress() {
        return !isDone();
    }

    @Nullable
    public Path getPath() {
        return path;
    }

    public void setSpeedModifier(double speed) {
        this.speedModifier = speed;
    }
}
