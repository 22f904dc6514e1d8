/*
 * Shows ApiPosiTip items in row_posi_tip rows using a view holder. The holder is created when a
 * row is inflated, stored as the view's tag and reused when the row is recycled. No click listener
 * is passed to the base adapter, so rows have no item callback.
 */
package com.elvetec.happywe.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvetec.happywe.backend.models.ApiPosiTip;

import java.util.List;

import nl.talvarix.happywe.R;

public class PosiTipArrayAdapter extends GenericBaseAdapter<ApiPosiTip> {

    public PosiTipArrayAdapter(Context context, List<ApiPosiTip> objects) {
        super(context, objects, null);
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {

            // Because we use a ViewHolder, we only do a findViewById when the view is being inflated!

            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.row_posi_tip, parent, false);

            holder = new ViewHolder(v);
            v.setTag(holder);

        } else {
            // A recycled view carries the holder that was tagged on it when this adapter inflated
            // it.
            holder = (ViewHolder) convertView.getTag();
        }

        ApiPosiTip item = getItem(position);
        holder.bind(item);

        // holder.v is either the newly inflated row or the recycled one, so the right view is
        // returned in both cases.
        return holder.v;

    }


    public static class ViewHolder {

        public ViewHolder(View view) {
            v = (ViewGroup) view;

            number = v.findViewById(R.id.number);
            theme = v.findViewById(R.id.theme);
            imprint = v.findViewById(R.id.imprint);
            tip = v.findViewById(R.id.tip);
            cta = v.findViewById(R.id.cta);
        }

        ViewGroup v;
        TextView number, theme, imprint, tip, cta;

        private ApiPosiTip item;


        public void bind(ApiPosiTip poTip) {

            this.item = poTip;

            // The id is shown out of 30; for example, id 7 gives "7/30".
            number.setText(String.format("%s/30", poTip.id));

            // The displayed texts come from the nested Item returned by getPosiTip, not from
            // fields of the tip itself.
            ApiPosiTip.Item t = poTip.getPosiTip();

            theme.setText(t.theme);
            imprint.setText(t.imprint);
            tip.setText(t.tip);
            cta.setText(t.cta);

        }

    }



}
