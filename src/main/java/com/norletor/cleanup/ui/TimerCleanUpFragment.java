/*
 * Shows a countdown before an automatic clean-up and lets the user stop it. The presenter is
 * created in onCreate and bound to this view in onResume; in onPause its timer is cancelled and it
 * is unbound. It pushes remaining-time text through updateTimerText and calls startCleanUp or
 * close. When the countdown ends, a MixPanel event is sent and the host activity is told through
 * OnTimerCallback, which it must implement.
 */
package com.norletor.cleanup.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norletor.cleanup.R;
import com.norletor.cleanup.presenter.TimerCleanUpPresenter;
import com.norletor.commonframework.provider.AdvancedSettings;
import com.norletor.kappiq.analytics.MixPanelWrapper;

public class TimerCleanUpFragment extends Fragment implements ITimerCleanUpFragment {

    private static final String TAG = "TimerCleanUpFragment";

    private OnTimerCallback callback;
    private TextView timerTextView;
    private Button cancelBtn;

    private TimerCleanUpPresenter presenter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "on activity created");
        // The cast throws ClassCastException if the host activity does not implement
        // OnTimerCallback; startCleanUp relies on this field.
        callback = (OnTimerCallback) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new TimerCleanUpPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_timer_clean_up, container, false);
        // Tapping the background closes the screen and stops the timer without sending a metric.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
                presenter.cancelTimer();
            }
        });

        timerTextView = rootView.findViewById(R.id.timer_text_view);
        cancelBtn = rootView.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike a background tap, the cancel button records the event with canceledByUser
                // set to true.
                presenter.cancelTimer();
                sendMetric(true);
                getActivity().finish();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.bind(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancel the timer first, then detach this view from the presenter.
        presenter.cancelTimer();
        presenter.unBind();
    }

    @Override
    public void updateTimerText(String remainingTime) {
        timerTextView.setText(remainingTime);
    }

    @Override
    public void startCleanUp() {
        Log.d(TAG, "start clean up");
        // A timer-driven start is recorded with canceledByUser set to false before control passes
        // to the activity.
        sendMetric(false);
        callback.onTimerElapsed();
    }

    @Override
    public void close() {
        getActivity().finish();
    }

    /**
     * Send the cleanup invoked event with the cleanup time period to MixPanel
     */
    private void sendMetric(boolean canceledByUser) {
        // The policy value (default 0) is divided by 60 twice using integer division, giving whole
        // hours. For example, 7200 gives 2 and 5400 gives 1.
        int frequency = AdvancedSettings.getCleanupPolicy(getActivity(), 0);
        frequency = frequency / 60 // minutes
                / 60; // hours

        MixPanelWrapper.track(getActivity(), R.string.mpevent_cleanup_invoked,
                Pair.create(R.string.mp_param_how, getResources().getString(R.string.mp_param_how_val_automatic)),
                Pair.create(R.string.mp_param_help_invoked, false),
                Pair.create(R.string.mp_param_canceled_by_user, canceledByUser),
                Pair.create(R.string.mp_param_time_period, frequency));
    }

    /**
     * The host activity implements this to begin the clean-up once the countdown ends.
     */
    public interface OnTimerCallback {

        /**
         * Method will be called when timer will elapse
         */
        void onTimerElapsed();
    }
}
