/*
 * Stand-in for the MD server, http://md.example/api/index.php (util.ProfileManager): the outside
 * service holding parent and kid profiles, not rebuilt here. The body is the URL-safe Base64 of
 * a JSON object (util.HttpRequestTask BASE64_JSON); the reply is {"data": ...} with the fields
 * ProfileManager.getProfileFromJson reads. Parents and kids are kept in memory, as sent.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MdServer implements HttpHandler {
    /** Fields the app sends URL-encoded. */
    private static final String[] ENCODED = {"first_name", "last_name", "address", "school_name"};
    private static final Map<String, JSONObject> parents = new HashMap<>();
    private static final Map<String, List<JSONObject>> kids = new HashMap<>();
    private static int nextKid;
    /** Set: every connection is dropped unanswered, as when the server cannot be reached. */
    public static volatile boolean down;

    static synchronized void reset() {
        down = false;
        parents.clear();
        kids.clear();
        nextKid = 1;
    }

    /**
     * The parent registered under this e-mail, or null, as JSON text: tests in the Android sandbox
     * have an org.json of their own.
     */
    public static synchronized String parent(String email) {
        return parents.containsKey(email) ? parents.get(email).toString() : null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (down) {
            exchange.close();
            return;
        }
        int status = 200;
        String reply;
        try {
            reply = answer(new JSONObject(decode(exchange.getRequestBody()))).toString();
        } catch (Exception e) {
            status = 400;
            reply = "{\"error\":\"bad request\"}";
        }
        send(exchange, status, "application/json", reply.getBytes("UTF-8"));
    }

    private static synchronized JSONObject answer(JSONObject req) throws Exception {
        String type = req.optString("requestType");
        String parentId = req.optString("parent_id");
        Object data;
        if (type.equals("addParent") || type.equals("getParent")) {
            String email = req.getString("email");
            JSONObject p = parents.get(email);
            if (p == null && type.equals("addParent")) {
                p = new JSONObject().put("id", req.optString("id", email)).put("email", email)
                        .put("first_name", "").put("last_name", "").put("gender", 0)
                        .put("auth_type", req.optString("auth_type"));
                parents.put(email, p);
            }
            if (p == null) return new JSONObject().put("error", "parent not found");
            data = p;
        } else if (type.equals("editParent")) {
            JSONObject p = parents.get(parentId);
            if (p == null) p = parents.get(req.optString("email"));
            if (p == null) return new JSONObject().put("error", "parent not found");
            data = merge(p, req);
        } else if (type.equals("addKid")) {
            JSONObject kid = merge(new JSONObject().put("id", "kid" + nextKid++).put("email", ""), req);
            kidsOf(parentId).add(kid);
            data = kid;
        } else if (type.equals("editKid") || type.equals("removeKid")) {
            JSONObject kid = null;
            for (JSONObject k : kidsOf(parentId)) {
                if (k.getString("id").equals(req.optString("id"))) kid = k;
            }
            if (kid == null) return new JSONObject().put("error", "kid not found");
            if (type.equals("removeKid")) kidsOf(parentId).remove(kid);
            else merge(kid, req);
            data = kid;
        } else if (type.equals("getKids")) {
            data = new JSONArray(kidsOf(parentId));
        } else {
            return new JSONObject().put("error", "unknown requestType");
        }
        return new JSONObject().put("data", data);
    }

    private static List<JSONObject> kidsOf(String parentId) {
        List<JSONObject> list = kids.get(parentId);
        if (list == null) kids.put(parentId, list = new ArrayList<>());
        return list;
    }

    /** Copies the profile fields of a request into a stored profile, URL-decoding the texts. */
    private static JSONObject merge(JSONObject target, JSONObject req) throws Exception {
        for (Iterator<String> keys = req.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("requestType") && !key.equals("parent_id")) target.put(key, req.get(key));
        }
        for (String key : ENCODED) {
            if (target.opt(key) instanceof String) target.put(key, URLDecoder.decode(target.getString(key), "UTF-8"));
        }
        return target;
    }

    /** URL-safe Base64 of UTF-8 JSON text; line breaks and padding are accepted. */
    static String decode(InputStream body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = body.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        String text = new String(bytes.toByteArray(), "UTF-8").replaceAll("\\s", "");
        return new String(Base64.getUrlDecoder().decode(text), "UTF-8");
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
