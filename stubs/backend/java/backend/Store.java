/* Part of the stand-in for the school backend, which can't be had (see Backend.java): Store. */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The stand-in's data, in memory: the JSON tree read from data.json (one array per kind of entity under its
 * name, e.g. "professionals", "students") and the bytes of the files uploaded or seeded.
 */
public class Store {

    private final ObjectNode root;
    private final Map<String, byte[]> files = new HashMap<>();

    public Store(ObjectNode root) {
        this.root = root;
    }

    /** Reads the data file and the seed files in the "files" folder beside it. */
    public static Store load(Path path) throws IOException {
        Store store = new Store((ObjectNode) Backend.MAPPER.readTree(path.toFile()));
        Path folder = path.resolveSibling("files");
        if (Files.isDirectory(folder)) {
            try (Stream<Path> seeds = Files.list(folder)) {
                for (Path seed : (Iterable<Path>) seeds::iterator) {
                    store.putFile(seed.getFileName().toString(), Files.readAllBytes(seed));
                }
            }
        }
        return store;
    }

    public ObjectNode root() {
        return root;
    }

    /** The array stored under the name, created empty when absent. */
    public ArrayNode list(String name) {
        JsonNode node = root.get(name);
        if (node == null || !node.isArray()) {
            return root.putArray(name);
        }
        return (ArrayNode) node;
    }

    /** The element of the named array whose field has the value, or null. */
    public ObjectNode find(String name, String field, Object value) {
        for (JsonNode node : list(name)) {
            if (node.path(field).asText().equals(String.valueOf(value))) {
                return (ObjectNode) node;
            }
        }
        return null;
    }

    /** A new id for the named array: one above the highest value of the field. */
    public int nextId(String name, String field) {
        int max = 0;
        for (JsonNode node : list(name)) {
            max = Math.max(max, node.path(field).asInt());
        }
        return max + 1;
    }

    /** The professional whose registerCode and password the parameters carry. */
    public ObjectNode login(ObjectNode params) throws ServiceException {
        ObjectNode professional = find("professionals", "registerCode", params.path("registerCode").asText());
        if (professional == null || !params.hasNonNull("password")
                || !professional.path("password").asText().equals(params.get("password").asText())) {
            throw new ServiceException("ER02", "Código de registro ou senha inválidos");
        }
        return professional;
    }

    public synchronized boolean hasFile(String filePath) {
        return files.containsKey(filePath);
    }

    public synchronized byte[] getFile(String filePath) {
        return files.get(filePath);
    }

    public synchronized void putFile(String filePath, byte[] bytes) {
        files.put(filePath, bytes);
    }
}
