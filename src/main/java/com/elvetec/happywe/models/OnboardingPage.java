/*
 * Builds the pages of the onboarding pager from resource ids. Each factory ends in the private
 * constructor, which resolves the title text and both colours with the Context at once. A page
 * therefore holds plain strings and ints and is Serializable without keeping the Context. Pages 1
 * to 4 share onboardingPage, with the primary colour as background and white text; getPageOGT
 * swaps those colours and fills every optional text. Only page 4 and the OGT page set buttonText
 * and listener.
 */
package com.elvetec.happywe.models;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.io.Serializable;

import nl.talvarix.happywe.R;

/**
 * One page of the onboarding pager (or the OGT cafe offer). Texts and colours are resolved when
 * the page is built; a null subtitle, footer or buttonText hides that view.
 */
public class OnboardingPage implements Serializable {
    public String title;
    public String subtitle;
    public String footer;
    public String buttonText;
    /**
     * image stays a drawable resource id, unlike the two colour fields.
     */
    public int image;
    /**
     * backgroundColor and textColor hold colour values resolved by ContextCompat.getColor, not
     * resource ids.
     */
    public int backgroundColor;
    public int textColor;
    /**
     * Usually the activity itself, so it is not serialized with the page: a page restored from
     * saved state has no listener.
     */
    public transient OnButtonClickListener listener;

    public interface OnButtonClickListener {
        void onClick();
    }

    /**
     * Every factory passes through here; the title and both colours are resolved with the given
     * Context, which is not kept.
     */
    private OnboardingPage(Context context, int title, int image, int backgroundColor, int textColor) {
        this.title = context.getString(title);
        this.image = image;
        this.backgroundColor = ContextCompat.getColor(context, backgroundColor);
        this.textColor = ContextCompat.getColor(context, textColor);
    }

    private static OnboardingPage onboardingPage(Context context, int title, int subtitle, int image) {
        OnboardingPage page = new OnboardingPage(context, title, image, R.color.primary, R.color.white);
        // 0 stands for no subtitle: page 4 passes 0, so its subtitle stays null.
        if (subtitle != 0) {
            page.subtitle = context.getString(subtitle);
        }
        return page;
    }

    public static OnboardingPage getPage1(Context context) {
        return onboardingPage(context, R.string.onboarding_title_1, R.string.onboarding_subtitle_1, R.drawable.onboarding_page1);
    }

    public static OnboardingPage getPage2(Context context) {
        return onboardingPage(context, R.string.onboarding_title_2, R.string.onboarding_subtitle_2, R.drawable.onboarding_page2);
    }

    public static OnboardingPage getPage3(Context context) {
        return onboardingPage(context, R.string.onboarding_title_3, R.string.onboarding_subtitle_3, R.drawable.onboarding_page3);
    }

    public static OnboardingPage getPage4(Context context, OnButtonClickListener listener) {
        OnboardingPage page = onboardingPage(context, R.string.onboarding_title_4, 0, R.drawable.onboarding_page4);
        // Page 4 shows a button but no subtitle.
        page.buttonText = context.getString(R.string.onboarding_button_4);
        page.listener = listener;
        return page;
    }

    public static OnboardingPage getPageOGT(Context context, OnButtonClickListener listener) {
        // The colours are swapped compared with the other pages: white background and primary
        // text.
        OnboardingPage page = new OnboardingPage(context, R.string.ogt_title, R.drawable.onboarding_page_ogt, R.color.white, R.color.primary);
        page.subtitle = context.getString(R.string.ogt_subtitle);
        page.footer = context.getString(R.string.ogt_footer);
        page.buttonText = context.getString(R.string.ogt_continue);
        page.listener = listener;
        return page;
    }
}
