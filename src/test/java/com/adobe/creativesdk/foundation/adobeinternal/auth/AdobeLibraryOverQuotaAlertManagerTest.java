/*
 * Drives the library over-quota alert against a plain Robolectric activity, where the alert is
 * added as the single child of the activity's content view. setUp registers a state listener on
 * the shared helper. That listener and the manager's user-action listener both write into one
 * events list, so tests can check the order of display, tap and dismissal callbacks. tearDown
 * closes any alert still showing and unregisters the listener, because the helper and its
 * one-alert-at-a-time rule are shared across tests. Main-looper idles after presenting and after
 * closing let posted view changes run before the content view is checked.
 */
package com.adobe.creativesdk.foundation.adobeinternal.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;
import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.auth.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

@RunWith(AndroidJUnit4.class)
public class AdobeLibraryOverQuotaAlertManagerTest {
    /**
     * Shared log of state callbacks (displayed, dismissed) and user taps (upgrade, close), in the
     * order they occur.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private ViewGroup content;
    private AdobeLibraryOverQuotaAlertManager.AdobeLibraryOverQuotaAlertViewStateChangeListener stateListener;

    @Before
    public void setUp() {
        AdobeCSDKFoundation.initializeCSDKFoundation(ApplicationProvider.getApplicationContext());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        stateListener = new AdobeLibraryOverQuotaAlertManager.AdobeLibraryOverQuotaAlertViewStateChangeListener() {
            @Override
            public void onDisplayed() {
                events.add("displayed");
            }

            @Override
            public void onDismissed() {
                events.add("dismissed");
            }
        };
        AdobeLibraryOverQuotaHelper.getSharedInstance().addAlertViewStateChangeListener(stateListener);
    }

    @After
    public void tearDown() {
        // An alert left showing would keep the next test's alert from showing.
        if (content.getChildCount() > 0) {
            button((ViewGroup) content.getChildAt(0), "Close").performClick();
        }
        AdobeLibraryOverQuotaHelper.getSharedInstance().removeAlertViewStateChangeListener(stateListener);
    }

    /**
     * Builds a manager with the given upgrade flag; the first test passes true and finds the
     * upgrade button visible. Its action listener logs upgrade and close taps into events.
     */
    private AdobeLibraryOverQuotaAlertManager manager(boolean upgrade) {
        return new AdobeLibraryOverQuotaAlertManager.Builder(content, activity, upgrade,
                new AdobeLibraryOverQuotaAlertManager.AdobeLibraryOverQuotaAlertUserActionListener() {
                    @Override
                    public void onUpgradeButtonClicked() {
                        events.add("upgrade");
                    }

                    @Override
                    public void onCloseButtonClicked() {
                        events.add("close");
                    }
                }).build();
    }

    /**
     * Asserts that exactly one alert is attached, then returns it.
     */
    private ViewGroup toast() {
        assertEquals(1, content.getChildCount());
        return (ViewGroup) content.getChildAt(0);
    }

    /**
     * Scans only the alert's direct children and matches a button by either its label or its
     * content description, so one lookup serves both the close and upgrade buttons.
     */
    private Button button(ViewGroup toast, String text) {
        for (int i = 0; i < toast.getChildCount(); i++) {
            View v = toast.getChildAt(i);
            if (v instanceof Button && (text.equals(((Button) v).getText().toString()) || text.equals(v.getContentDescription()))) {
                return (Button) v;
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void sharedLibraryAlertShowsItsMessageAndTheUpgradeTapReachesTheCaller() {
        manager(true).presentAlertForSharedLibrary();
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup toast = toast();
        assertEquals(activity.getString(R.string.quota_exceeded_message_for_shared_library), ((TextView) toast.getChildAt(0)).getText().toString());
        Button upgrade = button(toast, activity.getString(R.string.upgrade_button));
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        upgrade.performClick();
        button(toast, "Close").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The displayed callback comes before the taps, and dismissed is reported before the close
        // listener runs.
        assertEquals(List.of("displayed", "upgrade", "dismissed", "close"), events);
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void onlyOneAlertShowsAtATimeUntilItIsClosed() {
        AdobeLibraryOverQuotaAlertManager manager = manager(false);
        manager.presentAlertForUserOwnedLibrary();
        // A second present while the first alert is still up adds nothing; toast() below asserts a
        // single child.
        manager.presentAlertForUserOwnedLibrary();
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup toast = toast();
        assertEquals(activity.getString(R.string.quota_exceeded_message_for_owned_library), ((TextView) toast.getChildAt(0)).getText().toString());
        button(toast, "Close").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, content.getChildCount());

        // Presenting again after the close succeeds, so closing frees the slot for the next alert.
        manager.presentAlertForUserOwnedLibrary();
        shadowOf(Looper.getMainLooper()).idle();
        toast();
        assertTrue(events.containsAll(List.of("displayed", "close", "dismissed")));
    }
}
