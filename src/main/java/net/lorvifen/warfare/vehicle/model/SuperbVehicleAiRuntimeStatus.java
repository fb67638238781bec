/*
 * Reports runtime AI state: a patrol point count raised to zero if negative, and a failure reason
 * where null becomes an empty string and text is cut to 256 characters.
 */
package net.lorvifen.warfare.vehicle.model;

public record SuperbVehicleAiRuntimeStatus(int patrolPointCount, String lastFailureReason) {
    public SuperbVehicleAiRuntimeStatus { patrolPointCount = Math.max(0, patrolPointCount); lastFailureReason = clean(lastFailureReason, 256); }
    public static SuperbVehicleAiRuntimeStatus empty() { return new SuperbVehicleAiRuntimeStatus(0, ""); }

    /**
     * Returns the same stored text as lastFailureReason under another name.
     */
    public String lastStatusCode() { return lastFailureReason; }
    private static String clean(String value, int maxLength) { String clean = value == null ? "" : value; return clean.length() <= maxLength ? clean : clean.substring(0, maxLength); }
}
