/*
 * Renders ApiQuote items as coloured cards with the quote, its source and a short date, using a
 * view holder created on inflation and kept in the view's tag. When a click listener is given,
 * tapping a card reports the quote the holder is bound to at that moment. The holder also has
 * methods to hide the arrow and to switch between showing the logo and the date.
 */
package com.elvetec.happywe.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.elvetec.happywe.models.ApiQuote;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.talvarix.happywe.R;

public class QuoteArrayAdapter extends GenericBaseAdapter<ApiQuote> {

    public SimpleDateFormat sdfTime = new SimpleDateFormat("dd MMM", Locale.getDefault());

    public QuoteArrayAdapter(Context context, List<ApiQuote> objects, OnItemClickListener<ApiQuote> clickListener) {
        super(context, objects, clickListener);
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {

            // Because we use a ViewHolder, we only do a findViewById when the view is being inflated!

            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.row_quote, parent, false);

            holder = new ViewHolder(v, listener);
            v.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ApiQuote item = getItem(position);
        holder.bind(item);

        return holder.v;

    }


    public static class ViewHolder {

        SimpleDateFormat sdfTime = new SimpleDateFormat("dd MMM", Locale.getDefault());


        public ViewHolder(View view, final OnItemClickListener<ApiQuote> listener) {
            v = (ViewGroup) view;

            card = v.findViewById(R.id.card);
            textQuote = v.findViewById(R.id.text_quote);
            textSource = v.findViewById(R.id.text_source);
            textDate = v.findViewById(R.id.text_date);
            logo = v.findViewById(R.id.logo);

            if (listener != null) {
                // The listener reads the item field when the click happens, so after a recycled
                // row is rebound the click reports the new quote, and one listener per view is
                // enough.
                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClick(item);
                    }
                });

            }
        }

        ViewGroup v;
        CardView card;
        TextView textQuote, textSource, textDate;
        ImageView logo;

        private ApiQuote item;


        public void bind(ApiQuote quote) {

            this.item = quote;
            card.setCardBackgroundColor(quote.getColor());

            // createdAt is treated as seconds and scaled to milliseconds (for example, 60 becomes
            // 60000), then formatted as the day and short month name in the default locale.
            textDate.setText(sdfTime.format(new Date(item.createdAt * 1000L)));
            textQuote.setText(String.format("“%s”", quote.getQuote().message));

            // An empty source clears the line so a recycled row does not keep its previous source;
            // a non-empty source is prefixed with an em dash.
            if (quote.getQuote().source.length() > 0) {
                textSource.setText(String.format("— %s", quote.getQuote().source));
            } else {
                textSource.setText("");
            }
        }


        public void hideArrow() {
            v.findViewById(R.id.arrow).setVisibility(View.GONE);
        }


        /**
         * showLogo and hideLogo switch the logo and the date as a pair, so exactly one of the two
         * is visible after either call.
         */
        public void showLogo() {
            logo.setVisibility(View.VISIBLE);
            textDate.setVisibility(View.GONE);
        }


        public void hideLogo() {
            logo.setVisibility(View.GONE);
            textDate.setVisibility(View.VISIBLE);
        }

    }
}
