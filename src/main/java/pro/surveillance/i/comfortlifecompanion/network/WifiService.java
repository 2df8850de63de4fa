/*
 * Base service that, on each start command, keeps the CPU awake, keeps the wifi radio at full
 * power and lets the device receive multicast packets, then releases all three locks when it is
 * destroyed. holdWakeLocks creates each lock once and acquires it only if it is not already held,
 * so repeated start commands do not stack acquisitions; releaseWakeLocks frees only held locks.
 * Returning START_STICKY asks Android to recreate the service after the system kills it.
 */
package pro.surveillance.i.comfortlifecompanion.network;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import pro.surveillance.i.comfortlifecompanion.utils.ForegroundService;

/**
 * A foreground Service that holds a wake lock, a wifi lock and a multicast lock.
 */
public abstract class WifiService extends ForegroundService
{
    private static final String TAG = "WifiService";

    /**
     * Each lock field is created lazily by holdWakeLocks and then reused, so one object per lock
     * lives for the service's lifetime.
     */
    protected PowerManager.WakeLock mWakeLock = null;
    protected WifiManager.WifiLock mWifiLock = null;
    protected WifiManager.MulticastLock mMulticastLock = null;

    /**
     * Acquire a wakeLock to prevent Android from going into standby.
     */
    protected void holdWakeLocks()
    {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (mWakeLock == null)
        {
            // A partial wake lock keeps the CPU running while the screen may turn off; it is
            // acquired without a timeout.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "clServiceWakeLock");
        }
        // Reference counting is on, but the isHeld check keeps the count at one, so the single
        // release in releaseWakeLocks frees the lock.
        mWakeLock.setReferenceCounted(true);
        if (!mWakeLock.isHeld())
            mWakeLock.acquire();

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (mWifiLock == null)
        {
            mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "clServiceWifiLock");
        }
        // The wifi and multicast locks are not reference counted, so one release frees each of
        // them.
        mWifiLock.setReferenceCounted(false);
        if (!mWifiLock.isHeld())
            mWifiLock.acquire();

        if (mMulticastLock == null)
        {
            // The multicast lock reuses the wifi lock's tag string.
            mMulticastLock = wm.createMulticastLock("clServiceWifiLock");
        }
        mMulticastLock.setReferenceCounted(false);
        if (!mMulticastLock.isHeld())
            mMulticastLock.acquire();
    }

    /**
     * Explicitly release the held locks.
     */
    protected void releaseWakeLocks()
    {
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();
        if (mWifiLock != null && mWifiLock.isHeld())
            mWifiLock.release();
        if (mMulticastLock != null && mMulticastLock.isHeld())
            mMulticastLock.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        // This runs on every start command; the isHeld checks make repeated calls harmless.
        holdWakeLocks();

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The locks are released only after the parent's teardown has run, so they stay held
        // through it.
        releaseWakeLocks();
    }
}
