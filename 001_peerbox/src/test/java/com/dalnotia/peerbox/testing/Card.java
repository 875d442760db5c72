package com.dalnotia.peerbox.testing;

import java.io.File;

import org.junit.rules.TemporaryFolder;

/**
 * The phone's memory card e: with its folder other, where the app's downloads land: MicroEmulator's file system
 * (CardFileSystem) under user.home, which is a temporary folder during the test.
 */
public class Card extends TemporaryFolder {

    private String userHome;

    /** A file in the card's folder other (MicroEmulator keeps the drive's colon in the folder name). */
    public File file(String name) {
        return new File(getRoot(), ".microemulator/filesystem/e:/other/" + name);
    }

    @Override
    protected void before() throws Throwable {
        super.before();
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", getRoot().getPath());
        if (!file("").mkdirs()) {
            throw new IllegalStateException("no card folder " + file(""));
        }
    }

    @Override
    protected void after() {
        System.setProperty("user.home", userHome);
        super.after();
    }
}
