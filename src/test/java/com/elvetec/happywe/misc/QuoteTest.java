/*
 * Checks that the quotes tab in ActMain pages in more quotes on scrolling, and that an opened
 * quote can be shared as a real PNG file. The first two pages are fetched over HTTP with the
 * user's token and used as the expected order. The list is then scrolled to its end to trigger the
 * second page, and back to the top to compare the first row's text and colour. Clicking that row's
 * card opens ActQuote. Its share menu item must start a chooser wrapping a SEND intent whose
 * content URI can be opened and begins with the PNG signature.
 */
package com.elvetec.happywe.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.elvetec.happywe.TestSupport;
import com.elvetec.happywe.activities.ActMain;
import com.elvetec.happywe.activities.ActQuote;
import com.elvetec.happywe.backend.models.ApiLoginResponse;
import com.elvetec.happywe.fragments.FragQuotes;
import com.elvetec.happywe.models.ApiQuote;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import nl.talvarix.happywe.R;

@RunWith(RobolectricTestRunner.class)
public class QuoteTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    @Test
    public void quotesTabPagesOnScrollAndAnOpenedQuoteIsSharedAsPng() throws Exception {
        ApiLoginResponse me = TestSupport.loggedIn(RuntimeEnvironment.getApplication(), "Quinty");
        ApiQuote[] page1 = new Gson().fromJson(TestSupport.http("GET", "timeline/quotes?page=1", me.token), ApiQuote[].class);
        ApiQuote[] page2 = new Gson().fromJson(TestSupport.http("GET", "timeline/quotes?page=2", me.token), ApiQuote[].class);
        // If page 2 were empty, loading the next page could not be observed, so the test requires
        // data there.
        assertTrue(page2.length > 0);

        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        main.findViewById(R.id.action_quotes).performClick();
        ListView list = quotesList(main);
        // Uses >= because the second page may already be loaded by the time the wait ends.
        TestSupport.waitFor("quotes", () -> list.getAdapter().getCount() >= page1.length && list.getChildCount() > 0);
        // Selecting the last row scrolls the list to its end, which is what makes the tab ask for
        // the next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        // An exact total shows the second page was appended once, neither missing nor duplicated.
        TestSupport.waitFor("the next page", () -> list.getAdapter().getCount() == page1.length + page2.length);
        for (int i = 0; i < page1.length + page2.length; i++) {
            // Maps a flat index onto the two pages: with 20 quotes on page 1, i = 23 expects
            // page2[3].
            ApiQuote expected = i < page1.length ? page1[i] : page2[i - page1.length];
            assertEquals(expected.id, ((ApiQuote) list.getAdapter().getItem(i)).id);
        }
        list.setSelection(0);
        // Scrolls back so that getChildAt(0) is the first quote again, not whichever row is on top
        // after paging.
        TestSupport.waitFor("top row", () -> list.getFirstVisiblePosition() == 0 && list.getChildCount() > 0);
        View first = list.getChildAt(0);
        // The quote is shown wrapped in curly quotation marks, and the source below is prefixed
        // with an em dash.
        String text = "“" + page1[0].getQuote().message + "”";
        assertEquals(text, textOf(first, R.id.text_quote));
        assertEquals("— " + page1[0].getQuote().source, textOf(first, R.id.text_source));
        // The card colour must match the quote's color string as parsed by Color.parseColor.
        assertEquals(Color.parseColor(page1[0].item.color), ((CardView) first.findViewById(R.id.card)).getCardBackgroundColor().getDefaultColor());

        first.findViewById(R.id.card).performClick();
        ActQuote quote = Robolectric.buildActivity(ActQuote.class, Screens.started(main, ActQuote.class)).setup().get();
        View card = quote.findViewById(R.id.card);
        // Waits for layout so the card has a real size before sharing it as an image.
        TestSupport.waitFor("card laid out", () -> card.getWidth() > 0);
        assertEquals(text, textOf(quote.getWindow().getDecorView(), R.id.text_quote));
        // In the opened quote the arrow is hidden and the logo is shown.
        assertEquals(View.GONE, quote.findViewById(R.id.arrow).getVisibility());
        assertEquals(View.VISIBLE, quote.findViewById(R.id.logo).getVisibility());

        shadowOf(quote).clickMenuItem(R.id.action_share);
        Intent chooser = Screens.started(quote, "chooser", i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
        // The chooser carries the real SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // Without the read grant, the app picked in the chooser could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The URI must come from the app's FileProvider authority, so the file is served as
        // content rather than as a file path.
        assertEquals("nl.talvarix.happywe.fileprovider", stream.getAuthority());
        ContentResolver resolver = quote.getContentResolver();
        assertEquals("image/png", resolver.getType(stream));
        // Reading the first 8 bytes and comparing them with the PNG signature proves the stream
        // holds a PNG file, not just one labelled image/png.
        try (InputStream in = resolver.openInputStream(stream)) {
            byte[] head = new byte[8];
            assertEquals(8, in.read(head));
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, head);
        }
    }

    private static ListView quotesList(ActMain main) {
        // A one-slot array lets the lambda store its find, since lambdas can only capture
        // effectively final locals.
        Fragment[] tab = new Fragment[1];
        TestSupport.waitFor("quotes tab", () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // Only a FragQuotes with a created view that is resumed counts. If several match,
                // the last one found wins.
                if (f instanceof FragQuotes && f.getView() != null && f.isResumed()) tab[0] = f;
            }
            return tab[0] != null;
        });
        return tab[0].getView().findViewById(android.R.id.list);
    }

    private static String textOf(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
