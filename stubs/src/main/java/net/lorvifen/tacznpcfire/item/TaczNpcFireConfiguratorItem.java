// Stand-in for the maker's configurator item: holding it and right-clicking in the air opens the editors.
package net.lorvifen.tacznpcfire.item;

import net.minecraft.class_1792;

public class TaczNpcFireConfiguratorItem extends class_1792 {
    public TaczNpcFireConfiguratorItem(class_1792.class_1793 settings) {
        super(settings);
    }
}
