package com.norletor.cleanup.ui;

import com.norletor.cleanup.model.CleanUpAction;

import java.util.Collection;
import java.util.List;

/**
 * View contract for the clean-up progress screen: set the bar duration, run the text sequence and
 * try to finish.
 */
public interface ICleanUpProcessFragment {

    /**
     * Finish clean up
     */
    void finishCleanUp();

    /**
     * Start cleanUp animation
     */
    void startProgressAnimation(Collection<CleanUpAction> cleanUpActions);

    /**
     * Update clean up progress time
     *
     * @param actions Cleanup actions, changes duration of clean up
     */
    void updateProgressTime(List<CleanUpAction> actions);
}
