package com.dalnotia.peerbox.testing;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

/** The stand-in server on a free port with a copy of stubs/data, as the emulator's HTTP proxy. */
public class StandIn extends ExternalResource {

    private final TemporaryFolder folder = new TemporaryFolder();
    public StandInServer server;

    /** The copy of the data, which a test may change. */
    public File data() {
        return folder.getRoot();
    }

    public String port() {
        return String.valueOf(server.getPort());
    }

    @SuppressWarnings("unchecked")
    public <T> T host(String name) {
        return (T) server.getHost(name);
    }

    protected void before() throws Throwable {
        folder.create();
        Path from = Paths.get("../stubs/data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = data().toPath().resolve(from.relativize(f).toString());
                if (!Files.exists(to)) {
                    Files.copy(f, to);
                }
            }
        }
        server = new StandInServer(0, data()).start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port());
    }

    protected void after() {
        try {
            server.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        folder.delete();
    }
}
