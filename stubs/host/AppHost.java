/*
 * Stand-in for the device that runs the app, shared by the tests and the console: installs what
 * Robolectric lacks (the Android keystore, the toolchain's nativeLibraryDir), starts MainActivity
 * as the launcher does, plays the page load that a JavaScript engine would finish, runs the
 * services the app starts, as the system would, and waits for the page calls the app makes. It
 * can hold the toolchain's steps, so that a test acts while a compile is under way.
 */
package com.meldebex.coderon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import compiler.Toolchain;
import host.AndroidKeyStoreStandIn;
import host.WebViewStandIn;

public final class AppHost {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final MainActivity.Bridge bridge;

    AppHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        bridge = (MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("Native");
    }

    /** Starts the app with the launcher's intent, or another one, and finishes loading its page. */
    public static AppHost start(Intent intent) throws Exception {
        AndroidKeyStoreStandIn.install();
        host.HttpPatchStandIn.install();
        WebViewStandIn.CALLS.clear();
        SERVICES.clear();
        ActivityController<MainActivity> controller = intent == null
                ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, intent);
        MainActivity activity = controller.get();
        File tools = Files.createTempDirectory("coderon-native").toFile();
        activity.getApplicationInfo().nativeLibraryDir = Toolchain.nativeLibraryDir(tools);
        AppHost host = new AppHost(controller.setup());
        host.pageLoaded();
        return host;
    }

    public void pageLoaded() {
        WebViewClient client = shadowOf(activity.web).getWebViewClient();
        client.onPageFinished(activity.web, shadowOf(activity.web).getLastLoadedUrl());
        idle();
    }

    static final Map<String, ServiceController<? extends Service>> SERVICES = new ConcurrentHashMap<>();
    static int startId;

    /** Runs the main looper, and every service the app started gets its start command. */
    @SuppressWarnings("unchecked")
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            try {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> running = SERVICES.get(name);
                if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
                    running = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    SERVICES.put(name, running);
                }
                running.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException error) {
                throw new IllegalStateException(error);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int calls = 10_000;

    /** A bridge call as the page makes it, under the next id (from 10001 on), and its reply. */
    public JSONObject call(String method, String action, Object payload) throws Exception {
        int id = ++calls;
        MainActivity.Bridge.class.getMethod(method, int.class, String.class, String.class).invoke(bridge, id, action, payload.toString());
        return reply(id, 120_000);
    }

    /** The data of a reply that must have succeeded. */
    public static JSONObject data(JSONObject reply) throws Exception {
        if (!reply.isNull("error")) throw new AssertionError(reply.toString());
        return reply.getJSONObject("data");
    }

    /** Runs the main looper until the page has received the reply with this id. */
    public JSONObject reply(int id) throws Exception {
        return reply(id, 60_000);
    }

    public JSONObject reply(int id, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            for (String call : WebViewStandIn.CALLS) {
                if (!call.startsWith("nativeReply(")) continue;
                JSONObject reply = new JSONObject(call.substring(12, call.length() - 1));
                if (reply.getInt("id") == id) return reply;
            }
            if (System.currentTimeMillis() > deadline) throw new AssertionError("No reply " + id + " in " + WebViewStandIn.CALLS);
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the condition holds; fails after two minutes, naming what it waited for. */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 120_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Still waiting for " + what);
            idle();
            Thread.sleep(10);
        }
    }

    /**
     * Holds each toolchain step at its start, as a slow phone would, until the returned release
     * runs (or ten minutes pass): the loader becomes a script that waits, then runs the real one.
     */
    public Runnable holdCompiler() throws Exception {
        Path loader = Path.of(activity.getApplicationInfo().nativeLibraryDir, "libcompiler_loader.so"), real = loader.toRealPath();
        Path hold = Files.createFile(loader.resolveSibling("hold"));
        Files.delete(loader);
        Files.writeString(loader, "#!/bin/sh\nfor i in $(seq 6000); do [ -e '" + hold + "' ] || break; sleep 0.1; done\nexec '" + real + "' \"$@\"\n");
        loader.toFile().setExecutable(true);
        return () -> hold.toFile().delete();
    }

    /** The argument of the latest page call to this function, or null. */
    public static String lastCall(String function) {
        String found = null;
        for (String call : WebViewStandIn.CALLS)
            if (call.startsWith(function + "(")) found = call.substring(function.length() + 1, call.length() - 1);
        return found;
    }
}
