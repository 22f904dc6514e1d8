/*
 * Lists invites with accept and reject actions and hands the user's choices back to the owning
 * FragInviteList. The constructor reads all groups from the app database once, keeps only the
 * pickable ones and builds their display names. Accepting an invite opens a dialog over those
 * names and passes the chosen Group to acceptClicked; reject calls rejectClicked directly. Each
 * row shows the invite's name or email, a Facebook icon for facebook addresses, and a status text
 * that depends on the invite's direction and status.
 */
package com.elvetec.happywe.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvetec.happywe.backend.models.ApiGroup;
import com.elvetec.happywe.fragments.FragInviteList;
import com.elvetec.happywe.models.AppDatabase;
import com.elvetec.happywe.models.Group;
import com.elvetec.happywe.models.Invite;
import com.elvetec.happywe.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import nl.talvarix.happywe.R;

public class InviteArrayAdapter extends ArrayAdapter<Invite> {

    /**
     * Dialog labels, index-aligned with mGroups: the position the user taps in the dialog is used
     * directly as an index into mGroups.
     */
    String[] groupStrings;
    private FragInviteList inviteList;
    private List<Group> mGroups = new ArrayList<>();

    public InviteArrayAdapter(FragInviteList fragment, int resource) {
        super(fragment.getActivity(), resource);

        AppDatabase database = AppDatabase.getInstance(fragment.getActivity());
        // Only groups of type 0 or 1 can be picked when accepting an invite
        for (Group g : database.groupDao().getAll()) {
            if (g.type == ApiGroup.TYPE_NORMAL || g.type == ApiGroup.TYPE_MY_OGT) {
                mGroups.add(g);
            }
        }

        // Each label is Utils.getGroupName applied to the group's name, filled in the same order
        // as mGroups.
        groupStrings = new String[mGroups.size()];
        for (int i = 0; i < mGroups.size(); i++) {
            groupStrings[i] = new Utils(fragment.getActivity()).getGroupName(mGroups.get(i).name);
        }

        this.inviteList = fragment;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_invite, parent, false);

        }

        bindView(position, convertView);

        return convertView;
    }

    private void bindView(final int position, final View v) {

        final Invite invite = getItem(position);

        final ImageView direction = (ImageView) v.findViewById(R.id.row_invite_direction);
        final TextView name = (TextView) v.findViewById(R.id.row_invite_name);
        final TextView email = (TextView) v.findViewById(R.id.row_invite_email);
        final TextView status = (TextView) v.findViewById(R.id.row_invite_status);
        final IconTextView facebook = (IconTextView) v.findViewById(R.id.row_invite_fb);
        final Button accept = (Button) v.findViewById(R.id.row_invite_accept);
        final Button reject = (Button) v.findViewById(R.id.row_invite_reject);


        String nameText  = invite.getName();
        // An empty or null name falls back to the email when there is one.
        if (TextUtils.isEmpty(nameText) && !TextUtils.isEmpty(invite.getEmail())) {
            nameText = invite.getEmail();
        }

        // Addresses containing @facebook.com show the Facebook icon and use the invite's name,
        // overriding the email fallback above even when the name is empty.
        if (invite.getEmail() != null && invite.getEmail().contains("@facebook.com")) {
            nameText = invite.getName();
            facebook.setVisibility(View.VISIBLE);
        } else {
            facebook.setVisibility(View.GONE);
        }


        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setTitle(getContext().getString(R.string.invite_pick_a_group));

                // The tapped index which is applied to mGroups, which is aligned with
                // groupStrings; the row view, the invite and the resolved Group all go to
                // acceptClicked.
                builder.setItems(groupStrings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        inviteList.acceptClicked(v, invite, mGroups.get(which));

                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteList.rejectClicked(v, invite);
            }
        });

        // Re-enabled on every bind so a recycled row starts with working buttons, whatever state
        // an earlier invite left them in.
        accept.setEnabled(true);
        reject.setEnabled(true);

        direction.setImageResource(invite.getImage());
        status.setVisibility(View.GONE);

        name.setText(nameText);

        // Status 1 is pending, status 2 is accepted
        if (invite.getDirection() == Invite.InvitationDirection.INCOMING) {

            if (invite.status == 1) {
                accept.setVisibility(View.VISIBLE);
                reject.setVisibility(View.VISIBLE);
                // The email view doubles as the status line; it stays blank while the incoming
                // invite still needs an answer.
                email.setText("");
            } else {
                accept.setVisibility(View.GONE);
                reject.setVisibility(View.GONE);
                // An incoming invite with any status other than 1 or 2 reads as rejected.
                email.setText(invite.status == 2 ? getContext().getString(R.string.invite_accepted) : getContext().getString(R.string.invite_rejected));
            }


        } else {
            // Outgoing invites never show accept or reject; only their status text varies.
            accept.setVisibility(View.GONE);
            reject.setVisibility(View.GONE);
            status.setVisibility(View.GONE);

            if (invite.status == 2) {
                email.setText(getContext().getString(R.string.invite_accepted));

            } else if (invite.status == 1) {
                email.setText(getContext().getString(R.string.invite_waiting_on_answer));
            } else {
                email.setText("");
            }

        }



    }



}
