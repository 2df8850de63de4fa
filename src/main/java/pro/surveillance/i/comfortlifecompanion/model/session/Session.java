/*
 * Holds one user's login, authorization, plant id and MQTT credentials, and drives the MQTT link
 * by sending action intents to MqttService. mqttConnect starts and binds the service; once bound,
 * the connection callback registers this object as a listener, the connect-success callback calls
 * subscribe, and each incoming message is forwarded as an ordered broadcast to CommandManager.
 * Only mqttConnect binds, so listener callbacks reach a session only after it has asked to
 * connect. Each setter returns this so fields can be set in a chain.
 */
package pro.surveillance.i.comfortlifecompanion.model.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

import pro.surveillance.i.comfortlifecompanion.application.CLApplication;
import pro.surveillance.i.comfortlifecompanion.command.CommandManager;
import pro.surveillance.i.comfortlifecompanion.network.NetworkConfig;
import pro.surveillance.i.comfortlifecompanion.network.mqtt.MqttListener;
import pro.surveillance.i.comfortlifecompanion.network.mqtt.MqttService;

/**
 * This class define the session object
 * It's just a container which encapsulate the current session : login,authorization,plantId,mqtt settings,
 * It has a reference on the MqttService, a listener,
 * It can connect, disconnect and subscribe to mqtt messages
 */


public class Session implements  MqttListener
{
    public static final String TAG = "Session";

    private String login;
    private String authorization;
    private String plantId;

    private String mqttUsername;
    private String mqttPassword;
    private String mqttClientId;
    private String mqttHost;
    private String mqttSubscribeTopic;

    // service mqtt
    protected transient MqttService mMqttService;

    /**
     * Passed to bindService in mqttConnect; the binder it receives hands back the running
     * MqttService instance. It is transient like mMqttService, so Java serialization leaves the
     * live service objects out.
     */
    transient  ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            // The cast relies on the bound service being MqttService, which is the class named in
            // mqttConnect's intent; any other binder would throw ClassCastException.
            MqttService.MqttServiceBinder binder = (MqttService.MqttServiceBinder) iBinder;
            mMqttService = binder.getService();
            // Registering here rather than in mqttConnect means no callback arrives before the
            // bind completes; Session.this is needed because plain this is the anonymous
            // ServiceConnection.
            mMqttService.addListener(Session.this);
            mMqttService.setBound(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Android calls this only after onServiceConnected, when the connection to the service
            // is lost, so mMqttService has already been set.
            mMqttService.setBound(false);
        }
    };


    // get and set

    public String getLogin()
    {
        return login;
    }

    public Session setLogin(String login)
    {
        this.login = login;
        return this;
    }

    public String getAuthorization()
    {
        return authorization;
    }

    public Session setAuthorization(String authorization)
    {
        this.authorization = authorization;
        return this;
    }

    public String getPlantId()
    {
        return plantId;
    }

    public Session setPlantId(String plantId)
    {
        this.plantId = plantId;
        return this;
    }

    public String getMqttUsername()
    {
        return mqttUsername;
    }

    public Session setMqttUsername(String mqttUsername)
    {
        this.mqttUsername = mqttUsername;
        return this;
    }

    public String getMqttPassword()
    {
        return mqttPassword;
    }

    public Session setMqttPassword(String mqttPassword)
    {
        this.mqttPassword = mqttPassword;
        return this;
    }

    public String getMqttClientId()
    {
        return mqttClientId;
    }

    public Session setMqttClientId(String mqttClientId)
    {
        this.mqttClientId = mqttClientId;
        return this;
    }

    public String getMqttHost()
    {
        return mqttHost;
    }

    public Session setMqttHost(String mqttHost)
    {
        this.mqttHost = mqttHost;
        return this;
    }

    public String getMqttSubscribeTopic()
    {
        return mqttSubscribeTopic;
    }

    public Session setMqttSubscribeTopic(String mqttSubscribeTopic)
    {
        this.mqttSubscribeTopic = mqttSubscribeTopic;
        return this;
    }

    // mqtt service

    public void mqttConnect()
    {
        // The checks run in order and stop at the first missing value; for example, a session
        // built from a response without an "mqtt" object has no host, so only "no host set" is
        // logged and no service is started.
        if (this.mqttHost==null){
            Log.e(TAG, "mqttConnect ==> no host set");
            return;
        }

        if (this.mqttUsername==null){
            Log.e(TAG, "mqttConnect ==> no username set");
            return;
        }

        if (this.mqttPassword==null){
            Log.e(TAG, "mqttConnect ==> no password set");
            return;
        }

        // A missing topic also aborts the connect, although it is logged only as a warning;
        // without a topic, the later subscribe step would return early anyway.
        if (this.mqttSubscribeTopic==null){
            Log.w(TAG, "mqttConnect ==> no topic set");
            return;
        }

        // The application instance serves as the context, so the service is started and bound for
        // the application's lifetime rather than an activity's.
        Context context= CLApplication.getInstance();

        if (context==null){
            Log.e(TAG, "mqttConnect ==> no context found");
            return;
        }

        Intent intent = new Intent(context, MqttService.class);
        intent.putExtra("action", "connect");
        // All connection settings travel as string extras; the port constant 1883 is sent as the
        // string "1883".
        intent.putExtra("mqttVersion", "3");
        intent.putExtra("mqttHost", this.mqttHost);
        intent.putExtra("mqttPort", String.valueOf(NetworkConfig.MQTT_PORT));
        intent.putExtra("mqttUsername", this.mqttUsername);
        intent.putExtra("mqttPassword", this.mqttPassword);
        // The connect action reaches the service through startService, which also keeps it running
        // apart from any binding; the bind below reuses the same intent only to get the service
        // reference.
        context.startService(intent);
        //Used to receive callbacks from the service
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends a disconnect action through startService, with the same null-context guard as
     * mqttConnect; SessionManager.destroySession calls it before dropping the session.
     */
    public void mqttDisconnect()
    {
        Context context=CLApplication.getInstance();

        if (context==null){
            Log.e(TAG, "mqttConnect ==> no currentActivity found");
            return;
        }

        Intent intent = new Intent(context, MqttService.class);
        intent.putExtra("action", "disconnect");
        context.startService(intent);
    }

    /**
     * Sends a subscribe action whose topic list holds exactly the one stored topic, at QoS 1 (MQTT
     * at-least-once delivery).
     */
    public void subscribe()
    {
        Context context=CLApplication.getInstance();

        if (context==null){
            Log.e(TAG, "subscribe -- no context found");
            return;
        }

        if (this.mqttSubscribeTopic==null){
            Log.e(TAG, "subscribe -- no topic set");
            return;
        }

        ArrayList<String> topics = new ArrayList<String>();
        topics.add(this.mqttSubscribeTopic);
        Intent intent = new Intent(context, MqttService.class);
        intent.putExtra("action", "subscribe");
        intent.putStringArrayListExtra("topicsToSubscribeTo", topics);
        intent.putExtra("mqttQos", 1);
        context.startService(intent);
    }



    // listener

    @Override
    public void onMqttConnectSuccess(String mqttHost, String mqttUsername)
    {
        // Subscribing here rather than in mqttConnect means the subscribe intent goes out only
        // after the service reports that the connection is up.
        this.subscribe();
    }

    /**
     * This callback and the other empty ones below leave the session unchanged on failures,
     * disconnects, subscription results and publishes.
     */
    @Override
    public void onMqttConnectFail(String mqttHost, String mqttUsername, String reason)
    {

    }

    @Override
    public void onMqttDisconnect(String reason)
    {

    }

    @Override
    public void onMqttSubscribedToTopics(ArrayList<String> topics, int mqttQos)
    {

    }

    @Override
    public void onMqttUnsubscribedFromTopics(ArrayList<String> topics)
    {

    }

    @Override
    public void onMqttMessageReceived(String topic, String message)
    {
        // The topic is dropped; only the message text reaches CommandManager, in the "mqtt_msg"
        // extra.
        Context context = CLApplication.getInstance();

        if (context==null){
            Log.e(TAG, "onMqttMessageReceived ==> no context found");
            return;
        }

        Intent intent = new Intent("MQTT_FOR_COMMAND_MANAGER");
        // setClass makes the broadcast explicit, so it goes to the CommandManager component
        // whatever other receivers register for the action string; it is sent ordered and without
        // a permission.
        intent.setClass(context, CommandManager.class);
        intent.putExtra("mqtt_msg", message);
        context.sendOrderedBroadcast(intent, null);
    }

    @Override
    public void onMqttPublish(ArrayList<String> topics, String message, int mqttQos, boolean retain)
    {

    }

}
