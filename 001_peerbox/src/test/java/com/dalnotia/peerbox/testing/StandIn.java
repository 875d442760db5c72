package com.dalnotia.peerbox.testing;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.net.DonkeyServer;
import com.dalnotia.peerbox.net.ServerConnector;
import com.dalnotia.peerbox.util.EncodedNames;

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

    private static DonkeyServer connection() {
        return ServerConnector.getInstance().getConnection();
    }

    /** The app's eDonkey server list and connector are static: those of the apps of earlier tests go. */
    private static void forgetEdonkeyServers() throws ReflectiveOperationException {
        Field names = EncodedNames.class.getDeclaredField("names");
        names.setAccessible(true);
        ((Vector<?>) names.get(null)).removeAllElements();
        Field connector = ServerConnector.class.getDeclaredField("instance");
        connector.setAccessible(true);
        connector.set(null, null);
        SettingsManager.initialised = false;
    }

    /**
     * The app shows its wait screens from threads of their own, started just before the request: on the phone the
     * network is slower than that thread, here the stand-in can answer first, and the late wait screen then covers
     * the answer. The app's connections therefore wait (at most two seconds) for the wait screens to be shown
     * before they go to the stand-in (the proxy of the default selector).
     */
    private static void waitScreensFirst() {
        if (ProxySelector.getDefault() instanceof WaitScreensFirst) {
            return;
        }
        ProxySelector.setDefault(new WaitScreensFirst(ProxySelector.getDefault()));
    }

    private static final class WaitScreensFirst extends ProxySelector {
        private final ProxySelector proxies;

        WaitScreensFirst(ProxySelector proxies) {
            this.proxies = proxies;
        }

        @Override
        public List<Proxy> select(URI uri) {
            long end = System.currentTimeMillis() + 2000;
            while (App.waitScreenPending() && System.currentTimeMillis() < end) {
                Emulator.sleep(5);
            }
            return proxies.select(uri);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
            proxies.connectFailed(uri, address, e);
        }
    }

    protected void before() throws Throwable {
        waitScreensFirst();
        forgetEdonkeyServers();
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
        Emulator.beforeRestart = StandIn::endEdonkeyConnection;
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port());
    }

    /**
     * Going online connects the app to this stand-in's eDonkey server (the server list was empty before), and the
     * connection outlives the app in this JVM: once up it is ended as a disconnect does, at the end of the test and
     * before a restart, or the next app's connection would close it and take its loss for its own (or its receiver,
     * whose input stream is static, would read the new connection's id, which then waits for it some 50 s).
     */
    private static void endEdonkeyConnection() {
        if (EncodedNames.size() > 0) {
            Emulator.await("the eDonkey connection", () -> !SettingsManager.initialised || connection() != null
                    && connection().getStatus() == 1);
            if (connection() != null) {
                connection().disconnect();
            }
            SettingsManager.initialised = false;
        }
    }

    protected void after() {
        App.endQuestions();
        endEdonkeyConnection();
        Emulator.beforeRestart = () -> { };
        try {
            server.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        folder.delete();
    }
}
