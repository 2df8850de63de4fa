/*
 * Callbacks, one for each MQTT event: connect success or failure with host and username,
 * disconnect, subscribe and unsubscribe with their topics, each received message, and each publish
 * with its QoS and retain flag.
 */
package pro.surveillance.i.comfortlifecompanion.network.mqtt;

import java.util.ArrayList;

/**
 * What MqttService tells its listeners.
 */
public interface MqttListener {
    void onMqttConnectSuccess(String mqttHost, String mqttUsername);

    void onMqttConnectFail(String mqttHost, String mqttUsername, String reason);

    void onMqttDisconnect(String reason);

    void onMqttSubscribedToTopics(ArrayList<String> topics, int mqttQos);

    void onMqttUnsubscribedFromTopics(ArrayList<String> topics);

    void onMqttMessageReceived(String topic, String message);

    void onMqttPublish(ArrayList<String> topics, String message, int mqttQos, boolean retain);
}
