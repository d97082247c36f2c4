/*
 * Drives the clean-up screen: a progress bar animated from 0 to 500 and a column of text lines,
 * one per string of each CleanUpAction, that fade out one by one while the column slides up.
 * onCreateView builds the bar animator, onActivityCreated starts it, and updateProgressTime sets
 * how long it runs. The presenter gets this view and the automatic flag in onResume and is told of
 * onPause. The home screen is shown only once the bar has ended and the presenter reports the
 * clean-up done. After the bar ends, the next pause finishes the host activity.
 */
package com.norletor.cleanup.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norletor.cleanup.R;
import com.norletor.cleanup.model.CleanUpAction;
import com.norletor.cleanup.presenter.CleanUpProcessPresenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CleanUPProcessFragment extends Fragment implements ICleanUpProcessFragment {

    private static final String TAG = "CleanUPProcessFragment";

    private static final int MIN_PROGRESS_BAR_VALUE = 0;
    private static final int MAX_PROGRESS_BAR_VALUE = 500;

    private static final float FADE_OUT_FROM_ALPHA = 1.0f;
    private static final float FADE_OUT_TO_ALPHA = 0.0f;
    private static final int FADE_OUT_DURATION = 300;

    private LinearLayout containerForTextViews;
    /**
     * A single fade shared by all text lines. fillAfter keeps a faded line at alpha 0 until it is
     * hidden, and each run of the line-changing runnable replaces its listener.
     */
    private final Animation fadeOut;
    /**
     * Pixel step added to each later upward slide of the text column, read from resources in
     * onCreateView.
     */
    private int deltaTransition;

    private ObjectAnimator progressBarAnimation;
    /** Runs the text lines' fades; whatever is still pending is dropped with the views. */
    private final Handler handler = new Handler();

    /**
     * Set when the bar animation ends; finishCleanUp and onPause both check it.
     */
    private boolean isProgressBarFinished = false;
    /**
     * Passed to the presenter on each resume, so setIsAutomaticCleanup must be called before
     * onResume to take effect there.
     */
    private boolean isAutomaticCleanup = true;

    private final CleanUpProcessPresenter presenter;

    public CleanUPProcessFragment() {
        fadeOut = new AlphaAnimation(FADE_OUT_FROM_ALPHA, FADE_OUT_TO_ALPHA);
        fadeOut.setDuration(FADE_OUT_DURATION);
        fadeOut.setFillAfter(true);
        presenter = new CleanUpProcessPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_clean_upprocess, container, false);
        ProgressBar bar = rootView.findViewById(R.id.progressBar);

        progressBarAnimation = ObjectAnimator.ofInt(bar, "progress", MIN_PROGRESS_BAR_VALUE,
                MAX_PROGRESS_BAR_VALUE);
        // With a decelerate interpolator the bar fills quickly at first and slows as it nears 500.
        progressBarAnimation.setInterpolator(new DecelerateInterpolator());
        containerForTextViews = rootView.findViewById(R.id.information_layout);
        progressBarAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Set the flag before calling finishCleanUp, which otherwise returns without doing
                // anything.
                isProgressBarFinished = true;
                presenter.cancelAutoCleanUpTimer();
                finishCleanUp();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        deltaTransition = getResources().getDimensionPixelOffset(R.dimen.clean_up_delta_transition);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the bar with whatever duration updateProgressTime last set, or the animator's
        // default if it was never called.
        progressBarAnimation.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume(this, isAutomaticCleanup);
        presenter.startCleanUpProcess();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Once the bar has ended, leaving this screen closes the host activity.
        if (isProgressBarFinished && getActivity() != null) {
            getActivity().finish();
        }
        presenter.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every pending line change so no queued run touches views that no longer exist.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void finishCleanUp() {
        // Reached from the bar's end listener and through the interface; it does nothing until
        // both conditions hold.
        if (isProgressBarFinished && presenter.isCleanUpFinished()) {
            presenter.onFinish();
            presenter.showHomeScreen();
        }
    }

    @Override
    public void startProgressAnimation(Collection<CleanUpAction> cleanUpActions) {
        final List<TextView> textViews = prepareViewsForShow(cleanUpActions);

        // One runnable instance is posted once per line, so its fields persist across runs:
        // textViewIndex is the line now fading and transition is the next slide offset.
        final Runnable changeTextViewRunnable = new Runnable() {
            int textViewIndex = 0;
            int transition = -70;
            @Override
            public void run() {
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hide the line that just faded, move on, and turn the next line white if
                        // any remain.
                        textViews.get(textViewIndex).setVisibility(View.INVISIBLE);
                        textViewIndex++;
                        if (textViewIndex < textViews.size()) {
                            Log.d(TAG, textViews.get(textViewIndex).getText().toString());
                            textViews.get(textViewIndex).setTextColor(Color.WHITE);
                        }
                        // Slides the whole column up: the first fade end moves it to -70 px, the
                        // second to -70 minus deltaTransition, and each later step goes
                        // deltaTransition further.
                        containerForTextViews.animate().translationY(transition);
                        transition -= deltaTransition;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                // Runs posted after the last line has faded do nothing.
                if (textViewIndex < textViews.size()) {
                    textViews.get(textViewIndex).startAnimation(fadeOut);
                }
            }
        };

        // Posts one run per string at cumulative delays, splitting each action's duration evenly
        // by integer division. For example, 1000 ms over 3 strings posts runs at 333, 666 and 999
        // ms, and the next action continues from 999. Each action needs at least one string, since
        // the split divides by that count.
        int duration = 0;
        for (CleanUpAction cleanUpAction : cleanUpActions) {
            int textResourcesLength = cleanUpAction.stringRes.length;
            int partDuration = cleanUpAction.duration / textResourcesLength;
            for (int i = 0; i < textResourcesLength; i++) {
                duration += partDuration;
                handler.postDelayed(changeTextViewRunnable, duration);
            }
        }

    }

    @Override
    public void updateProgressTime(List<CleanUpAction> actions) {
        // The presenter derives the total time from the actions, and the bar then runs for that
        // long.
        long duration = presenter.getDurationFor(actions);
        progressBarAnimation.setDuration(duration);
    }

    /**
     * Flattens the strings of all actions, in order, into one list, adds them to the column and
     * turns the first one white. It needs at least one string overall, since it reads index 0.
     */
    private List<TextView> prepareViewsForShow(Collection<CleanUpAction> cleanUpActions) {
        List<TextView> textViews = new ArrayList<>();
        for (CleanUpAction cleanUpAction : cleanUpActions) {
            List<TextView> actionViews = addTextViews(cleanUpAction);
            textViews.addAll(actionViews);
        }
        textViews.forEach(tv -> containerForTextViews.addView(tv));
        textViews.get(0).setTextColor(Color.WHITE);
        return textViews;
    }

    /**
     * Inflates one TextView per string resource without attaching it, so prepareViewsForShow can
     * add them in order.
     */
    private List<TextView> addTextViews(CleanUpAction cleanUpAction) {
        List<TextView> textViews = new ArrayList<>();
        for (int stringRes : cleanUpAction.stringRes) {
            TextView tv = (TextView) LayoutInflater.from(getContext())
                    .inflate(R.layout.item_clean_text_layout, containerForTextViews, false);
            tv.setText(stringRes);
            textViews.add(tv);
        }
        return textViews;
    }

    public void setIsAutomaticCleanup(boolean isAutomatic) {
        isAutomaticCleanup = isAutomatic;
    }

}
