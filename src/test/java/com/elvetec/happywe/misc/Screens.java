package com.elvetec.happywe.misc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;

import com.elvetec.happywe.TestSupport;
import com.elvetec.happywe.activities.ActMain;

import org.robolectric.Robolectric;

import java.util.function.Predicate;

/** Starts screens the way the app does; ActMain may start other screens first (join popup, highlights). */
final class Screens {
    private Screens() {}

    /** The next screen of this class that the activity started, skipping the others it started. */
    static Intent started(Activity from, Class<? extends Activity> target) {
        return started(from, target.getSimpleName(),
                i -> i.getComponent() != null && i.getComponent().getClassName().equals(target.getName()));
    }

    static Intent started(Activity from, String what, Predicate<Intent> wanted) {
        Intent[] found = new Intent[1];
        TestSupport.waitFor(what + " started", () -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (wanted.test(i)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Opens ActMain and picks the item from its options menu in the action bar; returns the screen it opens. */
    static <T extends Activity> T fromMainMenu(int itemId, Class<T> target) {
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        Toolbar bar = main.findViewById(androidx.appcompat.R.id.action_bar);
        TestSupport.waitFor("main menu", () -> bar.getMenu().findItem(itemId) != null);
        assertTrue(bar.getMenu().performIdentifierAction(itemId, 0));
        return Robolectric.buildActivity(target, started(main, target)).setup().get();
    }
}
