package com.dalnotia.peerbox.visual.Channels;

/**
 * The file chosen for an upload. fileName holds the full path and filePath the bare name, in the
 * order net.VideoUploader.upload takes them.
 */
final class UploadRequest {
    public String fileName;
    public String filePath;

    UploadRequest(String fileName, String filePath) {
        this.fileName = fileName;
        this.filePath = filePath;
    }
}
