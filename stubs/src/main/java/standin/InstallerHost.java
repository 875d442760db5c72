/*
 * Stand-in for the installer's service host www.mobile-service.example (see StandInServer): registration,
 * the upgrade look-up by phone model (data file installer-upgrades.txt: "model<TAB>download URL" lines) and the
 * "inform you" answers. Registrations and answers are kept while it runs.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstallerHost implements StandInServer.Host {

    private final File upgrades;
    private final Map<String, String> registrations = new HashMap<>();
    public final List<Request> registered = new ArrayList<>();
    public final List<Request> answers = new ArrayList<>();
    private int nextId = 1000;

    public InstallerHost(File dataDir) {
        upgrades = new File(dataDir, "installer-upgrades.txt");
    }

    public synchronized Reply handle(Request r) throws IOException {
        String path = r.path.toLowerCase();
        if (path.endsWith("/registercustomer.ashx")) {
            String customer = r.param("name") + "\n" + r.param("email") + "\n" + r.param("PhoneModel") + "\n"
                    + r.param("PhoneNumber");
            String id = registrations.get(customer);
            if (id == null) {
                id = String.valueOf(nextId++);
                registrations.put(customer, id);
                registered.add(r);
            }
            return new Reply(200, Packet.buffer(id), true);
        }
        if (path.endsWith("/getupgradeurl.ashx")) {
            return new Reply(200, Packet.buffer(upgradeUrl(r.param("PhoneModel"))), true);
        }
        if (path.endsWith("/informyou.ashx")) {
            answers.add(r);
            return new Reply(200, Packet.buffer(null), true);
        }
        return Reply.status(404);
    }

    private String upgradeUrl(String model) throws IOException {
        if (model == null || !upgrades.exists()) {
            return null;
        }
        for (String line : Files.readAllLines(upgrades.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields.length == 2 && fields[0].equalsIgnoreCase(model.trim())) {
                return fields[1].trim();
            }
        }
        return null;
    }
}
