/*
 * Part of the local server stand-in (see LocalServer): the support back end's case management.
 * It keeps a case store per organization (loaded from stubs/data/cases.json) and answers the
 * case list, case details, case creation, watchers, case actions (escalate, close, reopen), the
 * customer notes and the attachment upload. The organization is the signed-in user's (from the
 * Bearer token).
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CaseService {
    private static final String[] PRIORITIES = {"P1 - Critical", "P2 - Urgent", "P3 - Important", "P4 - Minor"};
    private static final String[] IMPACTS = {"High", "Medium", "Low"};
    private static final Map<String, String[]> REASONS = Map.of(
            "ESCALATE", new String[]{"Change in Issue Urgency", "Time to Resolution", "Awaiting Callback/Update",
                    "Resolution did not meet expectations", "Agent Communication Skills", "Agent Technical Knowledge"},
            "CLOSE", new String[]{"Resolution Confirmed", "Issue Obsolete or No Longer Occurs",
                    "Resolution Irrelevant or No Longer Requires a Resolution"},
            "REOPEN", new String[]{"Resolution did not solve issue", "Resolution partially solved issue", "Issue has reoccured"});

    private static Map<String, List<JsonObject>> store;
    /** Uploaded files by attachment id. */
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private CaseService() {
    }

    public static void register(HttpServer server) {
        server.createContext("/casemgt/c14e/", CaseService::handle);
        server.createContext("/attachments/c14e/file/v1", CaseService::handle);
    }

    /** The cases of an organization, as the store holds them (notes and attachments included). */
    public static synchronized List<JsonObject> casesOf(String org) {
        return store().computeIfAbsent(org, k -> new ArrayList<>());
    }

    public static synchronized JsonObject find(String org, String caseId) {
        for (JsonObject c : casesOf(org)) {
            if (c.get("caseId").getAsString().equals(caseId)) {
                return c;
            }
        }
        return null;
    }

    /** The bytes of an uploaded attachment. */
    public static byte[] file(String attachmentId) {
        return files.get(attachmentId);
    }

    private static Map<String, List<JsonObject>> store() {
        if (store == null) {
            try (Reader r = Files.newBufferedReader(LocalServer.data("cases.json"), StandardCharsets.UTF_8)) {
                store = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> org : JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
                    List<JsonObject> cases = new ArrayList<>();
                    org.getValue().getAsJsonArray().forEach(c -> cases.add(c.getAsJsonObject()));
                    store.put(org.getKey(), cases);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return store;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JsonObject user = Accounts.userFor(exchange);
        if (user == null) {
            Http.json(exchange, 401, errors("UNAUTHORIZED", "A valid access token is required"));
            return;
        }
        String org = user.get("ownerOrg").getAsString();
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = Http.query(exchange);
        synchronized (CaseService.class) {
            if (path.equals("/casemgt/c14e/cases/v1") && method.equals("GET")) {
                list(exchange, org);
            } else if (path.equals("/casemgt/c14e/case/v1") && method.equals("GET")) {
                withCase(exchange, org, query.get("caseId"), c -> Http.json(exchange, 200, details(c)));
            } else if (path.equals("/casemgt/c14e/case/v1") && method.equals("POST")) {
                create(exchange, org, user, body(exchange));
            } else if (path.equals("/casemgt/c14e/case/v1") && method.equals("PUT")) {
                JsonObject body = body(exchange);
                withCase(exchange, org, body.get("caseId").getAsString(), c -> {
                    c.add("ccEmailList", body.has("ccEmailList") && !body.get("ccEmailList").isJsonNull()
                            ? body.getAsJsonArray("ccEmailList") : new JsonArray());
                    c.addProperty("lastModified", now());
                    log(c, "watchers " + c.get("ccEmailList"));
                    Http.json(exchange, 200, result(c, null));
                });
            } else if (path.equals("/casemgt/c14e/case/action/v1") && method.equals("POST")) {
                JsonObject body = body(exchange);
                withCase(exchange, org, body.get("caseId").getAsString(), c -> action(exchange, c, user, body));
            } else if (path.equals("/casemgt/c14e/activities/v1") && method.equals("GET")) {
                withCase(exchange, org, query.get("id"), c -> {
                    List<JsonElement> notes = new ArrayList<>();
                    c.getAsJsonArray("notes").forEach(notes::add);
                    notes.sort((a, b) -> b.getAsJsonObject().get("createdOn").getAsString()
                            .compareTo(a.getAsJsonObject().get("createdOn").getAsString()));
                    JsonObject out = new JsonObject();
                    out.addProperty("guid", c.get("guid").getAsString());
                    out.addProperty("id", c.get("caseId").getAsString());
                    JsonArray list = new JsonArray();
                    notes.forEach(list::add);
                    out.add("customerNotes", list);
                    Http.json(exchange, 200, out);
                });
            } else if (path.equals("/casemgt/c14e/activities/customernote/v1") && method.equals("POST")) {
                JsonObject body = body(exchange);
                withCase(exchange, org, body.get("id").getAsString(), c -> {
                    JsonObject note = addNote(c, user, body.getAsJsonObject("customerNote").get("description").getAsString());
                    JsonObject out = new JsonObject();
                    out.addProperty("guid", note.get("guid").getAsString());
                    out.addProperty("activityType", "customernote");
                    out.add("error", null);
                    Http.json(exchange, 200, out);
                });
            } else if (path.equals("/attachments/c14e/file/v1") && method.equals("POST")) {
                byte[] body = Http.body(exchange);
                withCase(exchange, org, query.get("id"), c -> upload(exchange, c, user, body));
            } else {
                Http.json(exchange, 404, errors("NOT_FOUND", "No such endpoint"));
            }
        }
    }

    private interface CaseAction {
        void run(JsonObject c) throws IOException;
    }

    /** Runs the action on the user's case, or answers 400 when the organization has no such case. */
    private static void withCase(HttpExchange exchange, String org, String caseId, CaseAction action) throws IOException {
        JsonObject c = caseId == null ? null : find(org, caseId);
        if (c == null) {
            Http.json(exchange, 400, errors("CASE_NOT_FOUND", "No case " + caseId + " in this organization"));
            return;
        }
        action.run(c);
    }

    private static void list(HttpExchange exchange, String org) throws IOException {
        String[] fields = {"caseId", "guid", "title", "recordType", "typeCode", "typeCodeText", "productCode", "productName",
                "isEscalated", "statusText", "status", "statusReason", "statusReasonText", "createdOn", "lastModified",
                "priorityCode", "priorityText", "admin", "licenseId", "referenceId", "entitledProduct"};
        JsonArray out = new JsonArray();
        for (JsonObject c : casesOf(org)) {
            JsonObject row = new JsonObject();
            for (String f : fields) {
                row.add(f, c.get(f));
            }
            out.add(row);
        }
        Http.json(exchange, 200, out);
    }

    /** The case as the details endpoint answers it: without its notes and attachments. */
    private static JsonObject details(JsonObject c) {
        JsonObject out = c.deepCopy();
        out.remove("notes");
        out.remove("attachments");
        out.add("error", null);
        return out;
    }

    private static void create(HttpExchange exchange, String org, JsonObject user, JsonObject body) throws IOException {
        JsonObject entitlement = ProductService.entitlement(org, text(body, "productCode"));
        int priority = body.has("priorityCode") ? body.get("priorityCode").getAsInt() : 0;
        int impact = body.has("impactCode") ? body.get("impactCode").getAsInt() : 0;
        if (entitlement == null || text(body, "title").isBlank() || text(body, "description").isBlank()
                || priority < 1 || priority > PRIORITIES.length || impact < 1 || impact > IMPACTS.length) {
            Http.json(exchange, 400, errors("INVALID_CASE", "The case needs an entitled product, a title, a description, a priority and an impact"));
            return;
        }
        int next = 1;
        for (List<JsonObject> cases : store().values()) {
            for (JsonObject c : cases) {
                next = Math.max(next, Integer.parseInt(c.get("caseId").getAsString().substring(2)) + 1);
            }
        }
        String now = now();
        JsonObject family = ProductService.metadata(text(body, "productCode"));
        JsonObject c = new JsonObject();
        c.addProperty("caseId", String.format("E-%06d", next));
        c.addProperty("guid", UUID.randomUUID().toString());
        c.addProperty("title", text(body, "title"));
        c.addProperty("description", text(body, "description"));
        c.addProperty("orgId", org);
        c.addProperty("recordType", "Support Case");
        c.add("typeCode", body.get("typeCode"));
        c.addProperty("typeCodeText", "Problem");
        c.addProperty("productCode", text(body, "productCode"));
        c.add("productName", entitlement.get("productName"));
        c.addProperty("productFamilyCode", family == null ? 0 : family.get("familyId").getAsInt());
        c.addProperty("productFamilyName", family == null ? entitlement.get("productName").getAsString() : family.get("family").getAsString());
        c.addProperty("impactCode", impact);
        c.addProperty("impactCodeText", IMPACTS[impact - 1]);
        c.addProperty("canReopen", false);
        c.addProperty("isEscalated", false);
        c.addProperty("email", text(body, "email"));
        c.add("ccEmailList", body.has("ccEmailList") && !body.get("ccEmailList").isJsonNull() ? body.getAsJsonArray("ccEmailList") : new JsonArray());
        c.addProperty("phone", text(body, "phone"));
        c.addProperty("workingHoursStart", text(body, "workingHoursStart"));
        c.addProperty("workingHoursEnd", text(body, "workingHoursEnd"));
        c.add("timezone", body.get("timezone"));
        c.addProperty("status", 0);
        c.addProperty("statusText", "Open");
        c.addProperty("statusReason", 1);
        c.addProperty("statusReasonText", "New");
        c.addProperty("createdOn", now);
        c.addProperty("lastModified", now);
        c.addProperty("closedDate", "");
        c.addProperty("priorityCode", priority);
        c.addProperty("priorityText", PRIORITIES[priority - 1]);
        JsonObject admin = new JsonObject();
        admin.add("firstName", user.get("firstName"));
        admin.add("lastName", user.get("lastName"));
        admin.add("rengaId", user.get("userId"));
        c.add("admin", admin);
        JsonObject agent = new JsonObject();
        agent.addProperty("firstName", "Adobe");
        agent.addProperty("lastName", "Support");
        agent.addProperty("fullName", "Adobe Customer Support");
        agent.addProperty("emailId", "support@support.example");
        c.add("agentAssigned", agent);
        c.addProperty("isEscalationAllowed", "true");
        c.addProperty("licenseId", text(body, "licenseId"));
        c.add("referenceId", entitlement.get("referenceId"));
        c.add("entitledProduct", entitlement.get("productName"));
        c.addProperty("instanceUrl", text(body, "instanceUrl"));
        if (body.has("productMetadata")) {
            c.add("productMetadata", body.get("productMetadata"));
        }
        c.add("notes", new JsonArray());
        c.add("attachments", new JsonArray());
        casesOf(org).add(c);
        log(c, "created \"" + c.get("title").getAsString() + "\" for " + c.get("productCode").getAsString() + ", " + c.get("priorityText").getAsString()
                + ", impact " + c.get("impactCodeText").getAsString() + ", watchers " + c.get("ccEmailList")
                + (c.has("productMetadata") ? ", product details " + c.get("productMetadata") : ", no product details"));
        JsonObject out = new JsonObject();
        out.add("caseId", c.get("caseId"));
        out.add("guid", c.get("guid"));
        Http.json(exchange, 200, out);
    }

    /** ESCALATE, CLOSE or REOPEN, where the case's state allows it; the reason is kept as a note. */
    private static void action(HttpExchange exchange, JsonObject c, JsonObject user, JsonObject body) throws IOException {
        String type = text(body, "type");
        String[] reasons = REASONS.get(type);
        int reasonCode = body.has("reasonCode") ? body.get("reasonCode").getAsInt() : 0;
        int status = c.get("status").getAsInt();
        String refusal = null;
        if (reasons == null || reasonCode < 1 || reasonCode > reasons.length) {
            refusal = "Unknown action or reason";
        } else if (type.equals("ESCALATE") && (status != 0 || c.get("isEscalated").getAsBoolean())) {
            refusal = "Only an open case that is not escalated yet can be escalated";
        } else if (type.equals("CLOSE") && status != 0) {
            refusal = "The case is already closed";
        } else if (type.equals("REOPEN") && (status != 1 || !c.get("canReopen").getAsBoolean())) {
            refusal = "The case can't be reopened";
        }
        if (refusal != null) {
            Http.json(exchange, 200, result(c, errors("ACTION_NOT_ALLOWED", refusal).get("error").getAsJsonArray()));
            return;
        }
        String now = now();
        String reason = reasons[reasonCode - 1];
        switch (type) {
            case "ESCALATE":
                c.addProperty("isEscalated", true);
                addNote(c, user, "Escalated to management (" + reason + "): " + text(body, "reasonSummary"));
                break;
            case "CLOSE":
                c.addProperty("status", 1);
                c.addProperty("statusText", "Closed");
                c.addProperty("statusReason", 5);
                c.addProperty("statusReasonText", reason);
                c.addProperty("closedDate", now);
                c.addProperty("canReopen", true);
                addNote(c, user, "Case closed (" + reason + "): " + text(body, "reasonSummary"));
                break;
            default:
                c.addProperty("status", 0);
                c.addProperty("statusText", "Open");
                c.addProperty("statusReason", 1);
                c.addProperty("statusReasonText", "In Progress");
                c.addProperty("closedDate", "");
                c.addProperty("canReopen", false);
                addNote(c, user, "Case reopened (" + reason + "): " + text(body, "reasonSummary"));
                break;
        }
        log(c, type + " (" + reason + "): status " + c.get("statusText").getAsString() + ", escalated " + c.get("isEscalated").getAsBoolean());
        Http.json(exchange, 200, result(c, null));
    }

    private static JsonObject addNote(JsonObject c, JsonObject user, String description) {
        JsonObject note = new JsonObject();
        note.addProperty("guid", UUID.randomUUID().toString());
        JsonObject by = new JsonObject();
        by.add("firstName", user.get("firstName"));
        by.add("lastName", user.get("lastName"));
        by.add("rengaId", user.get("userId"));
        note.add("createdBy", by);
        note.addProperty("createdOn", now());
        note.addProperty("description", description);
        note.addProperty("direction", "Inbound");
        note.addProperty("type", "customernote");
        c.getAsJsonArray("notes").add(note);
        c.addProperty("lastModified", note.get("createdOn").getAsString());
        log(c, "note \"" + description + "\"");
        return note;
    }

    /** Keeps the multipart part "file" with the case. */
    private static void upload(HttpExchange exchange, JsonObject c, JsonObject user, byte[] body) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        byte[][] part = b < 0 ? null : filePart(body, ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1));
        if (part == null) {
            Http.json(exchange, 400, errors("NO_FILE", "The request has no part named file"));
            return;
        }
        JsonObject attachment = new JsonObject();
        attachment.addProperty("attachmentId", UUID.randomUUID().toString());
        attachment.addProperty("fileName", new String(part[0], StandardCharsets.UTF_8));
        attachment.addProperty("createdOn", now());
        attachment.addProperty("size", part[1].length);
        JsonObject by = new JsonObject();
        by.addProperty("fullName", user.get("firstName").getAsString() + " " + user.get("lastName").getAsString());
        by.add("firstName", user.get("firstName"));
        by.add("lastName", user.get("lastName"));
        by.add("rengaId", user.get("userId"));
        attachment.add("createdBy", by);
        attachment.addProperty("direction", "Inbound");
        attachment.addProperty("isMalicious", "false");
        attachment.addProperty("malicious", false);
        files.put(attachment.get("attachmentId").getAsString(), part[1]);
        c.getAsJsonArray("attachments").add(attachment);
        log(c, "attachment " + attachment.get("fileName").getAsString() + " (" + part[1].length + " bytes)");
        JsonObject out = new JsonObject();
        out.add("attachment", attachment);
        Http.json(exchange, 200, out);
    }

    /** The file name and the bytes of the part named "file", or null. */
    private static byte[][] filePart(byte[] body, byte[] boundary) {
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, boundary, headersStart);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            if (headers.contains("name=\"file\"")) {
                int f = headers.indexOf("filename=\"");
                String name = f < 0 ? "file" : headers.substring(f + 10, headers.indexOf('"', f + 10));
                return new byte[][]{name.getBytes(StandardCharsets.UTF_8), Arrays.copyOfRange(body, headersEnd + 4, next - 2)};
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** What the store now holds, in the output of a run. */
    private static void log(JsonObject c, String change) {
        System.out.println("local server: case " + c.get("caseId").getAsString() + ": " + change);
    }

    private static JsonObject result(JsonObject c, JsonArray error) {
        JsonObject out = new JsonObject();
        out.add("caseId", c.get("caseId"));
        out.add("guid", c.get("guid"));
        out.add("error", error);
        return out;
    }

    private static JsonObject errors(String code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        JsonArray list = new JsonArray();
        list.add(e);
        JsonObject out = new JsonObject();
        out.add("error", list);
        return out;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(Http.bodyText(exchange)).getAsJsonObject();
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
