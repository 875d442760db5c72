/*
 * Single callback delivering a string; VideoUploader reads null as abandoning its flow.
 */
package com.dalnotia.peerbox.visual.Channels;

public interface ResultListener {
    void onResult(String result);
}
