package com.norletor.cleanup.ui;

/**
 * View contract for the countdown screen shown before an automatic clean-up starts.
 */
public interface ITimerCleanUpFragment {

    /**
     * Update timer text view with the given remainingTime
     *
     * @param remainingTime Remaining time to show
     */
    void updateTimerText(String remainingTime);

    /**
     * Start clean up process
     */
    void startCleanUp();

    /**
     * Close calling activity
     */
    void close();
}
