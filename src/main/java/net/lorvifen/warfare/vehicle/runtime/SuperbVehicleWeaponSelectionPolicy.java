/*
 * Picks which weapon or weapons to fire from named candidates, each carrying a priority and a
 * can-fire-now flag. select returns one name and prefers candidates that can fire now. selectMany
 * returns up to a maximum of distinct names, ordered by readiness, priority and oldest last-fired
 * tick. selectWeighted draws up to a maximum at random, but repeatably for a given seed, weighting
 * each draw by priority. All three skip null candidates and return null or an empty list when none
 * remain.
 */
package net.lorvifen.warfare.vehicle.runtime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class SuperbVehicleWeaponSelectionPolicy {

    private SuperbVehicleWeaponSelectionPolicy() {
    }

    record Candidate(String name, int priority, boolean fireableNow) {

        /**
         * Null names become empty and negative priorities zero, so comparators never see a null
         * name and a zero priority drops out of selectWeighted.
         */
        Candidate {
            name = name == null ? "" : name;
            priority = Math.max(0, priority);
        }
    }

    static String select(List<Candidate> candidates, String currentWeapon, String lastFiredWeapon) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        List<Candidate> immediate = new ArrayList<>();
        for (Candidate candidate : candidates) {
            if (candidate != null && candidate.fireableNow()) {
                immediate.add(candidate);
            }
        }
        if (!immediate.isEmpty()) {
            // Among equal priorities a weapon other than the last fired sorts first, so ready
            // weapons alternate; with A and B both at priority 5 and A fired last, B wins.
            immediate.sort(order(lastFiredWeapon));
            return immediate.get(0).name();
        }

        // When nothing can fire now, keep the current selection if it is still a candidate.
        String cleanCurrent = currentWeapon == null ? "" : currentWeapon;
        for (Candidate candidate : candidates) {
            // Exact, case-sensitive match; this keeps the current choice steady while everything
            // reloads.
            if (candidate != null && candidate.name().equals(cleanCurrent)) {
                return candidate.name();
            }
        }
        // Nothing is ready and the current weapon is gone, so the best of all non-null candidates
        // by the same order wins.
        List<Candidate> fallback = new ArrayList<>(candidates);
        fallback.removeIf(candidate -> candidate == null);
        fallback.sort(order(lastFiredWeapon));
        return fallback.isEmpty() ? null : fallback.get(0).name();
    }

    /**
     * Returns several distinct weapon names for a multi-barrel automatic
     * vehicle mount. Ready weapons always outrank weapons that are still
     * reloading, then higher priority wins; among equals the least recently
     * fired weapon comes first.
     */
    static List<String> selectMany(List<Candidate> candidates, int maximum,
                                   Map<String, Long> lastFiredTicks) {
        if (candidates == null || candidates.isEmpty() || maximum <= 0) {
            return List.of();
        }
        Map<String, Long> cleanLastFired = lastFiredTicks == null
                ? Map.of() : lastFiredTicks;
        List<Candidate> ordered = new ArrayList<>(candidates);
        ordered.removeIf(candidate -> candidate == null || candidate.name().isBlank());
        // Ready weapons sort first. A weapon absent from lastFiredTicks counts as Long.MIN_VALUE,
        // so a never-fired weapon precedes a fired one of equal readiness and priority.
        ordered.sort(Comparator
                .comparing(Candidate::fireableNow).reversed()
                .thenComparing(Comparator.comparingInt(Candidate::priority)
                        .reversed())
                .thenComparingLong(candidate -> cleanLastFired
                        .getOrDefault(candidate.name(), Long.MIN_VALUE))
                .thenComparing(Candidate::name,
                        String.CASE_INSENSITIVE_ORDER));

        // The set drops repeated names while keeping sort order, so two candidates with one name
        // take a single slot.
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        for (Candidate candidate : ordered) {
            selected.add(candidate.name());
            if (selected.size() >= maximum) {
                break;
            }
        }
        return List.copyOf(selected);
    }

    /**
     * Performs a deterministic weighted draw without replacement for one burst.
     * Ready weapons always outrank weapons blocked by reload; otherwise the
     * exponential-key method lets every positive priority participate while a
     * deliberately weighted caller still remains more likely over repeated
     * bursts. Ties fall back to name order.
     */
    static List<String> selectWeighted(List<Candidate> candidates, int maximum,
                                       long decisionSeed) {
        if (candidates == null || candidates.isEmpty() || maximum <= 0) {
            return List.of();
        }
        List<Candidate> remaining = new ArrayList<>(candidates);
        // Zero-priority candidates are never drawn, even when fewer than maximum names result.
        remaining.removeIf(candidate -> candidate == null || candidate.name().isBlank()
                || candidate.priority() <= 0);

        List<String> selected = new ArrayList<>();
        int selectionIndex = 0;
        while (!remaining.isEmpty() && selected.size() < maximum) {
            // Recomputed each round, so once all ready candidates are taken, reloading ones
            // compete for the remaining slots.
            boolean readyAvailable = remaining.stream().anyMatch(Candidate::fireableNow);
            Candidate chosen = null;
            double chosenKey = Double.POSITIVE_INFINITY;
            for (Candidate candidate : remaining) {
                if (readyAvailable && !candidate.fireableNow()) {
                    continue;
                }
                double weight = candidate.priority();
                // The seed combines the decision seed, the name hash in the high bits and the
                // round index times a fixed multiplier. Each round therefore draws fresh keys, and
                // the same inputs always give the same picks.
                long seed = decisionSeed
                        ^ ((long) candidate.name().hashCode() << 32)
                        ^ ((long) selectionIndex * 0x9E3779B97F4A7C15L);
                // The lowest key wins. Because the key is -ln(u)/weight, u = 0.5 gives 0.693 at
                // weight 1 but 0.173 at weight 4, so heavier weapons win more often.
                double key = exponentialKey(seed, weight);
                // Exact key ties go to the case-insensitively smaller name, so the result does not
                // depend on list order.
                if (chosen == null || key < chosenKey
                        || (Double.compare(key, chosenKey) == 0
                        && String.CASE_INSENSITIVE_ORDER.compare(candidate.name(),
                        chosen.name()) < 0)) {
                    chosen = candidate;
                    chosenKey = key;
                }
            }
            if (chosen == null) {
                break;
            }
            selected.add(chosen.name());
            remaining.remove(chosen);
            selectionIndex++;
        }
        return List.copyOf(selected);
    }

    private static double exponentialKey(long seed, double weight) {
        long mixed = mix64(seed);
        // Map the top 53 bits to a non-zero (0, 1] value so the logarithm stays finite.
        double uniform = ((mixed >>> 11) + 1.0D) * 0x1.0p-53D;
        // Clamping u to [1e-12, 1] caps the key near 27.6 divided by the weight, and the weight
        // floor avoids division by zero.
        uniform = Math.max(1.0e-12D, Math.min(1.0D, uniform));
        return -Math.log(uniform) / Math.max(0.000001D, weight);
    }

    private static long mix64(long value) {
        long mixed = value;
        // Alternating xor-shifts and multiplies spread each input bit across the output, so nearby
        // seeds give unrelated draws.
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        return mixed ^ (mixed >>> 31);
    }

    private static Comparator<Candidate> order(String lastFiredWeapon) {
        String cleanLast = lastFiredWeapon == null ? "" : lastFiredWeapon;
        // Orders by higher priority first, then a weapon other than the last fired, then
        // case-insensitive name.
        return Comparator.comparingInt(Candidate::priority)
                .reversed()
                .thenComparing(candidate -> candidate.name().equals(cleanLast))
                .thenComparing(Candidate::name, String.CASE_INSENSITIVE_ORDER);
    }
}
