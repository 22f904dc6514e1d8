/*
 * Checks the PosiTips screen in two modes against the tips the server returns for
 * timeline/trainer, fetched over HTTP with the logged-in token and parsed with Gson. Opened
 * plainly, the screen must list every tip. Opened with the intent that ActMain starts when given a
 * "tip" extra, it must show only that tip. assertRow ties each row's five text views to the
 * matching fields of a tip.
 */
package com.elvetec.happywe.misc;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvetec.happywe.TestSupport;
import com.elvetec.happywe.activities.ActMain;
import com.elvetec.happywe.activities.ActPosiTips;
import com.elvetec.happywe.backend.models.ApiLoginResponse;
import com.elvetec.happywe.backend.models.ApiPosiTip;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.talvarix.happywe.R;

@RunWith(RobolectricTestRunner.class)
public class PosiTipsTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    @Test
    public void posiTipsListTheTrainingTipsAndATipExtraShowsThatTipAlone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ApiLoginResponse me = TestSupport.loggedIn(context, "Teun");
        ApiPosiTip[] tips = new Gson().fromJson(TestSupport.http("GET", "timeline/trainer", me.token), ApiPosiTip[].class);

        ActPosiTips all = Robolectric.buildActivity(ActPosiTips.class).setup().get();
        ListView list = all.findViewById(android.R.id.list);
        // Rows appear only after the list loads, so both conditions are awaited: the adapter holds
        // every tip, and at least one row has been laid out for getChildAt to return.
        TestSupport.waitFor("tips", () -> list.getAdapter().getCount() == tips.length && list.getChildCount() > 0);
        assertEquals("PosiTips", all.getSupportActionBar().getTitle().toString());
        // getChildAt indexes laid-out rows, so child 0 is tips[0] only while the list sits at the
        // top, as it does right after loading.
        assertRow(list.getChildAt(0), tips[0]);
        // With tips present, the empty placeholder must stay hidden.
        assertEquals(View.GONE, all.findViewById(R.id.empty_view).getVisibility());

        // Needs at least three tips on the server, since tips[2] is sent as the extra.
        ActMain main = Robolectric.buildActivity(ActMain.class, new Intent(context, ActMain.class).putExtra("tip", tips[2])).setup().get();
        // The screen is built from the intent ActMain actually started, so it gets exactly what
        // ActMain passed on.
        ActPosiTips one = Robolectric.buildActivity(ActPosiTips.class, Screens.started(main, ActPosiTips.class)).setup().get();
        ListView single = one.findViewById(android.R.id.list);
        TestSupport.waitFor("tip", () -> single.getChildCount() == 1);
        assertEquals(1, single.getAdapter().getCount());
        // In single-tip mode the title is singular, while the full list is titled "PosiTips".
        assertEquals("PosiTip", one.getSupportActionBar().getTitle().toString());
        assertRow(single.getChildAt(0), tips[2]);
    }

    private static void assertRow(View row, ApiPosiTip tip) {
        // The number reads as the tip id out of 30, so id 3 must show "3/30".
        assertEquals(tip.id + "/30", text(row, R.id.number));
        assertEquals(tip.item.en.theme, text(row, R.id.theme));
        assertEquals(tip.item.en.imprint, text(row, R.id.imprint));
        assertEquals(tip.item.en.tip, text(row, R.id.tip));
        assertEquals(tip.item.en.cta, text(row, R.id.cta));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
