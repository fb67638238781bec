// Stand-in for the maker's EntityCloneSummary: one entry of the clone library listing.
package net.lorvifen.tacznpcfire;

public record EntityCloneSummary(String templateId, String name, String entityType, EntityCloneKind kind) {
}
