/*
 * Checks the login form shown by LoginActivity and by TvLoginActivity, one after the other, with
 * no server running. For each launcher it checks which views are visible and which are hidden. It
 * also checks that the region spinner lists every available region with "eu" selected and copied
 * into SessionManager, and that debug-only features stay off. Finally, a submit with the password
 * left empty must leave the form unlocked and create no session.
 */
package pro.surveillance.i.comfortlifecompanion.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pro.surveillance.i.comfortlifecompanion.AndroidHost;
import pro.surveillance.i.comfortlifecompanion.R;
import pro.surveillance.i.comfortlifecompanion.model.session.SessionManager;
import pro.surveillance.i.comfortlifecompanion.utils.Logger;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Test
    public void bothLaunchersShowTheFormWithoutDebugControlsAndRejectAnEmptyField() {
        AndroidHost host = new AndroidHost();
        // The array is a raw Class[], so assigning its elements to Class<? extends LoginActivity>
        // is an unchecked conversion. Both passes share one AndroidHost.
        for (Class<? extends LoginActivity> launcher : new Class[]{LoginActivity.class, TvLoginActivity.class}) {
            LoginActivity activity = Robolectric.buildActivity(launcher).setup().get();
            host.run(1000);

            for (int id : new int[]{R.id.login_edit_text, R.id.password_edit_text, R.id.region_spinner, R.id.login_button}) {
                assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
            }
            for (int id : new int[]{R.id.logout_button, R.id.veil_layout, R.id.debug_text_view, R.id.notification_button, R.id.clear_log_button}) {
                assertEquals(View.GONE, activity.findViewById(id).getVisibility());
            }
            Spinner regions = activity.findViewById(R.id.region_spinner);
            assertEquals(SessionManager.AVAILABLE_REGION_LIST.size(), regions.getCount());
            assertEquals("eu", regions.getSelectedItem());
            // The launcher's simple name is the assertion message, so a failure says which of the
            // two activities left the region unset.
            assertEquals(launcher.getSimpleName(), "eu", SessionManager.getInstance().getRegion());

            // A false return means the test notification is refused on this screen outside DEBUG.
            assertFalse("a test notification needs DEBUG", activity.displayTestNotification());
            // A debug log line is written, and the debug text view must stay empty, so this screen
            // does not echo Logger output.
            Logger.logDebug("not for this screen");
            assertEquals("", ((TextView) activity.findViewById(R.id.debug_text_view)).getText().toString());

            ((EditText) activity.findViewById(R.id.login_edit_text)).setText("alice");
            activity.findViewById(R.id.login_button).performClick();
            host.run(200);
            assertEquals("no request locks the form", View.GONE, activity.findViewById(R.id.veil_layout).getVisibility());
            assertTrue(activity.findViewById(R.id.login_button).isEnabled());
            assertNull(SessionManager.getInstance().getSession());
        }
    }
}
