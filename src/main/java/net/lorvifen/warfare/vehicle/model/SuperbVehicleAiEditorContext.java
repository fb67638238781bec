/*
 * Holds the option lists and capability flags an AI editor works from: factions, weapons,
 * condition entity and tag identifiers, target entities, and booleans saying which features are
 * supported or ready. The compact constructor normalizes every input, turning null lists into
 * empty ones, copying lists, and trimming, deduplicating and capping identifiers. When only one of
 * the condition-entity and target lists has entries, it fills the other from it. The shorter
 * constructors chain down to the canonical one, each supplying a default for the arguments it
 * omits.
 */
package net.lorvifen.warfare.vehicle.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.lorvifen.warfare.api.combat.FactionOption;
import net.lorvifen.warfare.api.combat.TargetEntityOption;

public record SuperbVehicleAiEditorContext(List<FactionOption> factionOptions, List<SuperbVehicleWeaponOption> weaponOptions, List<String> conditionEntityOptions, List<String> conditionTagOptions, List<TargetEntityOption> targetEntityOptions, boolean groundMovementSupported, boolean vehicleTickVerified, boolean groundEngineVerified, boolean gimmickGroundSupported, boolean nativeSmokeSupported, boolean nativeSmokeReady, boolean policyWritable, boolean passengerDeploySupported, SuperbVehicleGimmickContext gimmickContext, boolean bombingSupported) {
    /**
     * Overloads chain downward: this form passes bombingSupported false, the next passes an empty
     * gimmick context, and the next passes passengerDeploySupported false.
     */
    public SuperbVehicleAiEditorContext(List<FactionOption> factionOptions, List<SuperbVehicleWeaponOption> weaponOptions, List<String> conditionEntityOptions, List<String> conditionTagOptions, List<TargetEntityOption> targetEntityOptions, boolean groundMovementSupported, boolean vehicleTickVerified, boolean groundEngineVerified, boolean gimmickGroundSupported, boolean nativeSmokeSupported, boolean nativeSmokeReady, boolean policyWritable, boolean passengerDeploySupported, SuperbVehicleGimmickContext gimmickContext) { this(factionOptions, weaponOptions, conditionEntityOptions, conditionTagOptions, targetEntityOptions, groundMovementSupported, vehicleTickVerified, groundEngineVerified, gimmickGroundSupported, nativeSmokeSupported, nativeSmokeReady, policyWritable, passengerDeploySupported, gimmickContext, false); }
    public SuperbVehicleAiEditorContext(List<FactionOption> factionOptions, List<SuperbVehicleWeaponOption> weaponOptions, List<String> conditionEntityOptions, List<String> conditionTagOptions, List<TargetEntityOption> targetEntityOptions, boolean groundMovementSupported, boolean vehicleTickVerified, boolean groundEngineVerified, boolean gimmickGroundSupported, boolean nativeSmokeSupported, boolean nativeSmokeReady, boolean policyWritable, boolean passengerDeploySupported) { this(factionOptions, weaponOptions, conditionEntityOptions, conditionTagOptions, targetEntityOptions, groundMovementSupported, vehicleTickVerified, groundEngineVerified, gimmickGroundSupported, nativeSmokeSupported, nativeSmokeReady, policyWritable, passengerDeploySupported, SuperbVehicleGimmickContext.empty()); }
    public SuperbVehicleAiEditorContext(List<FactionOption> factionOptions, List<SuperbVehicleWeaponOption> weaponOptions, List<String> conditionEntityOptions, List<String> conditionTagOptions, List<TargetEntityOption> targetEntityOptions, boolean groundMovementSupported, boolean vehicleTickVerified, boolean groundEngineVerified, boolean gimmickGroundSupported, boolean nativeSmokeSupported, boolean nativeSmokeReady, boolean policyWritable) { this(factionOptions, weaponOptions, conditionEntityOptions, conditionTagOptions, targetEntityOptions, groundMovementSupported, vehicleTickVerified, groundEngineVerified, gimmickGroundSupported, nativeSmokeSupported, nativeSmokeReady, policyWritable, false); }
    /**
     * Passes false for the gimmick-ground and both smoke flags, then reaches the eleven-flag form,
     * so contexts built this way also end up with policyWritable true.
     */
    public SuperbVehicleAiEditorContext(List<FactionOption> factionOptions, List<SuperbVehicleWeaponOption> weaponOptions, List<String> conditionEntityOptions, List<String> conditionTagOptions, List<TargetEntityOption> targetEntityOptions, boolean groundMovementSupported, boolean vehicleTickVerified, boolean groundEngineVerified) { this(factionOptions, weaponOptions, conditionEntityOptions, conditionTagOptions, targetEntityOptions, groundMovementSupported, vehicleTickVerified, groundEngineVerified, false, false, false); }
    /**
     * Sets policyWritable to true, so every shorter overload that routes through here produces a
     * writable context even though it sets no such flag itself.
     */
    public SuperbVehicleAiEditorContext(List<FactionOption> factionOptions, List<SuperbVehicleWeaponOption> weaponOptions, List<String> conditionEntityOptions, List<String> conditionTagOptions, List<TargetEntityOption> targetEntityOptions, boolean groundMovementSupported, boolean vehicleTickVerified, boolean groundEngineVerified, boolean gimmickGroundSupported, boolean nativeSmokeSupported, boolean nativeSmokeReady) { this(factionOptions, weaponOptions, conditionEntityOptions, conditionTagOptions, targetEntityOptions, groundMovementSupported, vehicleTickVerified, groundEngineVerified, gimmickGroundSupported, nativeSmokeSupported, nativeSmokeReady, true); }
    /**
     * Faction and weapon lists are copied without filtering, while entity identifiers are capped
     * at 1024 and tag identifiers at 256 by cleanOptions.
     */
    public SuperbVehicleAiEditorContext { gimmickContext = gimmickContext == null ? SuperbVehicleGimmickContext.empty() : gimmickContext;
        factionOptions = factionOptions == null ? List.of() : List.copyOf(factionOptions); weaponOptions = weaponOptions == null ? List.of() : List.copyOf(weaponOptions);
        conditionEntityOptions = cleanOptions(conditionEntityOptions, 1024); conditionTagOptions = cleanOptions(conditionTagOptions, 256);
        targetEntityOptions = cleanTargetOptions(targetEntityOptions);
        // Runs after both lists are cleaned, so a list filled from the other inherits its limits.
        // For example, conditions ["a", "b"] with no targets give targets a and b, both typed
        // MISC. Targets with ids x and y and no conditions give conditions ["x", "y"].
        if (targetEntityOptions.isEmpty() && !conditionEntityOptions.isEmpty()) targetEntityOptions = conditionEntityOptions.stream().map(id -> new TargetEntityOption(id, TargetEntityOption.Type.MISC)).toList();
        else if (conditionEntityOptions.isEmpty() && !targetEntityOptions.isEmpty()) conditionEntityOptions = targetEntityOptions.stream().map(TargetEntityOption::id).toList();
    }
    public SuperbVehicleAiEditorContext(List<FactionOption> factionOptions, List<SuperbVehicleWeaponOption> weaponOptions, boolean groundMovementSupported, boolean vehicleTickVerified, boolean groundEngineVerified) { this(factionOptions, weaponOptions, List.of(), List.of(), List.of(), groundMovementSupported, vehicleTickVerified, groundEngineVerified); }
    public SuperbVehicleAiEditorContext(List<FactionOption> factionOptions, List<SuperbVehicleWeaponOption> weaponOptions, List<String> conditionEntityOptions, List<String> conditionTagOptions, boolean groundMovementSupported, boolean vehicleTickVerified, boolean groundEngineVerified) { this(factionOptions, weaponOptions, conditionEntityOptions, conditionTagOptions, List.of(), groundMovementSupported, vehicleTickVerified, groundEngineVerified); }
    /**
     * Every list is empty and the three movement flags are false, but policyWritable still comes
     * out true because the eight-flag overload chains through the form that sets it.
     */
    public static SuperbVehicleAiEditorContext unavailable() { return new SuperbVehicleAiEditorContext(List.of(), List.of(), List.of(), List.of(), List.of(), false, false, false); }
    /**
     * Null entries are treated as blank, values are trimmed, blanks are dropped, and anything
     * longer than 128 characters is cut to its first 128. A LinkedHashSet keeps the first
     * occurrence in input order, so [" a ", "a", null, ""] yields ["a"]. Deduplication happens
     * after truncation, so two long values sharing their first 128 characters collapse into one.
     * The size check follows each add, so the result holds at most maximumCount values.
     */
    private static List<String> cleanOptions(List<String> input, int maximumCount) {
        if (input == null || input.isEmpty()) return List.of();
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (String value : input) {
            String clean = value == null ? "" : value.trim();
            if (!clean.isBlank()) values.add(clean.length() <= 128 ? clean : clean.substring(0, 128));
            if (values.size() >= maximumCount) break;
        }
        return List.copyOf(values);
    }

    /**
     * Skips null options, blank ids and repeated ids, keeping the first option for each id. Unlike
     * cleanOptions, ids are neither trimmed nor truncated, and the loop stops once 1024 options
     * are kept.
     */
    private static List<TargetEntityOption> cleanTargetOptions(List<TargetEntityOption> input) {
        if (input == null || input.isEmpty()) return List.of();
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        List<TargetEntityOption> values = new ArrayList<>();
        for (TargetEntityOption option : input) {
            if (option != null && !option.id().isBlank() && ids.add(option.id())) {
                values.add(option);
            }
            if (values.size() >= 1024) {
                break;
            }
        }
        return List.copyOf(values);
    }
}
