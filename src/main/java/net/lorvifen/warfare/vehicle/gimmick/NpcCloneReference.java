package net.lorvifen.warfare.vehicle.gimmick;

/** NPC clone ids in timelines are library template ids of the form "npc/<name>". */
public final class NpcCloneReference {
    public static final String PREFIX = "npc/";

    private NpcCloneReference() {}

    /** The clone library id a timeline's clone id is stored under. */
    public static String storageId(String cloneId) {
        if (!GimmickCodec.validCloneId(cloneId)) throw new IllegalArgumentException("Invalid NPC clone id");
        return cloneId;
    }

    /** Turns a typed name into the id form the NPC catalog lists; blank stays blank. */
    public static String search(String term) {
        String clean = term == null ? "" : term.strip();
        return clean.isEmpty() || clean.startsWith(PREFIX) ? clean : PREFIX + clean;
    }
}
