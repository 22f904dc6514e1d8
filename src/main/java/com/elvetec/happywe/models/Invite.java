package com.elvetec.happywe.models;

import android.content.Context;
import android.text.TextUtils;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.elvetec.happywe.AppPreferences;
import com.elvetec.happywe.backend.models.ApiInvite;
import com.elvetec.happywe.backend.models.ApiInviteList;
import com.elvetec.happywe.backend.models.ApiUser;

import java.util.HashSet;
import java.util.Set;

import nl.talvarix.happywe.R;

/**
 * An invite, keyed by the server's invite id, so storing one again replaces the row. The name and
 * email are those of the other party. status: 1 open, 2 accepted, 3 rejected.
 */
@Entity(tableName = "invites")
public class Invite {

    public enum InvitationDirection {
        INCOMING,
        OUTGOING
    }

    @PrimaryKey
    public int inviteId;
    public String firstName;
    public String lastName;
    public String email;
    public int status;
    public InvitationDirection direction;

    public Invite(){}

    public Invite(int inviteId, String firstName, String lastName, String email, int status, InvitationDirection direction) {
        this.inviteId = inviteId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.status = status;
        this.direction = direction;
    }

    /**
     * Outgoing when the logged-in user sent it; then the invitee is the other party, who may not
     * have an account yet (only toName and toEmail).
     */
    public Invite(ApiInvite invite) {
        this.inviteId = invite.id;
        this.status = invite.status;
        Context context = AppDatabase.getContext();
        int myId = context == null ? 0 : new AppPreferences(context).userId().get();
        if (invite.fromUser != null && invite.fromUser.id == myId) {
            this.direction = InvitationDirection.OUTGOING;
            ApiUser to = invite.toUser;
            this.firstName = to != null ? to.firstName : invite.toName;
            this.lastName = to != null ? to.lastName : null;
            this.email = to != null && !TextUtils.isEmpty(to.email) ? to.email : invite.toEmail;
        } else {
            this.direction = InvitationDirection.INCOMING;
            if (invite.fromUser != null) {
                this.firstName = invite.fromUser.firstName;
                this.lastName = invite.fromUser.lastName;
                this.email = invite.fromUser.email;
            }
        }
    }

    /**
     * First and last name joined by a space, leaving out a missing part; "" when both are missing.
     */
    public String getName() {
        if (TextUtils.isEmpty(firstName)) return lastName == null ? "" : lastName;
        if (TextUtils.isEmpty(lastName)) return firstName;
        return firstName + " " + lastName;
    }

    public String getEmail() {
        return email;
    }

    public int getImage() {
        return direction == InvitationDirection.OUTGOING ? R.drawable.ic_invite_out : R.drawable.ic_invite_in;
    }

    public InvitationDirection getDirection() {
        return direction;
    }

    public void save() {
        if (AppDatabase.getContext() == null) return;
        AppDatabase.getInstance(AppDatabase.getContext()).inviteDao().insert(this);
    }

    /**
     * Makes the stored invites equal the server's list: each is inserted or replaced, and stored
     * invites the list no longer holds are deleted.
     */
    public static void saveList(ApiInviteList inviteList) {
        if (AppDatabase.getContext() == null) return;
        AppDatabase db = AppDatabase.getInstance(AppDatabase.getContext());
        db.runInTransaction(() -> {
            Set<Integer> inviteIds = new HashSet<>();
            if (inviteList.invites != null) {
                for (ApiInvite apiInvite : inviteList.invites) {
                    db.inviteDao().insert(new Invite(apiInvite));
                    inviteIds.add(apiInvite.id);
                }
            }
            for (Invite invite : db.inviteDao().getAll()) {
                if (!inviteIds.contains(invite.inviteId)) {
                    db.inviteDao().delete(invite);
                }
            }
        });
    }
}
