// Stand-in for libVLC's LibVLC: its native player can't run on this host (see README), so it takes the options and renders nothing.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
