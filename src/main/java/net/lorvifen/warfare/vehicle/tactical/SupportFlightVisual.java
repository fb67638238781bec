/*
 * Lets an object be marked as a support flight and asked whether it is one.
 */
package net.lorvifen.warfare.vehicle.tactical;

public interface SupportFlightVisual {
    void dweMarkSupportFlight();

    boolean dweIsSupportFlight();
}
