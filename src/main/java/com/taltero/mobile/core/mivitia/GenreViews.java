/*
 * Builds the list rows and dialog bodies for genre selection and for the new, recommended and
 * updated genre notices, and opens genre pages in a browser. Rows share the caller's list of
 * selected ids and change it as check boxes toggle, so the caller reads the final selection from
 * that same list. Every link goes through buildGenreUrl, which appends a genre path to a fixed
 * base address.
 */
package com.taltero.mobile.core.mivitia;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.taltero.mobile.core.common.LinkClickMovement;
import com.welralin.atokmobile2.pv.service.R;

import java.util.List;

public abstract class GenreViews {

    /**
     * Removes with Integer.valueOf, so List.remove(Object) treats the id as a value; passing the
     * int would remove by index instead. Adding does not check for duplicates.
     */
    private static void onSelectionChanged(List selectedIds, Genre genre, CompoundButton compoundButton, boolean checked) {
        if(checked)
            selectedIds.add(genre.id);
        else
            selectedIds.remove(Integer.valueOf(genre.id));
    }

    public static View createGenreItemView(Context context, Genre genre, List selectedIds) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View genreItemView = inflater.inflate(R.layout.mivitia_genre_item, null);
        TextView nameTextView = genreItemView.findViewById(R.id.genre_name);
        nameTextView.setText(genre.name);

        View stateIconView = genreItemView.findViewById(R.id.state_icon);
        GenreState state = genre.state;
        // None has no usable icon, so the view is hidden with INVISIBLE rather than GONE and still
        // keeps its space in the row.
        if(state != GenreState.None) {
            stateIconView.setBackground(context.getDrawable(state.iconRes));
        } else {
            stateIconView.setVisibility(View.INVISIBLE);
        }

        Button infoButton = genreItemView.findViewById(R.id.info);
        infoButton.setOnClickListener((v) -> openGenreLink(genre, context, v));
        // Makes the info button a square 1.3 times the name's text size; e.g. 20 px text gives a
        // 26 by 26 px button.
        float textSize = nameTextView.getTextSize();
        int w = (int)(textSize * 1.3f);
        int h = w;
        ViewGroup.LayoutParams layoutParams = infoButton.getLayoutParams();
        layoutParams.width = w;
        layoutParams.height = h;
        infoButton.setLayoutParams(layoutParams);

        CheckBox genreCheckBox = genreItemView.findViewById(R.id.selected);
        // The box is checked before the listener is attached, so the initial state does not add
        // the id a second time.
        genreCheckBox.setChecked(selectedIds.contains(genre.id));
        genreCheckBox.setOnCheckedChangeListener((c,v) -> onSelectionChanged(selectedIds,genre, c, v));

        return genreItemView;
    }

    public static View createGenreInfoView(Context context, GenreSummary genreSummary) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View genreInfoView = inflater.inflate(R.layout.mivitia_genre_info_new, null);
        TextView nameTextView = genreInfoView.findViewById(R.id.genre_name);
        nameTextView.setText(genreSummary.name);
        TextView linkTextView = genreInfoView.findViewById(R.id.genre_link);
        LinkClickMovement linkClickMovement = new LinkClickMovement();
        // The tapped uri is ignored; the page opened always comes from the summary's path.
        linkClickMovement.setListener((v, uri) -> openNewGenreLink(genreSummary, context, v, uri));
        linkTextView.setMovementMethod(linkClickMovement);
        return genreInfoView;
    }

    public static View createRecommendView(Context context, GenreSummary genreSummary, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View genreInfoView = inflater.inflate(R.layout.mivitia_genre_info_recommend, null);

        TextView messageView = genreInfoView.findViewById(R.id.message);
        // The summary's url fills the format argument of the message.
        messageView.setText(context.getString(R.string.mivitia_recommended_genre_dialog_message, genreSummary.url));

        TextView nameTextView = genreInfoView.findViewById(R.id.genre_name);
        nameTextView.setText(genreSummary.name);
        TextView linkTextView = genreInfoView.findViewById(R.id.genre_link);
        LinkClickMovement linkClickMovement = new LinkClickMovement();
        linkClickMovement.setListener((v, uri) -> openRecommendGenreLink(genreSummary, context, v, uri));
        linkTextView.setMovementMethod(linkClickMovement);

        CheckBox selectedCheckBox = genreInfoView.findViewById(R.id.selected);
        // Starts checked, and the caller's listener is attached afterwards, so it sees only user
        // changes.
        selectedCheckBox.setChecked(true);
        selectedCheckBox.setOnCheckedChangeListener(checkedChangeListener);

        return genreInfoView;
    }

    public static View createUpdateView(Context context, GenreSummary genreSummary) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View genreInfoView = inflater.inflate(R.layout.mivitia_genre_info_update, null);

        TextView messageView = genreInfoView.findViewById(R.id.message);
        messageView.setText(context.getString(R.string.mivitia_update_genre_dialog_message, genreSummary.url));

        TextView nameTextView = genreInfoView.findViewById(R.id.genre_name);
        nameTextView.setText(genreSummary.name);
        TextView linkTextView = genreInfoView.findViewById(R.id.genre_link);
        LinkClickMovement linkClickMovement = new LinkClickMovement();
        linkClickMovement.setListener((v, uri) -> openUpdateGenreLink(genreSummary, context, v, uri));
        linkTextView.setMovementMethod(linkClickMovement);

        return genreInfoView;
    }

    /**
     * The three summary openers behave the same: they ignore the view and uri and open the
     * summary's path without extra flags.
     */
    private static void openNewGenreLink(GenreSummary genreSummary, Context context, TextView v, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, GenreViews.buildGenreUrl(genreSummary.path));
        context.startActivity(intent);
    }

    private static void openRecommendGenreLink(GenreSummary genreSummary, Context context, TextView v, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, GenreViews.buildGenreUrl(genreSummary.path));
        context.startActivity(intent);
    }

    private static void openUpdateGenreLink(GenreSummary genreSummary, Context context, TextView v, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, GenreViews.buildGenreUrl(genreSummary.path));
        context.startActivity(intent);
    }

    /**
     * Uses the genre's url field rather than a path. NEW_TASK lets the page start even when the
     * context is not an activity, and CLEAR_TOP is set with it.
     */
    private static void openGenreLink(Genre genre, Context context, View v) {
        Uri uri = buildGenreUrl(genre.url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * The argument is appended straight after the base path, and a query string is added after it.
     * For example, "/foo" gives ".../mivitia/foo?from=...". So it should start with a separator
     * and carry no query of its own.
     */
    static Uri buildGenreUrl(String urlOfCategory) {
        String url = "https://dictionary-vendor.example/mivitia" + urlOfCategory +
                "?from=android_ios&p=a27&utm_source=ime_app&utm_medium=ime_app&utm_campaign=genre_page_android";
        return Uri.parse(url);
    }
}
