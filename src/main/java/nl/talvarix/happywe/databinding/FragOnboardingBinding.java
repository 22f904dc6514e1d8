/*
 * Binds one onboarding page's data to the views of the frag_onboarding layout. inflate builds the
 * view tree, and the constructor looks up each child view once and installs the button's click
 * handler. setItem only stores the page; executePendingBindings must be called after it to put the
 * page's texts, image and colours on those views. The click handler reads the stored page at each
 * click, so a later setItem changes what the button does without registering anything again.
 */
package nl.talvarix.happywe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvetec.happywe.helper.DataBinder;
import com.elvetec.happywe.models.OnboardingPage;

import nl.talvarix.happywe.R;

/**
 * Written by hand in place of the class data binding generates for layout frag_onboarding, bound
 * to one {@link OnboardingPage} (the item).
 */
public class FragOnboardingBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final LinearLayout container;
    @NonNull
    public final ImageView image;
    @NonNull
    public final TextView header;
    @NonNull
    public final TextView mainText;
    @NonNull
    public final Button button1;
    @NonNull
    public final TextView imprint;
    /**
     * Null until setItem is called; while it is null, both the click handler and
     * executePendingBindings do nothing.
     */
    @Nullable
    private OnboardingPage mItem;

    private FragOnboardingBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        // container and rootView are the same LinearLayout, so the layout's root is the view that
        // receives the page's background colour.
        this.container = rootView;
        this.image = rootView.findViewById(R.id.image);
        this.header = rootView.findViewById(R.id.header);
        this.mainText = rootView.findViewById(R.id.main_text);
        this.button1 = rootView.findViewById(R.id.button_1);
        this.imprint = rootView.findViewById(R.id.imprint);
        // Registered once here, not in executePendingBindings; the handler looks up mItem on every
        // click, so it follows whatever setItem stored last.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before any setItem, or after setItem(null), is ignored.
                if (mItem == null) {
                    return;
                }
                OnboardingPage.OnButtonClickListener listener = mItem.listener;
                // The listener is not serialized: a restored page falls back to its activity.
                if (listener == null && v.getContext() instanceof OnboardingPage.OnButtonClickListener) {
                    listener = (OnboardingPage.OnButtonClickListener) v.getContext();
                }
                // If neither the page nor the hosting context provides a listener, the click does
                // nothing rather than fail.
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
    }

    @NonNull
    public static FragOnboardingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToParent false so that the returned view is the layout root itself;
        // it is added to the parent only afterwards, so passing true with a null parent makes
        // addView throw a NullPointerException.
        View root = inflater.inflate(R.layout.frag_onboarding, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The cast holds only while frag_onboarding's root element is a LinearLayout; any other
        // root type throws ClassCastException here.
        return new FragOnboardingBinding((LinearLayout) root);
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    public void setItem(@Nullable OnboardingPage item) {
        mItem = item;
    }

    @Nullable
    public OnboardingPage getItem() {
        return mItem;
    }

    /**
     * Shows the item's texts, image, colours and button; a null text hides its view. Without an
     * item nothing changes.
     */
    public void executePendingBindings() {
        // Read once into a local so that every binding below uses the same page.
        OnboardingPage item = mItem;
        if (item == null) {
            return;
        }
        DataBinder.setBackgroundColor(container, item.backgroundColor);
        DataBinder.setImageResource(image, item.image);
        bindText(header, item.title, item.textColor);
        bindText(mainText, item.subtitle, item.textColor);
        bindText(imprint, item.footer, item.textColor);
        // The button takes the page's colours the other way round.
        bindText(button1, item.buttonText, item.backgroundColor);
        // For example, with white text on a blue page, the button shows blue text on a white
        // background.
        DataBinder.setBackgroundColor(button1, item.textColor);
    }

    private static void bindText(TextView view, @Nullable String text, int color) {
        view.setText(text);
        // GONE rather than INVISIBLE, so a page without a footer gives up the footer's space in
        // the LinearLayout; an empty string is not null and still leaves the view visible.
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
        DataBinder.textColor(view, color);
    }
}
