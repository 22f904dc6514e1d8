/*
 * Shows a list of ApiUser objects as rows inflated from R.layout.row_user. onCreateViewHolder
 * builds a row and its ViewHolder, and onBindViewHolder hands the user at that position to bind,
 * which fills in the name and avatar. Each ViewHolder keeps the user it last bound, so the click
 * listener, set once per row, reports whichever user the row shows now. The adapter's listener is
 * read when the tap happens, so it may be set or replaced at any time.
 */
package com.elvetec.happywe.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elvetec.happywe.backend.models.ApiUser;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import nl.talvarix.happywe.R;

/**
 * One row per user, with avatar and full name. A tap reports the user of that row.
 */
public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.ViewHolder> {

    public interface onApiUserClickListener {
        void onItemClicked(ApiUser user);
    }

    /**
     * Only the reference is stored, so later changes to the caller's list show up only after the
     * adapter is notified of them.
     */
    private final List<ApiUser> users;
    private onApiUserClickListener listener;

    public UsersAdapter(List<ApiUser> users) {
        this.users = users;
    }

    public void setListener(onApiUserClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(users.get(position));
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView avatar;
        TextView name;
        private ApiUser user;

        ViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.avatar);
            name = view.findViewById(R.id.name);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap before setListener, or after the listener is set to null, is dropped.
                    if (listener != null) {
                        listener.onItemClicked(user);
                    }
                }
            });
        }

        void bind(ApiUser user) {
            this.user = user;
            name.setText(user.fullname());
            // A user without an avatar clears the image, so a recycled row shows no earlier one.
            String url = user.hasAvatar() ? user.getAvatar().getFullUrl() : null;
            // Collapses a doubled path segment, so ".../upload/upload/a.jpg" becomes
            // ".../upload/a.jpg". A null url clears the image.
            avatar.setImageURI(url == null ? null : url.replace("/upload/upload/", "/upload/"));
        }
    }
}
