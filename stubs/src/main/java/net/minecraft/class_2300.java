// Stand-in for Minecraft's EntitySelector (Yarn net.minecraft.command.EntitySelector): @s, @p, @a, @e, @r, a
// player name or a UUID, resolved against a command source.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class class_2300 {
    /** What the selector names. */
    public enum Kind {
        SELF, NEAREST_PLAYER, ALL_PLAYERS, ALL_ENTITIES, RANDOM_PLAYER, NAME, UUID
    }

    private final Kind kind;
    private final String name;
    private final UUID uuid;

    public class_2300(Kind kind, String name, UUID uuid) {
        this.kind = kind;
        this.name = name;
        this.uuid = uuid;
    }

    public Kind kind() {
        return kind;
    }

    /** EntitySelector.getLimit. */
    public int method_35008() {
        return kind == Kind.ALL_PLAYERS || kind == Kind.ALL_ENTITIES ? Integer.MAX_VALUE : 1;
    }

    /** EntitySelector.includesNonPlayers. */
    public boolean method_9821() {
        return kind == Kind.ALL_ENTITIES || kind == Kind.SELF || kind == Kind.UUID;
    }

    /** EntitySelector.getEntities. */
    public List<? extends class_1297> method_9816(class_2168 source) {
        // No permission check is made here; Minecraft refuses @ selectors for sources below
        // permission level 2.
        List<class_1297> result = new ArrayList<>();
        switch (kind) {
            case SELF -> {
                if (source.method_9228() != null) {
                    result.add(source.method_9228());
                }
            }
            case NAME -> {
                class_3222 player = source.method_9211().method_3760().method_14566(name);
                if (player != null) {
                    result.add(player);
                }
            }
            case UUID -> {
                for (class_3218 world : source.method_9211().method_3738()) {
                    class_1297 entity = world.method_14190(uuid);
                    if (entity != null) {
                        result.add(entity);
                        break;
                    }
                }
            }
            case ALL_ENTITIES -> {
                for (class_3218 world : source.method_9211().method_3738()) {
                    for (class_1297 entity : world.method_27909()) {
                        if (entity.method_5805()) {
                            result.add(entity);
                        }
                    }
                }
            }
            case ALL_PLAYERS -> result.addAll(source.method_9211().method_3760().method_14571());
            // @r resolves like @p, to the nearest living player, whereas Minecraft picks a random
            // player.
            case NEAREST_PLAYER, RANDOM_PLAYER -> {
                class_243 at = source.method_9222();
                source.method_9211().method_3760().method_14571().stream()
                        .filter(class_1297::method_5805)
                        .min(Comparator.comparingDouble(player -> player.method_5707(at)))
                        .ifPresent(result::add);
            }
        }
        return result;
    }

    /** EntitySelector.getEntity: exactly one entity. */
    public class_1297 method_9809(class_2168 source) throws CommandSyntaxException {
        List<? extends class_1297> entities = method_9816(source);
        if (entities.isEmpty()) {
            throw class_2186.field_9863.create();
        }
        if (entities.size() > 1) {
            throw class_2186.field_9860.create();
        }
        return entities.get(0);
    }

    /** EntitySelector.getPlayers. */
    public List<class_3222> method_9813(class_2168 source) {
        List<class_3222> players = new ArrayList<>();
        for (class_1297 entity : method_9816(source)) {
            if (entity instanceof class_3222 player) {
                players.add(player);
            }
        }
        return players;
    }

    /** EntitySelector.getPlayer: exactly one player. */
    public class_3222 method_9811(class_2168 source) throws CommandSyntaxException {
        List<class_3222> players = method_9813(source);
        if (players.size() != 1) {
            throw class_2186.field_9856.create();
        }
        return players.get(0);
    }

    @Override
    public String toString() {
        return switch (kind) {
            case SELF -> "@s";
            case NEAREST_PLAYER -> "@p";
            case ALL_PLAYERS -> "@a";
            case ALL_ENTITIES -> "@e";
            case RANDOM_PLAYER -> "@r";
            case NAME -> name;
            case UUID -> uuid.toString();
        };
    }
}
