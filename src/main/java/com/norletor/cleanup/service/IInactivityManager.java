package com.norletor.cleanup.service;

/**
 * Owns the automatic cleanup alarm and the listeners that re-arm it. close() releases the
 * listeners but leaves a pending alarm in place.
 */
interface IInactivityManager extends AutoCloseable {

   /**
    * Resets current inactivity timer.
    * This method starts to listen the following state changes:
    * <ul>
    *    <li>Change active video input</li>
    *    <li>Change cleanup policy settings</li>
    *    <li>Completion of the setup wizard</li>
    * </ul>
    * and resets the inactivity timer when any of them occurs.
    *
    * @return <code>true</code> if inactivity timer was started.
    * Otherwise, method returns <code>false</code>
    */
   boolean resetAutoCleanupTimer();

   /**
    * Cancel inactivity timer and all related listeners and observers.
    *
    * @param isAutomatic whether automatic cleanup is completed.
    * If <code>false</code>, the inactivity timer is started again afterwards.
    */
   void cancelAutoCleanupTimer(boolean isAutomatic);

   /**
    * @return <code>true</code> if automatic cleanup is allowed. The following checks are performed:
    * <ul>
    *    <li>The active video input is IQ</li>
    * </ul>
    * Otherwise, returns <code>false</code>
    */
   boolean isAllowedAutoCleanup();

   /**
    * Narrows AutoCloseable.close() so that it throws no checked exception.
    */
   @Override
   void close();
}
