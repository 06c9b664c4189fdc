/*
 * Hosts a step page together with a live GL wallpaper preview, taking the page class as a
 * serialized argument and tearing the preview's renderer down when the fragment is destroyed.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.view.MotionEvent;
import android.view.View;

import com.pelderen.livewallpaper.Utils;

public class PreviewFragment extends BasePreviewFragment
{
    protected GLPreviewBase mGLPreview;

    public static PreviewFragment newInstance(Class<?> fragmentClass)
    {
        PreviewFragment result = new PreviewFragment();

        Bundle args = new Bundle();
        // Class is Serializable, so the page class can travel in the arguments bundle and survive
        // fragment recreation.
        args.putSerializable("fragmentClass", fragmentClass);
        result.setArguments(args);

        return result;
    }

    @Override
    protected void initViews(View root, boolean animateNext, boolean animatePrev)
    {
        super.initViews(root, animateNext, animatePrev);

        mGLPreview = (GLPreviewBase) root.findViewById(R.id.preview);
        if (mGLPreview != null)
        {
            // keep touches on the preview from being stolen by the scrolling parent
            mGLPreview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // Returning false lets the preview still handle the touch itself, while the
                    // scrolling parent stops intercepting the gesture.
                    return false;
                }
            });
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mGLPreview != null)
        {
            // Releases the GL renderer tied to this preview view once the fragment goes away.
            Utils.destroyRendererByReferrer(mGLPreview);
        }
    }

    public GLPreviewBase glGetPreview()
    {
        return mGLPreview;
    }

    public NestedScrollView getScroller()
    {
        return mScroller;
    }
}
