/*
 * Each line of the calls file holds a method name, an optional JSON object of arguments and an
 * optional trailing refuse. The call goes through the activity's channel with printer as its
 * Result, and any consent screen it opened is answered. Every service intent it queued is then
 * delivered to one service that is kept across lines. A key line instead feeds its JSON to a
 * VpnChannelHandler's reply and prints whether the key event was handled.
 */
package com.mitero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import app.channel.VpnChannelHandler;

import com.github.mitero_flutter.MainActivity;

import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The README's example, not part of the default test run: starts MainActivity and plays Flutter's
 * Dart side and Android for each line of the file that -Dcalls names.
 */
@RunWith(RobolectricTestRunner.class)
public class MiteRoExample {
    /**
     * Prints each answer; an answer that waits on consent is printed when the screen returns.
     */
    private final MethodChannel.Result printer = new MethodChannel.Result() {
        @Override
        public void success(Object value) {
            System.out.println("answer: " + value);
        }

        @Override
        public void notImplemented() {
            System.out.println("answer: not implemented");
        }
    };
    /**
     * Null until the first service intent and again after the service stops itself, so the next
     * intent creates a fresh one.
     */
    private ServiceController<MiteRoVpnService> service;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without -Dcalls the property is null, and Paths.get throws before any call is made.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("\n> " + line);
            // A line ending in "refuse" refuses the consent screen; otherwise it is granted.
            boolean refuse = line.endsWith(" refuse");
            // For start {"config":"{}"} refuse, the suffix is stripped first. The split at the
            // first space then gives start and the JSON, and its limit of 2 keeps spaces inside
            // the JSON intact.
            String[] parts = line.replaceFirst(" refuse$", "").trim().split(" ", 2);
            // A line with no JSON passes null arguments, so every argument lookup answers null.
            Map<String, Object> arguments = parts.length > 1 ? arguments(new JSONObject(parts[1])) : null;
            if (parts[0].equals("key")) {
                KeyEventChannel.EventResponseHandler keyEvents = handled -> System.out.println("key event handled: " + handled);
                // No channel call, consent or service delivery follows a key line. Missing JSON,
                // or JSON with no handled key, is reported as false.
                new VpnChannelHandler(new VpnChannelHandler(keyEvents)).reply(parts.length > 1 ? new JSONObject(parts[1]) : null);
                continue;
            }
            activity.invokeMethod(MainActivity.CHANNEL, parts[0], arguments, printer);
            // Only a call that opened the consent screen for a result leaves one here.
            ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
            if (consent != null) {
                System.out.println("consent screen: " + (refuse ? "refused" : "granted"));
                // Granting also makes VpnService.prepare answer null from then on, so later
                // isInstalled calls and the TUN's establish see consent; a refusal leaves it
                // unchanged.
                if (!refuse) ShadowVpnService.setPrepareResult(null);
                shadowOf(activity).receiveResult(consent.intent, refuse ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
            }
            for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                deliver(intent);
            }
        }
        // Destroying runs the service's onDestroy, which ends a proxy that is still running.
        if (service != null) service.destroy();
    }

    /** Hands a service intent to the one MiteRoVpnService, created and destroyed as Android would. */
    private void deliver(Intent intent) throws InterruptedException {
        if (service == null) {
            service = Robolectric.buildService(MiteRoVpnService.class).create();
            System.out.println("notification channel: " + service.get().getSystemService(NotificationManager.class)
                    .getNotificationChannel("MiteRoVpnChannel").getName());
        }
        // Reset so that the tun line shows only the settings made for this intent.
        ShadowVpnServiceBuilder.latest = new ArrayList<>();
        service.get().onStartCommand(intent, 0, 1);
        ShadowService shadow = shadowOf(service.get());
        Notification notification = shadow.getLastForegroundNotification();
        System.out.println("notification: " + (shadow.isForegroundStopped() ? "removed"
                : notification.extras.get(Notification.EXTRA_TITLE) + ", " + notification.extras.get(Notification.EXTRA_TEXT)));
        if (!ShadowVpnServiceBuilder.latest.isEmpty()) System.out.println("tun: " + ShadowVpnServiceBuilder.latest);
        // Gives the native stand-in time to print before the next line.
        Thread.sleep(300);
        // Android creates a new service for the next start once this one has stopped, so this one
        // is destroyed and forgotten.
        if (shadow.isStoppedBySelf()) {
            System.out.println("service stopped itself");
            service.destroy();
            service = null;
        }
    }

    /** The call's arguments as Flutter's codec hands them over: JSON arrays become lists. */
    private static Map<String, Object> arguments(JSONObject json) throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        // Top-level arrays become lists and JSON null becomes Java null; other values, nested
        // objects included, pass as org.json gives them. For example,
        // {"isOpenTun":false,"tunAddresses":["fd00::2",null]} gives Boolean false and a list of
        // "fd00::2" and null.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) list.add(array.isNull(i) ? null : array.get(i));
                value = list;
            }
            arguments.put(key, value == JSONObject.NULL ? null : value);
        }
        return arguments;
    }
}
