/*
 * Runs the activity and MiteRoVpnService under Robolectric, with shadows for the VPN builder and
 * the TUN descriptor. The tests check channel answers, the consent flow, TUN settings, the
 * foreground notification and the proxy thread's life. System.out is teed into output because the
 * proxy reports by printing, and awaitOutput polls it because that printing comes from another
 * thread. Each test gets a fresh activity and a service that is created but not started, and it
 * hands intents to onStartCommand itself.
 */
package com.mitero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import app.channel.VpnChannelHandler;

import com.github.mitero_flutter.MainActivity;

import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MiteRoVpnTest {
    /**
     * Recorded for notImplemented so that answers compare with List.equals.
     */
    private static final String NOT_IMPLEMENTED = "not implemented";
    private final PrintStream stdout = System.out;
    /** What the native stand-in prints, through System.out. */
    private final StringBuffer output = new StringBuffer();
    private MainActivity activity;
    private ServiceController<MiteRoVpnService> controller;
    private MiteRoVpnService service;

    @Before
    public void setUp() {
        // Tees every byte to output and to the real console. OutputStream's array writes fall back
        // to write(int), so this one method sees everything.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                output.append((char) b);
                stdout.write(b);
            }
        }, true));
        // latest is static, so without this reset it would carry the last test's settings.
        ShadowVpnServiceBuilder.latest = new ArrayList<>();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        controller = Robolectric.buildService(MiteRoVpnService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Destroying first ends a proxy that is still printing, before System.out is restored.
        controller.destroy();
        System.setOut(stdout);
    }

    /** The Dart side's call on the app's channel; the list fills with the answers as they come. */
    private List<Object> call(String method, Map<String, Object> arguments) {
        // Stays empty while the call waits on consent and fills when onActivityResult answers.
        List<Object> answers = new ArrayList<>();
        activity.invokeMethod(MainActivity.CHANNEL, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                answers.add(value);
            }

            @Override
            public void notImplemented() {
                answers.add(NOT_IMPLEMENTED);
            }
        });
        return answers;
    }

    private void answerConsent(boolean granted) {
        // Needs a screen opened for a result by an earlier call; with none, the next result is
        // null and this throws NullPointerException.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Set before the result arrives, so that establish, which the shadow gates on prepare,
        // sees consent.
        if (granted) ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(screen, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** Hands the next service intent the app started to the service, as Android does. */
    private void deliverStartedService() {
        service.onStartCommand(shadowOf(activity.getApplication()).getNextStartedService(), 0, 1);
    }

    private void startWithoutTun(String config) {
        service.onStartCommand(new Intent("com.mitero.START").putExtra("configJson", config)
                .putExtra("isOpenTun", false), 0, 1);
    }

    private void awaitOutput(String text) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, because the proxy prints from its
        // own thread.
        for (int i = 0; i < 500 && !output.toString().contains(text); i++) Thread.sleep(10);
        assertTrue("printed: " + text, output.toString().contains(text));
    }

    /** The TUN settings a start records for these addresses. Consent stays missing, so no proxy starts. */
    private List<String> tun(String... addresses) {
        ShadowVpnServiceBuilder.latest = new ArrayList<>();
        // A null array gives a null extra, which exercises the default address.
        ArrayList<String> list = addresses == null ? null : new ArrayList<>(Arrays.asList(addresses));
        // isOpenTun is left out, yet settings are still recorded, so a start without that extra
        // builds the TUN.
        service.onStartCommand(new Intent("com.mitero.START").putStringArrayListExtra("tunAddresses", list), 0, 1);
        return ShadowVpnServiceBuilder.latest;
    }

    @Test
    public void isInstalledAnswersWhetherConsentIsGiven() {
        // Robolectric's prepare returns a consent intent until it is set to null, so the first
        // answer is false.
        assertEquals(List.of(false), call("isInstalled", null));
        ShadowVpnService.setPrepareResult(null);
        assertEquals(List.of(true), call("isInstalled", null));
    }

    @Test
    public void installAnswersWhenTheConsentScreenReturns() {
        List<Object> answers = call("install", null);
        assertTrue(answers.isEmpty());
        answerConsent(true);
        assertEquals(List.of(true), answers);
    }

    @Test
    public void refusedConsentAnswersFalseAndStartsNothing() {
        List<Object> install = call("install", null);
        answerConsent(false);
        List<Object> start = call("start", Map.of("config", "{}"));
        answerConsent(false);
        // Both answers come only after their screens return, and a refused start leaves no service
        // intent and no waiting Result.
        assertEquals(List.of(false), install);
        assertEquals(List.of(false), start);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertNull(activity.pendingStartResult);
    }

    @Test
    public void givenConsentAnswersAtOnce() {
        ShadowVpnService.setPrepareResult(null);
        // Arrays.asList is used because List.of rejects a null element.
        assertEquals(Arrays.asList((Object) null), call("install", null));
        // With consent already given, start answers true at once, opens no screen and queues the
        // service intent.
        assertEquals(List.of(true), call("start", Map.of("config", "{}")));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNotNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void startOpensTheTunAndRunsTheProxyInTheForeground() throws Exception {
        // tunAddresses is a list, as Flutter's codec hands it over.
        List<Object> answers = call("start", Map.of("config", "{\"log\":1}", "tunAddresses", List.of("10.0.0.2/30", "fd00::2")));
        answerConsent(true);
        assertEquals(List.of(true), answers);
        deliverStartedService();
        awaitOutput("config {\"log\":1}");
        // A real descriptor number from the detachFd shadow reached the proxy, not -1.
        assertFalse(output.toString().contains("fd -1"));
        assertEquals(List.of("family 2", "address 10.0.0.2/30", "address fd00::2/128", "family 10", "route ::/0",
                "route 0.0.0.0/0", "dns 114.114.114.114", "mtu 1280", "session MiteRo",
                "disallowed com.github.mitero_flutter"), ShadowVpnServiceBuilder.latest);
        ShadowService shadow = shadowOf(service);
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel("MiteRoVpnChannel"));
        assertEquals(1, shadow.getLastForegroundNotificationId());
        assertEquals("VPN is running", shadow.getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.getForegroundServiceType());
    }

    @Test
    public void startWithoutTunHandsMinusOne() throws Exception {
        // A start without a TUN needs no consent: it answers true at once and no screen is
        // answered.
        assertEquals(List.of(true), call("start", Map.of("config", "{\"a\":2}", "isOpenTun", false)));
        deliverStartedService();
        awaitOutput("running with fd -1 and config {\"a\":2}");
        assertTrue(ShadowVpnServiceBuilder.latest.isEmpty());
    }

    @Test
    public void stopEndsTheProxyAndTheService() throws Exception {
        startWithoutTun("{}");
        awaitOutput("running");
        // stop answers at once. After its service intent is delivered, the proxy thread is gone,
        // the notification is removed and the service has stopped itself.
        assertEquals(List.of(true), call("stop", null));
        deliverStartedService();
        awaitOutput("mitero: stopped");
        assertNull(service.proxyThread);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void destroyStopsTheProxy() throws Exception {
        startWithoutTun("{}");
        awaitOutput("running");
        // Destroy alone, with no stop intent, ends the proxy.
        controller.destroy();
        awaitOutput("mitero: stopped");
        assertNull(service.proxyThread);
    }

    @Test
    public void getWorkingDirectoryAnswersTheFilesDir() {
        assertEquals(List.of(activity.getFilesDir().getAbsolutePath()), call("getWorkingDirectory", null));
    }

    @Test
    public void otherOrNoNameIsNotImplemented() {
        assertEquals(List.of(NOT_IMPLEMENTED), call("version", null));
        // A null method name does not throw; it gets the same answer as an unknown one.
        assertEquals(List.of(NOT_IMPLEMENTED), call(null, null));
    }

    @Test
    public void keyEventReplyTellsWhetherItWasHandled() throws Exception {
        boolean[] handled = {false};
        // The cast gives the lambda its type among VpnChannelHandler's constructors; the outer
        // handler's reply ends at the lambda, which gets true.
        new VpnChannelHandler(new VpnChannelHandler((KeyEventChannel.EventResponseHandler) z -> handled[0] = z)).reply(new JSONObject("{\"handled\":true}"));
        assertTrue(handled[0]);
    }

    @Test
    public void keyEventReplyWithoutHandledIsFalse() throws Exception {
        List<Boolean> handled = new ArrayList<>();
        VpnChannelHandler handler = new VpnChannelHandler(new VpnChannelHandler((KeyEventChannel.EventResponseHandler) handled::add));
        // A null reply reports false and logs nothing; an empty object also reports false but logs
        // one line under KeyEventChannel.
        handler.reply(null);
        assertTrue(ShadowLog.getLogsForTag("KeyEventChannel").isEmpty());
        handler.reply(new JSONObject("{}"));
        assertEquals(List.of(false, false), handled);
        assertEquals(1, ShadowLog.getLogsForTag("KeyEventChannel").size());
    }

    @Test
    public void tunAddressesGetDefaults() {
        assertEquals(List.of("family 2", "address 10.1.1.1/24", "route 0.0.0.0/0"), tun("10.1.1.1", null, "").subList(0, 3));
        List<String> ipv6Only = tun("fd00::1/64");
        assertTrue(ipv6Only.containsAll(List.of("address fd00::1/64", "address 172.19.0.1/24", "route ::/0")));
        // The cast passes a null array, so the extra is null and only the default address is used.
        assertEquals(List.of("family 2", "address 172.19.0.1/24", "route 0.0.0.0/0"), tun((String[]) null).subList(0, 3));
    }

    @Test
    public void tunThatCannotBeEstablishedStopsTheService() {
        // A bare intent asks for the TUN while consent is missing, so establish gives null. The
        // service stops itself yet still answers START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent("com.mitero.START"), 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.proxyThread);
    }

    @Test
    public void badTunAddressStopsTheService() {
        ShadowVpnService.setPrepareResult(null);
        // Only the IPv4 family is recorded before the unparsable prefix ends the start.
        assertEquals(List.of("family 2"), tun("10.0.0.2/x"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.proxyThread);
    }

    @Test
    public void nullOrEmptyConfigBecomesEmptyObject() throws Exception {
        startWithoutTun(null);
        awaitOutput("config {}");
        // Cleared so the second wait cannot match the first start's print.
        output.setLength(0);
        startWithoutTun("");
        awaitOutput("config {}");
    }

    @Test
    public void startWhileRunningStopsTheProxyFirst() throws Exception {
        startWithoutTun("first");
        awaitOutput("config first");
        Thread first = service.proxyThread;
        startWithoutTun("second");
        // The first thread is already dead when onStartCommand returns, so a new start waits for
        // the old proxy to end.
        assertFalse(first.isAlive());
        awaitOutput("config second");
        assertNotSame(first, service.proxyThread);
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nullIntentStartsNothing() {
        // A null intent, as Android passes when it restarts a sticky service, starts no proxy and
        // posts no notification.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertNull(service.proxyThread);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void stopProxyDuringAStopReturnsAtOnce() throws Exception {
        startWithoutTun("{}");
        awaitOutput("running");
        // With stopping already set, stopProxy returns without touching the running thread.
        service.stopping = true;
        service.stopProxy();
        assertTrue(service.proxyThread.isAlive());
        // Cleared so that tearDown's destroy can still end the thread, as destroyStopsTheProxy
        // shows destroy does.
        service.stopping = false;
    }
}
