/*
 * Device part: MicroEmulator 2.0.4's JSR-75 file system (FileSystem) as a phone's memory card answers. There,
 * availableSize() of a file not created yet is the free space of its card; MicroEmulator answers 0 for it (Java's
 * getFreeSpace of a missing path), so an app that checks the space before creating a file finds the card full.
 * Start option: --impl org.microemu.cldc.file.CardFileSystem (the card's root as FileSystem's).
 */
package org.microemu.cldc.file;

import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;

public class CardFileSystem extends FileSystem {

    public void registerImplementation(Map parameters) {
        super.registerImplementation(parameters);
        final String root = (String) parameters.get(fsRootConfigProperty);
        ImplFactory.registerGCF("file", new FileSystemConnectorImpl(root) {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                if (!name.startsWith(PROTOCOL)) {
                    return super.open(name, mode, timeouts);
                }
                return new FileSystemFileConnection(root, name.substring(PROTOCOL.length()), this) {
                    public long availableSize() {
                        long free = super.availableSize();
                        return free != 0 ? free : getRoot(root).getFreeSpace();
                    }
                };
            }
        });
    }
}
