package com.evlavik.klvehicle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import registration.RegistrationServer;

/**
 * The start command: runs ScrollingDetails as a phone would, with the four extras from -D properties,
 * against the registration-service stand-in, and prints what the screen shows and what was saved.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        System.setProperty("registration.url", RegistrationServer.start());
        ScrollingDetails activity = ScrollingDetailsTest.lookUp(System.getProperty("cookie"),
                System.getProperty("captcha"), System.getProperty("vehicle_num"), System.getProperty("r_token"));
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Shown:\n" + activity.tv.getText());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Finished: " + activity.isFinishing());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseDatabase")) {
            System.out.println("Saved: " + item.msg);
        }
    }
}
