/*
 * Stand-in for the HiSilicon smart-link library, a radio protocol to the camera (not rebuilt): it
 * keeps the network info it is given, sends nothing, and startMulticast blocks until
 * stopMulticast.
 */
package com.hisilicon.hisilinkapi;

public final class HisiLibApi {

    private static final Object lock = new Object();
    private static boolean stopped = true;
    private static String ssid;
    private static String password;

    private HisiLibApi() {
    }

    public static void setNetworkInfo(int securityType, int port, int ipVersion, int localIp, String networkSsid, String networkPassword, String deviceName) {
        synchronized (lock) {
            ssid = networkSsid;
            password = networkPassword;
            stopped = false;
        }
    }

    public static void startMulticast() throws InterruptedException {
        synchronized (lock) {
            while (!stopped) {
                lock.wait();
            }
        }
    }

    public static void stopMulticast() {
        synchronized (lock) {
            stopped = true;
            lock.notifyAll();
        }
    }
}
