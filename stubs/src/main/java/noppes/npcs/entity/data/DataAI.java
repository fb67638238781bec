// Stand-in for CustomNPCs' DataAI (noppes.npcs.entity.data.DataAI): an NPC's AI settings, here only the start
// (home) position that the mod sets when it places an NPC.
package noppes.npcs.entity.data;

import net.minecraft.class_2338;

public class DataAI {
    private class_2338 startPos;

    public void setStartPos(class_2338 pos) {
        startPos = pos;
    }
}
