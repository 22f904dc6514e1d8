/*
 * Shows Group rows with a name, plus edit and delete icons for editable groups. Tapping an icon
 * posts an EventShowGroupDialog carrying the action and the group on the default EventBus.
 * Work-team and company groups get a highlighted background and the work text colour. Colours are
 * resolved once in the constructor, and every bind resets icon visibility, background and text
 * colour, so a recycled row keeps none of these from an earlier group.
 */
package com.elvetec.happywe.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvetec.happywe.backend.models.ApiGroup;
import com.elvetec.happywe.events.EventShowGroupDialog;
import com.elvetec.happywe.models.Group;

import de.greenrobot.event.EventBus;

import nl.talvarix.happywe.R;

public class GroupArrayAdapter extends ArrayAdapter<Group> {

    /**
     * Text colours are read once from resources so that bindView does not look them up for each
     * row.
     */
    private int mNormalTextColor;
    private int mWorkGroupTextColor;
    private int mResId;

    public GroupArrayAdapter(Context context, int resource) {
        super(context, resource);
        mResId = resource;
        mNormalTextColor = context.getResources().getColor(R.color.mediumgray);
        mWorkGroupTextColor = context.getResources().getColor(R.color.pink);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(mResId, parent, false);

        }
        bindView(position, convertView);

        return convertView;
    }

    private void bindView(final int position, final View v) {

        final Group group = getItem(position);

        final TextView name = (TextView) v.findViewById(R.id.name);
        final ImageView edit = (ImageView) v.findViewById(R.id.edit);
        final ImageView delete = (ImageView) v.findViewById(R.id.delete);

        // INVISIBLE rather than GONE hides the icons but keeps the space they take in the layout.
        if(!group.isEditable()) {
            edit.setVisibility(View.INVISIBLE);
            delete.setVisibility(View.INVISIBLE);

        } else {

            edit.setVisibility(View.VISIBLE);
            delete.setVisibility(View.VISIBLE);

            // Each listener captures the group bound now; a later bind of this row to an editable
            // group replaces both listeners.
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    EventBus.getDefault().post(new EventShowGroupDialog(EventShowGroupDialog.Type.Edit, group));
                }
            });

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    EventBus.getDefault().post(new EventShowGroupDialog(EventShowGroupDialog.Type.Delete, group));
                }
            });
        }

        name.setText(group.name);

        // Work teams and type 3 groups get the highlighted look
        if(group.isWorkTeam || group.type == ApiGroup.TYPE_OGT_COMPANY_CAFE) {
            v.setBackgroundResource(R.drawable.donkey_ear_work_9patch);
            name.setTextColor(mWorkGroupTextColor);
        } else {
            // Resource id 0 removes the background, clearing any highlight a recycled row may have
            // had.
            v.setBackgroundResource(0);
            name.setTextColor(mNormalTextColor);
        }
    }
}
