/*
 * Stand-in for the MDM server (mdm.MDM.callAPI and its callers): the outside service that
 * commands the children's devices, not rebuilt here. It keeps the devices of
 * stubs/server/devices.json and, per device, what the app sent: adopted or not (by which parent,
 * through which API host), the apps a lock allows, profile changes, the timer and every command.
 * Requests: POST to .../index.php on any MDM host (s1, s2 and api/2.0 share one state), body the
 * URL-safe Base64 of a JSON object, headers X-TOKEN (parent e-mail), X-MICROTIME (seconds) and
 * X-HASH (hex HMAC-SHA1 of e-mail + seconds, key as in MDM.callAPI); replies are plain JSON.
 * A command is queued: the next getBYOD listing the device reports last_command_status 1, the one
 * after that 5 with the command carried out, as a device checking in would.
 * It also serves the app icons of devices.json (http, /icons/<bundle>.png) as small PNGs.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class MdmServer implements HttpHandler {
    private static final String HMAC_KEY = "YOUR_HMAC_SECRET";
    /**
     * MDMCommandService sends to these fixed hosts whichever API adopted the device, so they list
     * every device of the parent; other hosts list the devices adopted through them.
     */
    private static final List<String> COMMAND_HOSTS = Arrays.asList(
            "www.school-mdm.example", "mdm.partner-edu.example", "mdm.kids-device.example");
    /** Set: the devices never answer, so commands stay at last_command_status 1. */
    public static volatile boolean silent;
    /** Set: every request gets HTTP 503, as from a service that is down. */
    public static volatile boolean down;
    /** Set: requests to this one host get HTTP 503, as from one service that is down. */
    public static volatile String downHost;
    /** Set: adoptBYODByCode adopts nothing and answers this JSON object as its data. */
    public static volatile String adoptReply;
    private static final Map<String, Device> devices = new LinkedHashMap<>();

    /** One child device: its data from devices.json and what the app made of it. */
    public static class Device {
        public final String code, token, udid;
        final JSONObject info;
        /** The adopting parent's userid and the API host it adopted through; null when free. */
        public String parent, host, refId;
        public boolean appLocked;
        /** Apps the lock in force allows (the one app of a single-app lock). */
        public final List<String> allowedApps = new ArrayList<>();
        /** start_time, end_time, weekdays of the last timerCMD, or null. */
        public JSONObject timer;
        /** Every command request received (sendCMD, timerCMD, pushMessage), in order. */
        public final List<JSONObject> commands = new ArrayList<>();
        public int lastCommandStatus = 5;
        final List<JSONObject> pending = new ArrayList<>();
        boolean seen;
        long lastSeen = System.currentTimeMillis();

        Device(JSONObject info) throws JSONException {
            this.info = info;
            code = info.getString("code");
            token = info.getString("token");
            udid = info.getString("device_udid");
            refId = info.optString("ref_id");
        }

        /** The device moves: its next getBYOD entry reports this position. */
        public void locate(String lat, String lng) throws JSONException {
            synchronized (MdmServer.class) {
                info.put("lat", lat).put("lng", lng);
            }
        }

        /** The device's getBYOD entry no longer carries this key, as from a device that never sent it. */
        public void drop(String key) {
            synchronized (MdmServer.class) {
                info.remove(key);
            }
        }

        public boolean installed(String pid) throws JSONException {
            JSONObject profile = profile(pid);
            return profile != null && "1".equals(profile.getString("installed"));
        }

        private JSONObject profile(String pid) throws JSONException {
            JSONArray profiles = info.getJSONArray("mdm_profiles");
            for (int i = 0; i < profiles.length(); i++) {
                if (profiles.getJSONObject(i).getString("pid").equals(pid)) return profiles.getJSONObject(i);
            }
            return null;
        }

        /** The getBYOD entry; the device checks in, answering what is queued on the second look. */
        JSONObject report() throws JSONException {
            if (!pending.isEmpty()) {
                if (seen && !silent) {
                    for (JSONObject command : pending) carryOut(command);
                    pending.clear();
                    seen = false;
                    lastCommandStatus = 5;
                    lastSeen = System.currentTimeMillis();
                } else {
                    seen = true;
                    lastCommandStatus = 1;
                }
            }
            JSONObject entry = new JSONObject();
            for (String key : new String[]{"DeviceName", "token", "device_type", "OSVersion", "device_udid", "lat", "lng", "mdm_profiles"}) {
                entry.put(key, info.opt(key));
            }
            return entry.put("ref_id", refId).put("app_locked", appLocked ? "1" : "0").put("md_access", 0)
                    .put("last_location_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(lastSeen)))
                    .put("last_command_status", lastCommandStatus);
        }

        /** timerCMD runs on the device's own clock and pushMessage only shows a message. */
        private void carryOut(JSONObject command) throws JSONException {
            String detail = command.optString("commandDetail");
            JSONObject extra = command.optJSONObject("extra");
            if (extra == null) extra = new JSONObject();
            if (!command.optString("requestType").equals("sendCMD")) return;
            if (detail.equals("LockApp")) {
                appLocked = true;
                allowedApps.clear();
                JSONArray apps = extra.optJSONArray("package");
                for (int i = 0; apps != null && i < apps.length(); i++) allowedApps.add(apps.getJSONObject(i).getString("name"));
                if (apps == null && extra.has("appId")) allowedApps.add(extra.getString("appId"));
            } else if (detail.equals("UnLockApp")) {
                appLocked = false;
                allowedApps.clear();
            } else if (detail.equals("BatchUpdateProfiles")) {
                JSONArray actions = command.getJSONArray("extra");
                for (int i = 0; i < actions.length(); i++) {
                    setInstalled(actions.getJSONObject(i).getString("pid"), actions.getJSONObject(i).getString("action").equalsIgnoreCase("install"));
                }
            } else if (detail.equals("InstallProfile") || detail.equals("RemoveProfile")) {
                setInstalled(extra.optString("pid"), detail.equals("InstallProfile"));
            }
        }

        /** The app is uninstalled from the device: queryMyDeviceAppList lists it no more. */
        public void uninstall(String bundle) throws JSONException {
            synchronized (MdmServer.class) {
                JSONArray apps = info.getJSONArray("apps");
                for (int i = apps.length() - 1; i >= 0; i--) {
                    if (apps.getJSONObject(i).getString("bundle_identifier").equals(bundle)) apps.remove(i);
                }
            }
        }

        private void setInstalled(String pid, boolean on) throws JSONException {
            JSONObject profile = profile(pid);
            if (profile != null) profile.put("installed", on ? "1" : "0");
        }

        private void release() {
            parent = null;
            host = null;
            refId = info.optString("ref_id");
            appLocked = false;
            allowedApps.clear();
            timer = null;
            pending.clear();
            seen = false;
            lastCommandStatus = 5;
        }
    }

    static synchronized void reset() {
        silent = false;
        down = false;
        downHost = null;
        adoptReply = null;
        devices.clear();
        try {
            JSONArray list = new JSONArray(new String(Files.readAllBytes(Paths.get(Servers.DIR + "devices.json")), "UTF-8"));
            for (int i = 0; i < list.length(); i++) {
                Device d = new Device(list.getJSONObject(i));
                devices.put(d.code, d);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + Servers.DIR + "devices.json", e);
        }
    }

    /** The device with this adopt code, or null. */
    public static synchronized Device device(String code) {
        return devices.get(code);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/icons/")) {
            MdServer.send(exchange, 200, "image/png", icon(path));
            return;
        }
        int status = 200;
        String reply;
        try {
            String token = exchange.getRequestHeaders().getFirst("X-TOKEN");
            if (token == null) token = "";
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            if (down || host.equals(downHost)) {
                status = 503;
                reply = "{\"responseCode\":\"503\",\"error\":\"service unavailable\"}";
            } else if (!path.endsWith("index.php")) {
                status = 404;
                reply = "{\"error\":\"not found\"}";
            } else if (!signed(token, exchange.getRequestHeaders().getFirst("X-MICROTIME"), exchange.getRequestHeaders().getFirst("X-HASH"))) {
                status = 401;
                reply = "{\"responseCode\":\"401\",\"error\":\"wrong X-HASH\"}";
            } else {
                reply = answer(new JSONObject(MdServer.decode(exchange.getRequestBody())), host, token);
            }
        } catch (Exception e) {
            status = 400;
            reply = "{\"error\":\"bad request\"}";
        }
        MdServer.send(exchange, status, "application/json", reply.getBytes("UTF-8"));
    }

    private static synchronized String answer(JSONObject req, String host, String token) throws JSONException {
        String type = req.optString("requestType");
        String parent = req.optString("email", req.optString("userid", token));
        JSONObject reply = new JSONObject();
        if (type.equals("adoptBYODByCode")) {
            if (adoptReply != null) return reply.put("data", new JSONObject(adoptReply)).toString();
            Device d = devices.get(req.optString("adoptCode"));
            JSONObject data = new JSONObject().put("code", "0");
            if (d == null) {
                data.put("code", "102").put("error", "wrong device code");
            } else if (d.parent != null) {
                data.put("code", "100").put("error", "device already adopted");
            } else {
                d.parent = parent;
                d.host = host;
                d.refId = req.optString("ref_id");
            }
            return reply.put("data", data).toString();
        }
        if (type.equals("getBYOD")) {
            JSONArray list = new JSONArray();
            for (Device d : devices.values()) {
                if (parent.equals(d.parent) && (host.equals(d.host) || COMMAND_HOSTS.contains(host))) list.put(d.report());
            }
            return reply.put("data", list).toString();
        }
        Device d = null;
        for (Device each : devices.values()) {
            if (each.parent != null && each.token.equals(req.optString("deviceToken"))) d = each;
        }
        if (d == null) return reply.put("responseCode", "102").put("error", "device not found").toString();
        reply.put("responseCode", "0");
        if (type.equals("queryMyDeviceAppList")) return reply.put("data", d.info.getJSONArray("apps")).toString();
        if (type.equals("getTimer")) return reply.put("data", d.timer == null ? new JSONObject() : d.timer).toString();
        if (type.equals("disownBYOD")) {
            d.release();
        } else if (type.equals("sendCMD") || type.equals("timerCMD") || type.equals("pushMessage")) {
            d.commands.add(req);
            d.pending.add(req);
            JSONObject extra = req.optJSONObject("extra");
            if (type.equals("timerCMD")) {
                d.timer = new JSONObject().put("start_time", req.optString("start_time"))
                        .put("end_time", req.optString("end_time")).put("weekdays", req.optString("weekdays"));
            } else if (req.optString("commandDetail").equals("UnLockApp") && extra != null && extra.optString("isTimer").equals("true")) {
                d.timer = null;
            }
        } else {
            return new JSONObject().put("responseCode", "101").put("error", "unknown requestType").toString();
        }
        return reply.put("data", new JSONObject().put("status", 1)).toString();
    }

    private static boolean signed(String token, String seconds, String hash) throws Exception {
        // MDM.callAPI hashes a missing e-mail as the text "null".
        return hash != null && (hash.equals(hmac(token + seconds)) || token.isEmpty() && hash.equals(hmac("null" + seconds)));
    }

    private static String hmac(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(HMAC_KEY.getBytes("UTF-8"), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** A 48x48 PNG in a colour taken from the icon's path. */
    private static byte[] icon(String path) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) image.setRGB(x, y, path.hashCode() & 0xFFFFFF);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
