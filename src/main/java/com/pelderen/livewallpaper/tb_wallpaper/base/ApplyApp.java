/*
 * An abstract fragment for a theme-apply screen. onCreateView inflates the layout and keeps the
 * root, progress bar and apply button for subclasses. onActivityCreated, which runs after the view
 * exists, then sizes an optional native container to 60% of the screen height and asks the hosting
 * activity to load native content into it. If that load fails, a fallback view is shown.
 * Subclasses supply applyTheme and can override itemClicked, which PreferredAdapter calls when a
 * package row's button is tapped.
 */
package com.pelderen.livewallpaper.tb_wallpaper.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.dramerio.tmelib.TmeAppCompatActivity;
import com.dramerio.tmelib.TmeNativeCallback;
import com.dramerio.tmelib.TmeNativeConfig;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.PromotedThemesResponse;
import com.pelderen.livewallpaper.tb_wallpaper.R;

import java.util.List;

public abstract class ApplyApp extends Fragment {

    protected View root;
    private Listener mListener;

    protected boolean shouldApply = true;
    protected ProgressBar mProgress;
    protected Button applyBtn;

    /**
     * Returns the first entry, in list order, that BaseUtilities reports as installed, or null if
     * the list is empty or nothing matches. The check passes the fragment's own context.
     */
    protected String getFirstInstalled(Context context, List<String> in){
        for (String packageName: in) {
            if(BaseUtilities.isPackageInstalled(packageName, getContext())){
                return packageName;
            }
        }
        return null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast throws ClassCastException unless the host activity is that activity type.
        TmeAppCompatActivity activity = (TmeAppCompatActivity) getActivity();

        // mListener is set only when the host implements Listener; otherwise it stays null.
        if (getActivity() instanceof Listener) {
            mListener = (Listener) getActivity();
        }

        final View container = getView() != null ? getView().findViewById(R.id.native_container) : null;
        final View nativeFallback = getView() != null ? getView().findViewById(R.id.native_fallback) : null;
        if (nativeFallback != null) {
            // The fallback starts hidden and becomes visible only from the native load's onError
            // callback.
            nativeFallback.setVisibility(View.GONE);
        }
        if (container != null) {
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            ViewGroup.LayoutParams p = container.getLayoutParams();
            // For example, a display 1920 px high gives the container 1152 px.
            p.height = (int)(dm.heightPixels * 0.6f);
            container.setLayoutParams(p);

            activity.loadNative(new TmeNativeConfig()
                .setLocation("main")
                .setAdmobContentLayout(R.layout.tme_native_admob_content)
                .setAdmobInstallLayout(R.layout.tme_native_admob_install)
                .setCallback(new TmeNativeCallback() {
                    @Override
                    public void onError() {
                        if (nativeFallback != null) {
                            nativeFallback.setVisibility(View.VISIBLE);
                        }
                        // The fallback is shown before the superclass error handling runs.
                        super.onError();
                    }
                })
                .setContainer((ViewGroup) container)
            );
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This is reset on every inflation, so a recreated view starts with shouldApply true
        // again.
        shouldApply = true;
        root = inflater.inflate(R.layout.apply_fragment, container, false);

        // These fields are reassigned each time the view is inflated, so subclasses should read
        // them only after onCreateView.
        mProgress = Utils.castOrNull(root.findViewById(R.id.smiley_loading), ProgressBar.class);
        applyBtn = Utils.castOrNull(root.findViewById(R.id.apply_button), Button.class);

        return root;
    }

    public abstract void applyTheme();

    /**
     * This does nothing by default. PreferredAdapter calls it with the tapped row's position.
     */
    protected void itemClicked(final int position) {

    }

    /**
     * This is an inner class so its click handler can call the enclosing fragment's itemClicked.
     * The package list it holds must be non-null, because getItemCount reads its size.
     */
    protected class PreferredAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private Context context;
        private List<String> mPackageNames;

        public PreferredAdapter(Context context, List<String> packageNames) {
            this.context = context;
            mPackageNames = packageNames;
        }

        private class PreferredAppViewHolder extends RecyclerView.ViewHolder {
            public Button app;

            PreferredAppViewHolder(View v) {
                super(v);
                app = (Button) v.findViewById(R.id.preferred_app);
            }
        }

        @Override
        public int getItemCount() {
            return mPackageNames.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            //Inflating our template
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.preferred_app, parent, false);
            return new PreferredAppViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            //Bind the app name to the button
            ((PreferredAppViewHolder)holder).app.setText(BaseUtilities.getNameForPackage(context, mPackageNames.get(position)));
            ((PreferredAppViewHolder)holder).app.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time rather than bind time, so it follows
                    // later moves. It is RecyclerView.NO_POSITION (-1) if the item has since been
                    // removed.
                    itemClicked(holder.getAdapterPosition());
                }
            });
        }
    }

    public interface Listener {
        /**
         * Goes to promoted item
         */
        void goToPromotedItem(final PromotedThemesResponse promotedTheme, final String from, final int position);
    }
}
