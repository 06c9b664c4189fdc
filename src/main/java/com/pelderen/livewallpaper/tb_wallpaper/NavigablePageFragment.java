/*
 * Base fragment for one page inside the pager fragment registered under FRAGMENT_TAG_PAGER, with
 * an optional title and next and previous buttons. initViews wires the buttons: a click runs the
 * page's own Action if one is set, and otherwise asks the pager to move one page, either at once
 * or after a 200 ms flip around the X axis. refresh and onResume show the formatted title and hide
 * previous on the first page and next on the last page of the pager's order. initViews must run
 * first, because until then the buttons and title are null and skipped.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.base.BaseMainActivity;
import com.pelderen.livewallpaper.tb_wallpaper.base.BasePagerFragment;

public class NavigablePageFragment extends Fragment
{
    /**
     * When set through setNextAction or setPrevAction, this replaces the default one-page step for
     * that button.
     */
    public interface Action
    {
        void execute();
    }

    /**
     * Kept so onResume can put the title back on the view without parsing the HTML again.
     */
    protected Spanned mFormattedTitle;

    protected TextView mTitle;
    protected View mNext;
    protected View mPrev;

    protected Animator mNextPressAnim;
    protected Animator mPrevPressAnim;

    protected Action mNextAction;
    protected Action mPrevAction;

    /**
     * Looked up on each onResume; both the default button steps and the visibility updates depend
     * on it.
     */
    protected BasePagerFragment mPagerParent;

    public void setNextAction(Action action)
    {
        mNextAction= action;
    }

    public void setPrevAction(Action action)
    {
        mPrevAction= action;
    }

    /**
     * Does nothing until initViews finds a next button, and a later refresh or onResume can
     * overwrite the visibility set here.
     */
    public void setNextVisibility(int visibility)
    {
        if(mNext != null)
        {
            mNext.setVisibility(visibility);
        }
    }

    public BasePagerFragment getPagerParent()
    {
        return mPagerParent;
    }

    /**
     * vertNext and vertPrev choose, for each button, between the flip animation and an immediate
     * step. A button missing from the layout is skipped.
     */
    protected void initViews(View v, boolean vertNext, boolean vertPrev)
    {
        mTitle = Utils.castOrNull(v.findViewById(R.id.title), TextView.class);
        mNext= v.findViewById(R.id.next_btn);
        mPrev= v.findViewById(R.id.prev_btn);

        if(mNext != null)
        {
            if(vertNext)
            {
                // Rotates from 0 to 180 degrees over 200 ms, slowing toward the end; the step runs
                // only when the animation ends.
                mNextPressAnim= ObjectAnimator.ofFloat(mNext, View.ROTATION_X, 0f, 180f);
                mNextPressAnim.setDuration(200);
                mNextPressAnim.setInterpolator(new DecelerateInterpolator());
                mNextPressAnim.addListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // Reset to 0 before the step so the button stands upright again; a cancel
                        // also resets it but runs no step.
                        mNext.setRotationX(0);
                        if(mNextAction == null)
                        {
                            mPagerParent.selectNextPage();
                        }
                        else
                        {
                            mNextAction.execute();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                        mNext.setRotationX(0);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {
                    }
                });
                mNext.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mNextPressAnim.start();
                    }
                });
            }
            else
            {
                // Without the animation, the step runs on the click itself.
                mNext.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(mNextAction == null)
                        {
                            mPagerParent.selectNextPage();
                        }
                        else
                        {
                            mNextAction.execute();
                        }
                    }
                });
            }
        }
        if(mPrev != null)
        {
            if(vertPrev)
            {
                // Same flip as the next button, stepping back when it ends.
                mPrevPressAnim= ObjectAnimator.ofFloat(mPrev, View.ROTATION_X, 0f, 180f);
                mPrevPressAnim.setDuration(200);
                mPrevPressAnim.setInterpolator(new DecelerateInterpolator());
                mPrevPressAnim.addListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        mPrev.setRotationX(0);
                        if(mPrevAction == null)
                        {
                            mPagerParent.selectPrevPage();
                        }
                        else
                        {
                            mPrevAction.execute();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                        mPrev.setRotationX(0);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {
                    }
                });
                mPrev.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mPrevPressAnim.start();
                    }
                });
            }
            else
            {
                mPrev.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(mPrevAction == null)
                        {
                            mPagerParent.selectPrevPage();
                        }
                        else
                        {
                            mPrevAction.execute();
                        }
                    }
                });
            }
        }
    }

    /**
     * The title is HTML. From API 24 the compact mode is passed explicitly, and older versions use
     * the one-argument call.
     */
    public void refresh(String title)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            mFormattedTitle= Html.fromHtml(title, Html.FROM_HTML_MODE_COMPACT);
        }
        else
        {
            mFormattedTitle= Html.fromHtml(title);
        }

        // The formatted title is stored even when there is no title view, so onResume can show it
        // later.
        if(mTitle != null)
        {
            mTitle.setText(mFormattedTitle);
        }

        if(mPrev != null && mPagerParent != null)
        {
            // INVISIBLE rather than GONE keeps the button's space in the layout; previous shows
            // from index 1 on.
            mPrev.setVisibility(mPagerParent.getCurrentPageIdx() > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        if(mNext != null && mPagerParent != null)
        {
            // Next is hidden on the last page of the page order in use.
            mNext.setVisibility(mPagerParent.getCurrentPageIdx() >= mPagerParent.getOrder().size() - 1 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // getActivity is non-null here, because the fragment is attached while it is resumed.
        FragmentManager fragmentManager= getActivity().getSupportFragmentManager();
        // The cast requires the fragment under this tag to be a BasePagerFragment.
        mPagerParent = (BasePagerFragment) fragmentManager.findFragmentByTag(BaseMainActivity.FRAGMENT_TAG_PAGER);

        if(mTitle != null)
        {
            mTitle.setText(mFormattedTitle);
        }
        if(mPrev != null)
        {
            // Unlike refresh, these lines don't check mPagerParent for null, so the pager must be
            // present under its tag whenever this page resumes.
            mPrev.setVisibility(mPagerParent.getCurrentPageIdx() > 0 ? View.VISIBLE : View.INVISIBLE);
        }
        if(mNext != null)
        {
            mNext.setVisibility(mPagerParent.getCurrentPageIdx() >= mPagerParent.getOrder().size() - 1 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Returns null before the fragment has a view or after that view is destroyed, so callers must
     * handle null.
     */
    protected View findViewById(@IdRes int id)
    {
        return getView() != null ? getView().findViewById(id) : null;
    }
}
