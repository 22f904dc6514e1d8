/*
 * Opens screens from the More tab the way a user reaches them. FragMore is placed in a bare
 * AppCompatActivity and its list entry with a given label is clicked. The started intent then
 * launches ActAbout or ActMessages so their content can be checked.
 */
package com.elvetec.happywe.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvetec.happywe.TestSupport;
import com.elvetec.happywe.activities.ActAbout;
import com.elvetec.happywe.activities.ActMessages;
import com.elvetec.happywe.fragments.FragMore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nl.talvarix.happywe.R;

@RunWith(RobolectricTestRunner.class)
public class MoreTabScreensTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    /** Taps the More tab's entry with this label and returns the screen it starts. */
    private static Intent openFromMore(int label) {
        // Any AppCompatActivity can host the fragment; the test needs only its record of started
        // activities.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragMore more = new FragMore();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, more).commitNow();
        ListView list = more.requireView().findViewById(android.R.id.list);
        // Entries are matched by their label text from the string resource; a label with no entry
        // ends in the AssertionError below.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (host.getString(label).equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, 0);
                return shadowOf(host).getNextStartedActivity();
            }
        }
        throw new AssertionError("no entry " + host.getString(label));
    }

    @Test
    public void aboutShowsItsTextWithLinks() {
        Intent intent = openFromMore(R.string.action_about);
        ActAbout about = Robolectric.buildActivity(ActAbout.class, intent).setup().get();
        TextView text = about.findViewById(R.id.main_text);
        assertTrue(text.getText().toString().contains("HappyWe"));
        // The text must hold at least one URLSpan, so its links are clickable spans rather than
        // plain text.
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertTrue(links.length > 0);
        about.findViewById(R.id.button_close).performClick();
        // The close button finishes the screen.
        assertTrue(about.isFinishing());
    }

    @Test
    public void messagesFromTheMoreTabShowTheFixedList() {
        Intent intent = openFromMore(R.string.action_messages);
        ActMessages messages = Robolectric.buildActivity(ActMessages.class, intent).setup().get();
        ListView list = messages.getListView();
        // The messages screen shows three fixed rows, with no login made in this test.
        assertEquals(3, list.getAdapter().getCount());
        android.view.View daan = list.getAdapter().getView(1, null, list);
        assertEquals("Daan heeft een update gedaan!", ((TextView) daan.findViewById(R.id.row_message_main)).getText().toString());
        // A row without sub text hides that view entirely, GONE rather than empty.
        assertEquals(android.view.View.GONE, daan.findViewById(R.id.row_message_sub).getVisibility());
        android.view.View server = list.getAdapter().getView(2, null, list);
        assertEquals("Klik hier om te updaten naar versie 1.2.1",
                ((TextView) server.findViewById(R.id.row_message_sub)).getText().toString());
    }
}
