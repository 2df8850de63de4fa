/*
 * Turns command messages into on-screen effects. The messages arrive as broadcasts carrying UDP or
 * MQTT text, or are passed directly to parseCommandPayload. Each payload is JSON with an event or
 * an action, an optional uid and a modules array, and the uid is checked against recently seen
 * uids to drop repeats. For each module that has a device status, the first status's capability
 * and value go either to showEvent, which posts a text notification, or to executeCommand, which
 * opens a floating camera player. Modules are resolved through the LocationManager registry, so
 * nothing is shown until a topology has been parsed.
 */
package pro.surveillance.i.comfortlifecompanion.command;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.surveillance.i.comfortlifecompanion.AppOptions;
import pro.surveillance.i.comfortlifecompanion.application.CLApplication;
import pro.surveillance.i.comfortlifecompanion.rallaria.RallariaDevice;
import pro.surveillance.i.comfortlifecompanion.rallaria.RallariaPlayerView;
import pro.surveillance.i.comfortlifecompanion.model.location.DeviceEntity;
import pro.surveillance.i.comfortlifecompanion.model.location.LocationEntity;
import pro.surveillance.i.comfortlifecompanion.model.location.LocationManager;
import pro.surveillance.i.comfortlifecompanion.model.location.VdpEntity;
import pro.surveillance.i.comfortlifecompanion.utils.JSONParserUtils;
import pro.surveillance.i.comfortlifecompanion.view.floatingwindow.FloatingWindowManager;
import pro.surveillance.i.comfortlifecompanion.view.notification.NotificationView;

public class CommandManager extends BroadcastReceiver {

    private static final String TAG = "CommandManager";

    /**
     * Size of the repeat history. When an eleventh uid is added the oldest is dropped, so a repeat
     * is caught only while fewer than ten newer distinct uids have arrived since it.
     */
    private static final int COMMAND_UID_COUNT = 10;
    private static final CommandManager ourInstance = new CommandManager();

    /**
     * Recently handled command uids, oldest first, with no duplicates. The list belongs to each
     * instance, so callers of getInstance share one history, but a receiver constructed separately
     * starts with an empty one.
     */
    private ArrayList<String> lastCommandIds;

    /**
     * The shared instance is created at class load. The constructor is public, so the system can
     * also create receivers that have their own history.
     */
    public static CommandManager getInstance() {
        return ourInstance;
    }

    public CommandManager() {
        lastCommandIds = new ArrayList<String>();
    }

    /**
     * Both extras are checked independently, so an intent that carries both a UDP and an MQTT
     * message parses each of them. The boolean results are ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");
        String udpMessage = intent.getStringExtra("udp_msg");
        if (udpMessage != null) {
            parseCommandPayload(udpMessage);
        }
        String mqttMessage = intent.getStringExtra("mqtt_msg");
        if (mqttMessage != null) {
            parseCommandPayload(mqttMessage);
        }
    }

    /**
     * Returns false when the JSON is malformed, when a field has an unexpected type, when neither
     * event nor action is present, when the uid was recently handled, or when modules is missing.
     * Otherwise it returns true, even if no module produced any notification or player.
     */
    public boolean parseCommandPayload(String payloadAsString) {
        Log.i(TAG, "parseCommandPayload: " + payloadAsString);
        try {
            JSONObject payload = new JSONObject(payloadAsString);

            // These casts throw ClassCastException if a key holds another type, for example a
            // numeric event. The second catch turns that into a false result.
            String event = (String) JSONParserUtils.getObjectFromJsonObject(payload, "event", null);
            String action = (String) JSONParserUtils.getObjectFromJsonObject(payload, "action", null);
            if (event == null && action == null) {
                Log.e(TAG, "parseCommandPayload -- no event or action found");
                return false;
            }

            // Every brace is stripped, so "{A1B2}" becomes "A1B2". That form is what is compared
            // in the repeat history, and the module id gets the same treatment before the registry
            // lookup.
            String commandUid = (String) JSONParserUtils.getObjectFromJsonObject(payload, "uid", null);
            if (commandUid != null) {
                commandUid = removeBracesFromString(commandUid);
            }

            // The uid is recorded here, before modules are checked. A payload rejected afterwards
            // for a missing modules array has therefore already marked its uid as handled.
            if (shouldHandleCommandUid(commandUid) == false) {
                Log.e(TAG, "parseCommandPayload -- payload with commandUid: " + commandUid + " already handled");
                return false;
            }

            JSONArray modules = (JSONArray) JSONParserUtils.getObjectFromJsonObject(payload, "modules", null);
            if (modules == null) {
                Log.e(TAG, "parseCommandPayload -- no modules found");
                return false;
            }

            // getJSONObject throws for a non-object entry, which ends the whole loop in the catch.
            // Modules after that entry are skipped, while earlier ones have already been shown.
            for (int i = 0; i < modules.length(); i++) {
                JSONObject module = modules.getJSONObject(i);

                String moduleUid = (String) JSONParserUtils.getObjectFromJsonObject(module, "id", null);
                if (moduleUid != null) {
                    moduleUid = removeBracesFromString(moduleUid);
                }

                JSONObject device = (JSONObject) JSONParserUtils.getObjectFromJsonObject(module, "device", null);
                if (device != null) {
                    JSONArray statuses = (JSONArray) JSONParserUtils.getObjectFromJsonObject(device, "status", null);
                    // Devices without statuses are skipped. Only the first status of each device
                    // is used, and later entries in the array are ignored.
                    if (statuses == null || statuses.length() == 0) {
                        continue;
                    }
                    JSONObject status = statuses.getJSONObject(0);

                    String capability = (String) JSONParserUtils.getObjectFromJsonObject(status, "capability", null);
                    String value = (String) JSONParserUtils.getObjectFromJsonObject(status, "value", null);

                    // Event takes precedence: a payload that has both event and action only
                    // produces notifications.
                    if (event != null) {
                        showEvent(event, commandUid, moduleUid, capability, value);
                    } else if (action != null) {
                        executeCommand(action, commandUid, moduleUid, capability, value);
                    }
                }
            }

            return true;
        } catch (JSONException e) {
            Log.e(TAG, "parseCommandPayload -- failed to parse incoming command payload: " + e.getMessage());
            e.printStackTrace();
            return false;
        } catch (ClassCastException e) {
            Log.e(TAG, "parseCommandPayload -- cast execption: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a notification text from the capability and value and posts it as a floating window
     * for the module. The event type only chooses the styling.
     */
    private void showEvent(String type, String commandUid, String moduleUid, String capability, String value) {
        if  (moduleUid == null || capability == null) {
            return ;
        }

        LocationEntity locationEntity = LocationManager.getInstance().getLocationEntity(moduleUid);
        if (locationEntity == null) {
            return ;
        }

        String moduleName = locationEntity.getName();
        Log.i(TAG, "showEvent (" + type + ") for "
                + ((moduleName == null) ? moduleUid : moduleName + "(" + moduleUid + ")")
                + " (" + capability + ((value == null) ? "" : ":" + value) + ")");

        int notificationType = NotificationView.TYPE_INFO;

        // Any type other than "alert", including null, keeps the info styling.
        if ("alert".equals(type)) {
            notificationType = NotificationView.TYPE_ALERT;
        }

        String description = null;
        // A pending call is announced for any kind of entity. All existing floating windows are
        // closed before the notice is posted.
        if ("call".equals(capability) && "pending".equals(value)) {
            description = moduleName + " is ringing !";

            FloatingWindowManager.getInstance().clearAllFloatingView();

        } else if (locationEntity instanceof DeviceEntity) {
            if ("trigger".equals(capability)) {

                DeviceEntity deviceEntity = (DeviceEntity) locationEntity;

                if ("vdp".equals(deviceEntity.getModel())) {
                    description = moduleName + " gate has been triggered !";
                }
            } else if ("detect".equals(capability)) {

                DeviceEntity deviceEntity = (DeviceEntity) locationEntity;

                if ("vdp".equals(deviceEntity.getModel())) {
                    description = "Motion has been detected on " + moduleName;
                }
            }
        }

        // Pairs not matched above produce no notification, for example "call" with "ended", or
        // "trigger" on a device whose model is not "vdp".
        if (description == null) {
            return ;
        }
        NotificationView.showAsAFloatingWindow(moduleUid, notificationType, description, AppOptions.TEXT_NOTIFICATION_DURATION_MILLISECONDS);

    }

    /**
     * Does something only for a "show" capability on a device whose model is "vdp" and that was
     * built as a VdpEntity. In that case it opens a floating player for that device, using the
     * credentials from the topology. The action type and the value are only written to the log.
     */
    private void executeCommand(String type, String commandUid, String moduleUid, String capability, String value) {
        if  (moduleUid == null || capability == null) {
            return ;
        }

        LocationEntity locationEntity = LocationManager.getInstance().getLocationEntity(moduleUid);
        if (locationEntity == null) {
            return ;
        }

        String moduleName = locationEntity.getName();
        Log.i(TAG, "executeCommand (" + type + ") for "
                + ((moduleName == null) ? moduleUid : moduleName + "(" + moduleUid + ")")
                + " (" + capability + ((value == null) ? "" : ":" + value) + ")");

        if (locationEntity instanceof DeviceEntity) {

            DeviceEntity deviceEntity = (DeviceEntity) locationEntity;

            if ("vdp".equals(deviceEntity.getModel())) {
                if ("show".equals(capability)) {
                    // LocationManager builds a vdp-model node with a device object as VdpEntity.
                    // This check covers DeviceEntity objects whose model was set to "vdp" in some
                    // other way; for those nothing happens.
                    if (deviceEntity instanceof VdpEntity) {
                        VdpEntity vdpEntity = (VdpEntity) deviceEntity;
                        String deviceUid = vdpEntity.getDeviceUid();
                        String devicePassword = vdpEntity.getDevicePassword();

                        if (deviceUid == null) {
                            Log.e(TAG, "executeCommand -- deviceUid is null");
                            return ;
                        }
                        if (devicePassword == null) {
                            Log.e(TAG, "executeCommand -- devicePassword is null");
                            return ;
                        }

                        // A new RallariaDevice is created for each show command, built with the
                        // application context.
                        RallariaDevice rallariaDevice = new RallariaDevice(CLApplication.getInstance().getApplicationContext(), deviceUid, devicePassword);
                        RallariaPlayerView.showAsAFloatingWindow(rallariaDevice.getUid(), rallariaDevice, AppOptions.CAMERA_NOTIFICATION_DURATION_MILLISECONDS);
                    }
                }
            }
        }
    }

    /**
     * A null uid, or a uid of eight characters or fewer, is always handled and never recorded, so
     * such uids are never deduplicated. Example: "abc12345" (8 characters) passes every time. A
     * 36-character uid passes once, then is rejected while it remains among the last ten.
     */
    private boolean shouldHandleCommandUid(String commandUid) {
        if (commandUid == null) {
            return true;
        }

        if (commandUid.length() <= 8) {
            return true;
        }

        boolean shouldHandle = true;
        // The scan does not stop at the first match. This changes no result, because the list
        // never holds duplicates.
        for (String existingCommandUid : lastCommandIds) {
            if (existingCommandUid.equals(commandUid)) {
                shouldHandle = false;
            }
        }

        if (shouldHandle == true) {
            lastCommandIds.add(commandUid);
            // After the add, the size can reach eleven; dropping index 0, the oldest uid, brings
            // it back to ten.
            if (lastCommandIds.size() > COMMAND_UID_COUNT) {
                lastCommandIds.remove(0);
            }
        }

        return shouldHandle;
    }

    /**
     * Removes braces wherever they appear, not just at the ends: "{a}{b}" becomes "ab".
     */
    private String removeBracesFromString(String str) {
        String removedBracesString = str;
        removedBracesString = removedBracesString.replace("{", "");
        removedBracesString = removedBracesString.replace("}", "");
        return removedBracesString;
    }
}
