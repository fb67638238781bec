// Stand-in for the maker's ModContainer: a mod id plus extension points kept in one global registry.
package net.lorvifen.warfare.fabric.platform;

public class ModContainer {
    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public <T> void registerExtensionPoint(Class<T> type, T extension) {
        WarfarePlatform.putExtension(modId, type, extension);
    }
}
