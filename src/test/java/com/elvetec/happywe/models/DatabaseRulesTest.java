/*
 * Tests, through the DAOs on the real Room database, the rules the app's stored data relies on.
 * Invite sync must mirror the server list and the queries must pick out open and incoming invites.
 * Groups and reactions must be stored once per key, and groups must come back in sortOrder. An
 * update's liked flag must keep true, false and unknown apart. The current user id is set before
 * each test, and the tables are cleared around it because the database instance is shared.
 */
package com.elvetec.happywe.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.elvetec.happywe.AppPreferences;
import com.elvetec.happywe.backend.models.ApiGroup;
import com.elvetec.happywe.backend.models.ApiInviteList;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules the stored data rests on, through the DAOs on the real database. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseRulesTest {
    private final Gson gson = new Gson();
    private Context context;
    private AppDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // User id 1 matches fromUser 1 of invite 2, which is why that invite counts as outgoing
        // below.
        new AppPreferences(context).userId().put(1);
        db = AppDatabase.getInstance(context);
        // getInstance returns a shared database, so leftovers from another test are removed first.
        db.clearAllTables();
    }

    @After
    public void tearDown() {
        db.clearAllTables();
    }

    private int count(String table) {
        try (Cursor c = db.getOpenHelper().getReadableDatabase().query("SELECT COUNT(*) FROM " + table)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static List<Integer> ids(List<Invite> invites) {
        List<Integer> ids = new ArrayList<>();
        for (Invite invite : invites) ids.add(invite.inviteId);
        return ids;
    }

    @Test
    public void inviteSyncInsertsUpdatesAndDeletesAndTheQueriesPickOpenAndIncoming() {
        // Gson reads the unquoted keys and single-quoted strings here. Invite 3 has a status the
        // open queries must leave out.
        Invite.saveList(gson.fromJson("{invites:["
                + "{id:1,status:1,fromUser:{id:2,firstName:'Bo'}},"
                + "{id:2,status:1,fromUser:{id:1},toName:'Cy'},"
                + "{id:3,status:3,fromUser:{id:4,firstName:'Di'}}]}", ApiInviteList.class));
        InviteDao dao = db.inviteDao();
        // getAll returns invites with the highest id first.
        assertEquals(List.of(3, 2, 1), ids(dao.getAll()));
        assertEquals(List.of(2, 1), ids(dao.getOpenInvites()));
        // Invite 2 is open but sent by the user, so only invite 1 is incoming.
        assertEquals(List.of(1), ids(dao.getIncomingOpenInvites()));
        assertEquals(Invite.InvitationDirection.OUTGOING, dao.getAll().get(1).getDirection());
        // For an outgoing invite the name comes from toName, as there is no other user's first
        // name.
        assertEquals("Cy", dao.getAll().get(1).getName());

        // The second sync drops invites 2 and 3, changes the status of 1 and adds 5. Stored data
        // must follow the new list exactly.
        Invite.saveList(gson.fromJson("{invites:["
                + "{id:1,status:2,fromUser:{id:2,firstName:'Bo'}},"
                + "{id:5,status:1,fromUser:{id:6,firstName:'Ed'}}]}", ApiInviteList.class));
        assertEquals(List.of(5, 1), ids(dao.getAll()));
        // Invite 1 is no longer open after its status change, so only 5 is left as incoming.
        assertEquals(List.of(5), ids(dao.getIncomingOpenInvites()));
    }

    @Test
    public void groupsAndReactionsAreStoredOncePerServerIdAndGroupsComeInSortOrder() {
        new Group(gson.fromJson("{id:10,name:'Familie',sortOrder:2}", ApiGroup.class)).save();
        new Group(gson.fromJson("{id:11,name:'Vrienden',sortOrder:1}", ApiGroup.class)).save();
        // Saving server id 10 again replaces the stored group instead of adding one, and sortOrder
        // 0 moves it first.
        new Group(gson.fromJson("{id:10,name:'Family',sortOrder:0}", ApiGroup.class)).save();
        List<Group> groups = Group.getGroups(context);
        assertEquals(2, groups.size());
        assertEquals("Family", groups.get(0).name);
        assertEquals(11, groups.get(1).groupId);

        new Reaction(7, 3, "Bo", "Nice", 100).save();
        // The same key saved twice is stored once, with the later text.
        new Reaction(7, 3, "Bo", "Nice!", 100).save();
        assertEquals(1, count("reactions"));
        // A new object with the same values is enough to delete the stored row.
        new Reaction(7, 3, "Bo", "Nice!", 100).delete();
        assertEquals(0, count("reactions"));
    }

    @Test
    public void likedKeepsTrueFalseAndUnknown() {
        UpdateDao dao = db.updateDao();
        // All three states are stored so each one can be read back.
        Boolean[] values = {true, false, null};
        for (int i = 0; i < values.length; i++) {
            Update update = new Update();
            update.updateId = 100 + i;
            update.setLiked(values[i]);
            dao.insert(update);
        }
        assertTrue(dao.getUpdate(100).isLiked());
        assertFalse(dao.getUpdate(101).isLiked());
        // Unknown stays null in the stored field, while isLiked reports it as false.
        assertNull(dao.getUpdate(102).liked);
        assertFalse(dao.getUpdate(102).isLiked());
    }
}
