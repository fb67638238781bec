/*
 * Tracks pending save ids with their start times. It records the earliest entry and the connection
 * present when the first id arrived; due reports true when ids remain and the connection object
 * differs by reference or the oldest start is over ten seconds old.
 */
package net.lorvifen.warfare.vehicle.client;

import java.util.LinkedHashMap;
import java.util.Map;

final class VehicleSaveExpirySchedule {
    static final long TIMEOUT_NANOS=10_000_000_000L;
    private final Map<Long,Long> starts=new LinkedHashMap<>();
    private Object connection;private long firstId,firstStarted;

    void registered(long id,Object connected,long now){if(starts.isEmpty()){firstId=id;firstStarted=now;connection=connected;}starts.put(id,now);}
    /**
     * Removing the oldest id promotes the next one in insertion order; emptying the map clears the
     * stored connection.
     */
    void removed(long id){if(starts.remove(id)==null)return;if(starts.isEmpty()){connection=null;firstId=0;firstStarted=0;return;}if(id==firstId){var first=starts.entrySet().iterator().next();firstId=first.getKey();firstStarted=first.getValue();}}
    boolean due(Object connected,long now){return !starts.isEmpty()&&(connection!=connected||now-firstStarted>TIMEOUT_NANOS);}
    int size(){return starts.size();}
}
