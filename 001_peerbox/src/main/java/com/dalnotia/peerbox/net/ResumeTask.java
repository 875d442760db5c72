package com.dalnotia.peerbox.net;

import com.dalnotia.peerbox.util.Task;

final class ResumeTask extends Task {
    private final UpgradeChecker checker;

    ResumeTask(final UpgradeChecker checker) {
        this.checker = checker;
    }

    /**
     * Reports upgrade result 1 to the app behind the checker when the task runs.
     */
    public final void run() {
        UpgradeChecker.appOf(this.checker).reportUpgradeResult(1);
    }
}
