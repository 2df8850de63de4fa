/*
 * Login screen that takes credentials and a region, signs in through CLAPI, then swaps the form
 * for a logout button. onCreate builds views and listeners and, without a saved session, requests
 * overlay permission; onStart, whenever SessionManager holds a session, restarts the UDP service,
 * topology fetch, MQTT link and application setup, then shows the logged-in layout. During a
 * request, lockActivity veils and disables the form until a completion handler unlocks it. The
 * isLogged flag, read by the region spinner, freezes the region once signed in. Debug logging and
 * test notifications act only when AppOptions.DEBUG is true.
 */
package pro.surveillance.i.comfortlifecompanion.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import pro.surveillance.i.comfortlifecompanion.AppOptions;
import pro.surveillance.i.comfortlifecompanion.R;
import pro.surveillance.i.comfortlifecompanion.application.CLApplication;
import pro.surveillance.i.comfortlifecompanion.model.session.Session;
import pro.surveillance.i.comfortlifecompanion.model.session.SessionManager;
import pro.surveillance.i.comfortlifecompanion.network.http.CLAPI;
import pro.surveillance.i.comfortlifecompanion.network.udp.UDPListenerService;

public class LoginActivity extends Activity {

    public static final String TAG = "LoginActivity";

    /**
     * Request code sent with the overlay settings screen so its result can be told apart from
     * other activity results.
     */
    private static final int OVERLAY_PERMISSION_CODE = 5463;

    private Button loginButton;
    private Button logoutButton;
    /**
     * True once a session exists or login succeeds, and false after disconnect; while it is true,
     * the region spinner no longer writes the region to SessionManager.
     */
    private boolean isLogged;

    private EditText loginEditText;
    private EditText passwordEditText;

    private TextView regionText;
    private Spinner regionSpinner;

    private TextView errorTextView;

    private Button notificationButton;
    private Button clearLogButton;

    /**
     * Overlay that lockActivity shows to cover the form during a login or reload; it starts
     * hidden.
     */
    private RelativeLayout veilLayout;

    /**
     * Package-private so that AppendDebugTextRunnable can append to it.
     */
    TextView debugTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // associateViews must run before addLog, because addLog skips writing while debugTextView
        // is still null.
        associateViews();
        setupListeners();
        addLog("App started");

        // Only a start with no saved session asks for overlay permission and clears the fields;
        // with a session, isLogged is set here and onStart restores the logged-in state.
        if (SessionManager.getInstance().getSession() == null) {
            Log.i(TAG, "onStart: nothing to load from cache");
            // A layout that lacks either field ends onCreate here, before the permission request.
            if (loginEditText == null || passwordEditText == null) {
                return;
            }

            askForPermissions();

            loginEditText.setText("");
            passwordEditText.setText("");
        }
        else {
            isLogged = true;
        }

    }

    @Override
    protected void onStart() {

        super.onStart();

        Session userSessionSaved = SessionManager.getInstance().getSession();

        // This runs on every start, not only the first, so returning to the activity with a
        // session repeats the restart sequence. onLoginStart locks the form, and onReloadSuccess
        // unlocks it in the logged-in layout.
        if (userSessionSaved != null) {
            Log.i(TAG, "onStart: load from cache");
            this.onLoginStart();
            addLog("UDP RESTART");
            UDPListenerService.startService(this);
            addLog("END UDP RESTART");
            isLogged = true;
            CLAPI.getTopology(null, null);
            userSessionSaved.mqttConnect();

            CLApplication.getInstance().initialize();

            // Unlike onLoginSuccess, this always unlocks and keeps the activity open, whatever
            // QUIT_APP_AFTER_LOGIN is set to.
            onReloadSuccess();
        }
        else {
            Log.i(TAG, "onStart: nothing to load from cache");
        }
    }

    private void askForPermissions() {
        askForOverlayPermissions();
    }

    private void askForOverlayPermissions() {
        // Before API 23, overlay permission is granted at install time, so there is nothing to
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.i(TAG, "OVERLAY PERMISSION -- Device API is lower than 23 : permissions should be accepted by default");
            addLog("OVERLAY PERMISSION -- Device API is lower than 23 : permissions should be accepted by default");
            return;
        }

        if (Settings.canDrawOverlays(this)) {
            Log.i(TAG, "OVERLAY PERMISSION -- App is already permitted to draw overlays");
            addLog("OVERLAY PERMISSION -- App is already permitted to draw overlays");
            return;
        }

        try {
            // Opens the system screen for this app's overlay permission, picked out by the
            // package: URI; its result comes back tagged with OVERLAY_PERMISSION_CODE.
            final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, OVERLAY_PERMISSION_CODE);
        } catch (ActivityNotFoundException exception) {
            Log.e(TAG, exception.getLocalizedMessage());
            addLog("OVERLAY PERMISSION -- Overlay permission activity does not exist");
        }

    }

    private void associateViews() {
        // The layout must be set before any findViewById call, or the lookups return null.
        setContentView(R.layout.login_activity_layout);

        veilLayout = findViewById(R.id.veil_layout);
        veilLayout.setVisibility(View.GONE);

        loginEditText = findViewById(R.id.login_edit_text);
        passwordEditText = findViewById(R.id.password_edit_text);
        loginButton = findViewById(R.id.login_button);
        logoutButton = findViewById(R.id.logout_button);
        notificationButton = findViewById(R.id.notification_button);
        clearLogButton = findViewById(R.id.clear_log_button);

        regionText = findViewById(R.id.region_text);
        regionSpinner = findViewById(R.id.region_spinner);
        // The spinner lists SessionManager.AVAILABLE_REGION_LIST, and its selection reaches
        // SessionManager.setRegion through the listener added in setupListeners.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, SessionManager.AVAILABLE_REGION_LIST);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        regionSpinner.setAdapter(adapter);

        errorTextView = findViewById(R.id.error_text_view);

        debugTextView = findViewById(R.id.debug_text_view);
        debugTextView.setMovementMethod(new ScrollingMovementMethod());

        // With DEBUG off, the log view and both test buttons are removed from the layout, and
        // addLog, clearLog and displayTestNotification also do nothing.
        if (!AppOptions.DEBUG) {
            debugTextView.setVisibility(View.GONE);
            notificationButton.setVisibility(View.GONE);
            clearLogButton.setVisibility(View.GONE);
        }
    }

    private void setupListeners() {
        if (loginButton != null) {
            loginButton.setOnClickListener(v -> {
                if (v == loginButton) {
                    this.connect();
                }
            });
        }
        if (logoutButton != null) {
            logoutButton.setOnClickListener(v -> {
                if (v == logoutButton) {
                    this.disconnect();
                }
            });
        }
        if (notificationButton != null) {
            notificationButton.setOnClickListener(v -> {
                if (v == notificationButton) {
                    this.displayTestNotification(5000);
                }
            });
        }
        if (clearLogButton != null) {
            clearLogButton.setOnClickListener(v -> {
                if (v == clearLogButton) {
                    this.clearLog();
                }
            });
        }
        if (regionSpinner != null) {
            // Writes the chosen region to SessionManager only while logged out, so the region of
            // the current session stays fixed; items that are not Strings are ignored.
            regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Object selectedItem = parent.getItemAtPosition(position);
                    if (selectedItem instanceof String) {
                        String selectedRegion = (String) selectedItem;

                        Log.i(TAG, "isLogged: " + isLogged);
                        if (!isLogged) {
                            SessionManager.getInstance().setRegion(selectedRegion);
                        }
                        Log.i(TAG, "Region: " + SessionManager.getInstance().getRegion());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // With no selection, the region is cleared to null rather than kept.
                    SessionManager.getInstance().setRegion(null);
                }
            });
        }
    }

    /**
     * Covers the form with the veil and disables its input; logoutButton is left untouched here
     * and also in unlockActivity.
     */
    private void lockActivity() {
        veilLayout.setVisibility(View.VISIBLE);

        toggleEditTextAvailability(loginEditText, false);
        toggleEditTextAvailability(passwordEditText, false);

        toggleViewAvailability(regionSpinner, false);

        toggleViewAvailability(loginButton, false);
        toggleViewAvailability(notificationButton, false);
        toggleViewAvailability(clearLogButton, false);
        toggleViewAvailability(errorTextView, false);

        toggleViewAvailability(debugTextView, false);
    }

    /**
     * Mirror of lockActivity: hides the veil and re-enables each view that lockActivity disabled.
     */
    private void unlockActivity() {
        veilLayout.setVisibility(View.GONE);

        toggleEditTextAvailability(loginEditText, true);
        toggleEditTextAvailability(passwordEditText, true);

        toggleViewAvailability(regionSpinner, true);

        toggleViewAvailability(loginButton, true);
        toggleViewAvailability(notificationButton, true);
        toggleViewAvailability(clearLogButton, true);
        toggleViewAvailability(errorTextView, true);

        toggleViewAvailability(debugTextView, true);
    }

    /**
     * Also switches focusability, focus in touch mode and the cursor, so a disabled field neither
     * takes focus nor shows a caret; a null field returns false with no change.
     */
    private boolean toggleEditTextAvailability(EditText editText, boolean availability) {
        if (editText == null) {
            return false;
        }

        toggleViewAvailability(editText, availability);
        editText.setFocusable(availability);
        editText.setFocusableInTouchMode(availability);
        editText.setCursorVisible(availability);

        return true;
    }

    /**
     * Sets enabled and clickable together; a null view returns false, which lets lock and unlock
     * run on layouts that lack some views. Callers here ignore the result.
     */
    private boolean toggleViewAvailability(View view, boolean availability) {
        if (view == null) {
            return false;
        }

        view.setEnabled(availability);
        view.setClickable(availability);

        return true;
    }

    private void connect() {
        Log.i(TAG, "connect");
        addLog("LOGIN -- connect");

        String login = loginEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        // An empty field stops here, before the form is locked, so there is nothing to unlock
        // afterwards.
        if ("".equals(login) || "".equals(password)) {
            Log.e(TAG, "connect -- login/password is empty");
            addLog("LOGIN -- connect ERROR ! login/password is empty");
            return;
        }

        // Locks the form before the request so it can't be resubmitted while CLAPI.login is
        // pending; onLoginError, or onLoginSuccess when it doesn't quit, unlocks it.
        this.onLoginStart();

        CLAPI.login(login, password, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // isLogged is set before the layout switch, so the region spinner stops updating
                // the region from this point on.
                isLogged = true;
                onLoginSuccess();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                onLoginError(error);
            }
        });
    }

    /**
     * Returns the form to its logged-out layout, asks CLAPI to log out and clears isLogged, so
     * region choices reach SessionManager again; the form is not locked here.
     */
    private void disconnect() {
        loginEditText.setText("");
        passwordEditText.setText("");

        loginButton.setVisibility(View.VISIBLE);
        logoutButton.setVisibility(View.GONE);

        regionText.setVisibility(View.VISIBLE);
        loginEditText.setVisibility(View.VISIBLE);
        passwordEditText.setVisibility(View.VISIBLE);
        regionSpinner.setVisibility(View.VISIBLE);

        CLAPI.logout(this);
        isLogged = false;

        addLog("LOGOUT -- disconnect");
    }

    private void onLoginStart() {
        Log.i(TAG, "onLoginStart");

        // runOnUiThread runs the task at once when already on the UI thread, so this works from
        // onStart or from a click handler alike.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (errorTextView != null) {
                    errorTextView.setText("");
                }
                lockActivity();
            }
        });
    }

    /**
     * Switches to the logged-in layout; with QUIT_APP_AFTER_LOGIN true, as set, the activity
     * finishes while still locked, and otherwise it unlocks on the UI thread.
     */
    private void onLoginSuccess() {
        Log.i(TAG, "onLoginSuccess");
        addLog("LOGIN -- connect success !");

        loginButton.setVisibility(View.GONE);
        logoutButton.setVisibility(View.VISIBLE);

        regionText.setVisibility(View.GONE);
        loginEditText.setVisibility(View.GONE);
        passwordEditText.setVisibility(View.GONE);
        regionSpinner.setVisibility(View.GONE);

        if (AppOptions.QUIT_APP_AFTER_LOGIN) {
            finish();
        }
        else {
            runOnUiThread(() -> unlockActivityAfterLogin());
        }
    }

    private void unlockActivityAfterLogin() {
        unlockActivity();
    }

    /**
     * Same layout switch as onLoginSuccess, used for a session restored in onStart, but this one
     * never finishes the activity.
     */
    private void onReloadSuccess() {
        Log.i(TAG, "onLoginSuccess");
        addLog("LOGIN -- connect success !");

        loginButton.setVisibility(View.GONE);
        logoutButton.setVisibility(View.VISIBLE);

        regionText.setVisibility(View.GONE);
        loginEditText.setVisibility(View.GONE);
        passwordEditText.setVisibility(View.GONE);
        regionSpinner.setVisibility(View.GONE);

        runOnUiThread(() -> {
            unlockActivity();
        });
    }

    private void onLoginError(VolleyError error) {
        String errorText;
        NetworkResponse networkResponse = error.networkResponse;
        // no response at all (e.g. no connectivity) is reported as an unknown error
        int statusCode = networkResponse != null ? networkResponse.statusCode : 0;
        Log.e(TAG, "onLoginError: " + statusCode);

        // Any 4xx status, such as 401 or 404, shows as user not found; anything else, including 0
        // and 500, shows as unknown error. A 401 logs "LOGIN -- connect ERROR ! user not found
        // (401)".
        if (statusCode >= 400 && statusCode <= 499)  {
            errorText = "user not found";
        }
        else {
            errorText = "unknown error";
        }

        addLog("LOGIN -- connect ERROR ! " + errorText + " (" + statusCode + ")");

        // The error text and the unlock run together on the UI thread, so the form is usable again
        // with the error visible.
        runOnUiThread(() -> {

            if (errorTextView != null) {
                errorTextView.setText(errorText);
            }
            unlockActivity();
        });
    }

    /**
     * Shows the test notification with no delay.
     */
    public boolean displayTestNotification() {
        return displayTestNotification(0);
    }

    /**
     * The sleep happens on a new thread so the UI thread isn't blocked; the notification button
     * passes 5000, so the notification appears about five seconds later. Returns whether anything
     * was scheduled, which happens only when DEBUG is true.
     */
    public boolean displayTestNotification(int delay) {
        if (AppOptions.DEBUG) {
            Runnable runnable = new DelayedNotificationRunnable(this, delay);
            new Thread(runnable).start();

            return true;
        }

        return false;
    }

    /**
     * Each entry becomes a new line that starts with -- and a timestamp of day, short month name
     * and time down to hundredths of a second. Posting through AppendDebugTextRunnable lets
     * background threads log too. Returns false in every case.
     */
    public boolean addLog(String log) {
        if (AppOptions.DEBUG && debugTextView != null) {
            String finalLog = "\n-- " + ZonedDateTime.now().format(DateTimeFormatter.ofPattern("dd MMM HH:mm:ss.SS")) + " : " + log;
            runOnUiThread(new AppendDebugTextRunnable(this, finalLog));
        }

        return false;
    }

    /**
     * Clears the debug view on the UI thread; returns false whether or not DEBUG is set.
     */
    public boolean clearLog() {
        if (AppOptions.DEBUG) {
            runOnUiThread(() -> clearDebugText());
        }

        return false;
    }

    private void clearDebugText() {
        debugTextView.setText("");
    }

    /**
     * Returns the application's active activity only when it is a LoginActivity, TvLoginActivity
     * included; any other activity, or none, gives null.
     */
    public static LoginActivity getAsCurrentActivity() {
        Activity activeActivity = CLApplication.getInstance().getActiveActivity();

        if (activeActivity == null) {
            return null;
        }

        if (activeActivity instanceof LoginActivity) {
            return (LoginActivity) activeActivity;
        }

        return null;
    }


}
