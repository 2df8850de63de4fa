/*
 * Runs start-up work for a stored session when the service is started. If SessionManager holds a
 * session, it requests the topology, connects MQTT and initializes the application object, in that
 * order. With no session it does nothing beyond the default start handling. Binding is not
 * supported.
 */
package pro.surveillance.i.comfortlifecompanion.boot;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import pro.surveillance.i.comfortlifecompanion.application.CLApplication;
import pro.surveillance.i.comfortlifecompanion.model.session.Session;
import pro.surveillance.i.comfortlifecompanion.model.session.SessionManager;
import pro.surveillance.i.comfortlifecompanion.network.http.CLAPI;

public class OnBootService extends Service {

    public Context mContext;
    String TAG = "OnBootService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Session session = SessionManager.getInstance().getSession();
        if (session != null) {
            Log.e(TAG, "onStartCommand: " + session.getLogin() + " - " + session.getMqttHost());
            CLAPI.getTopology(null, null);
            session.mqttConnect();
            CLApplication.getInstance().initialize();
        }
        // The return value comes straight from the base Service implementation, so the restart
        // behaviour is whatever that default gives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
