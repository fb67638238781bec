// Stand-in for the maker's DwCloneScreenConsumer: a screen that receives the clone library and clone save results.
package net.lorvifen.warfare.api.client;

import java.util.List;

import net.lorvifen.tacznpcfire.EntityCloneSummary;

public interface DwCloneScreenConsumer {
    boolean isCloneSaveAsOpen();

    void receiveEntityCloneLibrary(List<EntityCloneSummary> entries, String displayRoot);

    void receiveEntityCloneResult(boolean success, String messageKey, String detail);
}
