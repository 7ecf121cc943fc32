// Stand-in for Folia's ScheduledTask.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    CancelledState cancel();

    enum CancelledState {
        /**
         * Folia's enum also has RUNNING, ALREADY_EXECUTED and NEXT_RUNS states.
         */
        CANCELLED_BY_CALLER, CANCELLED_ALREADY
    }
}
