// Stand-in for the maker's CombatTargetPolicy: which entities a combat AI may pick, by type id and by command tag.
package net.lorvifen.tacznpcfire;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public record CombatTargetPolicy(List<String> entityIds, boolean tagRulesEnabled, boolean tagsAttackSameFaction,
                                 List<String> includeTags, List<String> excludeTags) {
    private static final int MAX_TAG_LENGTH = 64;
    private static final int MAX_TAGS = 256;

    public CombatTargetPolicy {
        entityIds = entityIds == null ? List.of() : entityIds;
        includeTags = includeTags == null ? List.of() : includeTags;
        excludeTags = excludeTags == null ? List.of() : excludeTags;
    }

    public static CombatTargetPolicy defaults() {
        return new CombatTargetPolicy(List.of(), false, false, List.of(), List.of());
    }

    /** Trims, drops blanks and duplicates (first kept), caps each tag at 64 characters and the list at 256. */
    public static List<String> cleanTags(List<String> tags) {
        if (tags == null) return List.of();
        Set<String> seen = new LinkedHashSet<>();
        for (String tag : tags) {
            if (tag == null) continue;
            String clean = tag.trim();
            if (clean.isEmpty()) continue;
            if (clean.length() > MAX_TAG_LENGTH) clean = clean.substring(0, MAX_TAG_LENGTH);
            seen.add(clean);
            if (seen.size() >= MAX_TAGS) break;
        }
        return List.copyOf(new ArrayList<>(seen));
    }

    /** Veto: tag rules are on and the entity carries an exclude tag. */
    public boolean hasRejectedTag(Set<String> entityTags) {
        if (!tagRulesEnabled || entityTags == null) return false;
        for (String tag : excludeTags) {
            if (entityTags.contains(tag)) return true;
        }
        return false;
    }

    /** Tag rules are on and the entity carries an include tag. */
    public boolean matchesIncludeTag(Set<String> entityTags) {
        if (!tagRulesEnabled || entityTags == null) return false;
        for (String tag : includeTags) {
            if (entityTags.contains(tag)) return true;
        }
        return false;
    }

    /** The entity type is listed, or an include tag matches. */
    public boolean matchesSelector(String entityTypeId, Set<String> entityTags) {
        return (entityTypeId != null && entityIds.contains(entityTypeId)) || matchesIncludeTag(entityTags);
    }

    /** Any entity id listed, or tag rules on with include tags. */
    public boolean selectorsConfigured() {
        return !entityIds.isEmpty() || (tagRulesEnabled && !includeTags.isEmpty());
    }
}
