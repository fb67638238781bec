// Stand-in for Minecraft's SpawnGroup (Yarn net.minecraft.entity.SpawnGroup).
package net.minecraft;

/**
 * Holds only each group's name; Minecraft's spawn groups also carry a spawn cap and spawn flags.
 */
public enum class_1311 {
    field_6302("monster"),
    field_6294("creature"),
    field_6303("ambient"),
    field_30092("underground_water_creature"),
    field_6300("water_creature"),
    field_24460("water_ambient"),
    field_17715("misc");

    private final String name;

    class_1311(String name) {
        this.name = name;
    }

    public String method_6133() {
        return name;
    }
}
