/* Part of the stand-in for the school backend, which can't be had (see Backend.java): Call. */
package backend;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/** One call: the request's parameters, the logged-in professional (null for public methods) and the store. */
public class Call {

    public final Backend backend;
    public final Store store;
    public final ObjectNode params;
    public final ObjectNode login;

    Call(Backend backend, Store store, ObjectNode params, ObjectNode login) {
        this.backend = backend;
        this.store = store;
        this.params = params;
        this.login = login;
    }

    /** The request's "data" object (empty when absent). */
    public ObjectNode data() {
        return params.path("data").isObject() ? (ObjectNode) params.get("data") : Backend.MAPPER.createObjectNode();
    }

    public ObjectNode object() {
        return Backend.MAPPER.createObjectNode();
    }

    public ArrayNode array() {
        return Backend.MAPPER.createArrayNode();
    }

    /** URL on this stand-in of a stored file. */
    public String fileUrl(String filePath) {
        return backend.getBaseUrl() + "/files/" + filePath;
    }
}
