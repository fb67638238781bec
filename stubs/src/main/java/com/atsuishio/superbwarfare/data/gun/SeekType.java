// Stand-in for the vehicle mod's SeekType: how a weapon guides its projectile.
package com.atsuishio.superbwarfare.data.gun;

public enum SeekType {
    NONE,
    LOCK_ON
}
