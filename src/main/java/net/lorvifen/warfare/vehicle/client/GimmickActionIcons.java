/*
 * Maps editor tool names and timeline steps to icon kinds, gives each kind an accent color, and
 * draws the kind's 16x16 texture with an optional corner badge. action() classifies a step and
 * falls back to tool() for bombard shapes, and draw() uses color() to paint the badge.
 */
package net.lorvifen.warfare.vehicle.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;
import net.minecraft.class_2960;
import net.minecraft.class_332;

final class GimmickActionIcons {
    /**
     * Each constant builds its texture identifier once, when the enum initializes, from the file
     * stem it is given; POINT, LINE, AREA and AIR_FIRE all point at the same image.
     */
    enum Kind {
        SELECT("select"),
        NPC("npc"),
        SUPPORT("vehicle"),
        FIRE("artillery"),
        AIR_FIRE("aircraft"),
        POINT("aircraft"),
        LINE("aircraft"),
        AREA("aircraft"),
        DESTINATION("destination");

        final class_2960 texture;

        Kind(String name) {
            this.texture = class_2960.method_12829("lorvifen_warfare_vehicle:textures/gui/effects/" + name + ".png");
        }
    }

    /**
     * Any string not listed here, "select" included, yields SELECT; "fire" always gives FIRE,
     * because AIR_FIRE only comes from action().
     */
    static Kind tool(String value) {
        return switch (value) {
            case "npc" -> Kind.NPC;
            case "support" -> Kind.SUPPORT;
            case "fire" -> Kind.FIRE;
            case "point" -> Kind.POINT;
            case "line" -> Kind.LINE;
            case "area" -> Kind.AREA;
            default -> Kind.SELECT;
        };
    }

    /**
     * The checks run in a fixed order, so a step flagged both NPC and support reports NPC; a
     * bombard shape outside point, line and area falls through tool() to SELECT.
     */
    static Kind action(GimmickDocument.Step step) {
        return step.isNpc() ? Kind.NPC : step.isSupport() ? Kind.SUPPORT
                : step.isFire() ? step.fire().airborne() ? Kind.AIR_FIRE : Kind.FIRE : tool(step.bombard().shape());
    }

    static int color(Kind kind) {
        return switch (kind) {
            case NPC -> 0xFF77DCEB;
            case SUPPORT -> 0xFF8DB7FF;
            case FIRE, AIR_FIRE -> 0xFFFF956D;
            case POINT, LINE, AREA -> 0xFFFFC46D;
            default -> 0xFFC3CEDB;
        };
    }

    static void draw(class_332 g, Kind kind, int x, int y) {
        g.method_51452();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The whole 16x16 texture is blitted as one region, and blending is switched on only
        // around this call, so the badge rectangles below are drawn with blending off.
        g.method_25290(kind.texture, x, y, 0.0F, 0.0F, 16, 16, 16, 16);
        RenderSystem.disableBlend();

        if (kind == Kind.POINT || kind == Kind.LINE || kind == Kind.AREA || kind == Kind.AIR_FIRE) {
            // Corner badge that tells the shared aircraft icons apart.
            g.method_25294(x + 9, y + 9, x + 17, y + 17, 0xFF101820);
            int c = color(kind);
            if (kind == Kind.POINT) {
                g.method_25294(x + 12, y + 12, x + 15, y + 15, c);
            } else if (kind == Kind.LINE) {
                for (int i = 0; i < 3; i++) {
                    // Three ticks, each 1 pixel wide and 2 tall, at offsets 10, 12 and 14.
                    g.method_25294(x + 10 + i * 2, y + 13, x + 11 + i * 2, y + 15, c);
                }
            } else if (kind == Kind.AREA) {
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 2; col++) {
                        // A 2x2 grid of 2x2 squares starting at offsets 10 and 13.
                        g.method_25294(x + 10 + col * 3, y + 10 + row * 3, x + 12 + col * 3, y + 12 + row * 3, c);
                    }
                }
            } else {
                // Only AIR_FIRE reaches this branch, and it draws two horizontal strokes, the
                // lower one shorter.
                g.method_25294(x + 10, y + 11, x + 16, y + 12, c);
                g.method_25294(x + 12, y + 14, x + 16, y + 15, c);
            }
        }
    }

    private GimmickActionIcons() {}
}
