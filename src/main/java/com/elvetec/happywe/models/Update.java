package com.elvetec.happywe.models;

import android.content.Context;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.elvetec.happywe.backend.models.ApiLikesResponse;
import com.elvetec.happywe.backend.models.ApiReaction;
import com.elvetec.happywe.backend.models.ApiUpdate;
import com.elvetec.happywe.backend.models.ApiUser;

import java.util.ArrayList;
import java.util.List;

import nl.talvarix.happywe.R;

/**
 * One update as shown in a timeline. userId is the user whose timeline it was loaded for (0 for
 * the global one); fromUserId is the author. The reactions, likes and avatar live in memory only.
 */
@Entity(tableName = "updates")
public class Update {

    /**
     * Self is a plain mood update; every other constant is a special message, and its ordinal is
     * the update[type] sent and the 1-based index into the special_update_* arrays.
     */
    public enum Type {
        Self,
        Compliment,
        ThankYou,
        Hug,
        Congratulations
    }

    @PrimaryKey(autoGenerate = true)
    public Long id;
    public int updateId;
    public int userId;
    public int score;
    public long timestamp;
    public int type;
    public String message;
    public String imageUrl;
    public int inGroup;
    public boolean isPrivate;
    public int fromUserId;
    public String fromUserFirstName;
    public String fromUserLastName;
    public int toUserId;
    public String toUserFirstName;
    public String toUserLastName;
    public Boolean liked;

    @Ignore
    public String fromUserAvatar;
    @Ignore
    public List<Reaction> reactions = new ArrayList<>();
    @Ignore
    private ArrayList<ApiUser> likes = new ArrayList<>();

    public Update(){}

    public Update(int userId, ApiUpdate update) {
        this.updateId = update.id;
        this.userId = userId;
        this.score = update.score;
        this.timestamp = update.timestamp;
        this.type = update.type;
        this.message = update.message;
        this.imageUrl = update.imageUrl;
        this.isPrivate = update.isPrivate;
        this.liked = update.isLiked();
        // A plain update names its author in user, a special message in fromUser.
        ApiUser from = update.fromUser != null ? update.fromUser : update.user;
        if (from != null) {
            this.fromUserId = from.id;
            this.fromUserFirstName = from.firstName;
            this.fromUserLastName = from.lastName;
            if (from.hasAvatar()) {
                this.fromUserAvatar = from.getAvatar().getFullUrl();
            }
        }
        if (update.toUser != null) {
            this.toUserId = update.toUser.id;
            this.toUserFirstName = update.toUser.firstName;
            this.toUserLastName = update.toUser.lastName;
        }
        if (update.reactions != null) {
            for (ApiReaction reaction : update.reactions) {
                this.reactions.add(new Reaction(update.id, reaction));
            }
        }
        if (update.getLikes() != null) {
            for (ApiLikesResponse like : update.getLikes()) {
                if (like != null && like.getUser() != null) {
                    this.likes.add(like.getUser());
                }
            }
        }
    }

    public Long getId() {
        return id;
    }

    public String getFromUserAvatar() {
        return fromUserAvatar;
    }

    public List<Reaction> getReactions() {
        return reactions;
    }

    public ArrayList<ApiUser> getLikes() {
        return likes;
    }

    public boolean hasLikes() {
        return !likes.isEmpty();
    }

    /**
     * Names up to three likers by first name, e.g. "Ann, Bob and 3 others like this".
     */
    public String getLikesString(Context context) {
        switch (likes.size()) {
            case 0:
                return "";
            case 1:
                return context.getString(R.string.likes_one, likes.get(0).firstName);
            case 2:
                return context.getString(R.string.likes_two, likes.get(0).firstName, likes.get(1).firstName);
            case 3:
                return context.getString(R.string.likes_three, likes.get(0).firstName, likes.get(1).firstName, likes.get(2).firstName);
            default:
                return context.getString(R.string.likes_multiple, likes.get(0).firstName, likes.get(1).firstName, likes.size() - 2);
        }
    }

    // a missing value counts as not liked
    public boolean isLiked() {
        return liked != null && liked;
    }

    public void setLiked(Boolean liked) {
        this.liked = liked;
    }

    public void save() {
        if (AppDatabase.getContext() == null) return;
        // A null id means the row was never stored; Room assigns one on insert.
        if (this.id == null) {
            AppDatabase.getInstance(AppDatabase.getContext()).updateDao().insert(this);
            return;
        }
        AppDatabase.getInstance(AppDatabase.getContext()).updateDao().update(this);
    }

    public void delete() {
        if (AppDatabase.getContext() == null) return;
        AppDatabase.getInstance(AppDatabase.getContext()).updateDao().delete(this);
    }
}
