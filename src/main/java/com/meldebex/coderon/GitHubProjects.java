/*
 * Reads and writes robot projects in a GitHub repository through the Git data API, with every
 * request sent through the injected Transport. Each read resolves a commit, checks the root marker
 * file, then walks from the commit to the root tree, then to the "projects" tree, then to one
 * project folder, whose blobs are decoded as UTF-8 text. Writes build a new tree on top of the
 * head commit's tree and create a commit whose only parent is that head. The branch ref is then
 * moved without force, so a branch that moved in between rejects the update instead of being
 * overwritten.
 */
package com.meldebex.coderon;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class GitHubProjects {
    static final String REPO = "CodeRon";
    static final String LEGACY_REPO = "NEXTRON-CodeRon";
    /**
     * initialize writes this marker; verifyMarker also accepts the legacy repository name as the
     * application and requires schema 1.
     */
    static final String MARKER =
            "{\"application\":\"CodeRon\",\"schema\":1}";

    /**
     * Receives a path that already includes "/repos/owner/repo", and a null body for GET;
     * writeCommit ignores the PATCH result.
     */
    interface Transport {
        JSONObject call(String method, String path, JSONObject body) throws Exception;
    }

    final Transport api;
    final String base;
    final String branch;

    GitHubProjects(Transport api, String owner, String branch) throws Exception {
        this(api, owner, branch, REPO);
    }

    /**
     * Only the two known repository names are allowed; owner must be 1 to 39 letters, digits or
     * hyphens, and branch 1 to 200 characters.
     */
    GitHubProjects(Transport api, String owner, String branch, String repo)
            throws Exception {
        if (!REPO.equals(repo) && !LEGACY_REPO.equals(repo))
            throw new Exception("Geçersiz proje deposu.");
        if (!owner.matches("[A-Za-z0-9-]{1,39}") || branch.isEmpty() || branch.length() > 200)
            throw new Exception("GitHub depo bilgisi geçersiz.");
        this.api = api;
        base = "/repos/" + owner + "/" + repo;
        // The branch is percent-encoded because it is spliced into ref paths; URLEncoder turns
        // spaces into "+", so "a b" would become "a+b" and is rewritten to "a%20b".
        this.branch = URLEncoder.encode(branch, "UTF-8").replace("+", "%20");
    }

    /**
     * Accepts 40 or 64 lowercase hex characters and returns the input unchanged, so it can wrap
     * any id before it enters a path or request body.
     */
    static String sha(String value) throws Exception {
        if (!value.matches("(?:[a-f0-9]{40}|[a-f0-9]{64})"))
            throw new Exception("GitHub sürüm kimliği geçersiz.");
        return value;
    }

    /**
     * The name part may itself contain hyphens; only the last hyphen and the 32 hex characters
     * after it form the required suffix.
     */
    static String key(String value) throws Exception {
        if (!value.matches("[A-Za-z0-9_-]{1,40}-[a-f0-9]{32}"))
            throw new Exception("GitHub proje yolu geçersiz.");
        return value;
    }

    JSONObject get(String path) throws Exception {
        return api.call("GET", base + path, null);
    }

    JSONObject post(String path, JSONObject body) throws Exception {
        return api.call("POST", base + path, body);
    }

    String head() throws Exception {
        return sha(get("/git/ref/heads/" + branch)
                .getJSONObject("object").getString("sha"));
    }

    JSONObject commit(String sha) throws Exception {
        return get("/git/commits/" + sha(sha));
    }

    /**
     * A truncated listing is refused because a missing entry would look like an absent file or
     * folder, for example making push treat an existing project as new.
     */
    JSONArray tree(String sha) throws Exception {
        JSONObject data = get("/git/trees/" + sha(sha));
        if (data.optBoolean("truncated"))
            throw new Exception(
                    "GitHub klasörü çok büyük; liste eksik olduğu için işlem durduruldu.");
        return data.getJSONArray("tree");
    }

    /**
     * Compares the exact "path" field by linear scan; the trees here are not recursive, so paths
     * are plain names within one folder, and a miss returns null.
     */
    JSONObject entry(JSONArray tree, String path) {
        for (int i = 0; i < tree.length(); i++) {
            JSONObject item = tree.optJSONObject(i);
            if (item != null && path.equals(item.optString("path"))) return item;
        }
        return null;
    }

    /**
     * Accepts only regular non-executable blobs and applies the 6,000,000 limit three times: to
     * the tree entry size, the blob size and the decoded bytes. A null item fails the same way, so
     * callers pass entry() results directly.
     */
    String file(JSONObject item) throws Exception {
        if (item == null || !"blob".equals(item.optString("type")) ||
                !"100644".equals(item.optString("mode")) ||
                item.optLong("size", 0) > 6_000_000)
            throw new Exception("GitHub proje dosyası eksik veya desteklenmiyor.");
        JSONObject blob = get("/git/blobs/" + sha(item.getString("sha")));
        if (!"base64".equals(blob.optString("encoding")) ||
                blob.optLong("size") > 6_000_000)
            throw new Exception("GitHub dosyası çok büyük.");
        // Whitespace is stripped first because the basic Base64 decoder rejects the line breaks
        // that may appear inside the returned content.
        byte[] data = Base64.getDecoder().decode(
                blob.getString("content").replaceAll("\\s", ""));
        if (data.length > 6_000_000)
            throw new Exception("GitHub dosyası çok büyük.");
        return new String(data, StandardCharsets.UTF_8);
    }

    JSONArray root(String commit) throws Exception {
        return tree(commit(commit).getJSONObject("tree").getString("sha"));
    }

    /**
     * A commit without a "projects" entry yields an empty list, so a freshly initialized branch
     * lists no projects; a file with that name is an error.
     */
    JSONArray folders(String commit) throws Exception {
        JSONObject item = entry(root(commit), "projects");
        if (item == null) return new JSONArray();
        if (!"tree".equals(item.optString("type")))
            throw new Exception("projects bir klasör olmalı.");
        return tree(item.getString("sha"));
    }

    /**
     * Returns null when the key has no folder, which callers treat as "new project" or "not
     * found"; a non-folder entry with that name throws.
     */
    JSONObject folder(JSONArray folders, String key) throws Exception {
        key(key);
        JSONObject item = entry(folders, key);
        if (item != null && !"tree".equals(item.optString("type")))
            throw new Exception("GitHub proje klasörü geçersiz.");
        return item;
    }

    /**
     * Checks only that either marker file exists, without reading its content.
     */
    boolean hasMarker(String commit) throws Exception {
        JSONArray tree = root(commit);
        return entry(tree, ".coderon.json") != null ||
                entry(tree, ".nextron.json") != null;
    }

    /**
     * The current marker name is preferred over the legacy one; if neither exists, file(null)
     * throws, so an unmarked repository always fails here.
     */
    void verifyMarker(String commit) throws Exception {
        JSONArray tree = root(commit);
        JSONObject marker = entry(tree, ".coderon.json");
        if (marker == null) marker = entry(tree, ".nextron.json");
        JSONObject data = new JSONObject(file(marker));
        if ((!REPO.equals(data.optString("application")) &&
                !LEGACY_REPO.equals(data.optString("application"))) ||
                data.optInt("schema") != 1)
            throw new Exception("Bu depo CodeRon proje deposu değil.");
    }

    JSONObject list() throws Exception {
        String commit = head();
        verifyMarker(commit);
        JSONArray folders = folders(commit);
        JSONArray projects = new JSONArray();
        for (int i = 0; i < folders.length(); i++) {
            JSONObject item = folders.getJSONObject(i);
            // Entries that are not folders or do not match the key pattern are skipped silently,
            // unlike folder(), which throws.
            String key = item.optString("path");
            if ("tree".equals(item.optString("type")) &&
                    key.matches("[A-Za-z0-9_-]{1,40}-[a-f0-9]{32}"))
                // Display name drops the "-" and 32-character hex suffix
                projects.put(new JSONObject()
                        .put("key", key)
                        .put("name", key.substring(0, key.length() - 33)
                                .replace('_', ' ')));
        }
        return new JSONObject().put("revision", commit).put("projects", projects);
    }

    JSONObject read(String key, String revision) throws Exception {
        key(key);
        // An empty revision reads the live head; otherwise any validated commit id can be read,
        // including an older one.
        String commit = revision.isEmpty() ? head() : sha(revision);
        verifyMarker(commit);
        JSONObject selected = folder(folders(commit), key);
        if (selected == null)
            throw new Exception("GitHub projesi bulunamadı.");
        JSONArray files = tree(selected.getString("sha"));
        JSONObject project =
                new JSONObject(file(entry(files, "project.ron")));
        // sketch.ino is authoritative: it replaces "source", and also the "entry" file in the
        // "files" map when both fields exist.
        String source = file(entry(files, "sketch.ino"));
        if (source.length() > 150_000)
            throw new Exception("Kod 150.000 karakter sınırını aşıyor.");
        project.put("source", source);
        if (project.has("files") && project.has("entry"))
            project.getJSONObject("files").put(
                    project.getString("entry"), source);
        return new JSONObject()
                .put("project", project)
                .put("key", key)
                .put("revision", commit);
    }

    /**
     * Blob entries with inline content let the tree API create the blobs itself, so no separate
     * blob upload is needed.
     */
    static JSONObject blob(String path, String content) throws Exception {
        return new JSONObject()
                .put("path", path)
                .put("mode", "100644")
                .put("type", "blob")
                .put("content", content);
    }

    String writeCommit(String head, JSONArray entries, String message)
            throws Exception {
        String baseTree = commit(head).getJSONObject("tree").getString("sha");
        JSONObject tree = post("/git/trees", new JSONObject()
                .put("base_tree", sha(baseTree))
                .put("tree", entries));
        JSONObject commit = post("/git/commits", new JSONObject()
                .put("message", message)
                .put("tree", sha(tree.getString("sha")))
                .put("parents", new JSONArray().put(head)));
        String newHead = sha(commit.getString("sha"));
        // Because force is false, the ref update is refused when the new commit does not descend
        // from the current branch tip.
        api.call("PATCH", base + "/git/refs/heads/" + branch, new JSONObject()
                .put("sha", newHead)
                .put("force", false));
        return newHead;
    }

    /**
     * Requires the branch to already exist, and does not check for an existing marker. The empty
     * .gitkeep is written because Git keeps no empty folders, so "projects" exists after this
     * commit.
     */
    void initialize() throws Exception {
        String head = head();
        writeCommit(head, new JSONArray()
                .put(blob(".coderon.json", MARKER))
                .put(blob("projects/.gitkeep", ""))
                .put(blob("README.md",
                        "# CodeRon\n\n" +
                        "Kişisel robot projeleri. Her proje projects altında saklanır.\n\n" +
                        "- project.ron: proje adı, kimliği, türü, kod ve taktikler.\n" +
                        "- sketch.ino: GitHub üzerinde okunabilir ve düzenlenebilir kod.\n\n" +
                        "Uygulama açarken sketch.ino dosyasını esas alır. Korumalı projelerin servis altyapısı CodeRon uygulamasında derlerken eklenir. Bu dosya tek başına Arduino IDE projesi değildir.\n\n" +
                        "Hesap anahtarları, sohbetler ve cihaz şifreleri bu depoya gönderilmez.\n")),
                "CodeRon proje alanını oluştur");
    }

    /**
     * expected is the revision the caller last read this project at; empty means the caller
     * believes the project is new.
     */
    JSONObject push(String key, String expected, JSONObject project,
                    String message) throws Exception {
        key(key);
        if (!expected.isEmpty()) sha(expected);
        // Serializing with indent 2 gives the exact text that is stored, so the equality check
        // below can compare stored and new text directly.
        String projectText = project.toString(2);
        String source = project.getString("source");
        if (projectText.getBytes(StandardCharsets.UTF_8).length > 6_000_000
                || source.length() > 150_000)
            throw new Exception("Proje çok büyük.");
        String head = head();
        verifyMarker(head);
        JSONObject current = folder(folders(head), key);
        if (current != null) {
            JSONArray files = tree(current.getString("sha"));
            String currentProject = file(entry(files, "project.ron"));
            String currentSource = file(entry(files, "sketch.ino"));
            // Identical content returns early before any conflict check, so a stale expected
            // revision still succeeds when nothing would change.
            if (currentProject.equals(projectText) &&
                    currentSource.equals(source))
                return new JSONObject()
                        .put("key", key).put("revision", head).put("unchanged", true);
            JSONObject expectedFolder = expected.isEmpty() ? null
                    : folder(folders(expected), key);
            // Only this project's folder is compared: if expected and head hold the same folder
            // tree sha, commits touching other projects do not count as conflicts.
            if (expectedFolder == null ||
                    !expectedFolder.getString("sha")
                    .equals(current.getString("sha")))
                throw new Exception(
                        "GitHub’da yeni değişiklik var. Önce GitHub sürümünü aç; yerel kodun yedeklenecek. İstersen ayrı proje olarak kaydet.");
        } else if (!expected.isEmpty()) {
            throw new Exception(
                    "GitHub proje klasörü silinmiş veya taşınmış. Ayrı proje olarak kaydet.");
        }

        // A blank message becomes "CodeRon: " plus the project name; the 160-character limit
        // applies to the final text either way.
        String version = message.trim().isEmpty() ? "CodeRon: " + project.getString("name")
                : message;
        if (version.length() > 160)
            throw new Exception("Sürüm notu en fazla 160 karakter olmalı.");
        JSONArray entries = new JSONArray()
                .put(blob("projects/" + key + "/project.ron", projectText))
                .put(blob("projects/" + key + "/sketch.ino", source));
        if (project.has("files")) {
            JSONObject files = project.getJSONObject("files");
            // Extra files are written next to the main files; a name that fails the filter is
            // dropped, not reported.
            Iterator<String> names = files.keys();
            while (names.hasNext()) {
                String name = names.next();
                // Skip paths that could escape the project folder or overwrite its main files
                if (name.contains("..") || name.startsWith("/") ||
                        name.contains("\\") || !name.matches("[A-Za-z0-9_./-]+") ||
                        name.equals("project.ron") || name.equals("sketch.ino"))
                    continue;
                entries.put(blob("projects/" + key + "/" + name,
                        files.getString(name)));
            }
        }
        // All entries go into one commit on top of the head read above, so the conflict checks and
        // the write use the same base.
        String newHead = writeCommit(head, entries, version);
        return new JSONObject()
                .put("key", key).put("revision", newHead).put("unchanged", false);
    }

}
