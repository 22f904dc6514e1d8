/*
 * Binds a list of Update objects, newest first, into recycled card rows. Each row shows a normal
 * message with a score smiley, an optional image and text, or a banner for special and private
 * updates, plus a like bar, a reply box and reaction rows. The adapter keeps one list, sorted in
 * place whenever data arrives, and the current user's id decides ownership. Ownership controls the
 * delete menu, the happy button and whether replying is offered. Deletes go straight to Backend
 * and are announced on the EventBus, while likes and replies are passed to the host's
 * onUpdateClickListeners.
 */
package com.elvetec.happywe.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.elvetec.happywe.AppPreferences;
import com.elvetec.happywe.backend.Backend;
import com.elvetec.happywe.backend.models.ApiOkResponse;
import com.elvetec.happywe.backend.models.ApiUser;
import com.elvetec.happywe.events.EventReactionDeleted;
import com.elvetec.happywe.events.EventUpdateDeleted;
import com.elvetec.happywe.models.Reaction;
import com.elvetec.happywe.models.Update;
import com.elvetec.happywe.utils.Emoji;
import com.elvetec.happywe.utils.Utils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.danlew.android.joda.DateUtils;

import nl.talvarix.happywe.R;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Rows are not selectable (isEnabled is false); all interaction goes through listeners on views
 * inside each row.
 */
public class UpdateArrayAdapter extends BaseAdapter {

    private static final String TAG = "UpdateArrayAdapter";
    private Context mContext;
    private List<Update> data;
    /**
     * Host callbacks for submitting a reaction, pressing the happy button and listing the users
     * who liked an update.
     */
    private onUpdateClickListeners onUpdateClickListeners;

    private int mSpecialMessageColor;
    private int mPrivateUpdateColor;
    private boolean globalTimeline;
    /**
     * All three formatters take their patterns from string resources in the default locale and are
     * shared by formatDateTime and bindReaction.
     */
    private SimpleDateFormat mDateFormatter;
    private SimpleDateFormat mDateYearFormatter;
    private SimpleDateFormat mTimeFormatter;
    /**
     * Read once in the constructor; a change of logged-in user needs a new adapter.
     */
    private int myId;
    private Utils mUtils;


    public UpdateArrayAdapter(Context context, List<Update> data, boolean globalTimeline, onUpdateClickListeners onUpdateClickListeners) {
        super();
        mContext = context;
        // The caller's list is kept, not copied, so sort() reorders it and later deletes remove
        // from it.
        this.data = data;
        this.globalTimeline = globalTimeline;

        this.onUpdateClickListeners = onUpdateClickListeners;
        mUtils = new Utils(mContext);

        mDateFormatter = new SimpleDateFormat(mContext.getString(R.string.date_dd_MMMM), Locale.getDefault());
        mDateYearFormatter = new SimpleDateFormat(mContext.getString(R.string.date_dd_MMMM_YYYY), Locale.getDefault());
        mTimeFormatter = new SimpleDateFormat(mContext.getString(R.string.date_H_mm), Locale.getDefault());

        mSpecialMessageColor = ContextCompat.getColor(context, R.color.pink);
        mPrivateUpdateColor = ContextCompat.getColor(context, R.color.primary);
        AppPreferences appPreferences = new AppPreferences(mContext);
        myId = appPreferences.userId().get();
        sort();
    }

    public void updateItem(Update update, Boolean state) {
        // Finds the stored element by Update equality and flips its liked flag; the update must be
        // in the list, since indexOf gives -1 otherwise and get then throws.
        int position = data.indexOf(update);
        data.get(position).setLiked(state);
        notifyDataSetChanged();
    }

    public void setData(List<Update> data) {
        this.data = data;
        sort();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Update getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they change whenever the list is re-sorted or items are removed.
        return i;
    }

    private void sort(){
        // Descending timestamp order puts the newest first, e.g. timestamps 200 and 100 come out
        // as 200, 100; Long.compare avoids the overflow a subtraction could hit.
        Collections.sort(data, (lhs, rhs) -> Long.compare(rhs.timestamp, lhs.timestamp));
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Cached child views of one inflated row, reused each time the ListView recycles that row for
     * another update.
     */
    private class ViewHolder {
        public SimpleDraweeView avatar;
        CardView card;

        public Context context;

        View specialWrapper;
        View normalWrapper;

        public TextView name;
        public TextView date;
        SimpleDraweeView mood;
        ImageView img;
        TextView msg;

        TextView replyButton;
        EditText replyText;
        View replyWrapper;
        View buttonReplySend;

        TextView special;
        TextView nameSpecial;
        TextView dateSpecial;

        ImageView overflow;

        View happyButton;
        ImageView happyIcon;
        TextView happyText;

        LinearLayout reactionWrapper;

        /**
         * Id of the update whose reply box this row last showed; -1 makes the first bind always
         * reset the box, unless an update id is -1.
         */
        int boundUpdateId = -1;

        /**
         * Reaction rows inflated for this card; the list only grows, and surplus rows are hidden
         * rather than removed.
         */
        List<ReactionViewHolder> reactionRows = new ArrayList<>();

    }

    private class ReactionViewHolder {
        public TextView username;
        public TextView message;
        public TextView date;
        public View wrapper;
        ImageView overflow;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;

        // Views are looked up and the reply toggle is installed only when a row is first inflated;
        // recycled rows reuse the holder stored in the tag.
        if (convertView == null) {
            rowView = LayoutInflater.from(mContext)
                    .inflate(R.layout.row_update, parent, false);

            holder = new ViewHolder();
            holder.context = parent.getContext();

            holder.card = (CardView) rowView.findViewById(R.id.card_view);

            holder.overflow = (ImageView) rowView.findViewById(R.id.overflow);

            holder.special = (TextView) rowView.findViewById(R.id.row_update_special);
            holder.normalWrapper = rowView.findViewById(R.id.normal_message_wrapper);
            holder.specialWrapper = rowView.findViewById(R.id.row_update_special_wrapper);

            holder.avatar = (SimpleDraweeView) rowView.findViewById(R.id.avatar);
            holder.mood = (SimpleDraweeView) rowView.findViewById(R.id.mood);
            holder.img = (ImageView) rowView.findViewById(R.id.row_update_image);

            holder.name = (TextView) rowView.findViewById(R.id.row_update_name);
            holder.nameSpecial = (TextView) rowView.findViewById(R.id.row_update_name_special);

            holder.msg = (TextView) rowView.findViewById(R.id.row_update_message);

            holder.date = (TextView) rowView.findViewById(R.id.row_update_date);
            holder.dateSpecial = (TextView) rowView.findViewById(R.id.row_update_date_special);

            holder.replyText = (EditText) rowView.findViewById(R.id.reply_text);
            holder.replyWrapper = rowView.findViewById(R.id.reply_wrapper);
            holder.reactionWrapper = (LinearLayout) rowView.findViewById(R.id.reactionWrapper);

            holder.happyButton = rowView.findViewById(R.id.happy_button);
            holder.happyIcon = (ImageView) rowView.findViewById(R.id.happy_icon);
            holder.happyText = (TextView) rowView.findViewById(R.id.happy_text);


            holder.replyButton = (TextView) rowView.findViewById(R.id.button_reply);
            holder.buttonReplySend = rowView.findViewById(R.id.button_reply_send);

            holder.replyButton.setOnClickListener(v -> {
                // Switches between the collapsed state (reply button only) and the open state
                // (text field plus send button).
                if (holder.replyButton.getVisibility() != View.GONE) {
                    holder.replyButton.setVisibility(View.GONE);
                    holder.replyText.setVisibility(View.VISIBLE);
                    holder.buttonReplySend.setVisibility(View.VISIBLE);
                } else {
                    holder.replyButton.setVisibility(View.VISIBLE);
                    holder.replyText.setVisibility(View.GONE);
                    holder.buttonReplySend.setVisibility(View.GONE);
                }
            });

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Runs for new and recycled rows alike, so every view bindView touches must be set on
        // every path, or values from the previous update would show through.
        bindView(position, holder);

        return rowView;
    }


    private void bindView(int position, final ViewHolder holder) {
        final Update current = getItem(position);

        // Any positive type marks a special update; type - 1 is later the index into the special
        // text arrays.
        final boolean isSpecial = current.type > 0;
        final int[] smileys = {
                R.drawable.smiley_1_small,
                R.drawable.smiley_2_small,
                R.drawable.smiley_3_small,
                R.drawable.smiley_4_small,
                R.drawable.smiley_5_small
        };

        boolean isMyUpdate = (current.userId == myId || current.fromUserId == myId);

        if (isSpecial) {
            // For special updates only the sender counts as owner; for normal ones the user is
            // owner as either the subject or the sender.
            isMyUpdate = (current.fromUserId == myId);
        }

        final int score = current.score;
        // Timestamps are in seconds; 1000L keeps the multiplication in long arithmetic.
        final Date date = new Date(current.timestamp * 1000L);

        final int moodRes;
        // Scores 1 to 5 pick a smiley, e.g. score 4 gives smileys[3], smiley_4_small; 0, negatives
        // and values above 5 fall back to the special-message icon.
        if (score > 0 && score <= 5) {
            moodRes = smileys[score - 1];
        } else {
            moodRes = R.drawable.ic_special_msg;
        }

        // Someone else's update with a score of 4 or more, or someone else's special update, gets
        // the like action. Otherwise, an update with likes lets the user see who liked it. Failing
        // both, the button is hidden and its listener cleared so a recycled row can't act on an
        // earlier update.
        if ((!isMyUpdate && score >= 4) || (!isMyUpdate && isSpecial)) {
            holder.happyButton.setVisibility(View.VISIBLE);
            holder.happyButton.setOnClickListener(v -> onUpdateClickListeners.onHappyButtonClickedListener(current));
        } else if (current.hasLikes()) {
            holder.happyButton.setVisibility(View.VISIBLE);
            holder.happyButton.setOnClickListener(v -> onUpdateClickListeners.onHappyButtonShowUsersListener(current.getLikes()));
        } else {
            holder.happyButton.setVisibility(View.GONE);
            holder.happyButton.setOnClickListener(null);
        }

        // The drawee view loads local drawables through a res: URI whose path is the resource id.
        holder.mood.setImageURI(new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(moodRes))
                .build());

        holder.avatar.setImageURI(current.getFromUserAvatar());

        // Rows without an image URL hide the image view, so a recycled row never shows the
        // previous update's picture.
        if (current.imageUrl != null && !TextUtils.isEmpty(current.imageUrl)) {
            holder.img.setVisibility(View.VISIBLE);
            Picasso.with(mContext)
                    .load(current.imageUrl)
                    .into(holder.img);
        } else {
            holder.img.setVisibility(View.GONE);
        }


        if (TextUtils.isEmpty(current.message)) {
            holder.msg.setVisibility(View.GONE);
        } else {
            holder.msg.setVisibility(View.VISIBLE);
            holder.msg.setText(Emoji.convertAll(current.message));
        }

        if (isSpecial) {
            // If the index falls outside the chosen array, no text is set and the label keeps
            // whatever it last showed.
            int id = current.type - 1;
            String[] texts = mContext.getResources().getStringArray(R.array.special_update_texts);
            if (isMyUpdate) {
                texts = mContext.getResources().getStringArray(R.array.special_update_sent_texts);
            }

            if (id >= 0 && id < texts.length) {
                // The sender sees the recipient's first name in the sent variant, and others see
                // the sender's first name in the received variant.
                holder.special.setText(String.format(texts[id], isMyUpdate ? current.toUserFirstName : current.fromUserFirstName));
            }

            holder.special.setTextColor(mSpecialMessageColor);

            holder.normalWrapper.setVisibility(View.GONE);
            holder.specialWrapper.setVisibility(View.VISIBLE);

        } else if (current.isPrivate) {
            holder.special.setText(R.string.private_moment);
            holder.special.setTextColor(mPrivateUpdateColor);

            holder.normalWrapper.setVisibility(View.GONE);
            holder.specialWrapper.setVisibility(View.VISIBLE);
        } else {
            holder.specialWrapper.setVisibility(View.GONE);
            holder.normalWrapper.setVisibility(View.VISIBLE);
        }

        if (globalTimeline && !isSpecial) {
            holder.name.setText(current.fromUserFirstName);
            holder.date.setText(formatDateTime(date));

            holder.nameSpecial.setText(current.fromUserFirstName);
            holder.dateSpecial.setText(formatDateTime(date));

        } else {
            holder.name.setText(current.fromUserFirstName);
            holder.date.setText(formatDateTime(date));

            holder.nameSpecial.setText(current.fromUserFirstName);
            holder.dateSpecial.setText(formatDateTime(date));
        }

        // Only owned updates get the overflow menu, whose one handled item deletes the update on
        // the server.
        if (isMyUpdate) {
            holder.overflow.setVisibility(View.VISIBLE);
            holder.overflow.setOnClickListener(v -> {
                // The popup is built from the application context rather than the row's context.
                PopupMenu popupMenu = new PopupMenu(mContext.getApplicationContext(), v);

                popupMenu.getMenuInflater().inflate(R.menu.row_update, popupMenu.getMenu());
                popupMenu.show();

                popupMenu.setOnMenuItemClickListener(item -> {
                    if (item.getItemId() == R.id.action_delete) {
                        Log.d(TAG, "Delete update");

                        Backend.getInstance(mContext).deleteUpdate(current.updateId, new Callback<ApiOkResponse>() {
                            @Override
                            public void success(ApiOkResponse apiOkResponse, Response response) {
                                mUtils.showToast(R.string.update_deleted);
                                // A local copy is deleted only when it has a stored id; the update
                                // is then removed from this adapter's list and the deletion posted
                                // as an event.
                                if (current.getId() != null) {
                                    current.delete();
                                }
                                data.remove(current);
                                EventBus.getDefault().post(new EventUpdateDeleted(current));
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                mUtils.showErrorMessage(error);
                            }
                        });
                    }
                    return false;
                });
            });
        } else {
            holder.overflow.setVisibility(View.GONE);
        }

        setupLikeBar(holder, current);

        setupReply(holder, current);

        setupReactions(holder, current);

    }

    private void setupLikeBar(ViewHolder holder, Update current) {
        // Sets the like bar from the user's own liked flag first; the hasLikes block below then
        // overrides icon, colour and text whenever anyone has liked it, so the order matters.
        if (current.isLiked()) {
            holder.happyText.setText(R.string.happy_text_enabled);
            holder.happyIcon.setImageResource(R.drawable.ic_liked);
            holder.happyText.setTextColor(ContextCompat.getColor(holder.context, R.color.happy_green));
        } else {
            holder.happyText.setText(R.string.happy_text);
            holder.happyIcon.setImageResource(R.drawable.ic_like);
            holder.happyText.setTextColor(ContextCompat.getColor(holder.context, R.color.tab_group_text));
        }

        if (current.hasLikes()) {
            holder.happyIcon.setImageResource(R.drawable.ic_liked);
            holder.happyText.setTextColor(ContextCompat.getColor(holder.context, R.color.happy_green));
            holder.happyText.setText(current.getLikesString(holder.context));
        }
    }

    private String formatDateTime(Date date) {
        DateTime todayDateTime = new DateTime(System.currentTimeMillis());

        DateTime currentDateTime = new DateTime(date);

        // Today shows only the time, e.g. "9:05" under the H:mm pattern from resources.
        if (DateUtils.isToday(currentDateTime)) {
            return mTimeFormatter.format(date);
        }

        // A date counts as yesterday when adding one day makes it today, e.g. 23:10 yesterday plus
        // a day lands on today and uses the yesterday_at_ string with the time.
        if (DateUtils.isToday(currentDateTime.plusDays(1))) {
            return String.format(mContext.getString(R.string.yesterday_at_), mTimeFormatter.format(date));
        }

        // Earlier dates in the same calendar year drop the year; dates from other years use the
        // pattern with the year.
        if (todayDateTime.year().equals(currentDateTime.year())) {
            return mDateFormatter.format(date);
        }

        return mDateYearFormatter.format(date);
    }

    /**
     * Fills one reaction row and installs a delete menu on it; it runs on every bind, so the
     * listener always refers to the reaction currently shown.
     */
    private void bindReaction(ReactionViewHolder row, Update update, Reaction reaction) {
        Date date = new Date(reaction.timestamp * 1000L);

        row.username.setText(reaction.username);
        row.overflow.setVisibility(View.VISIBLE);
        row.overflow.setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(mContext.getApplicationContext(), v);

            popupMenu.getMenuInflater().inflate(R.menu.row_update, popupMenu.getMenu());
            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.action_delete) {
                    Log.d(TAG, "Delete reaction");

                    Backend.getInstance(mContext).deleteReaction(update.updateId, reaction.reactionId, new Callback<ApiOkResponse>() {
                        @Override
                        public void success(ApiOkResponse apiOkResponse, Response response) {
                            mUtils.showToast(R.string.reaction_deleted);
                            // On success the reaction is removed from the update's list and from
                            // local storage before the event is posted.
                            update.getReactions().remove(reaction);
                            reaction.delete();
                            EventBus.getDefault().post(new EventReactionDeleted(reaction));
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            mUtils.showErrorMessage(error);
                        }
                    });
                }
                return false;
            });
        });
        row.message.setText(Emoji.convertAll(reaction.message));
        // Reactions always show date and time, without the today or yesterday wording used for
        // updates.
        row.date.setText(String.format("%s, %s", mDateFormatter.format(date), mTimeFormatter.format(date)));
    }

    /**
     * Reuses the holder's reaction rows: it inflates more rows when there are more reactions than
     * rows, binds one row per reaction, and hides the rest.
     */
    private void setupReactions(final ViewHolder holder, Update current) {
        List<Reaction> reactions = current.getReactions();

        // With no reactions the whole wrapper is hidden and the existing rows are left untouched
        // for later binds.
        if (reactions.size() == 0) {
            hideReactions(holder);
            return;
        } else {
            showReactions(holder);
        }

        // For example, 3 reactions and 1 existing row give toAdd = 2; with 5 rows and 3 reactions
        // it is negative and nothing is inflated.
        int toAdd = reactions.size() - holder.reactionRows.size();

        if (toAdd > 0) {
            // If we need more rows
            for (int i = 0; i <= toAdd; i++) {
                LinearLayout rowWrapper = (LinearLayout) LayoutInflater.from(mContext)
                        .inflate(R.layout.row_reaction, holder.reactionWrapper, false);

                ReactionViewHolder reactionHolder = new ReactionViewHolder();

                reactionHolder.wrapper = rowWrapper;
                reactionHolder.message = (TextView) rowWrapper.findViewById(R.id.message);
                reactionHolder.date = (TextView) rowWrapper.findViewById(R.id.date);
                reactionHolder.username = (TextView) rowWrapper.findViewById(R.id.username);
                reactionHolder.overflow = (ImageView) rowWrapper.findViewById(R.id.overflow);

                holder.reactionWrapper.addView(rowWrapper);
                holder.reactionRows.add(reactionHolder);
            }
        }

        int numReactions = reactions.size();

        // Walks every cached row, not just the reactions, so rows left over from a card with more
        // reactions are hidden.
        for (int i = 0; i < holder.reactionRows.size(); i++) {
            if (i < numReactions) {
                holder.reactionRows.get(i).wrapper.setVisibility(View.VISIBLE);
                bindReaction(holder.reactionRows.get(i), current, reactions.get(i));
            } else {
                holder.reactionRows.get(i).wrapper.setVisibility(View.GONE);
            }
        }

    }

    private void setupReply(ViewHolder holder, Update update) {
        // Typed text and the open state are kept when the same update is bound again, and reset
        // only when the row moves to a different update.
        if (holder.boundUpdateId != update.updateId) {
            holder.boundUpdateId = update.updateId;
            holder.replyText.setText("");
            holder.replyButton.setVisibility(View.VISIBLE);
            holder.replyText.setVisibility(View.GONE);
            holder.buttonReplySend.setVisibility(View.GONE);
        }

        // Replying is offered only on other people's normal updates that have no reactions yet;
        // own updates (by sender) and special ones never show it.
        if ((update.getReactions() != null && update.getReactions().size() > 0) ||
                (update.fromUserId == myId) ||
                (update.type > 0)
            ) {
            hideReply(holder);
            return;
        } else {
            showReply(holder);
        }

        // The text is read at click time, so the message sent is whatever is in the field then.
        holder.buttonReplySend.setOnClickListener(v -> replyButtonClicked(update, holder.replyText.getText()));
    }

    private void replyButtonClicked(Update update, CharSequence text) {
        // Empty input only shows a toast; otherwise the host handles sending, and the adapter
        // neither clears the field nor adds the reaction itself.
        if (TextUtils.isEmpty(text.toString())) {
            Toast.makeText(mContext, R.string.react_empty_msg, Toast.LENGTH_SHORT).show();
        } else {
            onUpdateClickListeners.onReactionSubmit(update, text.toString());
        }
    }

    private void hideReactions(ViewHolder h) {
        h.reactionWrapper.setVisibility(View.GONE);
    }

    private void showReactions(ViewHolder h) {
        h.reactionWrapper.setVisibility(View.VISIBLE);
    }

    private void hideReply(ViewHolder h) {
        h.replyWrapper.setVisibility(View.GONE);
    }

    private void showReply(ViewHolder h) {
        h.replyWrapper.setVisibility(View.VISIBLE);
    }

    public void addData(List<Update> updateList) {
        // Creates the list if none is held, then appends and re-sorts; duplicates already present
        // are not filtered.
        if (data == null) data = new ArrayList<>();
        data.addAll(updateList);
        sort();
        notifyDataSetChanged();
    }

    public void clear() {
        // Swaps in a new empty list, so the previously held list keeps its items.
        setData(new ArrayList<>());
        notifyDataSetChanged();
    }

    public interface onUpdateClickListeners {
        void onReactionSubmit(Update currentUpdate, String message);

        void onHappyButtonClickedListener(Update currentUpdate);

        void onHappyButtonShowUsersListener(ArrayList<ApiUser> users);
    }


}
