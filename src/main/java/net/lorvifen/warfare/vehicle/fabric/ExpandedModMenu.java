/*
 * Supplies the mod menu config screen by looking up the config screen factory extension registered
 * with the platform under this mod id, then asking it for a screen whose parent is the menu's
 * screen.
 */
package net.lorvifen.warfare.vehicle.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.lorvifen.warfare.fabric.platform.ModContainer;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;

public final class ExpandedModMenu implements ModMenuApi {
    @Override public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> ((net.lorvifen.warfare.fabric.client.ConfigScreenFactory) WarfarePlatform.extension("lorvifen_warfare_vehicle",
                net.lorvifen.warfare.fabric.client.ConfigScreenFactory.class))
                .create(new ModContainer("lorvifen_warfare_vehicle"), parent);
    }
}
