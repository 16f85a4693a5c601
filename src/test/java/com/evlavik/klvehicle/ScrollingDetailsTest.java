/*
 * Robolectric tests of ScrollingDetails, each of which starts the activity through lookUp against
 * the local RegistrationServer and then checks one visible result: the details text, the node
 * saved to the database, the toast and finish on failed lookups, the share intent, the native ad
 * views or the action bar. The server URL reaches the activity only through the registration.url
 * system property, so pointAtStandIn must run before any lookup.
 */
package com.evlavik.klvehicle;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import registration.RegistrationServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrollingDetailsTest {
    /**
     * Lookup URL of the server; the server is only started while this is still null, so later
     * tests reuse it.
     */
    private static String url;

    @Before
    public void pointAtStandIn() throws IOException {
        if (url == null) {
            url = RegistrationServer.start();
        }
        // Set before every test, because errorAnswersCloseTheActivity points the property at an
        // unreachable port and tests after it would otherwise inherit that.
        System.setProperty("registration.url", url);
    }

    /** Starts the activity as the host does, with the four extras, and waits until the lookup ends. */
    static ScrollingDetails lookUp(String cookie, String captcha, String number, String token) throws InterruptedException {
        // The activity reads exactly these four extra keys.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScrollingDetails.class)
                .putExtra("cookie", cookie).putExtra("captcha", captcha)
                .putExtra("vehicle_num", number).putExtra("r_token", token);
        // setup() drives the activity through create, start and resume, so the lookup is already
        // under way when this returns.
        ScrollingDetails activity = Robolectric.buildActivity(ScrollingDetails.class, intent).setup().get();
        // Polls until the progress dialog closes or 20 seconds pass; on timeout it returns anyway
        // and the caller's assertions fail.
        for (long end = System.currentTimeMillis() + 20000;
             activity.mProgressDialog.isShowing() && System.currentTimeMillis() < end; ) {
            // Runs callbacks posted to the main looper, such as the ad load and the lookup result,
            // which would otherwise never run under Robolectric.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    private static ScrollingDetails lookUpKnown() throws InterruptedException {
        // The lookup that the success, share, ad and toolbar tests all start from.
        return lookUp("PHPSESSID=s1a2b3", "X7K2P", "KL01AB1234", "tok100");
    }

    @Test
    public void knownVehicleIsShownAndSaved() throws InterruptedException {
        ScrollingDetails activity = lookUpKnown();
        String shown = activity.tv.getText().toString();
        // Only containment is checked, so neither the order nor the labels of the shown fields are
        // tested.
        for (String field : new String[] {"KL01AB1234", "ANIL KUMAR", "RTO TVM", "MARUTI SUZUKI", "SWIFT VXI", "1197"}) {
            assertTrue(field + " in " + shown, shown.contains(field));
        }
        assertFalse(activity.mProgressDialog.isShowing());
        assertFalse(activity.isFinishing());

        // updateChildren logs each save under this tag as "path = node", so the first entry is the
        // vehicle's node under data/.
        String saved = ShadowLog.getLogsForTag("FirebaseDatabase").get(0).msg;
        assertTrue(saved, saved.startsWith("data/KL01AB1234 = "));
        for (String field : new String[] {"KL01AB1234=KL01AB1234", "owner_name=ANIL KUMAR",
                "owner_with_effectFrom=12/03/2015", "tax_TaxPaidOffice=RTO TVM", "othr_makerName=MARUTI SUZUKI"}) {
            assertTrue(field + " in " + saved, saved.contains(field));
        }
    }

    @Test
    public void errorAnswersCloseTheActivity() throws InterruptedException {
        // A wrong captcha with a valid cookie and token must give this toast and close the
        // activity.
        ScrollingDetails activity = lookUp("PHPSESSID=s1a2b3", "WRONG", "KL01AB1234", "tok100");
        assertEquals("Invalid Captcha", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // A valid session with an unknown number must give a different toast.
        activity = lookUp("PHPSESSID=z9y8x7", "M4Q8R", "KL99ZZ0000", "tok200");
        assertEquals("Invalid Register Number", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // Port 1 on loopback is used so the request cannot reach the server; only the finish is
        // asserted.
        System.setProperty("registration.url", "http://127.0.0.1:1" + RegistrationServer.PATH);
        assertTrue(lookUpKnown().isFinishing());
    }

    @Test
    public void fabSharesShownTextWithFooter() throws InterruptedException {
        ScrollingDetails activity = lookUpKnown();
        activity.findViewById(R.id.fab).performClick();

        // The started activity is a chooser, so the send intent itself is carried inside it as
        // EXTRA_INTENT.
        Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The footer is appended directly after the shown text, with no separator added between
        // them.
        assertEquals(activity.tv.getText() + "Shared Using KL Vehicle Details\nDownload it from \n"
                + "https://play.google.com/store/apps/details?id=com.evlavik.klvehicle", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void nativeAdIsShown() throws InterruptedException {
        ScrollingDetails activity = lookUpKnown();
        LinearLayout container = activity.findViewById(R.id.native_ad_container);
        // Exactly one child is expected: the inflated ad layout.
        assertEquals(1, container.getChildCount());
        assertEquals("Sample ad", ((TextView) activity.findViewById(R.id.native_ad_title)).getText().toString());
        assertEquals("Learn More", ((TextView) activity.findViewById(R.id.native_ad_call_to_action)).getText().toString());
        LinearLayout adChoices = activity.findViewById(R.id.ad_choices_container);
        // The AdChoicesView must be the first child of its container.
        assertTrue(adChoices.getChildAt(0) instanceof AdChoicesView);
    }

    @Test
    public void toolbarIsTheTitledActionBar() throws InterruptedException {
        ScrollingDetails activity = lookUpKnown();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("Vehicle Details", bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // The title set on the activity must show up in the support action bar, which proves the
        // toolbar is that bar.
        activity.setTitle("KL01AB1234");
        assertEquals("KL01AB1234", bar.getTitle());
    }
}
