/*
 * Compile-time network constants; Session sends MQTT_PORT to the MQTT service as the string "1883"
 * in its connect intent.
 */
package pro.surveillance.i.comfortlifecompanion.network;

abstract public class NetworkConfig
{
    public static final boolean HTTPS = true;

    public static final String DEFAULT_REGION = "eu";

    public static final boolean ENABLE_MQTT = true;
    public static final int MQTT_PORT = 1883;

    public static final boolean ENABLE_UDP = true;
    public static final int UDP_LISTEN_PORT = 8003;
}
