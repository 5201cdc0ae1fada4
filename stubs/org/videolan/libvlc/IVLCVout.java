// Stand-in for libVLC's IVLCVout: the video output and its callback (see README).
package org.videolan.libvlc;

public interface IVLCVout {
    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }
}
