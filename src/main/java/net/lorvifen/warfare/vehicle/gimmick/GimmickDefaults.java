/*
 * Builds a single-step bombard document at a given position and saves it as the "default" gimmick
 * through GimmickStorage.
 */
package net.lorvifen.warfare.vehicle.gimmick;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

/** The bundled default gimmick, created only when absent. */
public final class GimmickDefaults {
    private GimmickDefaults() {}

    /**
     * Takes defaultBombard's aircraft, payload, geometry and damage, but forces a LEVEL point
     * strike with bomb_count 1 at tick 20, a 1200-tick lifetime and an empty title.
     */
    public static GimmickDocument at(GimmickDocument.Point position) {
        GimmickDocument.Bombard b = GimmickDocument.defaultBombard();
        GimmickDocument.Bombard local = new GimmickDocument.Bombard(
            b.aircraft(), b.payload(), "point", position, b.heading(), b.length(), b.width(),
            "LEVEL", b.altitude(), b.interval(), b.damageMultiplier(), b.explosionDamage(), b.directDamage(), 1);
        return new GimmickDocument("", List.of(new GimmickDocument.Step(UUID.randomUUID(), 20, local)
            .withLifetime(1200)));
    }

    /**
     * Returns whatever installMissing reports for the encoded document.
     */
    public static boolean ensure(Path root, GimmickDocument.Point position) throws IOException {
        return GimmickStorage.installMissing(root, "default", GimmickCodec.encode(at(position)));
    }
}
