/*
 * Stand-in for the app's page and for the system around it, since Robolectric's WebView runs no
 * JavaScript: it starts MainActivity under Robolectric, reads lines from standard input or a
 * file, and prints every call the app makes on the page ("page ...") and every activity it starts
 * ("activity ..."). A line is a bridge call as the page makes it, or what the system would do:
 *
 *   request|compiler|account|ai|gemini|github|examples|management|usage ID ACTION JSON
 *   accountStateRead NAME | accountStateWrite NAME JSON | pick ID TYPE | saveFile ID NAME TEXT
 *   reportError TEXT | openLegal PAGE | dark | wifiSettings | bluetoothSettings | openWebsite | exitApp
 *   result FILE | result cancel      answer the open picker or save dialog with a file, or cancel it
 *   view FILE | send FILE            another app opens or shares a .ron file with CodeRon
 *   push token TOKEN | push message JSON   Firebase delivers a token or a data message
 *   tap open|accept|reject           the user taps the latest notification or one of its actions
 *   browser                          the browser follows the latest URL the app opened
 *   board                            the stand-in board's state (see stubs/board)
 *   mail                             the latest mail the cloud stand-in sent (a code: {last.code})
 *   push outbox                      Firebase delivers the messages the cloud stand-in queued
 *   ticket                           the owner's web session issues an enrollment ticket for the
 *                                    key of the latest hostRegistrationPrepare reply ({last.ticket})
 *   invite                           another account opens a share and invites the signed-in user
 *   minimum CODE                     the cloud's app policy raises the minimum version code
 *   wait SECONDS                     let the app work; "# ..." lines are comments
 *
 * A bridge call waits up to 20 seconds for its reply before the next line runs, unless the line
 * ends with " &" (as google:start, which waits for the browser, needs).
 *
 * {last.NAME} (or {last.NAME.NAME}) in a line stands for that field of the latest reply's data, e.g.
 * "compiler 2 stage {"sha256":"{last.sha256}"}" after a compile.
 *
 * A stand-in board (id A1B2C3D4E5F6, NEXTRON unless -Dcoderon.board.model says otherwise, running
 * project "demo") is offered as the phone's Wi-Fi network and as the paired Bluetooth device
 * 00:11:22:33:44:55. With -Dcoderon.board.panelOnly=true it answers Wi-Fi only on its HTTP panel.
 * At the end of the input it waits until the app has been quiet for three seconds. The cloud,
 * GitHub and AI stand-ins answer under their own host names (stubs/cloud, stubs/github, stubs/ai).
 * With --staging the app runs as com.meldebex.coderon.staging.remote07, where phone sharing works.
 */
package com.meldebex.coderon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import board.BoardStandIn;
import host.WebViewStandIn;

@RunWith(RobolectricTestRunner.class)
public class CodeRonConsole {
    static final String END = "\u0000end";
    static final PrintStream out = System.out;
    AppHost host;
    BoardStandIn board;
    CloudStandIn cloud;
    Intent lastStarted;
    volatile long lastEvent = System.currentTimeMillis();
    volatile JSONObject lastData = new JSONObject();

    public static void main(String[] args) throws Exception {
        boolean staging = args.length > 0 && args[0].equals("--staging");
        if (args.length > (staging ? 1 : 0)) System.setProperty("coderon.console.input", args[staging ? 1 : 0]);
        Result result = new JUnitCore().run(staging ? org.junit.runner.Request.runner(new host.StagingRunner(CodeRonConsole.class))
                : org.junit.runner.Request.aClass(CodeRonConsole.class));
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void console() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        String file = System.getProperty("coderon.console.input");
        InputStream input = file == null ? System.in : new FileInputStream(file);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        WebViewStandIn.listener = call -> {
            lastEvent = System.currentTimeMillis();
            out.println("page " + call);
            try {
                JSONObject data = call.startsWith("nativeReply(") ? new JSONObject(call.substring(12, call.length() - 1)).optJSONObject("data") : null;
                if (data != null) lastData = data;
            } catch (Exception ignored) {
            }
        };
        cloud = CloudStandIn.start();
        // The user has allowed CodeRon's notifications.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        host = AppHost.start(null);
        board = new BoardStandIn("A1B2C3D4E5F6", System.getProperty("coderon.board.model", "NEXTRON"), "demo");
        if (Boolean.getBoolean("coderon.board.panelOnly")) board.protocolOff();
        board.offerWifi(host.activity);
        board.offerBluetooth(host.activity, "00:11:22:33:44:55");
        out.println("board " + board.id + " " + board.model + " wifi " + board.address() + " bluetooth 00:11:22:33:44:55");
        out.println("ready");
        while (true) {
            String line = lines.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (END.equals(line)) break;
            if (line != null && !line.isBlank() && !line.startsWith("#")) {
                try {
                    run(line.trim());
                } catch (Exception error) {
                    out.println("error " + error);
                }
            }
            settle();
        }
        while (System.currentTimeMillis() - lastEvent < 3000) settle();
        host.controller.pause().stop().destroy();
        board.close();
        out.println("closed");
    }

    void settle() throws InterruptedException {
        AppHost.idle();
        for (Intent started; (started = shadowOf(host.activity).getNextStartedActivity()) != null; ) {
            lastStarted = started;
            lastEvent = System.currentTimeMillis();
            out.println("activity " + started.getAction() + (started.getData() == null ? "" : " " + started.getData())
                    + (started.getType() == null ? "" : " " + started.getType())
                    + (started.hasExtra(Intent.EXTRA_TITLE) ? " " + started.getStringExtra(Intent.EXTRA_TITLE) : ""));
        }
        Thread.sleep(10);
    }

    void run(String line) throws Exception {
        java.util.regex.Matcher field = java.util.regex.Pattern.compile("\\{last\\.([A-Za-z0-9_.]+)\\}").matcher(line);
        StringBuffer expanded = new StringBuffer();
        while (field.find()) {
            Object value = lastData;
            for (String name : field.group(1).split("\\.")) value = value instanceof JSONObject ? ((JSONObject) value).opt(name) : null;
            field.appendReplacement(expanded, java.util.regex.Matcher.quoteReplacement(String.valueOf(value)));
        }
        line = field.appendTail(expanded).toString();
        String[] words = line.split(" ", 4);
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
        MainActivity.Bridge bridge = host.bridge;
        switch (words[0]) {
            case "request": case "compiler": case "account": case "ai": case "gemini": case "github":
            case "examples": case "management": case "usage": {
                boolean background = line.endsWith(" &");
                String payload = words.length > 3 ? words[3] : "{}";
                if (background) payload = payload.substring(0, payload.length() - 2).trim();
                MainActivity.Bridge.class.getMethod(words[0], int.class, String.class, String.class)
                        .invoke(bridge, Integer.parseInt(words[1]), words[2], payload.isEmpty() ? "{}" : payload);
                String reply = "nativeReply({\"id\":" + Integer.parseInt(words[1]) + ",";
                long until = System.currentTimeMillis() + 20_000;
                while (!background && System.currentTimeMillis() < until && WebViewStandIn.CALLS.stream().noneMatch(call -> call.startsWith(reply))) settle();
                break;
            }
            case "accountStateRead": out.println("return " + bridge.accountStateRead(rest)); break;
            case "accountStateWrite": {
                String[] parts = rest.split(" ", 2);
                out.println("return " + JSONObject.quote(bridge.accountStateWrite(parts[0], parts.length > 1 ? parts[1] : "null")));
                break;
            }
            case "pick": bridge.pick(Integer.parseInt(words[1]), words[2]); break;
            case "saveFile": bridge.saveFile(Integer.parseInt(words[1]), words[2], words.length > 3 ? words[3] : ""); break;
            case "reportError": bridge.reportError(rest); break;
            case "openLegal": bridge.openLegal(rest); break;
            case "dark": out.println("return " + bridge.dark()); break;
            case "wifiSettings": bridge.wifiSettings(); break;
            case "bluetoothSettings": bridge.bluetoothSettings(); break;
            case "openWebsite": bridge.openWebsite(); break;
            case "exitApp": bridge.exitApp(); break;
            case "result": result(rest); break;
            case "view":
                host.controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(rest).getAbsoluteFile()), "application/x-coderon"));
                break;
            case "send":
                host.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("application/x-coderon")
                        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(rest).getAbsoluteFile())));
                break;
            case "push": push(words[1], words[1].equals("outbox") ? "" : line.split(" ", 3)[2]); break;
            case "mail": {
                JSONObject mail = cloud.mail.isEmpty() ? new JSONObject() : cloud.mail.get(cloud.mail.size() - 1);
                lastData = mail;
                out.println("mail " + mail);
                break;
            }
            case "ticket": {
                JSONObject ticket = cloud.remote.ticket(lastData.getJSONObject("request"));
                lastData = new JSONObject().put("ticket", ticket);
                out.println("ticket " + ticket);
                break;
            }
            case "invite": {
                JSONObject session = host.activity.coderonAccount.remoteSession();
                if (session == null) throw new IllegalStateException("No one is signed in.");
                String uid = session.getJSONObject("profile").getString("id");
                JSONObject share = cloud.remote.openFor(cloud.signIn("sahip@okul.example", true), board.model);
                cloud.remote.inviteFrom(share, uid, true);
                out.println("invite " + share.getString("shareId") + " " + share.getString("label"));
                break;
            }
            case "minimum": cloud.minimumVersionCode = Integer.parseInt(rest); break;
            case "tap": tap(rest); break;
            case "browser": browser(); break;
            case "board":
                out.println("board " + board.info().put("firmwareBytes", board.firmware == null ? 0 : board.firmware.length));
                break;
            case "wait": {
                long until = System.currentTimeMillis() + (long) (Double.parseDouble(rest) * 1000);
                while (System.currentTimeMillis() < until) settle();
                break;
            }
            default: out.println("error unknown command " + words[0]);
        }
    }

    /** The picker (request 81) or save dialog (82) that the app opened last returns. */
    void result(String file) {
        if (lastStarted == null) throw new IllegalStateException("No picker or save dialog is open.");
        int request = Intent.ACTION_CREATE_DOCUMENT.equals(lastStarted.getAction()) ? 82 : 81;
        if (file.equals("cancel")) host.activity.onActivityResult(request, Activity.RESULT_CANCELED, null);
        else host.activity.onActivityResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(file).getAbsoluteFile())));
        lastStarted = null;
    }

    void push(String kind, String value) throws Exception {
        FirebasePushService service = Robolectric.buildService(FirebasePushService.class).create().get();
        if (kind.equals("token")) {
            service.onNewToken(value);
            return;
        }
        if (kind.equals("outbox")) {
            while (!cloud.outbox.isEmpty()) push("message", cloud.outbox.remove(0).getJSONObject("data").toString());
            return;
        }
        Bundle data = new Bundle();
        JSONObject message = new JSONObject(value);
        for (Iterator<String> keys = message.keys(); keys.hasNext();) {
            String key = keys.next();
            data.putString(key, message.getString(key));
        }
        service.onMessageReceived(new RemoteMessage(data));
    }

    /** Delivers the intent behind the latest notification, or behind its accept or reject action. */
    void tap(String choice) throws Exception {
        NotificationManager manager = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        if (posted.isEmpty()) throw new IllegalStateException("No notification.");
        Notification notification = posted.get(posted.size() - 1);
        PendingIntent target = notification.contentIntent;
        for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions)
            if (choice.equals("accept") && action.title.toString().equals("Kabul")
                    || choice.equals("reject") && action.title.toString().equals("Reddet")) target = action.actionIntent;
        host.controller.newIntent(shadowOf(target).getSavedIntent());
    }

    /** Opens the latest URL the app showed in the browser, following redirects as a browser does. */
    void browser() throws Exception {
        if (lastStarted == null || lastStarted.getData() == null) throw new IllegalStateException("No page to open.");
        URL url = new URL(lastStarted.getData().toString());
        for (int hop = 0; hop < 5; hop++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            out.println("browser " + status + " " + url);
            if (location == null || status / 100 != 3) return;
            url = new URL(url, location);
        }
    }
}
