/*
 * Holds a single registry of locations keyed by uid and rebuilds it from a topology JSON document.
 * parseTopology clears the map, builds the plant node, and recurses through its zones and modules.
 * Each node becomes a VdpEntity for the "vdp" model, a DeviceEntity for any other node with a
 * device key, or a plain LocationEntity otherwise. Each node is registered before its children and
 * then linked to its parent. Levels are set by the caller after each build: PLANT for the root,
 * ZONE and MODULE for children. Command handling looks entities up by uid in this map.
 */
package pro.surveillance.i.comfortlifecompanion.model.location;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.surveillance.i.comfortlifecompanion.utils.JSONParserUtils;

public class LocationManager {

    public static final String TAG = "LocationManager";

    private static final LocationManager ourInstance = new LocationManager();

    /**
     * A flat map from uid to entity for every node at any depth. The tree shape exists only
     * through each entity's parent link.
     */
    private HashMap<String, LocationEntity> locationsMap;

    public static LocationManager getInstance() {
        return ourInstance;
    }

    private LocationManager() {
        locationsMap = new HashMap<String, LocationEntity>();
    }

    /**
     * Rejects null entities, null uids and uids already present. The first entity stored for a uid
     * therefore stays, and later ones with the same uid are kept out of the map.
     */
    public boolean addLocation(LocationEntity locationEntity) {
        if (locationEntity == null) {
            Log.e(TAG, "addLocation -- no locationEntity set");
            return false;
        }

        String locationEntityUid = locationEntity.getUid();
        if (locationEntityUid == null) {
            Log.e(TAG, "addLocation -- no locationEntityUid set");
            return false;
        }

        if (locationsMap.containsKey(locationEntityUid)) {
            Log.e(TAG, "addLocation -- locationEntityUid already exists");
            return false;
        }

        locationsMap.put(locationEntityUid, locationEntity);
        return true;
    }

    public LocationEntity getLocationEntity(String uid) {
        return locationsMap.get(uid);
    }

    /**
     * Returns true only when an entity was stored under the uid.
     */
    public boolean removeLocationEntity(String uid) {
        LocationEntity locationEntity = locationsMap.remove(uid);
        return (locationEntity != null);
    }

    public void clear() {
        locationsMap.clear();
    }

    @Override
    public String toString()
    {
        // Entries appear in HashMap iteration order, not tree order, one per CRLF-terminated line.
        String toString = "=== TOPOLOGY ===";
        toString += "\r\n";
        for (Map.Entry<String, LocationEntity> entry : locationsMap.entrySet()) {
            toString += entry.getValue().toString();
            toString += "\r\n";
        }
        toString += "\r\n";
        toString += "================";

        return toString;
    }

    /**
     * The map is cleared before the null check, so a null or unusable topology leaves the registry
     * empty and returns false. JSON errors inside the tree are caught in
     * buildLocationFromJsonObject, so only a ClassCastException, for example a non-object "plant",
     * reaches the catch here. Nodes registered before a failure stay in the map even when false is
     * returned.
     */
    public boolean parseTopology(JSONObject topologyJsonObject) {
        clear();

        if (topologyJsonObject == null) {
            Log.e(TAG, "parseTopology -- topologyJsonObject is null");
            return false;
        }

        try {
            JSONObject plantJsonObject = (JSONObject) JSONParserUtils.getObjectFromJsonObject(topologyJsonObject, "plant", null);

            LocationEntity plantEntity = getInstance().buildLocationFromJsonObject(plantJsonObject);
            if (plantEntity == null) {
                Log.e(TAG, "parseTopology -- no plant found");
                return false;
            }
            // The root gets its level here, because buildLocationFromJsonObject never sets a level
            // on the node it returns.
            plantEntity.setLevel("PLANT");

        } catch (ClassCastException e) {
            Log.e(TAG, "parseCommandPayload -- cast execption: " + e.getMessage());
            e.printStackTrace();
            return false;
        }

        Log.i(TAG, getInstance().toString());

        return true;
    }

    // Builds the entity and, recursively, its zones and modules, registering each of them
    private LocationEntity buildLocationFromJsonObject(JSONObject locationJsonObject) {
        try {
            LocationEntity entity;
            // A node without "id" is dropped together with all of its children, and its parent
            // skips it.
            if (locationJsonObject == null || !locationJsonObject.has("id")) {
                Log.e(TAG, "buildLocationFromJsonObject -- no id found");
                return null;
            }

            String uid;
            String name;
            String type;

            // Any node with a "device" key becomes at least a DeviceEntity. If the device object
            // cannot be read, the node keeps no model, submodel, brand or statuses.
            if (locationJsonObject.has("device")) {
                entity = new DeviceEntity();

                JSONObject deviceJsonObject = JSONParserUtils.getJsonObjectFromJsonObject(locationJsonObject, "device", null);
                if (deviceJsonObject != null) {
                    String model = JSONParserUtils.getStringFromJsonObject(deviceJsonObject,"model", null);
                    String submodel = JSONParserUtils.getStringFromJsonObject(deviceJsonObject,"submodel", null);
                    String brand = JSONParserUtils.getStringFromJsonObject(deviceJsonObject,"brand", null);

                    // Only the exact model "vdp" switches to a VdpEntity. The device uid and
                    // password it carries are what the show command later uses.
                    if ("vdp".equals(model)) {
                        entity = new VdpEntity();

                        String deviceUid = JSONParserUtils.getStringFromJsonObject(deviceJsonObject,"deviceUid", null);
                        String devicePassword = JSONParserUtils.getStringFromJsonObject(deviceJsonObject,"devicePassword", null);

                        ((VdpEntity) entity).setDeviceUid(deviceUid);
                        ((VdpEntity) entity).setDevicePassword(devicePassword);
                    }

                    ((DeviceEntity) entity).setModel(model);
                    ((DeviceEntity) entity).setSubmodel(submodel);
                    ((DeviceEntity) entity).setBrand(brand);

                    // Each status entry becomes a StatusEntity even when capability or value is
                    // missing, so statuses may hold nulls.
                    if (deviceJsonObject.has("status")) {
                        JSONArray statusesJsonArray = JSONParserUtils.getJsonArrayFromJsonObject(deviceJsonObject,"status", null);
                        if (statusesJsonArray != null) {
                            for (int i = 0; i < statusesJsonArray.length(); i++) {
                                JSONObject statusJsonObject = statusesJsonArray.getJSONObject(i);

                                String capability = JSONParserUtils.getStringFromJsonObject(statusJsonObject,"capability", null);
                                String value = JSONParserUtils.getStringFromJsonObject(statusJsonObject,"value", null);

                                StatusEntity statusEntity = new StatusEntity(capability, value);
                                ((DeviceEntity) entity).addStatus(statusEntity);
                            }
                        }
                    }
                }
            } else {
                entity = new LocationEntity();
            }

            uid = JSONParserUtils.getStringFromJsonObject(locationJsonObject, "id", null);
            name = JSONParserUtils.getStringFromJsonObject(locationJsonObject, "name", null);
            type = JSONParserUtils.getStringFromJsonObject(locationJsonObject, "type", null);

            // The identity fields are set after the subclass has been chosen, so they apply to
            // whichever entity type was created.
            entity.setUid(uid);
            entity.setName(name);
            entity.setType(type);
            // The node is registered before its children are built, so it is in the map even if a
            // child fails later. The result is ignored, so a node with a duplicate uid is still
            // returned and linked under its parent, just not findable by uid.
            getInstance().addLocation(entity);

            JSONArray zonesJsonArray = JSONParserUtils.getJsonArrayFromJsonObject(locationJsonObject,"zones", null);
            if (zonesJsonArray != null) {
                for (int i = 0; i < zonesJsonArray.length(); i++) {
                    JSONObject zoneJsonObject = zonesJsonArray.getJSONObject(i);

                    // Recursion depth follows the JSON nesting. The child's level is written after
                    // its own build returns, so it depends only on whether the node was listed
                    // under zones or under modules.
                    LocationEntity zoneEntity = getInstance().buildLocationFromJsonObject(zoneJsonObject);
                    if (zoneEntity == null) {
                        continue;
                    }
                    zoneEntity.setLevel("ZONE");
                    zoneEntity.setParentLocation(entity);
                }
            }

            JSONArray modulesJsonArray = JSONParserUtils.getJsonArrayFromJsonObject(locationJsonObject,"modules", null);
            if (modulesJsonArray != null) {
                for (int i = 0; i < modulesJsonArray.length(); i++) {
                    JSONObject moduleJsonObject = modulesJsonArray.getJSONObject(i);

                    LocationEntity moduleEntity = getInstance().buildLocationFromJsonObject(moduleJsonObject);
                    if (moduleEntity == null) {
                        continue;
                    }
                    moduleEntity.setLevel("MODULE");
                    moduleEntity.setParentLocation(entity);
                }
            }

            return entity;
        } catch (JSONException e) {
            Log.e(TAG, "buildLocationFromJsonObject -- failed to parse incoming command payload: " + e.getMessage());
            e.printStackTrace();
        } catch (ClassCastException e) {
            Log.e(TAG, "buildLocationFromJsonObject -- cast execption: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }
}
