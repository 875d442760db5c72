/*
 * Stand-in for the app's bootstrap host api.service.example (see StandInServer): RegisterCustomer hands a new
 * registration id to each phone; GetUpgradeURL answers a download URL only when the data file upgrades.txt
 * ("model<TAB>latest version<TAB>URL" lines) holds a newer version for the phone's model than the client's.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ServiceHost implements StandInServer.Host {

    private final File upgrades;
    public final List<Request> registered = new ArrayList<>();
    private int nextId = 5000;

    public ServiceHost(File dataDir) {
        upgrades = new File(dataDir, "upgrades.txt");
    }

    public synchronized Reply handle(Request r) throws IOException {
        String path = r.path.toLowerCase();
        if (path.equals("/main/registercustomer.ashx")) {
            registered.add(r);
            return new Reply(200, Packet.buffer(String.valueOf(nextId++)), false);
        }
        if (path.equals("/main/getupgradeurl.ashx")) {
            return new Reply(200, Packet.buffer(upgradeUrl(r.param("PhoneModel"), r.param("ClientVersion"))), false);
        }
        return Reply.status(404);
    }

    private String upgradeUrl(String model, String clientVersion) throws IOException {
        if (model == null || !upgrades.exists()) {
            return null;
        }
        for (String line : Files.readAllLines(upgrades.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields.length == 3 && fields[0].equalsIgnoreCase(model.trim())
                    && Integer.parseInt(fields[1].trim()) > Integer.parseInt(clientVersion.trim())) {
                return fields[2].trim();
            }
        }
        return null;
    }
}
