/*
 * Checks, on one shared started game, how creatures live in fenced enclosures. It covers
 * residency, comfort, hunger and thirst, eating at feeders, drinking, territory outings, breaking
 * through fence, containment steering, and moving a creature between pens with the transfer unit.
 * Each test builds its own 18-block pen with the pen helper at a separate x along z = -600 and
 * summons a velociraptor inside. It then sets or reads state through CreatureState and
 * EnclosureData. Waits are written as capped loops of small tick steps that stop once a condition
 * holds, so they do not rest on exact AI timing.
 */
package com.quaranor.enclosure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quaranor.Game;
import com.quaranor.enclosure.block.FeederBlockEntity;
import com.quaranor.enclosure.core.EnclosureData;
import com.quaranor.enclosure.creature.CreatureState;
import com.quaranor.enclosure.creature.ai.EnclosureTerritoryGoal;
import com.quaranor.enclosure.creature.zone.HabitatZoneMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.phys.AABB;

/** Creatures in enclosures: residency, welfare, needs, territory, breakout, steering and the transfer unit. */
class ResidentTest {
    private static final String RAPTOR = "extinction_echoes:velociraptor";
    private static final String LIGHT = "extinction_echoes:light_enclosure_fence";
    /**
     * Created once in start and closed in stop; every test inherits what earlier tests left in the
     * world.
     */
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.start();
        game.run("gamemode creative");
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /** The first mob of the type within 30 blocks of (x, z). */
    private static Mob mob(String type, int x, int z) {
        // Searches a 60-block square around (x, z) over heights -64 to 320. It compares the full
        // registry id string, so type must include its namespace, e.g. minecraft:cow.
        List<Mob> found = game.overworld().getEntitiesOfClass(Mob.class, new AABB(x - 30, -64, z - 30, x + 30, 320, z + 30),
                m -> BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).toString().equals(type));
        // Returns null when no mob of the type is in range.
        return found.isEmpty() ? null : found.getFirst();
    }

    /** A ring of fence around a 16 x 16 interior from (x0 + 1, z0 + 1), with water along its west side. */
    private static EnclosureData pen(int x0, int z0, String fence) {
        // Moves to the interior centre first so the surrounding chunks are loaded before heights
        // are read.
        Pens.go(game, x0 + 9, z0 + 9);
        // With size 18, the fence stands on x0 and x0 + 17, which leaves the 16 x 16 interior x0 +
        // 1 to x0 + 16.
        List<String> lines = Pens.ring(game, x0, z0, 18, fence);
        // The two westmost interior columns, dx 1 and 2, have their surface block turned to water
        // along all 16 rows. For x0 = -600 that is x = -599 and -598.
        for (int dx = 1; dx <= 2; dx++) {
            for (int dz = 1; dz <= 16; dz++) {
                lines.add("setblock " + (x0 + dx) + " " + (Pens.ground(game, x0 + dx, z0 + dz) - 1) + " " + (z0 + dz) + " water");
            }
        }
        // The tick runs in the same batch, after every setblock.
        lines.add("tick 12");
        Pens.run(game, lines);
        // The enclosure is looked up at the interior centre, (x0 + 9, z0 + 9).
        return Pens.at(game, x0 + 9, z0 + 9);
    }

    @Test
    void aProfiledCreatureInsideBecomesAResidentWhoseComfortAndNeedsMove() {
        EnclosureData pen = pen(-600, -600, "extinction_echoes:heavy_steel_fence");
        int y = Pens.ground(game, -591, -591);
        // The cow has no profile, so it must stay unassigned, while after 40 ticks the raptor
        // carries the pen's id.
        game.run("summon " + RAPTOR + " -591 " + y + " -591", "summon cow -594 " + y + " -591", "tick 40");
        Mob raptor = mob(RAPTOR, -591, -591);
        assertEquals(pen.id(), CreatureState.enclosure(raptor));
        assertNull(CreatureState.enclosure(mob("minecraft:cow", -591, -591)), "a creature without a profile is nobody's resident");
        // Comfort is sampled here; after 100 ticks it must differ, and hunger and thirst must both
        // have risen above zero.
        float comfort = CreatureState.comfort(raptor);
        game.run("tick 100");
        assertNotEquals(comfort, CreatureState.comfort(raptor), "comfort follows the enclosure");
        assertTrue(CreatureState.hunger(raptor) > 0 && CreatureState.thirst(raptor) > 0, "needs grow with time");

        Pens.hold(game, "extinction_echoes:enclosure_management_tablet", 1);
        // Using the tablet opens a screen whose text dump is checked for several things. It must
        // show one resident of one, a space verdict for a lone raptor, a food warning since no
        // feeder exists, and a quoted percentage followed by a word in parentheses.
        String screen = game.run("use", "tick 1", "screen");
        assertTrue(screen.contains("\"1 / 1\"") && screen.contains("Velociraptor"), screen);
        assertTrue(screen.contains("Unsuitable") && screen.contains("Territory cramped"), "space verdict for one raptor");
        assertTrue(screen.contains("Food critically low"), "no feeder at all");
        // Water fills two of the sixteen interior columns, 12.5%, which is above the 5% bound.
        assertTrue(pen.habitat().waterFraction() > 0.05F, "the sampled habitat holds the pool");
        assertTrue(screen.matches("(?s).*\"\\d+% \\(\\w+\\)\".*"), screen);
    }

    @Test
    void aHungryResidentEatsAtAFeederOfItsDietAndAThirstyOneDrinks() {
        EnclosureData pen = pen(-500, -600, "extinction_echoes:heavy_steel_fence");
        int y = Pens.ground(game, -485, -585);
        // The carnivore feeder gets two uses with beef and the herbivore feeder one use of a hay
        // block. They are expected to read 8 and 9 food.
        game.run("setblock -485 " + y + " -585 extinction_echoes:carnivore_feeder",
                "setblock -493 " + y + " -593 extinction_echoes:herbivore_feeder");
        Pens.hold(game, "beef", 1);
        game.run("useon -485 " + y + " -585", "useon -485 " + y + " -585");
        Pens.hold(game, "hay_block", 1);
        game.run("useon -493 " + y + " -593", "summon " + RAPTOR + " -491 " + y + " -591", "tick 20");
        Mob raptor = mob(RAPTOR, -491, -591);
        FeederBlockEntity meat = (FeederBlockEntity) game.overworld().getBlockEntity(new BlockPos(-485, y, -585));
        FeederBlockEntity greens = (FeederBlockEntity) game.overworld().getBlockEntity(new BlockPos(-493, y, -593));
        assertEquals(8, meat.foodLevel());

        // Hunger is set to 0.6, then up to 90 steps of 10 ticks run until the carnivore feeder
        // drops from 8. One meal takes 4 units, leaving 4, while the herbivore feeder stays at 9.
        CreatureState.setHunger(raptor, 0.6F);
        for (int i = 0; i < 90 && meat.foodLevel() == 8; i++) {
            game.run("tick 10");
        }
        assertEquals(4, meat.foodLevel(), "one meal is four units");
        assertEquals(9, greens.foodLevel(), "the herbivore feeder is no use to a carnivore");
        assertTrue(CreatureState.hunger(raptor) < 0.1F);

        // Thirst is set to 0.9, and the wait lasts until it falls below 0.5. It must end under 0.1
        // with the raptor west of x = -494, by the pool at x -499 and -498.
        CreatureState.setThirst(raptor, 0.9F);
        for (int i = 0; i < 90 && CreatureState.thirst(raptor) > 0.5F; i++) {
            game.run("tick 10");
        }
        assertTrue(CreatureState.thirst(raptor) < 0.1F, "it drank");
        assertTrue(raptor.getX() < -494, "at the water");

        // With the pool filled in, a resident thirstier than it is hungry goes to eat instead.
        for (int dz = -599; dz <= -584; dz++) {
            for (int x = -499; x <= -498; x++) {
                game.run("setblock " + x + " " + (Pens.ground(game, x, dz) - 1) + " " + dz + " grass_block");
            }
        }
        game.run("tick 620");
        CreatureState.setHunger(raptor, 0.6F);
        CreatureState.setThirst(raptor, 0.9F);
        // Thirst 0.9 is above hunger 0.6, but with no water left the raptor eats the feeder's last
        // 4 units instead.
        for (int i = 0; i < 90 && meat.foodLevel() == 4; i++) {
            game.run("tick 10");
        }
        assertEquals(0, meat.foodLevel(), "it ate");
    }

    @Test
    void anIdleResidentGoesOutOnATerritoryActivityInsideItsEnclosure() {
        EnclosureData pen = pen(-400, -600, "extinction_echoes:heavy_steel_fence");
        game.run("summon " + RAPTOR + " -391 " + Pens.ground(game, -391, -591) + " -591");
        Mob raptor = mob(RAPTOR, -391, -591);
        // Looked for every tick: the raptor's own idle roam takes the navigator over, and containment steering
        // cancels that path out of the pen, so an outing may end a tick or two after it starts.
        EnclosureTerritoryGoal[] outing = new EnclosureTerritoryGoal[1];
        // tickUntil runs for at most 2400 ticks. Each tick it scans the raptor's running goals and
        // keeps any EnclosureTerritoryGoal it finds; the one-element array lets the lambda store
        // that goal.
        game.tickUntil(2400, () -> {
            for (WrappedGoal goal : raptor.goalSelector.getRunningGoals()) {
                if (goal.getGoal() instanceof EnclosureTerritoryGoal running) {
                    outing[0] = running;
                }
            }
            return outing[0] != null;
        });
        EnclosureTerritoryGoal territory = outing[0];
        assertNotNull(territory, "an outing started");
        // The activity is one whose zone the enclosure has, and its ground lies inside.
        List<BlockPos> ground = HabitatZoneMap.get(game.overworld(), pen).points(territory.activity().zone());
        assertFalse(ground.isEmpty(), territory.activity().lower());
        assertTrue(ground.stream().allMatch(p -> pen.interior().contains(p.getX(), p.getZ())));
    }

    @Test
    void anAgitatedResidentBreaksThroughTheWeakestSegment() {
        EnclosureData pen = pen(-300, -600, LIGHT);
        game.run("summon " + RAPTOR + " -291 " + Pens.ground(game, -291, -591) + " -591", "tick 20");
        Mob raptor = mob(RAPTOR, -291, -591);
        // The pen's west fence runs along x = -300. The block under the first free Y in the middle
        // row, z = -591, is that fence segment.
        BlockPos weakest = new BlockPos(-300, Pens.ground(game, -300, -591) - 1, -591);
        // Earlier strikes left this segment the weakest; the raptor seeks it out.
        pen.damageSegment(weakest, 94);
        // Starved and parched, the raptor stays agitated.
        CreatureState.setHunger(raptor, 1.0F);
        // Hunger, thirst and agitation are set to full and comfort to 0.2.
        CreatureState.setThirst(raptor, 1.0F);
        CreatureState.setComfort(raptor, 0.2F);
        CreatureState.setAgitation(raptor, 1.0F);
        // Up to 60 steps of 20 ticks, 1200 ticks in all, until the fence block has become air.
        for (int i = 0; i < 60 && !game.overworld().getBlockState(weakest).isAir(); i++) {
            game.run("tick 20");
        }
        assertTrue(game.overworld().getBlockState(weakest).isAir(), "the weakest segment gave way");
        // 60 ticks after the break, the pen must report BREACHED with exactly one breach counted.
        game.run("tick 60");
        assertEquals(EnclosureData.Status.BREACHED, pen.status());
        assertEquals(1, pen.breachCount());
    }

    @Test
    void steeringCancelsACalmResidentsPathOutButLeavesAnAgitatedOneToTheFenceItCannotBreak() {
        EnclosureData pen = pen(-200, -600, "extinction_echoes:heavy_steel_fence");
        game.run("summon " + RAPTOR + " -191 " + Pens.ground(game, -191, -591) + " -591", "tick 40");
        Mob raptor = mob(RAPTOR, -191, -591);
        assertEquals(pen.id(), CreatureState.enclosure(raptor));
        // Without its own AI the raptor sets no paths of its own.
        raptor.setNoAi(true);
        // With AI off, a path is set directly toward (-170.5, -590.5), past the east fence at x =
        // -183. Within one tick a calm resident's path is cleared.
        game.run("tick 20");
        int y = Pens.ground(game, -170, -591);
        raptor.getNavigation().moveTo(-170.5, y, -590.5, 1.0);
        game.run("tick 1");
        assertTrue(raptor.getNavigation().isDone(), "a calm resident is kept in");

        // At agitation 0.9 the same path is kept.
        CreatureState.setAgitation(raptor, 0.9F);
        raptor.getNavigation().moveTo(-170.5, y, -590.5, 1.0);
        game.run("tick 1");
        assertFalse(raptor.getNavigation().isDone(), "an agitated one is left to try");

        // AI is back on and the needs are pushed to their extremes. Netherite block hit sounds are
        // counted as the sign of a strike on the fence.
        raptor.setNoAi(false);
        CreatureState.setHunger(raptor, 1.0F);
        CreatureState.setThirst(raptor, 1.0F);
        CreatureState.setComfort(raptor, 0.2F);
        int impacts = game.overworld().getSoundCounts().getOrDefault("minecraft:block.netherite_block.hit", 0);
        // Up to 30 steps of 10 ticks until a new hit sound is heard; after that, the heavy steel
        // must still show no damaged segment.
        for (int i = 0; i < 30 && game.overworld().getSoundCounts().getOrDefault("minecraft:block.netherite_block.hit", 0) == impacts; i++) {
            game.run("tick 10");
        }
        assertTrue(game.overworld().getSoundCounts().getOrDefault("minecraft:block.netherite_block.hit", 0) > impacts, "it tried");
        assertEquals(0, pen.damagedSegmentCount(), "heavy steel holds a tier 3 creature");
    }

    @Test
    void theTransferUnitCapturesAProfiledCreatureAndReleasesItIntoAnotherEnclosure() {
        EnclosureData from = pen(-100, -600, "extinction_echoes:heavy_steel_fence");
        game.run("summon " + RAPTOR + " -91 " + Pens.ground(game, -91, -591) + " -591",
                "summon cow -94 " + Pens.ground(game, -94, -591) + " -591", "tick 40");
        Mob raptor = mob(RAPTOR, -91, -591);
        assertTrue(from.residents().contains(raptor.getUUID()));

        Pens.hold(game, "extinction_echoes:creature_transfer_unit", 1);
        // Using the empty unit on the interior ground block reports it empty and captures nothing.
        String empty = game.run("useon -91 " + (Pens.ground(game, -91, -591) - 1) + " -591");
        assertTrue(empty.contains("The transfer unit is empty."), empty);
        // The cow is refused. The raptor is captured, removed from the world, and dropped from the
        // first pen's residents.
        String cow = game.run("interact " + mob("minecraft:cow", -94, -591).getId());
        assertTrue(cow.contains("This creature cannot be contained."), cow);
        String captured = game.run("interact " + raptor.getId(), "tick 1");
        assertTrue(captured.contains("Captured Velociraptor."), captured);
        assertTrue(raptor.isRemoved());
        assertFalse(from.residents().contains(raptor.getUUID()));

        // A second pen is built at x0 = 0. Using the unit on its interior ground at (9, -591)
        // releases the raptor there.
        EnclosureData to = pen(0, -600, "extinction_echoes:heavy_steel_fence");
        String released = game.run("useon 9 " + (Pens.ground(game, 9, -591) - 1) + " -591", "tick 1");
        assertTrue(released.contains("Released into Enclosure"), released);
        Mob again = mob(RAPTOR, 9, -591);
        // The released raptor keeps its UUID and now belongs to the second pen, both in its
        // residents and in its own enclosure id.
        assertEquals(raptor.getUUID(), again.getUUID(), "the same creature, from its saved data");
        assertTrue(to.residents().contains(again.getUUID()));
        assertEquals(to.id(), CreatureState.enclosure(again));
    }
}
