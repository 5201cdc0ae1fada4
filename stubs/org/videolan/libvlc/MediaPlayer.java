// Stand-in for libVLC's MediaPlayer: it renders nothing, keeps its media, and reports Playing on play()
// and Stopped on stop() to its listener, as the native player does; release() stops it without a report (see README).
package org.videolan.libvlc;

import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public static class Event {
        public static final int MediaChanged = 0, Opening = 1, Buffering = 2, Playing = 3, Paused = 4, Stopped = 5,
                EndReached = 6, EncounteredError = 7, TimeChanged = 8, PositionChanged = 9, SeekableChanged = 10,
                PausableChanged = 11, LengthChanged = 12, Vout = 13, ESAdded = 14, ESDeleted = 15, ESSelected = 16;
        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private EventListener listener;
    private Media media;
    private boolean playing;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void attachViews(VLCVideoLayout surfaceFrame, Object displayManager, boolean subtitles, boolean textureView) {
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        playing = true;
        // Called synchronously, and throws NullPointerException when no listener is set; libVLC
        // posts its events later through a handler and skips a missing listener.
        listener.onEvent(new Event(Event.Playing));
    }

    public void stop() {
        playing = false;
        listener.onEvent(new Event(Event.Stopped));
    }

    public void release() {
        playing = false;
    }
}
