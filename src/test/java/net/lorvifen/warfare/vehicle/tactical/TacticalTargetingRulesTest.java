package net.lorvifen.warfare.vehicle.tactical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TacticalTargetingRulesTest {
    @Test
    void aimSamplingFindsTopFacesOnlyWithinReach(@TempDir Path run) {
        MinecraftServer server = new MinecraftServer(run);
        class_3218 world = server.method_30002();
        class_3222 player = new class_3222(server, world, new GameProfile(UUID.randomUUID(), "Tester"));
        double eye = class_1937.GROUND_TOP + player.method_5751();

        player.method_5808(0.5, class_1937.GROUND_TOP, 0.5, 0, 90);
        TacticalTargeting.Aim down = TacticalTargeting.sample(world, player, 16);
        assertTrue(down.valid());
        assertEquals(0.5, down.point().field_1352, 1e-6);
        assertEquals(class_1937.GROUND_TOP + 0.02, down.point().field_1351, 1e-6);
        // Ground beyond reach, a zero reach, or nothing on the line: no target.
        assertEquals("dwe.tactical.no_target", TacticalTargeting.sample(world, player, 1).error());
        assertEquals("dwe.tactical.no_target", TacticalTargeting.sample(world, player, 0).error());
        player.method_5808(0.5, class_1937.GROUND_TOP, 0.5, 0, 0);
        assertEquals("dwe.tactical.no_target", TacticalTargeting.sample(world, player, 64).error());

        // 45 degrees down along +Z lands as far out as the eye is high.
        player.method_5808(0.5, class_1937.GROUND_TOP, 0.5, 0, 45);
        TacticalTargeting.Aim slant = TacticalTargeting.sample(world, player, 16);
        assertTrue(slant.valid());
        assertEquals(0.5 + (eye - class_1937.GROUND_TOP), slant.point().field_1350, 1e-4);

        // A wall's side face is refused; a point outside the world border is invalid.
        world.method_8501(new class_2338(0, class_1937.GROUND_TOP + 1, 3), class_2246.field_10340.method_9564());
        player.method_5808(0.5, class_1937.GROUND_TOP, 0.5, 0, 0);
        TacticalTargeting.Aim wall = TacticalTargeting.sample(world, player, 16);
        assertFalse(wall.valid());
        assertEquals("dwe.tactical.ground", wall.error());
        world.method_8621().method_11969(1.0);
        player.method_5808(0.5, class_1937.GROUND_TOP, 0.5, 0, 45);
        assertEquals("dwe.tactical.target_invalid", TacticalTargeting.sample(world, player, 16).error());
    }

    @Test
    void routeBudgetCountsTouchedChunksAndRefusesLongRoutes() {
        Set<Long> chunks = new HashSet<>();
        // Worked example: chunk x=-1, z=2 is keyed 0x00000002FFFFFFFF.
        TacticalRouteBudget.add(chunks, -8, 40, -8, 40, 0, 256);
        assertEquals(Set.of(0x00000002FFFFFFFFL), chunks);

        // A diagonal touches only the chunks it crosses, not its whole bounding box.
        chunks.clear();
        TacticalRouteBudget.add(chunks, 8, 4, 40, 36, 0, 256);
        assertEquals(Set.of(key(0, 0), key(1, 0), key(1, 1), key(2, 1), key(2, 2)), chunks);
        // A margin widens the corridor, still only around the segment.
        TacticalRouteBudget.add(chunks, 8, 4, 40, 36, 8, 256);
        assertTrue(chunks.contains(key(0, 1)));
        assertTrue(chunks.contains(key(0, -1)));
        assertFalse(chunks.contains(key(3, -1)));

        // Over the limit: the keys added so far stay.
        Set<Long> line = new HashSet<>();
        TacticalRouteBudget.Exceeded over = assertThrows(TacticalRouteBudget.Exceeded.class,
                () -> TacticalRouteBudget.add(line, 8, 8, 40, 8, 0, 2));
        assertEquals(2, over.limit());
        assertEquals(3, line.size());
        // A very long route is refused from its bounding box before any chunk is added.
        Set<Long> far = new HashSet<>();
        assertThrows(TacticalRouteBudget.Exceeded.class, () -> TacticalRouteBudget.add(far, 0, 0, 16 * 300, 0, 0, 256));
        assertTrue(far.isEmpty());

        for (Runnable bad : new Runnable[] {
                () -> TacticalRouteBudget.add(far, 0, 0, 1, 1, 0, 0),
                () -> TacticalRouteBudget.add(far, 0, 0, 1, 1, 0, 1025),
                () -> TacticalRouteBudget.add(far, Double.NaN, 0, 1, 1, 0, 16),
                () -> TacticalRouteBudget.add(far, 0, 0, 3.1e7, 1, 0, 16),
                () -> TacticalRouteBudget.add(far, 0, 0, 1, 1, -1, 16),
                () -> TacticalRouteBudget.add(far, 0, 0, 1, 1, 5000, 16)}) {
            IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, bad::run);
            assertFalse(refused instanceof TacticalRouteBudget.Exceeded);
            assertEquals("Invalid tactical footprint", refused.getMessage());
        }
    }

    private static long key(int x, int z) {
        return x & 0xffffffffL | (long) z << 32;
    }
}
