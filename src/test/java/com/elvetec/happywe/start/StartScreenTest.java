/*
 * Checks, under Robolectric, that launching the login/register activity shows two visible buttons
 * labelled "Log in" and "Register". The backend setup runs before each test.
 */
package com.elvetec.happywe.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.elvetec.happywe.TestSupport;
import com.elvetec.happywe.activities.ActLoginRegister;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nl.talvarix.happywe.R;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    @Test
    public void launcherShowsTheHomePageWithItsTwoButtons() {
        ActLoginRegister activity = Robolectric.buildActivity(ActLoginRegister.class).setup().get();
        // The page may not be inflated right after setup, so the test waits until the login button
        // exists before reading either button.
        TestSupport.waitFor("home page", () -> activity.findViewById(R.id.buttonInloggen) != null);

        Button login = activity.findViewById(R.id.buttonInloggen);
        Button register = activity.findViewById(R.id.buttonRegistreren);
        assertTrue(login.isShown() && register.isShown());
        assertEquals("Log in", login.getText().toString());
        assertEquals("Register", register.getText().toString());
    }
}
