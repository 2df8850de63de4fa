/*
 * Sends Wi-Fi credentials to a device in two ways: a native multicast run on its own thread, and a
 * repeating series of sound packets played through VoicePlayer. startSmartConfig passes the SSID
 * and passwords to the native library and builds the sound packets into wifiSyncMsgList. It then
 * starts a sender thread that plays one packet, waits for the player's end callback to advance the
 * index, and wraps back to the first packet after the last. A non-null mSmartConfigThread blocks
 * another start until a stop clears it.
 */
package com.rallaria.wificonfig;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.hisilicon.hisilinkapi.HisiLibApi;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;
import voice.encoder.VoicePlayerListener;

public final class LinkWiFiConfigApi {
    /**
     * Code table used to map values and characters onto the sound wave.
     */
    private final static String DEFAULT_CODE_BOOK = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ@_~!#$%^&*,:;./\\[]{}<>|`+-=\"()?'";
	private static LinkWiFiConfigApi mInstance = null;

    /**
     * Lock held by both stop methods while they stop and join the multicast thread and clear
     * mSmartConfigThread.
     */
    private final Object mHisiMulticastSyncObj = new Object();
    /**
     * Set by each successful start, even when only sound config is used and the thread is never
     * started; join then returns at once because the thread is not alive.
     */
    private Thread mSmartConfigThread;
	private Thread mSinVoiceSendThread;

    private VoicePlayer mVoicePlayer;
    private volatile boolean mSinVoiceSendThreadRun;
	/**
	 * -1 while a packet is playing and the sender must wait; otherwise the index of the packet to
	 * send next. It is volatile because the sender thread and the player listener both write it.
	 */
	private volatile int mSinVoiceStep = 0;
	/**
	 * Index of the packet being sent or last sent; only the end callback advances it.
	 */
	private volatile int mLastSinVoiceStep = 0;
    private ArrayList<StringBuilder> wifiSyncMsgList = new ArrayList<StringBuilder>();



    static {
        try {
            // A failed load is only logged, so the class still initializes.
            System.loadLibrary("voiceRecog");
        } catch (UnsatisfiedLinkError ule) {
            Log.e("EC_SDK", "Load libvoiceReco.so fail:" + ule.getMessage());
        }
    }

    private LinkWiFiConfigApi() {

    }

    public static LinkWiFiConfigApi getInstance() {
        if (mInstance == null) {
            mInstance = new LinkWiFiConfigApi();
        }

        return mInstance;
    }


    public  int startSmartConfig(Context context, final String uid, final String wifiSsid, final String wifiPassword,
                                 final String devPassword, boolean onlySoundConfig) {
        if (mSmartConfigThread != null) {
            return -1;
        }

        final JSONObject smartConfigPwdJsonObj = new JSONObject();

        // Stays 0 when no WifiManager is available; otherwise it holds the int address of the
        // current connection, which goes to the native library.
        int localIp = 0;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            localIp = wifiInfo.getIpAddress();
            Log.d("EC_SDK", "Start smart config, localIP:" + localIp);
        }
        try {
            smartConfigPwdJsonObj.put("wifi_pwd", wifiPassword);
            smartConfigPwdJsonObj.put("dev_pwd", devPassword);
        } catch (JSONException je) {
            Log.e("LinkBell", "Create json fail:" + je.getMessage());
        }
        Log.d("LinkBell", "Smart config, ssid:" + wifiSsid);
		
        // The passwords reach the native library only inside the JSON text, while the SSID is
        // passed on its own.
        HisiLibApi.setNetworkInfo(-1, 1131, 0, localIp, wifiSsid, smartConfigPwdJsonObj.toString(), "");
        mSmartConfigThread = new Thread() {

            public void run() {
                try {
                    Log.d("EC_SDK", "Start multi cast");
                    HisiLibApi.startMulticast();
                } catch (Exception e) {
                    Log.e("EC_SDK", "startMulticast exception:" + e.getMessage());
                }
            }
        };

        // With onlySoundConfig the thread is built but not started, yet mSmartConfigThread stays
        // set, so a stop is still needed before the next start.
        if(!onlySoundConfig){
            mSmartConfigThread.start();
        }
		



		int Fs = 44100;
        mVoicePlayer = new VoicePlayer(Fs);

        // Builds 19 tones 300 Hz apart, from 4500 Hz up to 4500 + 18*300 = 9900 Hz, played at a
        // 44100 Hz sample rate.
        int[] freqs = new int[19];
        int baseFreq = 4500;
        for (int i = 0; i < freqs.length; i++) {
            freqs[i] = baseFreq + i * 300;
        }
        mVoicePlayer.setFreqs(freqs);
		
		mVoicePlayer.setListener(new VoicePlayerListener() {
            @Override
            public void onPlayStart(VoicePlayer player) {}

            @Override
            public void onPlayEnd(VoicePlayer player) {
				// Moving to the next packet and copying its index into mSinVoiceStep releases the
				// sender from its -1 wait; with 2 packets the order is 0, 1, 0, 1 and so on.
				mLastSinVoiceStep++;
				if(mLastSinVoiceStep >= wifiSyncMsgList.size()) {
					mLastSinVoiceStep = 0;
				}
				
				mSinVoiceStep = mLastSinVoiceStep;
            }
        });
		
		char[] codeBook = DEFAULT_CODE_BOOK.toCharArray(); // 编码表

        // 校验域+长度域+数据域
        StringBuilder wifiSyncMsg = new StringBuilder();
        // No validation fields Checksum
        wifiSyncMsg.append(codeBook[0]); // 校验域
        // Each length is written as the code book character at that index, so 5 becomes '5' and 10
        // becomes 'a'; a length at or beyond the code book's size throws
        // ArrayIndexOutOfBoundsException.
        wifiSyncMsg.append(codeBook[wifiSsid.length()]); // 长度域
		wifiSyncMsg.append(codeBook[wifiPassword.length()]);
		wifiSyncMsg.append(codeBook[devPassword.length()]);
        wifiSyncMsg.append(wifiSsid);
		wifiSyncMsg.append(wifiPassword);
		wifiSyncMsg.append(devPassword);



		wifiSyncMsgList.clear();
		int wifiSyncMsgLength = wifiSyncMsg.length();
		int usedLength = 0;
		int maxPackLen = 19; // 每包最多携带的数据字符数

		// Each packet is prefixed with its sequence character
		int packIndex = 0;
		// Splits the message into chunks of at most 19 characters, each prefixed by
		// codeBook[packIndex]. For 30 characters, the first packet gets '0' plus characters 0-18
		// with 11 left, and the second gets '1' plus characters 19-29, leaving packIndex 2. Then
		// '2' replaces the first packet's checksum at index 1. The 4-character header guarantees
		// at least one packet.
		do {
			if (wifiSyncMsgLength > maxPackLen) {
				wifiSyncMsgList.add(new StringBuilder(codeBook[packIndex] + wifiSyncMsg.substring(usedLength, usedLength + maxPackLen)));
				usedLength += maxPackLen;
				wifiSyncMsgLength -= maxPackLen;
			} else {
				wifiSyncMsgList.add(new StringBuilder(codeBook[packIndex] + wifiSyncMsg.substring(usedLength)));
				wifiSyncMsgLength -= (wifiSyncMsg.length() - usedLength);
			}
			packIndex++;
		}while (wifiSyncMsgLength > 0);

		// First packet carries the packet count in place of the checksum field
		wifiSyncMsgList.get(0).setCharAt(1, codeBook[packIndex]);

		// Restarts at packet 0 before the sender starts, so values left by an earlier run are
		// discarded.
		mSinVoiceStep  = 0;
		mLastSinVoiceStep = 0;
		mSinVoiceSendThreadRun = true;
		
		mSinVoiceSendThread = new Thread(new Runnable() {
           @Override
           public void run() {               
			   // An interrupted sleep is only printed and the loop goes on, so only clearing
			   // mSinVoiceSendThreadRun ends it.
			   while (mSinVoiceSendThreadRun) {
                    // wait for the current packet to finish playing
                    if(mSinVoiceStep == -1)
                    {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						continue;
                    }
 
                    // start sinVoice
                    mVoicePlayer.stop();
                    int[] data = DataEncoder.encodeString(wifiSyncMsgList.get(mLastSinVoiceStep).toString());
                    // marked as waiting before the play, whose end may come at any time after it
                    mSinVoiceStep = -1;
                    // If the end callback ran before -1 was written, the -1 would overwrite the
                    // advanced step and the loop would wait forever.
                    mVoicePlayer.play(data, 1, 1000);
                }
            } 
		});
		
		mSinVoiceSendThread.start();
        return 0;
    }

    /**
     * Stops only the native multicast and its thread and leaves the sound sender running. An
     * interrupted join leaves mSmartConfigThread set, so startSmartConfig keeps returning -1.
     */
    public void stopHisiMulticast() {
        synchronized (mHisiMulticastSyncObj) {
            if (mSmartConfigThread != null) {
                HisiLibApi.stopMulticast();
                try {
                    mSmartConfigThread.join();
                    mSmartConfigThread = null;
                } catch (InterruptedException e) {
                    Log.e("EC_SDK", "Join smart config thread fail");
                    e.printStackTrace();
                }
            }
		}
    }


    /**
     * Repeats stopHisiMulticast under the same lock, then also ends the sound sender and player.
     */
    public  void stopSmartConfig() {
        synchronized (mHisiMulticastSyncObj) {
            if (mSmartConfigThread != null) {
                HisiLibApi.stopMulticast();
                try {
                    mSmartConfigThread.join();
                    mSmartConfigThread = null;
                } catch (InterruptedException e) {
                    Log.e("EC_SDK", "Join smart config thread fail");
                    e.printStackTrace();
                }
            }
        }
		
		mSinVoiceSendThreadRun = false;
		// the sender ends before the player stops, so it neither plays after the stop nor runs on
		// beside the sender of a next start
		if (mSinVoiceSendThread != null) {
			try {
				mSinVoiceSendThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
        // Null until a start has created the player.
        if (mVoicePlayer != null) {
            if (!mVoicePlayer.isStopped()) {
                mVoicePlayer.stop();
            }
        }

    }
}
