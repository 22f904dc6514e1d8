/*
 * Update record with a message, an image, a score, a type, a privacy flag, three user links and
 * reactions. likes and liked are private: getLikes returns the stored list itself, and the liked
 * flag is written through setLiked and read through isLiked.
 */
package com.elvetec.happywe.backend.models;

import java.util.List;

public class ApiUpdate {
    public int id;
    public long timestamp;
    public String message;
    public String imageUrl;
    public int score;
    public int type;

    public boolean isPrivate;

    public ApiUser fromUser;
    public ApiUser toUser;
    public ApiUser user;

    public ApiReaction[] reactions;

    private List<ApiLikesResponse> likes;

    private Boolean liked;

    // a missing value counts as not liked
    public Boolean isLiked() { return liked != null && liked; }

    public void setLiked(Boolean liked) { this.liked = liked; }
    public List<ApiLikesResponse> getLikes() { return likes; }
}
