/*
 * Sends the server an empty offer-files packet (opcode 0x15, zero files) over the owning
 * receiver's connection when the receiver's idle timer fires.
 */
package com.dalnotia.peerbox.net;

import com.dalnotia.peerbox.protocol.Packet;
import com.dalnotia.peerbox.util.DebugLog;

import java.util.TimerTask;

final class IdleTimeoutTask extends TimerTask {
    private final PacketReceiver owner;

    IdleTimeoutTask(PacketReceiver owner) {
        super();
        this.owner = owner;
    }

    public final void run() {
        // Cancels whatever task the receiver currently holds before sending the keep-alive packet.
        this.owner.timeoutTask.cancel();
        DebugLog.log("Possible server disconnect,sending empty offer files packet");

        Packet offerFiles = new Packet(5);
        offerFiles.setOpcode((byte) 0x15);
        offerFiles.position = 6;
        offerFiles.writeInt(0);
        this.owner.connection.sendMessage(offerFiles);
    }
}
