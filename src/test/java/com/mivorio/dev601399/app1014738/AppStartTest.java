/*
 * Checks what the application does on start under Robolectric. It must register itself as the
 * static context, begin a session and show the consent dialog, whose positive answer turns on
 * personalized ads. Its activity counting must also report foreground entry and exit to a static
 * listener.
 */
package com.mivorio.dev601399.app1014738;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The application Android creates from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @After
    public void tearDown()
    {
        // The listener is static, so it is cleared after each test to keep it from hearing later
        // ones.
        MivorioApplication.foregroundListener = null;
    }

    @Test
    public void startBeginsASessionAndTheConsentAnswerReachesPersonalizedAds()
    {
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MivorioApplication.getContext());
        // Robolectric gives each test a fresh application and fresh preferences, so the start ran
        // startSession once, taking the id from 0 to 1.
        assertEquals(1, SessionManager.getSessionId(app));
        assertTrue(app.consentForm.dialog.isShowing());

        ((AlertDialog) app.consentForm.dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pending work is run before the flag is checked, since the answer does not take effect
        // within the click itself.
        Host.idle();
        assertTrue(app.personalizedAds);
    }

    @Test
    public void theForegroundListenerHearsTheAppEnterAndLeave()
    {
        final List<Boolean> heard = new ArrayList<Boolean>();
        MivorioApplication.foregroundListener = heard::add;
        ActivityController<Website766633> screen = Robolectric.buildActivity(Website766633.class).setup();
        screen.pause().stop();
        // Starting the screen reports true and stopping it reports false, leaving no started
        // activity counted.
        assertEquals("[true, false]", heard.toString());
        assertFalse(((MivorioApplication) RuntimeEnvironment.getApplication()).startedActivities != 0);
    }
}
