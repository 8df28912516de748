/*
 * Stand-in for kubectl and its Kubernetes cluster, for the plug-in's calls. The cluster is a YAML
 * file of Kubernetes objects, the server of the context's cluster; its pods run on this machine.
 */
package cluster;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.Yaml;

/**
 * Kubectl stand-in.
 */
@SuppressWarnings("unchecked")
public class Kubectl {

    public static void main(String[] argv) throws IOException {
        List<String> args = new ArrayList<>();
        // Real kubectl takes KUBECONFIG as a list of files joined by the path separator and merges
        // them; this stub reads it as one path.
        String configPath = System.getenv("KUBECONFIG");
        String contextName = null;
        String namespace = null;
        for (int i = 0; i < argv.length; i++) {
            switch (argv[i]) {
                // Only the long flag forms followed by a separate value are recognised here;
                // kubectl also takes forms such as -n and --namespace=value.
                case "--kubeconfig" -> configPath = argv[++i];
                case "--context" -> contextName = argv[++i];
                case "--namespace" -> namespace = argv[++i];
                default -> args.add(argv[i]);
            }
        }
        if (configPath == null || configPath.isEmpty()) {
            configPath = System.getProperty("user.home") + "/.kube/config";
        }
        Path configFile = Path.of(configPath).toAbsolutePath();
        Map<String, Object> config = new Yaml().load(Files.readString(configFile));
        String current = text(config, ".current-context");
        List<Object> contexts = (List<Object>) config.getOrDefault("contexts", List.of());
        List<List<String>> rows = new ArrayList<>();
        if (args.equals(List.of("config", "get-contexts"))) {
            rows.add(List.of("CURRENT", "NAME", "CLUSTER", "AUTHINFO", "NAMESPACE"));
            for (Object item : contexts) {
                String name = text(item, ".name");
                rows.add(List.of(name.equals(current) ? "*" : "", name, text(item, ".context.cluster"),
                    text(item, ".context.user"), text(item, ".context.namespace")));
            }
            printTable(rows);
            return;
        }
        Object context = named(contexts, contextName == null ? current : contextName, "error: context \"%s\" does not exist");
        Object cluster = named((List<Object>) config.get("clusters"), text(context, ".context.cluster"), "error: cluster \"%s\" does not exist");
        if (namespace == null) {
            namespace = Objects.toString(value(context, ".context.namespace"), "default");
        }
        List<Object> objects = new ArrayList<>();
        new Yaml().loadAll(Files.readString(configFile.resolveSibling(text(cluster, ".cluster.server")))).forEach(objects::add);

        String command = String.join(" ", args);
        if (command.equals("get namespace")) {
            // kubectl also prints an AGE column here; this stub prints only NAME and STATUS.
            rows.add(List.of("NAME", "STATUS"));
            for (Object object : objects(objects, "Namespace", null)) {
                rows.add(List.of(text(object, ".metadata.name"), "Active"));
            }
        } else if (command.startsWith("get svc -o=custom-columns=") && args.size() == 3) {
            String[] columns = args.get(2).substring("-o=custom-columns=".length()).split("[:,]");
            List<String> header = new ArrayList<>();
            for (int i = 0; i < columns.length; i += 2) {
                header.add(columns[i]);
            }
            rows.add(header);
            for (Object object : objects(objects, "Service", namespace)) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i < columns.length; i += 2) {
                    row.add(Objects.toString(value(object, columns[i]), "<none>"));
                }
                rows.add(row);
            }
        } else if (command.startsWith("port-forward ") && args.size() == 3) {
            String[] resource = args.get(1).split("/", 2);
            String kind = switch (resource[0].toLowerCase()) {
                case "service", "svc" -> "Service";
                case "deployment" -> "Deployment";
                case "pod" -> "Pod";
                default -> fail("error: the server doesn't have a resource type \"" + resource[0] + "\"");
            };
            named(objects(objects, kind, namespace), resource[resource.length - 1],
                "Error from server (NotFound): " + kind.toLowerCase() + "s \"%s\" not found");
            // The port argument must be LOCAL:REMOTE here; kubectl also takes one port for both
            // ends, or :REMOTE for a random local port.
            String[] ports = args.get(2).split(":");
            forward(Integer.parseInt(ports[0]), Integer.parseInt(ports[1]));
        } else {
            fail("error: unknown command \"" + command + "\"");
        }
        printTable(rows);
    }

    /**
     * Relays each connection to the local port to the pod's port, until the process is ended.
     */
    private static void forward(int localPort, int remotePort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // kubectl binds both the IPv4 and IPv6 loopback addresses by default; this stub binds only
        // the one address Java reports as loopback.
        try (ServerSocket server = new ServerSocket(localPort, 50, loopback)) {
            System.out.println("Forwarding from " + loopback.getHostAddress() + ":" + localPort + " -> " + remotePort);
            while (true) {
                Socket client = server.accept();
                try {
                    Socket pod = new Socket(loopback, remotePort);
                    relay(client, pod);
                    relay(pod, client);
                } catch (IOException e) {
                    System.err.println("error forwarding port " + remotePort + ": " + e.getMessage());
                    client.close();
                }
            }
        }
    }

    /**
     * Copies one direction of a connection; when it ends both sockets are closed.
     */
    private static void relay(Socket from, Socket to) {
        new Thread(() -> {
            try (from; to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException e) {
                // the other direction closed the connection
            }
        }).start();
    }

    /**
     * Objects of the kind, in the namespace unless it is null.
     */
    private static List<Object> objects(List<Object> objects, String kind, String namespace) {
        return objects.stream().filter(object -> kind.equals(value(object, ".kind"))
            && (namespace == null || namespace.equals(Objects.toString(value(object, ".metadata.namespace"), "default")))).toList();
    }

    /**
     * The item named so at .name or .metadata.name; else the message, with the name in place of
     * %s, is printed and kubectl exits.
     */
    private static Object named(List<Object> items, String name, String missingMessage) {
        for (Object item : items) {
            if (name.equals(value(item, ".name")) || name.equals(value(item, ".metadata.name"))) {
                return item;
            }
        }
        return fail(String.format(missingMessage, name));
    }

    /**
     * The value at a path such as ".spec.ports[0].port", or null where there is none.
     */
    private static Object value(Object node, String path) {
        // Only dotted keys and numeric indices are understood, far less than the JSONPath kubectl
        // accepts in custom columns.
        for (String part : path.substring(1).split("[.\\[\\]]+")) {
            if (node instanceof List<?> list) {
                int index = Integer.parseInt(part);
                node = index < list.size() ? list.get(index) : null;
            } else {
                node = node instanceof Map<?, ?> map ? map.get(part) : null;
            }
        }
        return node;
    }

    private static String text(Object node, String path) {
        return Objects.toString(value(node, path), "");
    }

    /**
     * Prints rows in columns three spaces apart, as kubectl does.
     */
    private static void printTable(List<List<String>> rows) {
        int[] widths = new int[rows.get(0).size()];
        for (List<String> row : rows) {
            for (int i = 0; i < widths.length; i++) {
                widths[i] = Math.max(widths[i], row.get(i).length());
            }
        }
        for (List<String> row : rows) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < widths.length; i++) {
                line.append(String.format("%-" + (widths[i] + 3) + "s", row.get(i)));
            }
            System.out.println(line.toString().stripTrailing());
        }
    }

    private static String fail(String message) {
        System.err.println(message);
        System.exit(1);
        return null;
    }
}
