package com.elvetec.happywe.views;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner whose dialog lets the user tick several items. It shows allText when every item is
 * ticked, else prefix followed by the ticked items, e.g. "Share with: Family, Work".
 */
public class MultiSpinner extends Spinner {

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    private List<String> items = new ArrayList<>();
    private boolean[] selected = new boolean[0];
    private String allText = "";
    private String prefix = "";
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context) {
        super(context);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every item starts ticked.
     */
    public void setItems(List<String> items, String allText, String prefix, MultiSpinnerListener listener) {
        this.items = new ArrayList<>(items);
        this.allText = allText;
        this.prefix = prefix;
        this.listener = listener;
        selected = new boolean[items.size()];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = true;
        }
        showSelection();
    }

    /**
     * Ticks the items as given, without telling the listener; extra entries are ignored.
     */
    public void setSelected(boolean[] selected) {
        for (int i = 0; i < this.selected.length && i < selected.length; i++) {
            this.selected[i] = selected[i];
        }
        showSelection();
    }

    /**
     * Opens the dialog instead of the spinner's own list. OK keeps the ticks and tells the
     * listener; cancel leaves the selection as it was.
     */
    @Override
    public boolean performClick() {
        final boolean[] ticked = selected.clone();
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items.toArray(new String[0]), ticked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        ticked[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected = ticked;
                        showSelection();
                        if (listener != null) {
                            listener.onItemsSelected(selected.clone());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }

    private void showSelection() {
        List<String> ticked = new ArrayList<>();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                ticked.add(items.get(i));
            }
        }
        String text = ticked.size() == items.size() ? allText : prefix + TextUtils.join(", ", ticked);
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new String[]{text}));
    }
}
