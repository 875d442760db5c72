package com.dalnotia.peerbox.net;

import com.dalnotia.peerbox.util.Task;

final class ResumeTask extends Task {
    private final UpgradeChecker checker;

    ResumeTask(final UpgradeChecker checker) {
        this.checker = checker;
    }

    /**
     * Sets the app behind the checker back to state 1 when the task runs.
     */
    public final void run() {
        UpgradeChecker.appOf(this.checker).setState(1);
    }
}
