// Stand-in for the maker's ConfigScreenFactory: builds a mod's settings screen (read by the Mod Menu glue).
package net.lorvifen.warfare.fabric.client;

import net.lorvifen.warfare.fabric.platform.ModContainer;
import net.minecraft.class_437;

@FunctionalInterface
public interface ConfigScreenFactory {
    class_437 create(ModContainer container, class_437 parent);
}
