// Stand-in for CustomNPCs' ServerCloneController: strips what must not be copied into a clone.
package noppes.npcs.controllers;

import net.minecraft.class_2487;

public final class ServerCloneController {
    public static final ServerCloneController Instance = new ServerCloneController();

    private ServerCloneController() {
    }

    /** A clone gets a new identity and position when it is spawned again. */
    public void cleanTags(class_2487 tag) {
        tag.method_10551("UUID");
        tag.method_10551("Pos");
        tag.method_10551("Motion");
    }
}
