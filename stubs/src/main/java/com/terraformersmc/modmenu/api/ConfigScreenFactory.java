// Stand-in for Mod Menu's ConfigScreenFactory: builds a mod's settings screen over its parent.
package com.terraformersmc.modmenu.api;

import net.minecraft.class_437;

@FunctionalInterface
public interface ConfigScreenFactory<S extends class_437> {
    S create(class_437 parent);
}
