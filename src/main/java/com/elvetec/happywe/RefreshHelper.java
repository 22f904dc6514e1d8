/*
 * Syncs the locally stored groups, connections and invites with the backend, and sends profile
 * edits to it. refreshConnections fetches data through a Retrofit callback, saves the avatar URL
 * to preferences, and then applies the whole sync inside one database transaction; EventBus events
 * tell listeners when groups or connections change. updateUser sends a Volley form request on
 * MyApplication's shared queue, so it only works after that queue exists. refreshInvites saves the
 * fetched invite list and posts an event. When a fetch fails, the stored data is left unchanged.
 */
package com.elvetec.happywe;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.VolleyError;
import com.elvetec.happywe.activities.ActMain;
import com.elvetec.happywe.backend.ApiCall;
import com.elvetec.happywe.backend.Backend;
import com.elvetec.happywe.backend.GsonAuthRequest;
import com.elvetec.happywe.backend.GsonErrorListener;
import com.elvetec.happywe.backend.models.ApiConnection;
import com.elvetec.happywe.backend.models.ApiConnectionsResponse;
import com.elvetec.happywe.backend.models.ApiErrorResponse;
import com.elvetec.happywe.backend.models.ApiGroup;
import com.elvetec.happywe.backend.models.ApiInviteList;
import com.elvetec.happywe.backend.models.ApiOkResponse;
import com.elvetec.happywe.events.EventConnectionsRefreshed;
import com.elvetec.happywe.events.EventInvitesRefreshed;
import com.elvetec.happywe.events.EventRefreshGroups;
import com.elvetec.happywe.models.AppDatabase;
import com.elvetec.happywe.models.Connection;
import com.elvetec.happywe.models.Group;
import com.elvetec.happywe.models.Invite;
import com.elvetec.happywe.utils.PushMessage;
import com.elvetec.happywe.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.talvarix.happywe.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RefreshHelper {

    private static final String TAG = "RefreshHelper";


    public static void refreshConnections(final Context context) {
        Backend.getInstance(context).getConnections(new Callback<ApiConnectionsResponse>() {
            @Override
            public void success(final ApiConnectionsResponse apiConnections, Response response) {
                
                if(apiConnections.user != null){
                    if(apiConnections.user.hasAvatar()){
                        String fullUrl = apiConnections.user.getAvatar().getFullUrl();
                        if(fullUrl != null){
                            // Collapses a doubled path segment; for example
                            // ".../upload/upload/a.jpg" becomes ".../upload/a.jpg".
                            fullUrl = fullUrl.replace("/upload/upload/", "/upload/");
                            (new AppPreferences(context)).avatarFullUrl().put(fullUrl);
                        }
                    }
                }
                
                
                final AppDatabase db = AppDatabase.getInstance(context);
                
                // All DAO writes below run as one unit, so an exception partway through does not
                // leave a half-applied sync.
                db.runInTransaction(()-> {

                    // Snapshot taken before any writes. Each connection the server still reports
                    // is removed from this list further down, so whatever remains at the end is
                    // stale.
                    List<Connection> allOldConnections = db.connectionDao().getAll();    
                    List<Group> allOldGroups = db.groupDao().getAll();
                    boolean groupsChanged = false;
                    // If several groups are new, this holds only the last one inserted, and the
                    // notification names that group.
                    Group newGroup = null;

                    // The two id lists let the code check membership in both directions: server
                    // groups that are already stored, and stored groups the server no longer
                    // reports.
                    List<Integer> oldGroupIds = new ArrayList<Integer>();
                    List<Integer> newGroupIds = new ArrayList<Integer>();
                    for(Group group: allOldGroups){
                        oldGroupIds.add(group.groupId); 
                    }
                    for(ApiGroup apiGroup : apiConnections.groups){
                        newGroupIds.add(apiGroup.id);
                    }



                    for (ApiGroup apiGroup : apiConnections.groups) {
                        // A known group is updated in place. An unknown group is inserted and then
                        // read back, so the stored row is what gets used.
                        if (oldGroupIds.contains(apiGroup.id)) {
                            Group existingGroup = db.groupDao().getGroup(apiGroup.id);
                            existingGroup.update(apiGroup);
                            db.groupDao().update(existingGroup);
                        } else {
                            Group newGrp = new Group(apiGroup);
                            db.groupDao().insert(newGrp);
                            newGroup = db.groupDao().getGroup(apiGroup.id);
                            groupsChanged = true;
                        }
                    }

                    // A group missing from the response is deleted only if no stored connection
                    // still refers to it, looked up by the group's id field.
                    for(Group group : allOldGroups){
                        if(!newGroupIds.contains(group.groupId)){
                            if(db.connectionDao().getConnectionsByGroupId(group.id).size() == 0){
                                db.groupDao().delete(group);
                                // The flag also covers deletions.
                                groupsChanged = true;
                            }
                        }
                    }

                    // Second pass, run after every group row exists, so the group lookup also
                    // finds groups inserted in the first pass.
                    for (ApiGroup apiGroup : apiConnections.groups) {

                        Group group = db.groupDao().getGroup(apiGroup.id);

                        for (ApiConnection apiCon : apiGroup.connections) {
                            // A connection is matched by sender user id and group id, and
                            // Connection.getConnection builds the row to save from the API data
                            // and any existing row.
                            Connection existingConnection = db.connectionDao().getConnection(apiCon.fromUser.id, apiGroup.id);
                            Connection conToSave = Connection.getConnection(apiCon, group, existingConnection);

                            if (existingConnection == null) { //new
                                //insert
                                db.connectionDao().insert(conToSave);
                            } else {
                                //update
                                db.connectionDao().update(conToSave);
                            }

                            //mark connection as seen
                            if(allOldConnections != null) {
                                // An index loop is used so an element can be removed safely, and
                                // the break removes only the first match. For example, old [A, B,
                                // C] with A and C reported again leaves only B to be deleted.
                                for (int i = 0; i < allOldConnections.size(); i++) {
                                    if (allOldConnections.get(i).connectionId == conToSave.connectionId
                                            && allOldConnections.get(i).groupId == conToSave.groupId) {
                                        allOldConnections.remove(i);
                                        break;
                                    }
                                }
                            }

                        }

                        // save last themescore _if_ this group has an update
                        if (apiGroup.lastSelfUpdate != null) {
                            Log.w(TAG, String.format("Lastupdate in group %s = %s", apiGroup.name, apiGroup.lastSelfUpdate.score));
                            // Stores the latest self score only for groups where the server
                            // reports one.
                            new Utils(context).saveGroupUpdate(
                                    apiGroup.id, 
                                    apiGroup.lastSelfUpdate.timestamp, 
                                    apiGroup.lastSelfUpdate.score);
                        }
                    }

                    // Whatever is left in the snapshot was not reported by the server, so it is
                    // deleted.
                    if(allOldConnections != null && allOldConnections.size() > 0){
                        Log.i(TAG, String.format("Need to delete %s %s", allOldConnections.size(), allOldConnections.size() == 1 ? " connection" : " connections"));
                        for(Connection con : allOldConnections){
                            db.connectionDao().delete(con);
                        }
                    }else{
                        Log.i(TAG, "Nothing to delete");
                    }

                    // Fires only when a group was inserted or deleted; updates to existing groups
                    // alone do not trigger it.
                    if (groupsChanged) {
                        EventBus.getDefault().post(new EventRefreshGroups());
                    }

                    if (newGroup != null) {
                        PushMessage.postNotification(
                                context.getApplicationContext(),
                                PushMessage.TYPE_NEW_GROUP,
                                PushMessage.Sound.Happy,
                                new Intent(context.getApplicationContext(), ActMain.class),
                                context.getApplicationContext().getResources().getString(R.string.notification_new_group_title),
                                context.getApplicationContext().getResources().getString(R.string.notification_new_group_message, newGroup.name));
                    }
                    
                }); //end db transaction

                // Posted after the transaction returns, on every successful fetch, whether or not
                // anything changed.
                EventBus.getDefault().post(new EventConnectionsRefreshed());

            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Each changed field becomes a form parameter named "user[key]"; for example {"email": "a"} is
     * sent as user[email]=a.
     */
    public static void updateUser(final Context context, HashMap<String, String> changedFields) {

        GsonAuthRequest<ApiOkResponse> updateReq = new GsonAuthRequest<ApiOkResponse>(context,
                ApiCall.UPDATE_USER, ApiOkResponse.class, new com.android.volley.Response.Listener<ApiOkResponse>() {

            @Override
            public void onResponse(ApiOkResponse response) {
                // Only ok == 1 counts as success; any other value is just logged.
                if (response.ok == 1) {
                    Log.d(TAG, "User update successfull =D");
                } else {
                    Log.e(TAG, "User update not sucessfull");
                }

            }
        }, new GsonErrorListener() {

            // Errors the API returns are shown to the user, while network-level errors in the next
            // listener are only logged.
            @Override
            public void onErrorResponse(ApiErrorResponse error) {
                Log.e(TAG, "User update API error");
                new Utils(context).showErrorResponse(error);
            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "User update VollerError");

            }
        });

        for (String key : changedFields.keySet()) {
            updateReq.addParam(String.format("user[%s]", key), changedFields.get(key));
        }

        // Needs MyApplication.requestQueue, which is created in onCreate and set to null in
        // onTerminate.
        MyApplication.requestQueue.add(updateReq);
    }


    public static void refreshInvites(final Context context){
        Backend.getInstance(context).getInvites(new Callback<ApiInviteList>() {
            @Override
            public void success(ApiInviteList apiInviteList, Response response) {
                // The list is saved before the event is posted, so listeners read the new invites.
                Invite.saveList(apiInviteList);
                EventBus.getDefault().post(new EventInvitesRefreshed());
            }
            @Override
            public void failure(RetrofitError error) {
            }
        });

    }

}
