// Stand-in for material-dialogs 0.9.x (com.afollestad.materialdialogs.MaterialDialog), whose served build needs the old support library.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

/** A dialog shown as an android.app.AlertDialog; a button or item tap calls back, then closes it. */
public class MaterialDialog {

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    /**
     * Unlike the library, where MaterialDialog is itself a Dialog, this stub wraps an AlertDialog
     * and offers only dismiss on it.
     */
    private AlertDialog dialog;

    private MaterialDialog(final Builder builder) {
        AlertDialog.Builder b = new AlertDialog.Builder(builder.context, builder.theme.styleRes)
                .setTitle(builder.title)
                .setMessage(builder.content);
        // When content is also set, AlertDialog shows only the message and leaves the list out,
        // unlike the library, which shows both.
        if (builder.items != null) {
            b.setItems(builder.items, (d, which) -> {
                if (builder.itemsCallback != null) {
                    ListView list = dialog.getListView();
                    // itemView is null when the list is absent or the row is off screen, whereas
                    // the library passes the tapped row's view.
                    View itemView = list == null ? null : list.getChildAt(which - list.getFirstVisiblePosition());
                    builder.itemsCallback.onSelection(this, itemView, which, builder.items[which]);
                }
            });
        }
        if (!TextUtils.isEmpty(builder.positiveText)) {
            b.setPositiveButton(builder.positiveText, (d, w) -> onButton(builder, builder.onPositive, DialogAction.POSITIVE));
        }
        if (!TextUtils.isEmpty(builder.negativeText)) {
            b.setNegativeButton(builder.negativeText, (d, w) -> onButton(builder, builder.onNegative, DialogAction.NEGATIVE));
        }
        if (builder.dismissListener != null) {
            b.setOnDismissListener(builder.dismissListener);
        }
        dialog = b.create();
    }

    private void onButton(Builder builder, SingleButtonCallback callback, DialogAction which) {
        if (callback != null) callback.onClick(this, which);
        if (builder.onAny != null) builder.onAny.onClick(this, which);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        private final Context context;
        private Theme theme = Theme.LIGHT;
        private CharSequence title;
        private CharSequence content;
        private CharSequence[] items;
        private ListCallback itemsCallback;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private SingleButtonCallback onPositive;
        private SingleButtonCallback onNegative;
        private SingleButtonCallback onAny;
        private DialogInterface.OnDismissListener dismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder theme(Theme theme) {
            this.theme = theme;
            return this;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder items(CharSequence... items) {
            this.items = items;
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            this.itemsCallback = callback;
            return this;
        }

        /** An empty text leaves the button out. */
        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder negativeText(int textRes) {
            return negativeText(context.getText(textRes));
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public Builder onAny(SingleButtonCallback callback) {
            this.onAny = callback;
            return this;
        }

        public Builder dismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public MaterialDialog show() {
            MaterialDialog dialog = new MaterialDialog(this);
            dialog.dialog.show();
            return dialog;
        }
    }
}
