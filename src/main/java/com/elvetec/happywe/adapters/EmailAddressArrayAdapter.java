/*
 * Binds EmailAddress items into rows inflated from the layout resource given to the constructor,
 * showing the address and a primary marker. Rows are recycled through convertView, so each bind
 * sets every visible field again.
 */
package com.elvetec.happywe.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvetec.happywe.models.EmailAddress;

import nl.talvarix.happywe.R;

public class EmailAddressArrayAdapter extends ArrayAdapter<EmailAddress> {

    /**
     * Layout resource used to inflate new rows; the same id is also passed to the ArrayAdapter
     * superclass.
     */
    private int mResId;

    public EmailAddressArrayAdapter(Context context, int resource) {
        super(context, resource);
        mResId = resource;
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

    private void bindView(int position, View v) {
        final EmailAddress item = getItem(position);

        final TextView email = (TextView) v.findViewById(R.id.email);
        final TextView isPrimary = (TextView) v.findViewById(R.id.is_email_primary);

        email.setText(item.email);


        // Any isPrimary above zero shows the marker. Both branches set visibility, so a recycled
        // row never keeps the marker from an earlier item.
        if(item.isPrimary > 0) {
            isPrimary.setVisibility(View.VISIBLE);
        } else {
            isPrimary.setVisibility(View.GONE);
        }




    }



}
