package com.pelderen.livewallpaper.tb_wallpaper;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Page with the wallpaper preview above the page's items and the step footer below them. The page
 * class given in the "fragmentClass" argument is built into items_container through the same
 * fragment manager that holds this fragment, where the pager puts the later pages too.
 */
public class BasePreviewFragment extends NavigablePageFragment
{
    protected NestedScrollView mScroller;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_preview_page, container, false);
        mScroller = (NestedScrollView) root.findViewById(R.id.preview_scroller);
        initViews(root, true, true);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // A restored fragment manager brings the page back by itself.
        if (savedInstanceState == null)
        {
            // The argument must name a Fragment subclass with a public no-argument constructor;
            // otherwise the page stays empty and only a log entry is left.
            Class<?> fragmentClass = (Class<?>) getArguments().getSerializable("fragmentClass");
            Fragment page = null;
            try
            {
                page = (Fragment) fragmentClass.getConstructor().newInstance();
            } catch (Exception e)
            {
                Log.e("Customize", "create fragment from fragmentClass", e);
            }
            if (page != null)
            {
                // replace drops whatever already sits in items_container.
                getFragmentManager().beginTransaction()
                        .replace(R.id.items_container, page)
                        .commit();
            }
        }
    }
}
