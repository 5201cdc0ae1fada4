/*
 * Plays a network video stream full screen and switches it on or off according to MQTT messages.
 * onCreate generates an MQTT client id, then obtenerIp finds the device's IPv4 address on eth0 and
 * hands over to conectarseAMQTT, which connects to the broker and, only after a successful
 * connect, subscribes to a topic built from that address. Each incoming message goes to
 * ejecutarAccion, which parses JSON and either rebuilds the LibVLC player for a new URL or just
 * toggles visibility between the video layout and a still image. The fields client, ipAddress,
 * videoUrl, mLibVLC and mMediaPlayer are shared across these steps, and the player listener
 * rebuilds playback whenever the player reports Stopped.
 */
package io.valsalin.vlconly;

import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Implements IVLCVout.Callback, but both surface callbacks are empty, so all playback reactions
 * come from the MediaPlayer event listener instead.
 */
public class MainActivity extends AppCompatActivity implements IVLCVout.Callback {
    /**
     * Passed to attachViews as the texture-view flag; false keeps the layout's default rendering
     * surface.
     */
    private static final boolean USE_TEXTURE_VIEW = false;
    private static final boolean ENABLE_SUBTITLES = true;
    /**
     * Generated once per onCreate and used as the identity of the MQTT client built in
     * conectarseAMQTT.
     */
    private String clientId;
    MqttAndroidClient client;
    /**
     * Holds the last non-loopback IPv4 address found on eth0; if none is found it stays null and
     * the subscribe topic then contains the text "null" through string concatenation.
     */
    String ipAddress;

    private VLCVideoLayout mVideoLayout = null;
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Starts empty, so the first message with a non-empty video_url always differs from it and
     * triggers configurarVideo.
     */
    String videoUrl = "";
    private ImageView smartimg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        clientId = MqttClient.generateClientId();
        smartimg = findViewById(R.id.imageView);
        // Also starts the MQTT connection at its end, so one call sets up both the address and the
        // client.
        obtenerIp();

    }

    @Override
    protected void onDestroy() {
        // Relies on client having been created during onCreate; disconnecting comes before
        // unregisterResources.
        if (client.isConnected()) {
            try {
                client.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
        client.unregisterResources();
        // mLibVLC is released together with the player because configurarVideo always creates
        // both, so a non-null player implies a non-null LibVLC.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mLibVLC.release();
        }
        super.onDestroy();
    }

    /**
     * Configura el video
     */
    public void configurarVideo() {
        Log.d("Retrofit", "configurarVideo");


        //LIBVLC
        ArrayList<String> options = new ArrayList<>();
        options.add("--aout=opensles");
        options.add("--audio-time-stretch");
        options.add("-vvv");

        options.add("--aout=opensles");
        options.add("--avcodec-codec=h265");
        options.add("--file-logging");

        options.add("--logfile=vlc-log.txt");
        options.add("--autoscale");
        options.add("-R");
        options.add("--repeat");

        // Each call discards the previous LibVLC and player pair before building a fresh one, so
        // repeated calls never leave two players running.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mLibVLC.release();
        }

        mLibVLC = new LibVLC(this, options);
        mMediaPlayer = new MediaPlayer(mLibVLC);
        // The same listener object is attached to every new player, so Stopped events keep
        // restarting playback.
        mMediaPlayer.setEventListener(mPlayerListener);
        mVideoLayout = findViewById(R.id.video_layout);

        // iniciar needs mMediaPlayer, mLibVLC and mVideoLayout to be set, which is why it runs
        // only at the end of this method.
        iniciar();
    }

    /**
     * Inicia VLC
     */
    public void iniciar() {
        Log.d("Retrofit", "iniciar");

        // Attaches the player to the layout before the media is set, so output has a place to
        // render once play starts.
        mMediaPlayer.attachViews(mVideoLayout, null, ENABLE_SUBTITLES, USE_TEXTURE_VIEW);


        // Built from the current videoUrl, so it must already have been updated by the caller
        // before configurarVideo runs.
        Media media = new Media(mLibVLC, Uri.parse(videoUrl));
        mMediaPlayer.setMedia(media);
        // Drops this method's handle on the media once it has been handed to the player.
        media.release();
        Log.d("Retrofit", "**********************************************************************************");
        mMediaPlayer.play();

    }


    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }

    /**
     * listener de VLC
     */

    private class MyPlayerListener implements MediaPlayer.EventListener {
        /**
         * A weak reference, so the listener alone does not keep the activity alive.
         */
        private WeakReference<MainActivity> mOwner;

        public MyPlayerListener(MainActivity owner) {
            mOwner = new WeakReference<>(owner);

        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            MainActivity activity = mOwner.get();
            Log.d("Retrofit", "MediaPlayerEndReached... " + event.type);
            switch (event.type) {
                case MediaPlayer.Event.EndReached:
                    Log.d("Retrofit", "MediaPlayerEndReached");
                    break;

                case MediaPlayer.Event.MediaChanged:
                    Log.d("Retrofit", "MediaPlayerEndReached: MediaChanged");
                    break;
                case MediaPlayer.Event.Opening:
                    Log.d("Retrofit", "MediaPlayerEndReached: Opening");
                    break;
                case MediaPlayer.Event.Buffering:
                    Log.d("Retrofit", "MediaPlayerEndReached: Buffering");
                    break;
                case MediaPlayer.Event.Playing:
                    Log.d("Retrofit", "MediaPlayerEndReached: Playing");
                    break;
                case MediaPlayer.Event.Paused:
                    Log.d("Retrofit", "MediaPlayerEndReached: Paused");
                    break;
                case MediaPlayer.Event.Stopped:
                    Log.d("Retrofit", "MediaPlayerEndReached: Stopped");
                    // Rebuilds LibVLC and the player with the current videoUrl and plays again, so
                    // a stopped stream restarts from the beginning with the same URL.
                    MainActivity.this.configurarVideo();
                    break;
                case MediaPlayer.Event.EncounteredError:
                    Log.d("Retrofit", "MediaPlayerEndReached: EncounteredError");
                    break;
                case MediaPlayer.Event.TimeChanged:
                    Log.d("Retrofit", "MediaPlayerEndReached: TimeChanged");
                    break;
                case MediaPlayer.Event.PositionChanged:
                    Log.d("Retrofit", "MediaPlayerEndReached: PositionChanged");
                    break;
                case MediaPlayer.Event.SeekableChanged:
                    Log.d("Retrofit", "MediaPlayerEndReached: SeekableChanged");
                    break;

                case MediaPlayer.Event.PausableChanged:
                    Log.d("Retrofit", "MediaPlayerEndReached: PausableChanged");
                    break;
                case MediaPlayer.Event.LengthChanged:
                    Log.d("Retrofit", "MediaPlayerEndReached: LengthChanged");
                    break;

                case MediaPlayer.Event.Vout:
                    Log.d("Retrofit", "MediaPlayerEndReached: Vout");
                    break;
                case MediaPlayer.Event.ESAdded:
                    Log.d("Retrofit", "MediaPlayerEndReached: ESAdded");
                    break;
                case MediaPlayer.Event.ESDeleted:
                    Log.d("Retrofit", "MediaPlayerEndReached: ESDeleted");
                    break;
                case MediaPlayer.Event.ESSelected:
                    Log.d("Retrofit", "MediaPlayerEndReached: ESSelected");
                    break;


            }
        }
    }

    /**
     * LISTENER VLC
     */
    private MediaPlayer.EventListener mPlayerListener = new MyPlayerListener(this);


    /**
     * Walks every interface whose name contains "eth0" and keeps each non-loopback address of 4
     * bytes, so with several matches the last one wins. A SocketException is swallowed and the
     * connection is still attempted afterwards.
     */
    private void obtenerIp() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (intf.getName().contains("eth0")) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            // A length of 4 bytes selects IPv4 addresses; IPv6 addresses are 16
                            // bytes and are skipped.
                            if (inetAddress.getAddress().length == 4) {
                                ipAddress = inetAddress.getHostAddress();
                                Log.d("Retrofit", ipAddress);
                            }
                        }
                    }
                }
            }
        } catch (SocketException ex) {
        }
        conectarseAMQTT();
    }

    private void conectarseAMQTT() {
        Log.d("Retrofit", "conectarseAMQTT");
        // The broker URI comes from the default shared preferences under "mqtt_server", falling
        // back to a built-in default when the key is absent.
        client = new MqttAndroidClient(MainActivity.this, PreferenceManager.getDefaultSharedPreferences(this).getString("mqtt_server", "tcp://10.252.0.6:1883"), clientId);

        try {
            // connect is asynchronous; its outcome arrives through the action callback set on the
            // returned token.
            IMqttToken token = client.connect();
            token.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {

                    Log.d("Retrofit", "conectarseAMQTT ok");
                    // Subscribing is chained here because it needs an established connection.
                    suscribirseAlTopic();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d("Retrofit", "conectarseAMQTT fail");
                    // Something went wrong e.g. connection timeout or firewall problems
                    Toast.makeText(MainActivity.this, "error", Toast.LENGTH_SHORT).show();

                }
            });
        } catch (MqttException e) {
            Toast.makeText(MainActivity.this, "errorrrrrrrrrrrrrrrrrrrr", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

        // The message callback is registered right after the connect call; messages can only
        // arrive once the subscription succeeds.
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                Log.d("Retrofit", "conectarseAMQTT no connection");
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                Log.d("Retrofit", "conectarseAMQTT message arrived");
                // A JSONException from ejecutarAccion propagates out of messageArrived to the MQTT
                // client.
                ejecutarAccion(topic, message);

            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
    }

    private void suscribirseAlTopic() {
        Log.d("Retrofit", "suscribirseAlTopic");
        try {
            IMqttToken subToken = client.subscribe("/TVBox/" + ipAddress + "/infoupdate", 0);
            subToken.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Toast.makeText(MainActivity.this, "conectarseAMQTT subscription ok: ", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken,
                                      Throwable exception) {
                    // The subscription could not be performed, maybe the user was not
                    // authorized to subscribe on the specified topic e.g. using wildcards
                    Toast.makeText(MainActivity.this, "conectarseAMQTT subscription error: ", Toast.LENGTH_LONG).show();

                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public void ejecutarAccion(String topic, MqttMessage message) throws JSONException {

        // Decodes the payload bytes with the platform's default charset.
        String valor = new String(message.getPayload());
        JSONObject object = new JSONObject(valor);
        JSONObject ipcameraobj = object.getJSONObject("ipcamera");

        String video_status = object.getJSONObject("tvbox").getString("video_status");
        // Only the exact string "1" shows video; any other value such as "0" takes the else
        // branch.
        if (video_status.equals("1") == true) {
            Log.d("Retrofit", "ejecutarAccion true");
            // The player is rebuilt only when the URL changes; a repeated "1" with the same URL
            // just updates visibility.
            if (ipcameraobj.getString("video_url").equals(videoUrl) == false) {
                videoUrl = ipcameraobj.getString("video_url");
                configurarVideo();
            }
            // the video layout is only looked up once the video has been configured
            if (mVideoLayout != null) {
                mVideoLayout.setVisibility(View.VISIBLE);
            }
            // The still image and the video layout are always set to opposite visibility.
            smartimg.setVisibility(View.INVISIBLE);
        } else {
            Log.d("Retrofit", "ejecutarAccion false");
            if (mVideoLayout != null) {
                mVideoLayout.setVisibility(View.INVISIBLE);
            }
            // With status "0" the player keeps running hidden; only the layout and image
            // visibility change.
            smartimg.setVisibility(View.VISIBLE);

        }

    }
}
