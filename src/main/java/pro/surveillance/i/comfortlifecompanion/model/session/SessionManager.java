/*
 * Keeps the single current Session and its region in memory, and mirrors both into the Reservoir
 * disk cache under the keys "session" and "region". The instance is built when the class loads,
 * and its constructor reloads the cached pair, so a session saved in an earlier run is available
 * on the first getInstance. createSession replaces any current session, caches it and starts its
 * MQTT connection; destroySession disconnects, clears memory and deletes both cache keys.
 */
package pro.surveillance.i.comfortlifecompanion.model.session;

import android.content.Context;
import android.util.Log;

import com.anupcowkur.reservoir.Reservoir;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.surveillance.i.comfortlifecompanion.application.CLApplication;

/**
 * This class manage session
 * It can manage session : create,load,destroy
 * It can save session in cache
 */

public class SessionManager
{
    /**
     * Arrays.asList gives a fixed-size list: entries can be replaced, but add or remove throw
     * UnsupportedOperationException.
     */
    public static List<String> AVAILABLE_REGION_LIST = Arrays.asList("eu","asia","china","na","dev");

    public static final String TAG = "SessionManager";
    /**
     * Created when the class loads, so CLApplication.getInstance must already return the
     * application by the first use, because the constructor loads the cache with it.
     */
    private static final SessionManager ourInstance = new SessionManager();
    private String SESSION = "session";
    private String REGION = "region";

    private String mRegion;
    private Session mSession;

    public static SessionManager getInstance()
    {
        return ourInstance;
    }

    private SessionManager()
    {
        // Any exception is caught, not only IOException, so a failed load still leaves a usable
        // manager holding whatever load had set.
        try
        {
            load(CLApplication.getInstance());
        } catch (Exception e)
        {
            Log.e(TAG,"SessionManager: load failed : "+e.getLocalizedMessage());
        }

    }

    public void createSession(String login, String password, JSONObject jsonResponse)
    {
        Log.i(TAG,  "createSession: "+ login+"/"+SessionManager.getInstance().getRegion());

        // The region chosen for this login outlives the end of the earlier session.
        String region = mRegion;
        destroySession();
        mRegion = region;

        mSession=new Session();
        mSession.setLogin(login);
        try
        {
            mSession.setAuthorization(jsonResponse.getString("authorization"));
            mSession.setPlantId(jsonResponse.getString("plantId"));

            JSONObject mqtt=jsonResponse.getJSONObject("mqtt");
            mSession.setMqttUsername(mqtt.getString("mqttUsername"));
            mSession.setMqttPassword(mqtt.getString("mqttPassword"));
            mSession.setMqttClientId(mqtt.getString("mqttClientId"));
            mSession.setMqttHost(mqtt.getString("mqttHost"));

            JSONArray mqttTopics=mqtt.getJSONArray("mqttTopics");
            // Only the first entry of mqttTopics is kept; an empty array throws JSONException,
            // like any missing key.
            mSession.setMqttSubscribeTopic(mqttTopics.getString(0));

        } catch (JSONException e)
        {
            // The session is still cached and connected after this, with the fields from the
            // failing key onward left null; for example, if "mqtt" is absent, authorization and
            // plantId are set and mqttConnect returns after logging the missing host.
            Log.e(TAG, e.getMessage() );
            e.printStackTrace();
        }

        // Saving before connecting means the cached copy exists even when the connect step returns
        // early.
        this.saveInCache();
        this.mSession.mqttConnect();
    }

    private void saveInCache()
    {
        Log.i(TAG, "saveInCache: is started");
        try
        {
            // Both puts share one try, so if the session write fails the region is not written
            // either.
            Reservoir.put(SESSION, mSession);
            Reservoir.put(REGION, mRegion);
            Log.i(TAG, "saveInCache session success !");
        }
        catch (IOException e)
        {
            Log.i(TAG, "saveInCache session failure !");
        }
    }

    private void load(Context context)
    {
        Log.i(TAG, "load: is started");

        try
        {
            // The cache is capped at 4096 bytes; if init fails, load returns with session and
            // region still null.
            Reservoir.init(context, 4096); //in bytes
        } catch (IOException e)
        {
            return;
        }

        try
        {
            // If reading the session throws, the region read is skipped as well.
            mSession = Reservoir.get(SESSION, Session.class);
            mRegion = Reservoir.get(REGION, String.class);
        }
        catch (IOException e)
        {
            Log.e(TAG, "load onFailure: Reservoir Get");
        }

        Log.i(TAG, "load: success");
    }

    public Session getSession()
    {
        return mSession;
    }


    public void destroySession()
    {
        Log.i(TAG,"destroySession: started");

        // With no session, it returns at once, leaving mRegion and both cache keys untouched.
        if (this.mSession==null){
            return;
        }

        // The disconnect is requested before the reference is dropped, since mqttDisconnect is a
        // method of the Session.
        this.mSession.mqttDisconnect();
        this.mSession =null;
        this.mRegion=null;

        // deleted from the cache before returning, so that a session saved next is kept
        try
        {
            Reservoir.delete(SESSION);
            Log.i(TAG, "onSuccess: deleted session success");
        }
        catch (IOException e)
        {
            Log.e(TAG, "onFailure: Reservoir delete session failed");
        }

        // Each delete has its own try, so a failed session delete still lets the region delete
        // run.
        try
        {
            Reservoir.delete(REGION);
            Log.i(TAG, "onSuccess: deleted region success");
        }
        catch (IOException e)
        {
            Log.e(TAG, "onFailure: Reservoir delete region failed");
        }
    }

    public String getRegion() {
        return mRegion;
    }

    /**
     * This only changes memory; saveInCache is called only from createSession, so the region
     * reaches the cache on the next createSession.
     */
    public void setRegion(String region) {
        this.mRegion = region;
    }
}
