/*
 * Builds a coloured banner with an icon and one scrolling line of text, styled by one of four type
 * constants. showAsAFloatingWindow creates the view and applies customize. It then sizes the
 * banner from the screen metrics and hands it to FloatingWindowManager at the bottom-right corner.
 * A tap removes the banner, and a non-negative duration also schedules its removal on a Handler.
 */
package pro.surveillance.i.comfortlifecompanion.view.notification;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import pro.surveillance.i.comfortlifecompanion.R;
import pro.surveillance.i.comfortlifecompanion.application.CLApplication;
import pro.surveillance.i.comfortlifecompanion.utils.Logger;
import pro.surveillance.i.comfortlifecompanion.view.floatingwindow.FloatingWindowManager;
import pro.surveillance.i.comfortlifecompanion.view.image.SquareImageView;
import pro.surveillance.i.comfortlifecompanion.view.screen.Screen;

public class NotificationView extends RelativeLayout {
    public static final String TAG = "NotificationView";

    /**
     * Type values read by customize; any other value is styled like TYPE_INFO.
     */
    public static final int TYPE_INFO = 0;
    public static final int TYPE_SUCCESS = 1;
    public static final int TYPE_WARNING = 2;
    public static final int TYPE_ALERT = 3;

    private SquareImageView notificationImageView = null;
    private TextView descriptionTextView = null;

    public NotificationView(Context context) {
        super(context);
        initialize();
    }

    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public NotificationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public NotificationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    /**
     * Every constructor ends here, so both child views exist once construction finishes, which
     * customize relies on.
     */
    private void initialize() {
        customizeBackground(TYPE_INFO);

        // Example: a screen width of 400 and density 2.5 give 400 * 2.5 * 0.02 = 20 px.
        int margin = (int)(Screen.getScreenWidth() * Screen.getScreenDensity() * 0.02);

        LinearLayout top_main_lt = new LinearLayout(CLApplication.getInstance().getApplicationContext());
        LayoutParams top_main_lt_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(top_main_lt, top_main_lt_params);
        top_main_lt.setOrientation(LinearLayout.VERTICAL);
        // With a weight sum of 100, the spacer takes the top 20 and the content row the next 60.
        // No child claims the last 20, which stays empty below the row.
        top_main_lt.setWeightSum(100);

        View top_margin_view = new View(CLApplication.getInstance().getApplicationContext());
        LinearLayout.LayoutParams top_margin_view_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        top_margin_view_params.weight = 20;
        top_main_lt.addView(top_margin_view, top_margin_view_params);

        LinearLayout main_lt = new LinearLayout(CLApplication.getInstance().getApplicationContext());
        LinearLayout.LayoutParams main_lt_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0);
        main_lt_params.weight = 60;
        top_main_lt.addView(main_lt, main_lt_params);
        main_lt.setOrientation(LinearLayout.HORIZONTAL);
        main_lt.setWeightSum(100);

        notificationImageView = new SquareImageView(CLApplication.getInstance().getApplicationContext());
        // The image has margins on both sides while the text has only a right one, because the
        // image's right margin already spaces the text from it.
        LinearLayout.LayoutParams notificationImageParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        notificationImageParams.leftMargin = margin;
        notificationImageParams.rightMargin = margin;
        main_lt.addView(notificationImageView, notificationImageParams);
        customizeImageView(TYPE_INFO);

        descriptionTextView = new TextView(CLApplication.getInstance().getApplicationContext());
        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        descriptionParams.rightMargin = margin;
        // Centres the icon and text within the row's height.
        main_lt.setGravity(Gravity.CENTER);
        main_lt.addView(descriptionTextView, descriptionParams);
        descriptionTextView.setTextColor(Color.WHITE);
        descriptionTextView.setSingleLine(true);
        descriptionTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A repeat limit of -1 makes the marquee scroll without end. setSelected(true) is what
        // starts it, as a marquee only runs on a selected or focused view.
        descriptionTextView.setMarqueeRepeatLimit(-1);
        descriptionTextView.setSelected(true);
        descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        // Uniform auto-sizing scales the text to fit the view's bounds within the library's
        // default size range.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(descriptionTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        descriptionTextView.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Values other than the three named types fall through to the info background.
     */
    private void customizeBackground(int type) {
        if (type == TYPE_SUCCESS) {
            setBackground(getContext().getDrawable(R.drawable.notification_background_success));
        } else if (type == TYPE_ALERT) {
            setBackground(getContext().getDrawable(R.drawable.notification_background_alert));
        } else if (type == TYPE_WARNING) {
            setBackground(getContext().getDrawable(R.drawable.notification_background_warning));
        } else {
            setBackground(getContext().getDrawable(R.drawable.notification_background_info));
        }
    }

    /**
     * TYPE_SUCCESS and the default case both show the info icon. The null check matters only if
     * this runs before initialize creates the image view.
     */
    private void customizeImageView(int type) {
        if (notificationImageView == null) {
            Log.e(TAG, "customizeImageView -- no image view available");
            return;
        }

        if (type == TYPE_SUCCESS) {
            notificationImageView.setImageResource(R.drawable.info);
        } else if (type == TYPE_ALERT) {
            notificationImageView.setImageResource(R.drawable.alert);
        } else if (type == TYPE_WARNING) {
            notificationImageView.setImageResource(R.drawable.warning);
        } else {
            notificationImageView.setImageResource(R.drawable.info);
        }
    }

    /**
     * Restyles background, icon and text together, so one view can change type without being
     * rebuilt.
     */
    public void customize(int type, String message) {
        customizeBackground(type);
        customizeImageView(type);

        descriptionTextView.setText(message);
    }

    /**
     * Returns false on a null uid or message, or when FloatingWindowManager refuses the window,
     * for example while a banner with that uid is still showing. A negative duration keeps the
     * banner until it is tapped.
     */
    public static boolean showAsAFloatingWindow(final String uid, int type, String message, int durationInMillis) {
        if (uid == null) {
            Log.e(TAG, "NotificationView -- showNotificationAsAFloatingWindow -- no uid set");
            return false;
        }
        if (message == null) {
            Log.e(TAG, "NotificationView -- showNotificationAsAFloatingWindow -- no description set");
            return false;
        }

        NotificationView notificationView = new NotificationView(CLApplication.getInstance().getApplicationContext());
        notificationView.customize(type, message);

        float screenWidth = Screen.getScreenWidth();
        float screenHeight = Screen.getScreenHeight();
        float density = Screen.getScreenDensity();
        Log.i(TAG, "screenWidth: " + screenWidth + " screenHeight:" + screenHeight + " density:" + density);
        Logger.logDebug("screenWidth: " + screenWidth + " screenHeight:" + screenHeight + " density:" + density);

        // Example: width 360 and density 3 give 540 px, above the 500 floor; width 300 and density
        // 1.5 give 450, so 500 is used. The height gets a 100 px floor the same way.
        int width = Math.max(((int)(screenWidth * density * 0.5)), 500);
        int height = Math.max(((int)(screenHeight * density * 0.1)), 100);
        // Bottom-right gravity makes the drag code in FloatingWindowManager measure x and y from
        // the right and bottom edges.
        int gravity = Gravity.BOTTOM | Gravity.RIGHT;

        if (!FloatingWindowManager.getInstance().addFloatingWindow(uid, notificationView, gravity, width, height, new FloatingWindowManager.FloatingWindowListener() {
            @Override
            public void onTap() {
                // Removal goes by uid, so a tap clears whatever is registered under it, which is
                // this banner while it is showing.
                FloatingWindowManager.getInstance().clearFloatingWindow(uid);
            }
        })) {
            return false;
        }

        // A duration of 0 still goes through postDelayed, so removal happens on a later turn of
        // the Looper, not inside this call.
        if (durationInMillis >= 0) {
            // new Handler() binds to the calling thread's Looper, so this method must run on a
            // thread that has one, usually the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the banner was already tapped away, this clears nothing, not even a newer
                    // banner shown under the same uid.
                    if (FloatingWindowManager.getInstance().getFloatingWindow(uid) == notificationView) {
                        FloatingWindowManager.getInstance().clearFloatingWindow(uid);
                    }
                }
            }, durationInMillis);
        }

        return true;
    }
}
