/*
 * Tests GitHubProjects over a transport that hands every call to a GitHubStandIn under a token it
 * issued. projects() first creates a private auto-initialized "CodeRon" repository, then builds
 * GitHubProjects for the owner and branch. The test checks that pushes must name the current
 * revision, that old revisions stay readable, and that bad keys and overlong messages are refused.
 * A repository whose marker file names another application is refused too.
 */
package com.meldebex.coderon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import github.GitHubStandIn;

public class GitHubProjectsTest {
    static final String KEY = "Sumo_Bot-0123456789abcdef0123456789abcdef";
    final GitHubStandIn github = new GitHubStandIn();

    GitHubProjects projects() throws Exception {
        String token = github.token();
        GitHubProjects.Transport transport = (method, path, body) -> {
            // Every call is routed to the api.github.com host with the same token, and a null body
            // stays null rather than becoming "null".
            GitHubStandIn.Reply reply = github.handle("api.github.com", method, path, token, body == null ? null : body.toString());
            // Any status of 300 or above becomes an exception, so GitHubProjects sees failed calls
            // as thrown errors.
            if (reply.status >= 300) throw new Exception("HTTP " + reply.status);
            return reply.json();
        };
        // The repository has to exist and hold a first commit (auto_init) before GitHubProjects is
        // built on it.
        transport.call("POST", "/user/repos", new JSONObject().put("name", "CodeRon").put("private", true).put("auto_init", true));
        return new GitHubProjects(transport, "robotci", "main");
    }

    static JSONObject project(String source) throws Exception {
        return new JSONObject().put("name", "Sumo Bot").put("source", source).put("entry", "sketch.ino")
                .put("files", new JSONObject().put("sketch.ino", source).put("lib/Moves.h", "#pragma once\n").put("../escape.h", "x"));
    }

    @Test
    public void refusesStaleRevisionsForeignRepositoriesAndBadKeys() throws Exception {
        GitHubProjects projects = projects();
        projects.initialize();
        // The first push passes an empty revision; each later push passes the revision the
        // previous push returned.
        String first = projects.push(KEY, "", project("void setup(){}"), "v1").getString("revision");
        String second = projects.push(KEY, first, project("void setup(){ }"), "v2").getString("revision");
        // Pushing again from the first revision after the second exists must be refused.
        assertThrows(Exception.class, () -> projects.push(KEY, first, project("void setup(){  }"), "v3"));
        // The first revision can still be read after newer pushes.
        assertEquals("void setup(){}", projects.read(KEY, first).getJSONObject("project").getString("source"));
        assertThrows(Exception.class, () -> projects.push("bad key", second, project("x"), ""));
        // A 161-character commit message is refused.
        assertThrows(Exception.class, () -> projects.push(KEY, second, project("x"), "n".repeat(161)));
        GitHubProjects foreign = new GitHubProjects(projects.api, "robotci", "main");
        // Writes a .coderon.json naming another application straight into a commit, so list must
        // then refuse the repository.
        foreign.writeCommit(foreign.head(), new JSONArray().put(GitHubProjects.blob(".coderon.json", "{\"application\":\"Other\",\"schema\":1}")), "x");
        assertThrows(Exception.class, () -> foreign.list());
        // Naming a different application in the constructor is refused as well.
        assertThrows(Exception.class, () -> new GitHubProjects(projects.api, "robotci", "main", "Elsewhere"));
    }
}
