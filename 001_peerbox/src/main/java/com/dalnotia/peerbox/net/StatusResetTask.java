/*
 * When run, reports registration result 0 through the object that Registrar.appOf returns for the
 * owning Registrar.
 */
package com.dalnotia.peerbox.net;

import com.dalnotia.peerbox.util.Task;

final class StatusResetTask extends Task {
    private final Registrar owner;

    StatusResetTask(Registrar owner) {
        super();
        this.owner = owner;
    }

    public final void run() {
        Registrar.appOf(this.owner).reportRegistrationResult(0);
    }
}
