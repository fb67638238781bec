// Stand-in for the vehicle mod's ProjectileInfo: the projectile entity a weapon fires and its ammo item.
package com.atsuishio.superbwarfare.data.gun;

public class ProjectileInfo {
    private final String id;
    private final String itemId;

    public ProjectileInfo(String id, String itemId) {
        this.id = id;
        this.itemId = itemId;
    }

    public String getId() {
        return id;
    }

    public String getItemId() {
        return itemId;
    }
}
