/*
 * Runs an MQTT 3 or MQTT 5 client inside an Android service, driven by start intents whose
 * "action" extra picks connect, disconnect, subscribe, unsubscribe or publish. Intents that arrive
 * before setBound(true) wait in a queue and are replayed in arrival order once binding is
 * reported. handleIntent applies the version and QoS extras, then dispatches to one operation, and
 * each operation chooses the Mqtt3 or Mqtt5 async client by mMqttVersion. Connection events and
 * incoming messages come back through the on* methods, which call every registered MqttListener
 * and keep mSubscribedTopics in step. Connect is refused while mMqttVersion is null, so the first
 * connect intent must carry the version extra or follow one that did.
 */
package pro.surveillance.i.comfortlifecompanion.network.mqtt;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttClientBuilder;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.lifecycle.MqttClientConnectedContext;
import com.hivemq.client.mqtt.lifecycle.MqttClientConnectedListener;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedListener;
import com.hivemq.client.mqtt.lifecycle.MqttDisconnectSource;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;
import com.hivemq.client.mqtt.mqtt3.message.auth.Mqtt3SimpleAuth;
import com.hivemq.client.mqtt.mqtt3.message.auth.Mqtt3SimpleAuthBuilder;
import com.hivemq.client.mqtt.mqtt3.message.connect.Mqtt3Connect;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;
import com.hivemq.client.mqtt.mqtt3.message.subscribe.Mqtt3Subscription;
import com.hivemq.client.mqtt.mqtt3.message.unsubscribe.Mqtt3Unsubscribe;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.message.auth.Mqtt5SimpleAuth;
import com.hivemq.client.mqtt.mqtt5.message.auth.Mqtt5SimpleAuthBuilder;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5Connect;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.Mqtt5Subscription;
import com.hivemq.client.mqtt.mqtt5.message.unsubscribe.Mqtt5Unsubscribe;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import pro.surveillance.i.comfortlifecompanion.network.WifiService;

public class MqttService extends WifiService {

    public static final String TAG = "MqttService";

    /**
     * Extra holding the action string; handleIntent compares it with the five *_ACTION_INTENT
     * values, and any other value or no value runs no operation, though version changes in the
     * same intent still apply.
     */
    public static final String ACTION_INTENT_KEY = "action";
    public static final String CONNECT_ACTION_INTENT = "connect";
    public static final String DISCONNECT_ACTION_INTENT = "disconnect";
    public static final String SUBSCRIBE_ACTION_INTENT = "subscribe";
    public static final String UNSUBSCRIBE_ACTION_INTENT = "unsubscribe";
    public static final String PUBLISH_ACTION_INTENT = "publish";

    public static final String MQTT_VERSION_KEY = "mqttVersion";

    public static final String MQTT_VERSION_3 = "3";
    public static final String MQTT_VERSION_5 = "5";

    /**
     * setMqttVersion accepts only entries of this array; anything else falls back to
     * MQTT_DEFAULT_VERSION.
     */
    public static final String[] AVAILABLE_MQTT_VERSIONS = new String[]{ MQTT_VERSION_3, MQTT_VERSION_5 };

    public static final String MQTT_DEFAULT_VERSION = MQTT_VERSION_3;

    public static final String MQTT_HOST_KEY = "mqttHost";
    /**
     * Read with getStringExtra and parsed by Integer.parseInt in connect, so the port must be put
     * into the intent as text such as "1883", not as an int extra.
     */
    public static final String MQTT_PORT_KEY = "mqttPort";
    public static final String MQTT_USERNAME_KEY = "mqttUsername";
    public static final String MQTT_PASSWORD_KEY = "mqttPassword";
    /**
     * Read with getIntExtra for every action; a code outside what MqttQos.fromCode accepts is
     * replaced by AT_LEAST_ONCE when subscribing or publishing.
     */
    public static final String MQTT_QOS_KEY = "mqttQos";
    public static final String MQTT_RETAIN_KEY = "mqttRetain";

    /**
     * The three topic keys are read with getStringArrayListExtra, so they must be stored as
     * ArrayList<String> extras; a missing list arrives as null and the operation logs and stops.
     */
    public static final String MQTT_TOPICS_TO_PUBLISH_TO_KEY = "topicsToPublishTo";
    public static final String MQTT_TOPICS_TO_SUBSCRIBE_TO_KEY = "topicsToSubscribeTo";
    public static final String MQTT_TOPICS_TO_UNSUBSCRIBE_FROM_KEY = "topicsToUnsubscribeFrom";
    public static final String MQTT_PUBLISH_MESSAGE_KEY = "publishMessage";


    /**
     * Code 1 maps to MqttQos.AT_LEAST_ONCE, the same level used as the fallback for invalid codes.
     */
    public static final int DEFAULT_QOS = 1;
    public static final boolean ENABLE_RECONNECT = true;
    /**
     * 5 * 1000 = 5000 ms, the sleep a reconnect thread takes before calling connect again after an
     * unrequested disconnect.
     */
    public static final int RECONNECT_RETRY_DELAY_MS = (5 * 1000);

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////

    protected boolean mBound = false;
    /**
     * Intents received while mBound is false, kept in order; handlePendingIntents handles and then
     * clears them when setBound(true) is called.
     */
    protected ArrayList<Intent> mPendingIntentsToHandleAfterBeingBound = new ArrayList<>();

    /**
     * Topics this service has sent subscriptions for, recorded right after sending rather than on
     * broker acknowledgement; emptied on connect, disconnect, connect failure and any disconnect
     * event.
     */
    protected ArrayList<String> mSubscribedTopics = new ArrayList<>();
    /**
     * Listeners are called synchronously on whichever thread raises the event, including the
     * client library's callback threads for connection changes and incoming messages.
     */
    protected ArrayList<MqttListener> mListeners = new ArrayList<>();

    /**
     * Null until setMqttVersion first runs; afterwards always one of AVAILABLE_MQTT_VERSIONS.
     */
    protected String mMqttVersion = null;
    /**
     * Replaced by a freshly built client on each connect call that passes its checks; its runtime
     * type is Mqtt3AsyncClient or Mqtt5AsyncClient according to mMqttVersion at that moment.
     */
    protected MqttClient mMqttClient;

    ///////////////
    // Constructor

    public MqttService() {
        super();
    }

    /////////
    // Other

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
    }

    /////////////////////////
    // Listener Interface(s)

    public void addListener(final MqttListener listener){
        // contains uses equals, so registering the same listener twice is logged and ignored
        // rather than causing double callbacks.
        if (mListeners.contains(listener)){
            Log.e(TAG, "addListener -- already a listener");
            return;
        }
        mListeners.add(listener);
    }

    /**
     * Goes through addListener one by one, so entries already registered are skipped individually.
     */
    public void addListeners(final ArrayList<MqttListener> listeners){
        for (MqttListener listener : listeners){
            addListener(listener);
        }
    }

    public void removeListener(final MqttListener listener) {
        mListeners.remove(listener);
    }

    public void clearListeners(){
        mListeners.clear();
    }

    /////////////////
    // Service Only

    protected final IBinder binder = new MqttServiceBinder();

    /**
     * Local binder: bound callers in the same process receive the service instance itself and call
     * its public methods directly.
     */
    public class MqttServiceBinder extends Binder {
        public MqttService getService() {
            return MqttService.this;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Every binding gets the same binder; binding does not change mBound, so the bound client
        // must call setBound(true) itself to release queued intents.
        return binder;
    }

    public boolean isBound() {
        return mBound;
    }

    public void setBound(final boolean isBound) {
        // Only a change of value acts, so repeated setBound(true) calls do not replay the queue
        // again; setting false only makes later start intents queue.
        if (isBound == mBound){
            return;
        }

        mBound = isBound;

        if (mBound) {
            handlePendingIntents();
        }
    }

    ///////////
    // Getters

    protected void setMqttVersion(final String mqttVersion){
        // Requesting the version already in use is a no-op.
        if ((mqttVersion != null) && (mqttVersion.equals(mMqttVersion))){
            return;
        }

        // Refuses to switch version while the client is connected, because every operation picks
        // the client type from mMqttVersion and the live client is of the old type; e.g. connected
        // on "3", a request for "5" is logged and "3" stays. A null request does not hit this
        // check and falls through to the default below.
        if (
                (mqttVersion != null)
                && (mMqttVersion != null)
                && (mMqttClient != null)
                && (mMqttClient.getState().isConnected())){
            Log.e(TAG, "setMqttVersion -- cannot change mqttVersion from " + mMqttVersion + " to " + mqttVersion + " while already connected");
            return;
        }

        if (mqttVersion == null){
            Log.w(TAG, "setMqttVersion -- no mqttVersion specified, setting it to the default value : " + MQTT_DEFAULT_VERSION);
            mMqttVersion = MQTT_DEFAULT_VERSION;
            return;
        }

        // An unknown value such as "4" is replaced by MQTT_DEFAULT_VERSION ("3") instead of being
        // rejected.
        if (!Arrays.asList(AVAILABLE_MQTT_VERSIONS).contains(mqttVersion)){
            Log.w(TAG, "setMqttVersion -- specified mqttVersion is not valid, setting it to the default value : " + MQTT_DEFAULT_VERSION);
            mMqttVersion = MQTT_DEFAULT_VERSION;
            return;
        }

        mMqttVersion = mqttVersion;
    }
    public String getMqttVersion(){
        return mMqttVersion;
    }
    public MqttClient getMqttClient(){
        return mMqttClient;
    }
    public Mqtt3AsyncClient getMqtt3AsyncClient(){
        // instanceof is false for a null client too, so this returns null both when no client
        // exists and when the client is the MQTT 5 type.
        if (!(mMqttClient instanceof Mqtt3AsyncClient)){
            return null;
        }
        return (Mqtt3AsyncClient) mMqttClient;
    }
    public Mqtt5AsyncClient getMqtt5AsyncClient(){
        if (!(mMqttClient instanceof Mqtt5AsyncClient)){
            return null;
        }
        return (Mqtt5AsyncClient) mMqttClient;
    }

    ///////////////////////
    // MQTT Connect Options

    protected Mqtt3Connect getMqtt3Connect(final String mqttUsername, final String mqttPassword){
        // Builds a connect message only when a username is given; a password is attached only
        // together with a username, encoded as UTF-8 bytes. With no username the result is null
        // and connect falls back to a plain connect() without credentials.
        Mqtt3SimpleAuthBuilder.Complete mqtt3SimpleAuthBuilder = null;

        if (mqttUsername != null){

            mqtt3SimpleAuthBuilder = Mqtt3SimpleAuth.builder().username(mqttUsername);
            if (mqttPassword != null){
                mqtt3SimpleAuthBuilder = mqtt3SimpleAuthBuilder.password(mqttPassword.getBytes(StandardCharsets.UTF_8));
            }
        }

        Mqtt3SimpleAuth mqtt3SimpleAuth = null;
        if (mqtt3SimpleAuthBuilder != null){
            mqtt3SimpleAuth = mqtt3SimpleAuthBuilder.build();
        }

        Mqtt3Connect mqtt3Connect = null;
        if (mqtt3SimpleAuth != null){
            mqtt3Connect = Mqtt3Connect.builder().simpleAuth(mqtt3SimpleAuth).build();
        }

        return mqtt3Connect;
    }

    /**
     * Same logic as getMqtt3Connect for the MQTT 5 message types: null when there is no username,
     * password only alongside a username.
     */
    protected Mqtt5Connect getMqtt5Connect(final String mqttUsername, final String mqttPassword){
        Mqtt5SimpleAuthBuilder.Complete mqtt5SimpleAuthBuilder = null;

        if (mqttUsername != null){

            mqtt5SimpleAuthBuilder = Mqtt5SimpleAuth.builder().username(mqttUsername);
            if (mqttPassword != null){
                mqtt5SimpleAuthBuilder = mqtt5SimpleAuthBuilder.password(mqttPassword.getBytes(StandardCharsets.UTF_8));
            }
        }

        Mqtt5SimpleAuth mqtt5SimpleAuth = null;
        if (mqtt5SimpleAuthBuilder != null){
            mqtt5SimpleAuth = mqtt5SimpleAuthBuilder.build();
        }

        Mqtt5Connect mqtt5Connect = null;
        if (mqtt5SimpleAuth != null){
            mqtt5Connect = Mqtt5Connect.builder().simpleAuth(mqtt5SimpleAuth).build();
        }

        return mqtt5Connect;
    }

    ///////////////////////
    // MQTT Intent Handler

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        startAsAForegroundService();

        // Before binding, the intent is queued instead of handled, so connect and other actions
        // wait until setBound(true).
        if (mBound){
            handleIntent(intent);
        }else{
            mPendingIntentsToHandleAfterBeingBound.add(intent);
        }

        // START_STICKY lets the system recreate the service after it is killed, in which case
        // onStartCommand can receive a null intent; handleIntent logs and rejects that null.
        return START_STICKY;
    }

    /**
     * handleIntent never touches the queue, so iterating it directly and clearing afterwards
     * handles each queued intent exactly once.
     */
    protected void handlePendingIntents(){
        for (Intent intent : mPendingIntentsToHandleAfterBeingBound){
            handleIntent(intent);
        }

        mPendingIntentsToHandleAfterBeingBound.clear();
    }

    /**
     * Returns false only for a null intent; unknown actions and operations that refuse to run
     * still return true.
     */
    protected boolean handleIntent(final Intent intent){
        if (intent == null){
            Log.e(TAG, "handleIntent -- no intent set");
            return false;
        }

        String action = intent.getStringExtra(ACTION_INTENT_KEY);

        // mqttVersion
        if (intent.hasExtra(MQTT_VERSION_KEY)){
            // The version is applied before the action, so one connect intent can carry both;
            // without this extra the previous version stays.
            setMqttVersion(intent.getStringExtra(MQTT_VERSION_KEY));
        }

         // mqttQos
        int mqttQos = intent.getIntExtra(MQTT_QOS_KEY, DEFAULT_QOS);

        //////////////////////////////////////////////////////////////////////////////////////////////
        //////////////////////////////////////////////////////////////////////////////////////////////
        //////////////////////////////////////////////////////////////////////////////////////////////

        // Check what action was requested in the Intent
        if (CONNECT_ACTION_INTENT.equals(action)){

            // mqttHost
            String mqttHost = intent.getStringExtra(MQTT_HOST_KEY);

            // mqttPort
            String mqttPort = intent.getStringExtra(MQTT_PORT_KEY);

            // mqttUserName
            String mqttUsername = intent.getStringExtra(MQTT_USERNAME_KEY);

            // mqttPassword
            String mqttPassword = intent.getStringExtra(MQTT_PASSWORD_KEY);

            // Try to connect
            connect(mqttHost, mqttPort, mqttUsername, mqttPassword);
        }
        else if (DISCONNECT_ACTION_INTENT.equals(action)){
            disconnect();
        }
        else if (SUBSCRIBE_ACTION_INTENT.equals(action)) {
            ArrayList<String> mqttTopicsToSubscribeTo = intent.getStringArrayListExtra(MQTT_TOPICS_TO_SUBSCRIBE_TO_KEY);
            // The same QoS is used for every topic in the list.
            subscribeToTopics(mqttTopicsToSubscribeTo, mqttQos);
        }
        else if (UNSUBSCRIBE_ACTION_INTENT.equals(action)) {
            ArrayList<String> mqttTopicsToUnsubscribeFrom = intent.getStringArrayListExtra(MQTT_TOPICS_TO_UNSUBSCRIBE_FROM_KEY);
            unsubscribeFromTopics(mqttTopicsToUnsubscribeFrom);
        }
        else if (PUBLISH_ACTION_INTENT.equals(action)) {
            ArrayList<String> mqttTopicsToPublishTo = intent.getStringArrayListExtra(MQTT_TOPICS_TO_PUBLISH_TO_KEY);
            String mqttPublishMessage = intent.getStringExtra(MQTT_PUBLISH_MESSAGE_KEY);
            // Retain defaults to false when the extra is absent.
            boolean mqttRetain = intent.getBooleanExtra(MQTT_RETAIN_KEY, false);
            publishToTopics(mqttTopicsToPublishTo, mqttPublishMessage, mqttQos, mqttRetain);
        }

        return true;
    }

    /////////////////////////////////////////////////////
    // MQTT Connect / Disconnect + Publish / Subscripton

    protected void connect(final String mqttHost, final String mqttPort, final String mqttUsername, final String mqttPassword){
        // Preconditions: a version, a host and a port must all be set; any missing one logs and
        // returns without touching the current client.
        if (mMqttVersion == null){
            Log.e(TAG, "connect -- mqttVersion is null");
            return;
        }

        if (mqttHost == null){
            Log.e(TAG, "connect -- mqttHost is null");
            return;
        }

        if (mqttPort == null){
            Log.e(TAG, "connect -- mqttPort is null");
            return;
        }

        // An already connected client is kept and the call ignored, so a second connect intent
        // does not replace a live session.
        if ((mMqttClient != null) && (mMqttClient.getState().isConnected())){
            Log.e(TAG, "connect -- mMqttClient already connected");
            return;
        }

        // Tracked topics are cleared because the new client starts without any subscriptions from
        // this service; callers must subscribe again after each connect or reconnect.
        mSubscribedTopics.clear();

        Log.i(TAG, "connect -- " + mqttHost + " / " + mqttUsername);

        // A random UUID is used as the client identifier on every attempt, so each reconnect
        // appears to the broker as a different client. A non-numeric port makes Integer.parseInt
        // throw NumberFormatException out of connect.
        MqttClientBuilder mqttClientBuilder = MqttClient.builder()
                .identifier(UUID.randomUUID().toString())
                .serverHost(mqttHost)
                .serverPort(Integer.parseInt(mqttPort))
                .addConnectedListener(new MqttClientConnectedListener() {
                    @Override
                    public void onConnected(MqttClientConnectedContext context) {
                        // Routes by the client's state at callback time; a non-connected state is
                        // reported as a failure with a null error message.
                        if (context.getClientConfig().getState().isConnected()){
                            onConnectSuccess(mqttHost, mqttUsername);
                        }else{
                            onConnectFail(mqttHost, mqttUsername, null);
                        }
                    }
                })
                .addDisconnectedListener(new MqttClientDisconnectedListener() {
                    @Override
                    public void onDisconnected(MqttClientDisconnectedContext context) {
                        // Builds a log text of exception class, message, disconnect source and
                        // each stack frame on its own CRLF-separated line, e.g.
                        // "java.net.ConnectException - refused (SOURCE: CLIENT)" followed by the
                        // frames.
                        Throwable cause = context.getCause();
                        String errMsg = (cause.getClass().getName() + " - " + cause.getMessage());

                        final String causeSource;
                        // Maps the source enum to a label; the default branch covers any constant
                        // not listed.
                        switch(context.getSource()){
                            case USER:
                                causeSource = "USER";
                                break;
                            case CLIENT:
                                causeSource = "CLIENT";
                                break;
                            case SERVER:
                                causeSource = "SERVER";
                                break;
                            default:
                                causeSource = "UNKNOWN";
                                break;
                        }
                        errMsg += (" (SOURCE: " + causeSource + ")");

                        StackTraceElement[] stackTraceElements = cause.getStackTrace();
                        if (stackTraceElements.length > 0){
                            for (StackTraceElement stackTraceElement : stackTraceElements){
                                errMsg += ("\r\n" + stackTraceElement.toString());
                            }
                        }

                        // Listeners hear about the disconnect, and tracked topics are cleared,
                        // before any reconnect is scheduled.
                        onDisconnect(errMsg);

                        // A disconnect that the app asked for stays; a dropped connection is retried.
                        if (ENABLE_RECONNECT && context.getSource() != MqttDisconnectSource.USER){
                            // Each unrequested disconnect starts its own thread that waits
                            // RECONNECT_RETRY_DELAY_MS and calls connect with the same captured
                            // host, port and credentials; connect reads mMqttVersion afresh, so a
                            // version set in between is used. An interrupt only logs, and the
                            // reconnect still happens.
                            new Thread(new Runnable(){
                                public void run(){
                                    try {
                                        Thread.sleep(RECONNECT_RETRY_DELAY_MS);
                                    }catch(InterruptedException exception){
                                        Log.e(TAG, "connect -- InterruptedException: " + exception.getMessage());
                                    }

                                    connect(mqttHost, mqttPort, mqttUsername, mqttPassword);
                                }
                            }).start();
                        }
                    }
                });

        // The builder is finished for the chosen version; right after this assignment the typed
        // getter returns non-null. The connect future is not kept, so success or failure is
        // learned only through the connected and disconnected listeners.
        if (MQTT_VERSION_3.equals(mMqttVersion)){
            mMqttClient = mqttClientBuilder.useMqttVersion3().buildAsync();

            Mqtt3Connect mqtt3Connect = getMqtt3Connect(mqttUsername, mqttPassword);
            if (mqtt3Connect != null){
                getMqtt3AsyncClient().connect(mqtt3Connect);
            }else{
                getMqtt3AsyncClient().connect();
            }

        } else if (MQTT_VERSION_5.equals(mMqttVersion)){
            mMqttClient = mqttClientBuilder.useMqttVersion5().buildAsync();

            Mqtt5Connect mqtt5Connect = getMqtt5Connect(mqttUsername, mqttPassword);
            if (mqtt5Connect != null){
                getMqtt5AsyncClient().connect(mqtt5Connect);
            }else{
                getMqtt5AsyncClient().connect();
            }
        }
    }

    /**
     * Tracked topics are cleared first, so even a call with no client or no connection empties
     * them.
     */
    protected void disconnect(){
        mSubscribedTopics.clear();

        if (mMqttClient == null){
            Log.e(TAG, "disconnect -- mMqttClient is null");
            return;
        }

        if (!mMqttClient.getConfig().getState().isConnected()){
            Log.e(TAG, "disconnect -- already disconnected");
            return;
        }

        if (MQTT_VERSION_3.equals(mMqttVersion)){
            Mqtt3AsyncClient mqtt3AsyncClient = getMqtt3AsyncClient();
            if (mqtt3AsyncClient == null){
                Log.e(TAG, "disconnect -- mqtt3AsyncClient is null");
                return;
            }

            // A disconnect requested here has source USER, so the disconnected listener reports it
            // but schedules no reconnect.
            mqtt3AsyncClient.disconnect();
        } else if (MQTT_VERSION_5.equals(mMqttVersion)){
            Mqtt5AsyncClient mqtt5AsyncClient = getMqtt5AsyncClient();
            if (mqtt5AsyncClient == null){
                Log.e(TAG, "disconnect -- mqtt5AsyncClient is null");
                return;
            }

            mqtt5AsyncClient.disconnect();
        }
    }

    /**
     * Returns the live list, so callers see later changes and any change they make alters the
     * service's tracking.
     */
    public ArrayList<String> getSubscribedTopics(){
        return mSubscribedTopics;
    }

    /**
     * Preconditions: a non-empty topic list and a connected client; otherwise the call logs and
     * returns without notifying listeners.
     */
    protected void subscribeToTopics(final ArrayList<String> topicsToSubscribeTo, int qos){
        if (topicsToSubscribeTo == null){
            Log.e(TAG, "subscribeToTopics -- topicsToSubscribeTo is null");
            return;
        }
        if (topicsToSubscribeTo.isEmpty()){
            Log.e(TAG, "subscribeToTopics -- topicsToSubscribeTo is empty");
            return;
        }
        if (mMqttClient == null){
            Log.e(TAG, "subscribeToTopics -- MqttAndroidClient is null");
            return;
        }
        if (!mMqttClient.getState().isConnected()){
            Log.e(TAG, "subscribeToTopics -- MqttAndroidClient is not connected");
            return;
        }

        Log.i(TAG, "subscribeToTopics -- topics: " + topicsToSubscribeTo + " / qos: " + qos);

        // fromCode gives null for codes other than 0, 1 and 2; e.g. qos 7 becomes AT_LEAST_ONCE
        // here while listeners are still passed the raw 7.
        MqttQos mqttQos = MqttQos.fromCode(qos);
        if (mqttQos == null){
            mqttQos = MqttQos.AT_LEAST_ONCE;
        }

        if (MQTT_VERSION_3.equals(mMqttVersion)){
            ArrayList<Mqtt3Subscription> mqttSubscriptions = new ArrayList<>();
            for (String topicToSubscribeTo : topicsToSubscribeTo){
                // Topics already in mSubscribedTopics, compared as exact strings, are left out of
                // the request.
                if (mSubscribedTopics.contains(topicToSubscribeTo)) {
                    Log.e(TAG, "subscribeToTopics -- already subscribed to topic: '" + topicToSubscribeTo + "'");
                    continue;
                }

                Mqtt3Subscription mqttSubscription = Mqtt3Subscription.builder()
                        .topicFilter(topicToSubscribeTo)
                        .qos(mqttQos)
                        .build();
                mqttSubscriptions.add(mqttSubscription);
            }

            // If every topic was already tracked, nothing is sent and listeners are not called.
            if (mqttSubscriptions.isEmpty()){
                return;
            }

            Mqtt3AsyncClient mqtt3AsyncClient = getMqtt3AsyncClient();
            if (mqtt3AsyncClient != null) {
                mqtt3AsyncClient.subscribeWith()
                        .addSubscriptions(mqttSubscriptions)
                        .callback(mqtt3Publish -> {
                            String topic = mqtt3Publish.getTopic().toString();
                            String msg = new String(mqtt3Publish.getPayloadAsBytes(), StandardCharsets.UTF_8);
                            onMessageReceived(topic, msg);
                        })
                        .send();
                // Listeners are notified and topics recorded as soon as the request is sent, not
                // when the broker acknowledges it, and with the whole input list, including topics
                // skipped above.
                onSubscribedTopics(topicsToSubscribeTo, qos);
            }else{
                Log.e(TAG, "subscribeToTopics -- mqtt3AsyncClient is null");
            }

        } else if (MQTT_VERSION_5.equals(mMqttVersion)) {
            ArrayList<Mqtt5Subscription> mqttSubscriptions = new ArrayList<>();
            for (String topicToSubscribeTo : topicsToSubscribeTo){
                if (mSubscribedTopics.contains(topicToSubscribeTo)) {
                    Log.e(TAG, "subscribeToTopics -- already subscribed to topic: '" + topicToSubscribeTo + "'");
                    continue;
                }

                Mqtt5Subscription mqttSubscription = Mqtt5Subscription.builder()
                        .topicFilter(topicToSubscribeTo)
                        .qos(mqttQos)
                        .build();
                mqttSubscriptions.add(mqttSubscription);
            }

            if (mqttSubscriptions.isEmpty()){
                return;
            }

            Mqtt5AsyncClient mqtt5AsyncClient = getMqtt5AsyncClient();
            if (mqtt5AsyncClient != null) {
                mqtt5AsyncClient.subscribeWith()
                        .addSubscriptions(mqttSubscriptions)
                        .callback(mqtt5Publish -> {
                            String topic = mqtt5Publish.getTopic().toString();
                            String msg = new String(mqtt5Publish.getPayloadAsBytes(), StandardCharsets.UTF_8);
                            onMessageReceived(topic, msg);
                        })
                        .send();
                onSubscribedTopics(topicsToSubscribeTo, qos);
            }else{
                Log.e(TAG, "subscribeToTopics -- mqtt5AsyncClient is null");
            }
        }
    }

    /**
     * Preconditions match subscribeToTopics; topics are not checked against mSubscribedTopics, so
     * an unsubscribe for an untracked topic is still sent.
     */
    protected void unsubscribeFromTopics(final ArrayList<String> topicsToUnsubscribeFrom){
        if (topicsToUnsubscribeFrom == null){
            Log.e(TAG, "unsubscribeFromTopics -- topicsToUnsubscribeFrom is null");
            return;
        }
        if (topicsToUnsubscribeFrom.isEmpty()){
            Log.e(TAG, "unsubscribeFromTopics -- topicsToUnsubscribeFrom is empty");
            return;
        }
        if (mMqttClient == null){
            Log.e(TAG, "unsubscribeFromTopics -- MqttAndroidClient is null");
            return;
        }
        if (!mMqttClient.getState().isConnected()){
            Log.e(TAG, "unsubscribeFromTopics -- MqttAndroidClient is not connected");
            return;
        }

        Log.i(TAG, "unsubscribeFromTopics -- topics: " + topicsToUnsubscribeFrom);

        if (MQTT_VERSION_3.equals(mMqttVersion)){
            Mqtt3AsyncClient mqtt3AsyncClient = getMqtt3AsyncClient();
            if (mqtt3AsyncClient != null) {
                // One unsubscribe message per topic, each sent without waiting for its result;
                // listeners and tracking are updated immediately after the loop.
                for (String topicToUnsubscribeFrom : topicsToUnsubscribeFrom) {
                    Mqtt3Unsubscribe mqttUnsubscribe = Mqtt3Unsubscribe.builder().topicFilter(topicToUnsubscribeFrom).build();
                    mqtt3AsyncClient.unsubscribe(mqttUnsubscribe);
                }
                onUnsubscribedTopics(topicsToUnsubscribeFrom);
            }else{
                Log.e(TAG, "subscribeToTopics -- mqtt3AsyncClient is null");
            }

        } else if (MQTT_VERSION_5.equals(mMqttVersion)){
            Mqtt5AsyncClient mqtt5AsyncClient = getMqtt5AsyncClient();
            if (mqtt5AsyncClient != null) {
                for (String topicToUnsubscribeFrom : topicsToUnsubscribeFrom) {
                    Mqtt5Unsubscribe mqttUnsubscribe = Mqtt5Unsubscribe.builder().topicFilter(topicToUnsubscribeFrom).build();
                    mqtt5AsyncClient.unsubscribe(mqttUnsubscribe);
                }
                onUnsubscribedTopics(topicsToUnsubscribeFrom);
            }else{
                Log.e(TAG, "subscribeToTopics -- mqtt5AsyncClient is null");
            }
        }
    }

    /**
     * Preconditions: a non-empty topic list, a non-null message and a connected client; an empty
     * string message is allowed.
     */
    protected void publishToTopics(
            final ArrayList<String> topicsToPublishTo,
            final String message,
            int qos,
            boolean retain){
        if (topicsToPublishTo == null){
            Log.e(TAG, "publishToTopics -- topicsToPublishTo is null");
            return;
        }
        if (topicsToPublishTo.isEmpty()){
            Log.e(TAG, "publishToTopics -- topicsToPublishTo is empty");
            return;
        }
        if (message == null){
            Log.e(TAG, "publishToTopics -- message is null");
            return;
        }
        if (mMqttClient == null){
            Log.e(TAG, "publishToTopics -- MqttAndroidClient is null");
            return;
        }
        if (!mMqttClient.getState().isConnected()){
            Log.e(TAG, "publishToTopics -- MqttAndroidClient is not connected");
            return;
        }

        Log.i(TAG, "publishToTopics -- topics: " + topicsToPublishTo.toString());

        MqttQos mqttQos = MqttQos.fromCode(qos);
        if (mqttQos == null){
            mqttQos = MqttQos.AT_LEAST_ONCE;
        }

        if (MQTT_VERSION_3.equals(mMqttVersion)){
            Mqtt3AsyncClient mqtt3AsyncClient = getMqtt3AsyncClient();
            if (mqtt3AsyncClient != null) {
                // Each topic gets its own message carrying the same payload, QoS and retain flag;
                // getBytes() uses the platform default charset, which is UTF-8 on Android.
                for (String topic : topicsToPublishTo){
                    Mqtt3Publish mqttPubMessage = Mqtt3Publish.builder()
                            .topic(topic)
                            .qos(mqttQos)
                            .payload(message.getBytes())
                            .retain(retain)
                            .build();
                    mqtt3AsyncClient.publish(mqttPubMessage);
                }
                // Listeners are told after the publishes are handed to the client, not after the
                // broker confirms them, and receive the raw qos int.
                onMessagePublished(topicsToPublishTo, message, qos, retain);
            }else{
                Log.e(TAG, "publishToTopics -- mqtt3AsyncClient is null");
            }

        } else if (MQTT_VERSION_5.equals(mMqttVersion)){
            Mqtt5AsyncClient mqtt5AsyncClient = getMqtt5AsyncClient();
            if (mqtt5AsyncClient != null) {
                for (String topic : topicsToPublishTo){
                    Mqtt5Publish mqttPubMessage = Mqtt5Publish.builder()
                            .topic(topic)
                            .qos(mqttQos)
                            .payload(message.getBytes())
                            .retain(retain)
                            .build();
                    mqtt5AsyncClient.publish(mqttPubMessage);
                }
                onMessagePublished(topicsToPublishTo, message, qos, retain);
            }else{
                Log.e(TAG, "publishToTopics -- mqtt5AsyncClient is null");
            }
        }
    }

    ///////////////////////
    // MQTT Listener Call

    protected void onConnectSuccess(final String host, final String username){
        // No subscriptions are restored here; since connect cleared the tracked topics, a listener
        // reacting to this call is where resubscribing after a reconnect can happen.
        Log.i(TAG, "onConnectSuccess -- host: " + host + " / username: " + username);

        for(MqttListener listener : mListeners){
            listener.onMqttConnectSuccess(host, username);
        }
    }

    protected void onConnectFail(final String host, final String username, String errMsg) {
        Log.e(TAG, "onConnectFail -- host: " + host + " / username: " + username);
        // Clears tracked topics so a failed attempt leaves no subscriptions recorded.
        mSubscribedTopics.clear();

        for (MqttListener listener : mListeners){
            listener.onMqttConnectFail(host, username, errMsg);
        }
    }

    protected void onDisconnect(final String errMsg) {
        Log.e(TAG, "onDisconnect -- errMsg: " + errMsg);
        // Runs for both requested and dropped disconnects, always leaving the tracked topics empty
        // before listeners are called.
        mSubscribedTopics.clear();

        for (MqttListener listener : mListeners){
            listener.onMqttDisconnect(errMsg);
        }
    }

    protected void onMessageReceived(final String topic, final String msg) {
        Log.i(TAG, "onMessageReceived -- topic: " + topic + " / message: " + msg);

        // Called from the subscription callback, so listeners receive every message for every
        // filter this service subscribed.
        for (MqttListener listener : mListeners){
            listener.onMqttMessageReceived(topic, msg);
        }
    }

    protected void onMessagePublished(final ArrayList<String> topics, final String message, int qos, boolean retain) {
        Log.i(TAG, "onMessagePublished -- topics: " + topics.toString() + " / message: " + message + " / qos: " + qos + " / retain: " + retain);

        for (MqttListener listener : mListeners){
            listener.onMqttPublish(topics, message, qos, retain);
        }
    }

    protected void onSubscribedTopics(final ArrayList<String> topics, int qos){
        Log.i(TAG, "onSubscribedTopics -- topics: " + topics.toString() + " / qos: " + qos);

        for (MqttListener listener : mListeners){
             listener.onMqttSubscribedToTopics(topics, qos);
        }

        // Topics are appended after the listeners run, so a listener reading getSubscribedTopics
        // during its callback still sees the previous list.
        mSubscribedTopics.addAll(topics);
    }

    protected void onUnsubscribedTopics(final ArrayList<String> topics){
        Log.i(TAG, "onUnsubscribedTopics -- topics: " + topics.toString());

        for (MqttListener listener : mListeners){
             listener.onMqttUnsubscribedFromTopics(topics);
        }

        // removeAll drops every occurrence of each given topic, after the listeners have been
        // called.
        mSubscribedTopics.removeAll(topics);
    }

}
