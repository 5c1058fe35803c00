/*
 * Stand-in for GitHub (github.com, api.github.com, raw.githubusercontent.com), which can't be had
 * here. It keeps users, device-flow logins, tokens, repositories and git objects (blobs, trees,
 * commits, refs) in memory and answers the calls the app makes: the OAuth device flow, the user,
 * repositories, the git data API, and the public examples repository with a catalog, a package, a
 * description and an image made for it. Object ids are real git SHA-1 ids.
 */
package github;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import host.HttpsStandIn;

public final class GitHubStandIn {
    /** A reply: HTTP status and body bytes. */
    public static final class Reply {
        public final int status; public final byte[] body; public final String type;
        Reply(int status, byte[] body, String type) { this.status = status; this.body = body; this.type = type; }
        Reply(int status, JSONObject body) { this(status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json"); }
        public JSONObject json() throws Exception { return new JSONObject(new String(body, StandardCharsets.UTF_8)); }
    }

    static final String CLIENT = "Iv1.c0de70ac0de70a11";
    final Map<String, byte[]> objects = new HashMap<>();      // sha -> raw git object content
    final Map<String, String> types = new HashMap<>();        // sha -> blob|tree|commit
    final Map<String, JSONObject> repos = new HashMap<>();    // owner/name -> repo record
    final Map<String, Map<String, String>> refs = new HashMap<>(); // owner/name -> branch -> sha
    final Map<String, JSONObject> devices = new HashMap<>();  // device_code -> login attempt
    final Map<String, JSONObject> tokens = new HashMap<>();   // access token -> {login, expires}
    final Map<String, String> refreshTokens = new HashMap<>();
    final Map<String, JSONObject> users = new HashMap<>();
    long nextId = 1000;
    /** Lifetime of issued access tokens in seconds; a test may shorten it. */
    public long tokenSeconds = 28800;
    public String examplesCommit;

    public GitHubStandIn() {
        try {
            users.put("robotci", new JSONObject().put("login", "robotci").put("id", 58213));
            // The public examples repository with a catalog, a package, a description and an image.
            Map<String, byte[]> files = new TreeMap<>();
            files.put("catalog.json", utf8(new JSONObject().put("schema", 1).put("examples", new JSONArray()
                    .put(new JSONObject().put("id", "blink").put("title", "LED yakıp söndür")
                            .put("package", "blink/project.ron").put("description", "blink/README.md")
                            .put("image", "blink/cover.png"))).toString()));
            files.put("blink/project.ron", utf8(new JSONObject().put("name", "Blink").put("runtime", "free")
                    .put("model", "NEXTRON").put("source", "void setup(){}\nvoid loop(){nextronLed(0,0,255);}\n").toString(2)));
            files.put("blink/README.md", utf8("# Blink\n\nKarttaki LED'i mavi yakar.\n"));
            files.put("blink/cover.png", Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgYPgPAAEDAQAIicLsAAAAAElFTkSuQmCC"));
            JSONArray entries = new JSONArray();
            for (Map.Entry<String, byte[]> file : files.entrySet())
                entries.put(new JSONObject().put("path", file.getKey()).put("mode", "100644").put("type", "blob")
                        .put("bytes", Base64.getEncoder().encodeToString(file.getValue())));
            String tree = buildTree(null, entries);
            examplesCommit = commit(tree, new JSONArray(), "Examples");
            repos.put("Meldebex-CodeRon/coderon-examples", new JSONObject().put("id", nextId++).put("name", "coderon-examples")
                    .put("private", false).put("default_branch", "main").put("owner", new JSONObject().put("login", "Meldebex-CodeRon").put("id", 1)));
            refs.computeIfAbsent("Meldebex-CodeRon/coderon-examples", k -> new TreeMap<>()).put("main", examplesCommit);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    static byte[] utf8(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    static Reply error(int status, String message) throws Exception {
        return new Reply(status, new JSONObject().put("message", message));
    }

    String store(String type, byte[] content) throws Exception {
        byte[] header = utf8(type + " " + content.length + "\0");
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(header);
        StringBuilder id = new StringBuilder();
        for (byte b : sha1.digest(content)) id.append(String.format("%02x", b & 255));
        objects.put(id.toString(), content);
        types.put(id.toString(), type);
        return id.toString();
    }

    /** Tree content kept as JSON text: a sorted map path -> {mode, type, sha}. */
    JSONObject treeEntries(String sha) throws Exception {
        return sha == null ? new JSONObject() : new JSONObject(new String(objects.get(sha), StandardCharsets.UTF_8));
    }

    /** Applies entries with nested paths on top of a base tree and returns the new tree id. */
    String buildTree(String base, JSONArray entries) throws Exception {
        JSONObject root = treeEntries(base);
        Map<String, JSONArray> nested = new TreeMap<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String path = entry.getString("path");
            int slash = path.indexOf('/');
            if (slash > 0) {
                nested.computeIfAbsent(path.substring(0, slash), k -> new JSONArray())
                        .put(new JSONObject(entry.toString()).put("path", path.substring(slash + 1)));
                continue;
            }
            byte[] content = entry.has("bytes") ? Base64.getDecoder().decode(entry.getString("bytes"))
                    : utf8(entry.getString("content"));
            // Each blob entry is stored with mode 100644 and built from its content or its
            // non-standard bytes field; any mode or sha the caller gives is ignored. GitHub
            // honours the given mode (such as 100755) and accepts an existing blob sha.
            root.put(path, new JSONObject().put("mode", "100644").put("type", "blob").put("sha", store("blob", content)));
        }
        for (Map.Entry<String, JSONArray> folder : nested.entrySet()) {
            JSONObject existing = root.optJSONObject(folder.getKey());
            String inner = existing != null && "tree".equals(existing.optString("type")) ? existing.getString("sha") : null;
            root.put(folder.getKey(), new JSONObject().put("mode", "040000").put("type", "tree")
                    .put("sha", buildTree(inner, folder.getValue())));
        }
        TreeMap<String, Object> sorted = new TreeMap<>();
        for (Iterator<String> keys = root.keys(); keys.hasNext();) { String key = keys.next(); sorted.put(key, root.get(key)); }
        // Trees are stored as sorted JSON text, not git's binary tree format, so tree ids never
        // match the ones GitHub gives for the same files. Only blob ids match real git.
        return store("tree", utf8(new JSONObject(sorted).toString()));
    }

    String commit(String tree, JSONArray parents, String message) throws Exception {
        // Commits are stored as JSON with a nanoTime field and no author or committer, so two
        // identical commits get different ids here. Those ids also differ from GitHub's, whose
        // commit objects carry author and committer lines.
        return store("commit", utf8(new JSONObject().put("tree", tree).put("parents", parents)
                .put("message", message).put("at", System.nanoTime()).toString()));
    }

    JSONObject user(String token) {
        JSONObject session = token == null ? null : tokens.get(token);
        if (session == null || session.optLong("expires") < System.currentTimeMillis()) return null;
        return users.get(session.optString("login"));
    }

    static Map<String, String> form(String body) throws Exception {
        Map<String, String> values = new HashMap<>();
        if (body == null || body.isEmpty()) return values;
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(java.net.URLDecoder.decode(parts[0], "UTF-8"),
                    parts.length > 1 ? java.net.URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return values;
    }

    JSONObject issue(String login) throws Exception {
        String token = "gho_" + UUID.randomUUID().toString().replace("-", "");
        String refresh = "ghr_" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new JSONObject().put("login", login).put("expires", System.currentTimeMillis() + tokenSeconds * 1000));
        refreshTokens.put(refresh, login);
        return new JSONObject().put("access_token", token).put("token_type", "bearer").put("scope", "repo")
                .put("expires_in", tokenSeconds).put("refresh_token", refresh);
    }

    /** The user approving the device code in the browser, as https://github.com/login/device does. */
    public synchronized boolean approve(String userCode) {
        for (JSONObject attempt : devices.values())
            if (attempt.optString("user_code").equals(userCode)) {
                try { attempt.put("approved", "robotci"); } catch (Exception ignored) { }
                return true;
            }
        return false;
    }

    /** Approves every pending device login, as a user who follows the app's link would. */
    public synchronized void approveAll() {
        for (JSONObject attempt : devices.values()) approve(attempt.optString("user_code"));
    }

    /** Answers for GitHub's three hosts on the HTTPS stand-in. */
    public GitHubStandIn serve(HttpsStandIn https) {
        for (String name : new String[] {"github.com", "api.github.com", "raw.githubusercontent.com"})
            https.site(name, request -> {
                Reply reply = handle(request.host, request.method, request.path, request.bearer(), request.text());
                return new HttpsStandIn.Response(reply.status, reply.type, reply.body);
            });
        return this;
    }

    public synchronized Reply handle(String host, String method, String path, String token, String body) throws Exception {
        if (host.equals("github.com") && method.equals("GET") && path.equals("/login/device")) {
            // The user opens the device page and enters the code shown in the app.
            approveAll();
            return new Reply(200, utf8("<html><body>Cihaz bağlandı.</body></html>"), "text/html");
        }
        if (host.equals("github.com")) return login(method, path, form(body));
        if (host.equals("raw.githubusercontent.com")) {
            String[] parts = path.substring(1).split("/", 4);
            if (parts.length < 4 || !repos.containsKey(parts[0] + "/" + parts[1])) return error(404, "Not Found");
            // Here the third path segment must be a stored commit id, and any other value gives
            // 404. raw.githubusercontent.com also accepts branch and tag names. The repository's
            // private flag is not checked.
            byte[] file = file(parts[2], java.net.URLDecoder.decode(parts[3], "UTF-8"));
            return file == null ? error(404, "Not Found") : new Reply(200, file, "application/octet-stream");
        }
        if (!host.equals("api.github.com")) return error(404, "Not Found");
        if (method.equals("GET") && path.matches("/repos/[^/]+/[^/]+/commits/[^/]+")) {
            String[] parts = path.split("/");
            // Only a branch name is resolved here, with no token and no private-repository check.
            // The reply carries only the sha. GitHub also accepts commit ids and tags and returns
            // the whole commit.
            String sha = refs.getOrDefault(parts[2] + "/" + parts[3], new HashMap<>()).get(parts[5]);
            return sha == null ? error(404, "Not Found") : new Reply(200, new JSONObject().put("sha", sha));
        }
        JSONObject user = user(token);
        if (user == null) return error(401, "Bad credentials");
        return api(user, method, path, body == null || body.isEmpty() ? new JSONObject() : new JSONObject(body));
    }

    Reply login(String method, String path, Map<String, String> form) throws Exception {
        if (!method.equals("POST") || !CLIENT.equals(form.get("client_id")))
            return new Reply(200, new JSONObject().put("error", "incorrect_client_credentials"));
        if (path.equals("/login/device/code")) {
            String device = UUID.randomUUID().toString().replace("-", "");
            String user = String.format("%04X-%04X", (int) (Math.random() * 65536), (int) (Math.random() * 65536));
            devices.put(device, new JSONObject().put("user_code", user).put("scope", form.get("scope"))
                    .put("expires", System.currentTimeMillis() + 900_000));
            return new Reply(200, new JSONObject().put("device_code", device).put("user_code", user)
                    .put("verification_uri", "https://github.com/login/device").put("expires_in", 900).put("interval", 5));
        }
        if (!path.equals("/login/oauth/access_token")) return error(404, "Not Found");
        if ("refresh_token".equals(form.get("grant_type"))) {
            String login = refreshTokens.remove(form.get("refresh_token"));
            return new Reply(200, login == null ? new JSONObject().put("error", "bad_refresh_token") : issue(login));
        }
        JSONObject attempt = devices.get(form.get("device_code"));
        if (attempt == null || attempt.getLong("expires") < System.currentTimeMillis())
            return new Reply(200, new JSONObject().put("error", "expired_token"));
        if (!attempt.has("approved")) return new Reply(200, new JSONObject().put("error", "authorization_pending"));
        devices.remove(form.get("device_code"));
        return new Reply(200, issue(attempt.getString("approved")));
    }

    byte[] file(String commit, String path) throws Exception {
        if (!"commit".equals(types.get(commit))) return null;
        String sha = new JSONObject(new String(objects.get(commit), StandardCharsets.UTF_8)).getString("tree");
        for (String part : path.split("/")) {
            JSONObject entry = treeEntries(sha).optJSONObject(part);
            if (entry == null) return null;
            sha = entry.getString("sha");
        }
        return "blob".equals(types.get(sha)) ? objects.get(sha) : null;
    }

    Reply api(JSONObject user, String method, String path, JSONObject body) throws Exception {
        String login = user.getString("login");
        // The user record holds only login and id, far fewer fields than GitHub's /user reply.
        if (method.equals("GET") && path.equals("/user")) return new Reply(200, user);
        if (method.equals("POST") && path.equals("/user/repos")) {
            String key = login + "/" + body.getString("name");
            if (repos.containsKey(key)) return error(422, "name already exists on this account");
            JSONObject repo = new JSONObject().put("id", nextId++).put("name", body.getString("name"))
                    .put("private", body.optBoolean("private")).put("archived", false).put("default_branch", "main")
                    .put("owner", new JSONObject().put("login", login).put("id", user.getLong("id")));
            repos.put(key, repo);
            if (body.optBoolean("auto_init")) {
                String tree = buildTree(null, new JSONArray().put(new JSONObject().put("path", "README.md")
                        .put("content", "# " + body.getString("name") + "\n")));
                refs.computeIfAbsent(key, k -> new TreeMap<>()).put("main", commit(tree, new JSONArray(), "Initial commit"));
            }
            return new Reply(201, repo);
        }
        String[] parts = path.split("/", 5);
        if (parts.length < 4 || !parts[1].equals("repos")) return error(404, "Not Found");
        String key = parts[2] + "/" + parts[3];
        JSONObject repo = repos.get(key);
        if (repo == null || (repo.getBoolean("private") && !parts[2].equals(login))) return error(404, "Not Found");
        if (parts.length == 4) return method.equals("GET") ? new Reply(200, repo) : error(404, "Not Found");
        String rest = "/" + parts[4];
        Map<String, String> branches = refs.computeIfAbsent(key, k -> new TreeMap<>());
        if (method.equals("GET") && rest.startsWith("/git/ref/heads/")) {
            String sha = branches.get(java.net.URLDecoder.decode(rest.substring(15), "UTF-8"));
            return sha == null ? error(404, "Not Found") : new Reply(200, new JSONObject()
                    .put("ref", "refs/heads/" + rest.substring(15)).put("object", new JSONObject().put("sha", sha).put("type", "commit")));
        }
        if (method.equals("PATCH") && rest.startsWith("/git/refs/heads/")) {
            String branch = java.net.URLDecoder.decode(rest.substring(16), "UTF-8");
            String next = body.getString("sha");
            if (!"commit".equals(types.get(next))) return error(422, "Object does not exist");
            if (!body.optBoolean("force") && !descends(next, branches.get(branch))) return error(422, "Update is not a fast forward");
            branches.put(branch, next);
            return new Reply(200, new JSONObject().put("object", new JSONObject().put("sha", next)));
        }
        if (method.equals("GET") && rest.matches("/git/(commits|trees|blobs)/[a-f0-9]{40}")) {
            String sha = rest.substring(rest.lastIndexOf('/') + 1);
            String kind = rest.substring(5, rest.lastIndexOf('/') - 1);
            if (!kind.equals(types.get(sha))) return error(404, "Not Found");
            byte[] content = objects.get(sha);
            if (kind.equals("blob")) return new Reply(200, new JSONObject().put("sha", sha).put("size", content.length)
                    .put("encoding", "base64").put("content", Base64.getMimeEncoder().encodeToString(content)));
            JSONObject stored = new JSONObject(new String(content, StandardCharsets.UTF_8));
            if (kind.equals("commit")) return new Reply(200, new JSONObject().put("sha", sha).put("message", stored.getString("message"))
                    .put("tree", new JSONObject().put("sha", stored.getString("tree"))).put("parents", stored.getJSONArray("parents")));
            JSONArray tree = new JSONArray();
            for (Iterator<String> names = stored.keys(); names.hasNext();) {
                String name = names.next();
                JSONObject entry = stored.getJSONObject(name);
                JSONObject item = new JSONObject().put("path", name).put("mode", entry.getString("mode"))
                        .put("type", entry.getString("type")).put("sha", entry.getString("sha"));
                if (entry.getString("type").equals("blob")) item.put("size", objects.get(entry.getString("sha")).length);
                tree.put(item);
            }
            return new Reply(200, new JSONObject().put("sha", sha).put("tree", tree).put("truncated", false));
        }
        if (method.equals("POST") && rest.equals("/git/trees")) {
            String base = body.optString("base_tree", null);
            if (base != null && !"tree".equals(types.get(base))) return error(422, "Invalid tree");
            return new Reply(201, new JSONObject().put("sha", buildTree(base, body.getJSONArray("tree"))));
        }
        if (method.equals("POST") && rest.equals("/git/commits")) {
            if (!"tree".equals(types.get(body.getString("tree")))) return error(422, "Invalid tree");
            // Only tree, parents and message are kept. Author, committer and signature fields in
            // the body are dropped, and the parent ids are not checked to exist.
            return new Reply(201, new JSONObject().put("sha", commit(body.getString("tree"), body.getJSONArray("parents"), body.getString("message"))));
        }
        return error(404, "Not Found");
    }

    boolean descends(String commit, String ancestor) throws Exception {
        if (ancestor == null || commit.equals(ancestor)) return true;
        JSONArray parents = new JSONObject(new String(objects.get(commit), StandardCharsets.UTF_8)).getJSONArray("parents");
        for (int i = 0; i < parents.length(); i++) if (descends(parents.getString(i), ancestor)) return true;
        return false;
    }

    /** A token for the stand-in user, as a finished device login gives. */
    public synchronized String token() throws Exception { return issue("robotci").getString("access_token"); }
}
