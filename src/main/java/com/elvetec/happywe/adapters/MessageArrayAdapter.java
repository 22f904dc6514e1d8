/*
 * Binds Message items into row_message rows, showing an image chosen by the message type, the main
 * text and an optional sub text. Rows are recycled through convertView, so bindView sets every
 * field on each call.
 */
package com.elvetec.happywe.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvetec.happywe.models.Message;

import nl.talvarix.happywe.R;

public class MessageArrayAdapter extends ArrayAdapter<Message> {

    public MessageArrayAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_message, parent, false);
        }
        bindView(position, convertView);


        return convertView;
    }

    private void bindView(int position, View v) {
        final Message item = getItem(position);

        final ImageView direction = (ImageView) v.findViewById(R.id.row_message_direction);
        final TextView mainText = (TextView) v.findViewById(R.id.row_message_main);
        final TextView subText = (TextView) v.findViewById(R.id.row_message_sub);

        // The image resource comes from the message's type, so every message of one type shows the
        // same icon.
        direction.setImageResource(item.getType().getImage());

        // An empty main text clears the row, so a recycled row does not show the previous
        // message's main text.
        if (!TextUtils.isEmpty(item.getMaintext())) {
            mainText.setText(item.getMaintext());
        } else {
            mainText.setText("");
        }

        // An empty sub text is hidden with GONE so it takes no space; setting VISIBLE in the other
        // branch undoes that on a recycled row.
        if (!TextUtils.isEmpty(item.getSubtext())) {
            subText.setText(item.getSubtext());
            subText.setVisibility(View.VISIBLE);

        } else {
            subText.setVisibility(View.GONE);
        }



    }



}
