/*
 * Holds the server-wide vehicle AI switch and the tactical route chunk limit in static fields,
 * backed by a JSON policy file. load does its work once until reset: it runs the policy migration
 * under the config root, then reads VEHICLE_AI and tacticalRouteChunkLimit from the file. When no
 * file exists, it copies the vehicle AI flag from ServerAiSettings and writes a new file. save
 * rewrites the file only when the flag changes and then increments revision, while decode checks a
 * snapshot without touching the live values.
 */
package net.lorvifen.warfare.vehicle.storage;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.lorvifen.tacznpcfire.LorvifenWarfareConfigPaths;
import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.ServerAiSettings;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.warfare.api.storage.DwAddonStorage;

public final class VehicleServerSettings {
    private static volatile boolean enabled = true;
    /**
     * Set only after a load completes without error; both load and save check it, and reset clears
     * it.
     */
    private static boolean loaded;
    private static final String ROUTE_LIMIT_KEY = "tacticalRouteChunkLimit";
    private static volatile int routeChunkLimit = 256;
    /**
     * Counts flag changes made through save since the last reset; load leaves it unchanged.
     */
    private static volatile long revision;

    private VehicleServerSettings(){}

    public static boolean enabled(){return enabled;}
    public static long revision(){return revision;}
    public static int tacticalRouteChunkLimit(){return routeChunkLimit;}
    private static Path file(){return VehicleConfigStorage.serverPolicyFile();}

    public static synchronized void load(){
        if(loaded)return;
        try{
            // Migration runs before the existence check, so whatever it leaves at the policy path
            // is what gets read.
            VehicleConfigStorage.migrateServerPolicy(LorvifenWarfareConfigPaths.configRoot()); Path f=file();
            if(Files.exists(f)){
                JsonObject o=read(Files.readString(f,StandardCharsets.UTF_8));
                // read has already rejected a missing or non-boolean VEHICLE_AI, so this
                // getAsBoolean cannot fail on shape.
                enabled=o.get("VEHICLE_AI").getAsBoolean();
                routeChunkLimit=decodeRouteLimit(o);
            }
            else{ServerAiSettings.load(); enabled=ServerAiSettings.allows(ServerAiPolicy.Feature.VEHICLE_AI); write(new JsonObject(),enabled);}
            // Any exception above leaves loaded false, so a later call tries again; the wrapper
            // message names the policy path.
            loaded=true;
        }catch(Exception e){throw new IllegalStateException("Cannot load vehicle server policy: "+file(),e);}
    }

    /** Decodes and validates a configuration snapshot without mutating the live policy. */
    public static boolean decode(String json){
        // Malformed JSON, a bad schema or a bad VEHICLE_AI throws here, and a bad limit throws on
        // the next line; the limit value itself is discarded.
        JsonObject object=read(json);
        decodeRouteLimit(object);
        return object.get("VEHICLE_AI").getAsBoolean();
    }

    /**
     * Validation shared by file and snapshot text: the JSON must be an object, an optional schema
     * must be exactly the integer 1, and VEHICLE_AI must be a boolean primitive. For example,
     * schema 1.0 passes because intValueExact accepts a zero fraction, while 1.5 raises
     * ArithmeticException and is rethrown with the integer message.
     */
    private static JsonObject read(String json){
        JsonObject object=JsonParser.parseString(json).getAsJsonObject();
        if(object.has("schema")){
            JsonElement schema=object.get("schema");
            if(!schema.isJsonPrimitive()||!schema.getAsJsonPrimitive().isNumber())throw new IllegalArgumentException("Vehicle policy schema must be integer 1");
            try{if(schema.getAsBigDecimal().intValueExact()!=1)throw new IllegalArgumentException("Unsupported vehicle policy schema");}
            catch(ArithmeticException invalid){throw new IllegalArgumentException("Vehicle policy schema must be integer 1",invalid);}
        }
        if(!object.has("VEHICLE_AI")||!object.get("VEHICLE_AI").isJsonPrimitive()||!object.get("VEHICLE_AI").getAsJsonPrimitive().isBoolean())throw new IllegalArgumentException("VEHICLE_AI must be boolean");
        return object;
    }

    /**
     * A missing key yields the default 256; otherwise the value must be a number that converts
     * exactly to an int from 1 to 1024. For example, 512 returns 512, 2.5 and 1e20 fail
     * intValueExact, and 0 and 2048 fail the range check, all as IllegalArgumentException.
     */
    static int decodeRouteLimit(JsonObject object){
        if(!object.has(ROUTE_LIMIT_KEY))return 256;
        JsonElement value=object.get(ROUTE_LIMIT_KEY);
        String message="tacticalRouteChunkLimit must be an integer from 1 to 1024";
        if(!value.isJsonPrimitive()||!value.getAsJsonPrimitive().isNumber())throw new IllegalArgumentException(message);
        try{
            int limit=value.getAsBigDecimal().intValueExact();
            if(limit<1||limit>1024)throw new IllegalArgumentException(message);
            return limit;
        }catch(ArithmeticException invalid){throw new IllegalArgumentException(message,invalid);}
    }

    /**
     * Returns false and logs a warning on any I/O or runtime failure, including a failed load or a
     * file that read rejects. When the flag is unchanged nothing is written and revision stays the
     * same, but routeChunkLimit is still refreshed from the file.
     */
    public static synchronized boolean save(boolean next){
        try{
            if(!loaded)load();
            Path f=file();
            // A missing file counts as an empty object, which decodeRouteLimit maps to 256 and
            // write fills with schema, flag and limit.
            JsonObject object=Files.exists(f)?read(Files.readString(f,StandardCharsets.UTF_8)):new JsonObject();
            int savedLimit=decodeRouteLimit(object);
            // The file is written before the in-memory flag and revision change, so a failed write
            // leaves the live policy as it was.
            if(enabled!=next){write(object,next); enabled=next; revision++;}
            routeChunkLimit=savedLimit;
            return true;
        }catch(IOException|RuntimeException e){TaczNpcFireMod.warn("Vehicle policy save failed: "+e.getMessage());return false;}
    }
    /**
     * Overwrites schema and VEHICLE_AI on the given object while keeping its other keys, and adds
     * the default limit only when it is absent. The result is pretty-printed with a trailing
     * newline.
     */
    private static void write(JsonObject object,boolean next)throws IOException{
        object.addProperty("schema",1);object.addProperty("VEHICLE_AI",next);
        if(!object.has(ROUTE_LIMIT_KEY))object.addProperty(ROUTE_LIMIT_KEY,256);
        DwAddonStorage.writeUtf8Atomically(file(),new GsonBuilder().setPrettyPrinting().create().toJson(object)+"\n");
    }
    /** Restores defaults so the next {@code load()} rereads the policy file. */
    public static synchronized void reset(){loaded=false;enabled=true;revision=0;routeChunkLimit=256;}
}
