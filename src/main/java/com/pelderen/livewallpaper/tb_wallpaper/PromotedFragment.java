/*
 * Shows one promoted theme as a swipeable stack of its screenshots, with its name and a download
 * button. newInstance turns the theme into a JSON string with Gson and packs it into the arguments
 * bundle, together with a source label and a position. onCreateView reads these back into the
 * fields before inflating, so onViewCreated and the adapter can use mPromoted. The button logs an
 * analytics event and opens the theme's store page, while the adapter loads each screenshot with
 * Picasso into the view held in the fragment's iv field.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daprlabs.cardstack.SwipeDeck;
import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.pelderen.livewallpaper.analytics.Analytics;

public class PromotedFragment extends Fragment {
    private static final String ARG_THEME = "theme";
    private static final String ARG_FROM = "from";
    private static final String ARG_POSITION = "position";

    private PromotedThemesResponse mPromoted = null;
    private int mPosition = 0;
    private String mFrom = null;
    private ImageView iv;

    /**
     * The theme is stored as a JSON string because arguments must fit in a Bundle, and arguments
     * are kept when the system recreates the fragment. The from and pos values are used later,
     * only as analytics parameters for the download click.
     */
    public static PromotedFragment newInstance(PromotedThemesResponse promoted, String from, int pos) {
         PromotedFragment frag = new PromotedFragment();

        Bundle args = new Bundle();
        args.putString(ARG_THEME, new Gson().toJson(promoted));
        args.putString(ARG_FROM, from);
        args.putInt(ARG_POSITION, pos);
        frag.setArguments(args);

        return frag;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Fields are filled from the arguments each time a view is created. onViewCreated and the
        // click handler read mPromoted without a null check, so the fragment expects to be built
        // through newInstance.
        Bundle args = getArguments();
        if (args != null) {
            String promotedStr = args.getString(ARG_THEME);
            PromotedThemesResponse promoted = new Gson().fromJson(promotedStr, PromotedThemesResponse.class);
            setPromoted(promoted);

            String from = args.getString(ARG_FROM);
            setFromParamValue(from);

            // getInt gives 0 when the key is missing, so the logged position is then 0.
            int pos = args.getInt(ARG_POSITION);
            setPosition(pos);
        }
        return inflater.inflate(R.layout.fragment_promoted, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SwipeDeck cardStack = (SwipeDeck) view.findViewById(R.id.swipe_deck);

        SwipeDeckAdapter adapter = new SwipeDeckAdapter();
        // The adapter reads mPromoted when asked, so mPromoted must already be restored, which
        // onCreateView has done by this point.
        cardStack.setAdapter(adapter);

        TextView titleText = (TextView) view.findViewById(R.id.download_theme_text);
        if (titleText != null) {
            titleText.setText(mPromoted.theme_name);
        }

        Button downloadButton= (Button) view.findViewById(R.id.download_theme_btn);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is tagged only when a source label was given, but the store opens
                // either way. The theme id and position become strings by joining them with "".
                if (!TextUtils.isEmpty(mFrom)) {
                    Analytics.tagEvent(Analytics.Event.DOWNLOAD_PROMOTED_THEME,
                            new Analytics.ParamValue(Analytics.Param.FROM, mFrom),
                            new Analytics.ParamValue(Analytics.Param.THEME_ID, "" + mPromoted.theme_id),
                            new Analytics.ParamValue(Analytics.Param.POSITION, "" + mPosition));
                }
                // install_url is read from the JSON key googleplay_url. openStoreUrl falls back to
                // a web address if no store app can handle it.
                UiUtils.openStoreUrl(mPromoted.install_url, getActivity());
            }
        });
    }

    private void setPromoted(PromotedThemesResponse promoted) {
        mPromoted = promoted;
    }


    private void setPosition(int pos) {
        mPosition = pos;
    }

    private void setFromParamValue(String from) {
        mFrom = from;
    }

    /**
     * An inner class, so it reads the fragment's mPromoted and iv. Its inflater comes from
     * getActivity() when the adapter is built, so it must be created while the fragment is
     * attached, as onViewCreated does.
     */
    public class SwipeDeckAdapter extends BaseAdapter {
        private LayoutInflater inflater = getActivity().getLayoutInflater();

        @Override
        public int getCount() {
            // Returns zero when the theme or its screenshot list is missing, so the deck then
            // shows no cards.
            return mPromoted != null && mPromoted.screenshots != null ? mPromoted.screenshots.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mPromoted.screenshots.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Only a newly inflated card starts an image load. A reused convertView is returned as
            // it is, with the image it already holds.
            if (v == null) {
                v = inflater.inflate(R.layout.promoted_item, parent, false);
                // The new card's image view goes into the fragment-wide iv field, and loadImage
                // draws into it next.
                iv = (ImageView) v.findViewById(R.id.iv_top_themes);

                ProgressBar p = (ProgressBar)v.findViewById(R.id.img_progress_bar);
                loadImage(mPromoted.screenshots.get(position), p);
            }
            return v;
        }

        /**
         * Clears the old bitmap first, then loads the URL into iv as RGB_565 (2 bytes per pixel
         * instead of 4). The spinner is hidden on success and on failure alike.
         */
        void loadImage(String preview, final ProgressBar progressBar) {
            iv.setImageBitmap(null);
            Picasso.with(getActivity()).load(preview).config(Bitmap.Config.RGB_565).into(iv, new Callback() {
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

}
