/*
 * Lazily created singleton that caches lcdui Images by resource path. A path that loads
 * successfully is created once and then served from memory.
 */
package com.dalnotia.peerbox.util;

import com.dalnotia.peerbox.core.MobilBoom;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {
    private Hashtable images;
    private static ImageCache instance = null;

    private ImageCache() {
        images = new Hashtable();
    }

    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    public final Image loadImage(final String path) {
        final Object cachedImage = images.get(path);

        if (cachedImage != null) {
            return (Image) cachedImage;
        } else {
            DebugLog.log("Image "+ path +" not found in memory. Trying to load ...");
            Image image = null;
            try {
                image = Image.createImage(path);
            } catch (IOException e) {
                // A failed load goes to the application's error handler and returns null without
                // caching, so the next request for that path tries again.
                DebugLog.log("Error ! Can't load image : "+path);

                MobilBoom.getInstance().handleError();
                return null;
            }
            images.put(path, image);
            return (image);
        }
    }
}
