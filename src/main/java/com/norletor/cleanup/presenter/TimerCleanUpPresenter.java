/*
 * Counts down one minute in one-second ticks once bind is called. Each tick formats the remaining
 * time as mm:ss for the fragment, and cleanup starts when the count reaches zero.
 */
package com.norletor.cleanup.presenter;

import android.os.CountDownTimer;

import com.norletor.cleanup.model.CleanUpModel;
import com.norletor.cleanup.ui.ITimerCleanUpFragment;
import com.norletor.cleanup.ui.TimerCleanUpFragment;

/**
 * This presenter counts down until the automatic CleanUp starts.
 */
public class TimerCleanUpPresenter {

    private static final String TAG = "TimerCleanUpPresenter";

    private ITimerCleanUpFragment view;
    private CleanUpModel model;
    private CountDownTimer timer;

    public void bind(TimerCleanUpFragment view) {
        this.view = view;

        // The model is created as automatic; only its timer values are read here.
        model = new CleanUpModel(view.getActivity(), true);

        long time = model.getTimeForTimer();
        int timerTick = model.getTimerTick();

        timer = new CountDownTimer(time, timerTick) {
            public void onTick(long millisUntilFinished) {
                // With 59000 ms left, seconds is 59, minutes is 0, and the text is 00:59.
                int seconds = (int) (millisUntilFinished / 1000) % 60;
                int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
                String timeText = String.format("%02d:%02d", minutes, seconds);
                view.updateTimerText(timeText);
            }

            public void onFinish() {
                view.startCleanUp();
            }
        };
        timer.start();
    }

    public void unBind() {
        view = null;
    }

    /**
     * Needs bind to have run first, because the timer is created there.
     */
    public void cancelTimer() {
        timer.cancel();
    }
}
