/*
 * Starts an in-process Moquette broker on a free loopback port before each test, then launches
 * MainActivity with that address stored under the mqtt_server preference. Tests drive the activity
 * by publishing JSON to /TVBox/<ipAddress>/infoupdate from a separate MqttClient. They then run
 * the main looper through await until the player field, the latest toast or the view visibility
 * reflects the message. startSubscribed must run before publish, which needs both publisher and
 * activity.ipAddress; settle is for messages that should change nothing.
 */
package io.valsalin.vlconly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import io.moquette.broker.Server;
import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

/** Runs MainActivity under Robolectric against a real MQTT broker (Moquette) on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CAMERA = "rtsp://127.0.0.1/cam1";
    private final Server broker = new Server();
    private String address;
    private MqttClient publisher;
    private MainActivity activity;
    private ActivityController<MainActivity> controller;

    @Before
    public void startBroker() throws Exception {
        // freePort closes its socket before returning, so the port is only likely to be free when
        // the broker binds it.
        int port = freePort();
        address = "tcp://127.0.0.1:" + port;
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(port));
        config.setProperty("persistence_enabled", "false");
        broker.startServer(config);
        // the host's part: Android binds the MqttService that the manifest declares
        Application app = RuntimeEnvironment.getApplication();
        // Without this mapping Robolectric has no binder to return when the activity binds
        // MqttService, and the Paho client would never reach the broker.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                Robolectric.setupService(MqttService.class).onBind(new Intent()));
    }

    @After
    public void stopBroker() {
        broker.stopServer();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private MainActivity start(String server) {
        // Written before setup(), so the activity's lifecycle callbacks already find this server
        // address.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("mqtt_server", server).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private void startSubscribed() throws Exception {
        activity = start(address);
        // This exact toast text marks a finished subscription; publishing any earlier could be
        // lost, since publish sends at QoS 0 without retain.
        await(() -> "conectarseAMQTT subscription ok: ".equals(ShadowToast.getTextOfLatestToast()));
        publisher = new MqttClient(address, MqttClient.generateClientId(), new MemoryPersistence());
        publisher.connect();
    }

    private void playCamera() throws Exception {
        startSubscribed();
        publish(message(CAMERA, "1"));
        await(() -> plays(CAMERA));
    }

    private void publish(String payload) throws Exception {
        publisher.publish("/TVBox/" + activity.ipAddress + "/infoupdate", payload.getBytes(), 0, false);
    }

    private static String message(String url, String status) {
        return "{\"ipcamera\":{\"video_url\":\"" + url + "\"},\"tvbox\":{\"video_status\":\"" + status + "\"}}";
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each idle, so one that already holds returns at once;
        // otherwise it polls every 20 ms, about 500 rounds in the 10000 ms limit.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            // Fails the test with "timed out" on the first round that finds the deadline passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper for half a second, for a message that is to change nothing. */
    private static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 500;
        // Reuses await with a clock condition, so the looper keeps idling for about 500 ms
        // whatever arrives.
        await(() -> System.currentTimeMillis() > end);
    }

    private MediaPlayer player() {
        // Reads the private field by reflection; it stays null until a message starts a stream.
        return ReflectionHelpers.getField(activity, "mMediaPlayer");
    }

    private boolean plays(String url) {
        // Compares against the URI that the stub Media keeps from its constructor.
        return player() != null && player().isPlaying() && url.equals(player().getMedia().getUri().toString());
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void startsShowingTheImageWithEth0sAddress() throws Exception {
        activity = start(address);
        assertEquals(View.VISIBLE, visibility(R.id.imageView));
        assertEquals(View.INVISIBLE, visibility(R.id.video_layout));
        NetworkInterface eth0 = NetworkInterface.getByName("eth0");
        String eth0Address = null;
        // Keeps the last IPv4 address of eth0, or null when eth0 is absent, so on such a host
        // ipAddress is expected to be null.
        for (InetAddress inet : eth0 == null ? Collections.<InetAddress>emptyList() : Collections.list(eth0.getInetAddresses())) {
            eth0Address = inet instanceof Inet4Address ? inet.getHostAddress() : eth0Address;
        }
        assertEquals(eth0Address, activity.ipAddress);
    }

    @Test
    public void connectsAndSubscribesToItsTopic() throws Exception {
        startSubscribed();
        assertTrue(activity.client.isConnected());
    }

    @Test
    public void toastsErrorWhenTheBrokerCannotBeReached() throws Exception {
        // The port was just released and has no listener, so the connect fails and the activity
        // toasts "error".
        activity = start("tcp://127.0.0.1:" + freePort());
        await(() -> "error".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void playsTheCameraAndKeepsThePlayerForTheSameUrl() throws Exception {
        playCamera();
        MediaPlayer first = player();
        assertEquals(View.VISIBLE, visibility(R.id.video_layout));
        assertEquals(View.INVISIBLE, visibility(R.id.imageView));

        publish(message(CAMERA, "1"));
        settle();
        // The same URL and status must leave the existing player instance in place.
        assertSame(first, player());

        publish(message("rtsp://127.0.0.1/cam2", "1"));
        await(() -> plays("rtsp://127.0.0.1/cam2"));
        // In the stub, isPlaying is false after either stop() or release(), so this holds
        // whichever one the activity calls.
        assertFalse(first.isPlaying());
    }

    @Test
    public void disconnectsAndReleasesThePlayerWhenDestroyed() throws Exception {
        playCamera();
        MediaPlayer playing = player();
        controller.destroy();
        assertFalse(playing.isPlaying());
        String clientId = activity.client.getClientId();
        // Disconnecting is asynchronous, so this polls the broker's client list until the
        // activity's client id is gone.
        await(() -> broker.listConnectedClients().stream().noneMatch(client -> client.getClientID().equals(clientId)));
    }

    @Test
    public void hidesTheVideoOnAnyOtherStatus() throws Exception {
        playCamera();
        publish(message(CAMERA, "0"));
        await(() -> visibility(R.id.imageView) == View.VISIBLE);
        assertEquals(View.INVISIBLE, visibility(R.id.video_layout));
    }

    @Test
    public void restartsAStoppedStreamWithTheSameUrl() throws Exception {
        playCamera();
        MediaPlayer stopped = player();
        // The stub's stop() reports Stopped synchronously, so the activity has already replaced
        // the player when stop() returns and no await is needed.
        stopped.stop();
        assertNotSame(stopped, player());
        assertTrue(plays(CAMERA));
    }

    @Test
    public void ignoresABadMessageAndTakesTheNextGoodOne() throws Exception {
        startSubscribed();
        publish("not json");
        // Valid JSON without a tvbox part is also ignored; the good message that follows shows the
        // handler still works after both.
        publish("{\"ipcamera\":{\"video_url\":\"" + CAMERA + "\"}}");
        settle();
        assertNull(player());
        assertEquals(View.VISIBLE, visibility(R.id.imageView));
        publish(message(CAMERA, "1"));
        await(() -> plays(CAMERA));
    }
}
