/*
 * Runs as a foreground service. On its first start it binds a datagram socket to
 * NetworkConfig.UDP_LISTEN_PORT and reads it on a thread of its own. Each datagram is decoded as
 * UTF-8 and sent as an ordered broadcast aimed explicitly at CommandManager, with the text under
 * the extra "udp_msg". Destroying the service closes the socket, which makes the blocked receive
 * throw and ends the thread.
 */
package pro.surveillance.i.comfortlifecompanion.network.udp;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

import pro.surveillance.i.comfortlifecompanion.command.CommandManager;
import pro.surveillance.i.comfortlifecompanion.network.NetworkConfig;
import pro.surveillance.i.comfortlifecompanion.network.WifiService;
import pro.surveillance.i.comfortlifecompanion.utils.Logger;

/**
 * Listens for command datagrams on NetworkConfig.UDP_LISTEN_PORT and hands each one's text to
 * CommandManager.
 */
public class UDPListenerService extends WifiService {

    private static final String TAG = "UDPListenerService";

    private DatagramSocket socket;

    public static void startService(Context context) {
        context.startService(new Intent(context, UDPListenerService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);
        // Runs on every start, so the service returns to the foreground even when the socket
        // already exists.
        startAsAForegroundService();

        // Later starts reuse the socket and thread, because binding the same port a second time
        // would fail.
        if (socket == null) {
            try {
                socket = new DatagramSocket(NetworkConfig.UDP_LISTEN_PORT);
                new Thread(this::listen, TAG).start();
            } catch (IOException e) {
                // socket stays null, so the next start tries to bind again.
                Logger.e(TAG, "onStartCommand -- cannot listen: " + e.getMessage());
            }
        }
        return result;
    }

    private void listen() {
        // One buffer is reused for every packet, and datagrams longer than 8192 bytes are cut to
        // that length.
        byte[] buffer = new byte[8192];
        try {
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // Only the received length is decoded, so bytes left over from a longer earlier
                // packet are not included.
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                Logger.i(TAG, "listen -- received: " + message);

                Intent intent = new Intent("UDP_FOR_COMMAND_MANAGER");
                intent.setClass(this, CommandManager.class);
                intent.putExtra("udp_msg", message);
                sendOrderedBroadcast(intent, null);
            }
        } catch (IOException e) {
            // Also reached on a normal stop, because close() makes the blocked receive throw.
            Logger.i(TAG, "listen -- stopped: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }
}
