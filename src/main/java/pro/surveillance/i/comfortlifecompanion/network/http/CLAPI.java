/*
 * Sends the app's HTTP calls to the cloud API through one lazily created Volley queue. On success,
 * login creates the session, fetches the topology in the background, starts the UDP listener and
 * only then calls the caller's listener. getTopology needs that session: it takes the plant id and
 * the Authorization header from it and hands the answer to LocationManager. logout undoes the
 * login locally, with no request to the server: it drops the session, clears the locations and
 * stops the UDP listener.
 */
package pro.surveillance.i.comfortlifecompanion.network.http;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pro.surveillance.i.comfortlifecompanion.R;
import pro.surveillance.i.comfortlifecompanion.application.CLApplication;
import pro.surveillance.i.comfortlifecompanion.model.location.LocationManager;
import pro.surveillance.i.comfortlifecompanion.model.session.Session;
import pro.surveillance.i.comfortlifecompanion.model.session.SessionManager;
import pro.surveillance.i.comfortlifecompanion.network.NetworkConfig;
import pro.surveillance.i.comfortlifecompanion.network.udp.UDPListenerService;
import pro.surveillance.i.comfortlifecompanion.utils.Logger;

/**
 * The cloud API: login, topology and logout. Each URL is
 * scheme://{api_address}/{region}{path}, the region being the session's, else the default one.
 */
public abstract class CLAPI {

    private static final String TAG = "CLAPI";

    public static final String LOGIN_PATH = "/login";
    public static final String TOPOLOGY_PATH = "/plants/%s/topology";

    /**
     * Created on first use from the application context, so it cannot be built before
     * CLApplication.onCreate has run.
     */
    private static RequestQueue requestQueue;

    private static RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(CLApplication.getInstance().getApplicationContext());
        }
        return requestQueue;
    }

    private static String getUrl(String path) {
        String region = SessionManager.getInstance().getRegion();
        if (region == null) {
            region = NetworkConfig.DEFAULT_REGION;
        }
        return (NetworkConfig.HTTPS ? "https://" : "http://")
                + CLApplication.getInstance().getString(R.string.api_address) + "/" + region + path;
    }

    public static void login(final String login, final String password, final Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JSONObject credentials = new JSONObject();
        try {
            credentials.put("login", login);
            credentials.put("password", password);
        } catch (JSONException e) {
            Logger.e(TAG, "login -- " + e.getMessage());
        }

        // Errors go straight to the caller's errorListener, and no session is created.
        getRequestQueue().add(new JsonObjectRequest(Request.Method.POST, getUrl(LOGIN_PATH), credentials, response -> {
            SessionManager.getInstance().createSession(login, password, response);
            // With null listeners, the result only fills LocationManager and a failure is only
            // logged.
            getTopology(null, null);
            CLApplication.getInstance().initialize();
            // The caller is told after the session exists, so it can read it; the topology request
            // may still be in flight at this point.
            listener.onResponse(response);
        }, errorListener));
    }

    public static void getTopology(final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        final Session session = SessionManager.getInstance().getSession();
        // Without a session, nothing is sent and neither listener is called.
        if (session == null) {
            Logger.e(TAG, "getTopology -- no session");
            return;
        }

        String url = getUrl(String.format(TOPOLOGY_PATH, session.getPlantId()));
        getRequestQueue().add(new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, response -> {
            LocationManager.getInstance().parseTopology(response);
            if (listener != null) {
                listener.onResponse(response);
            }
        }, error -> {
            if (errorListener != null) {
                errorListener.onErrorResponse(error);
            } else {
                Logger.e(TAG, "getTopology -- " + error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Read from the session captured when getTopology was called, not from whatever
                // session exists when Volley sends the request.
                headers.put("Authorization", session.getAuthorization());
                return headers;
            }
        });
    }

    public static void logout(Context context) {
        SessionManager.getInstance().destroySession();
        LocationManager.getInstance().clear();
        // Stopping the service closes its socket in onDestroy, which ends the listening thread.
        context.stopService(new Intent(context, UDPListenerService.class));
    }
}
