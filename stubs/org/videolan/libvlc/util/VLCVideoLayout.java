// Stand-in for libVLC's VLCVideoLayout: the frame that a player's video is drawn in (see README).
package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context, AttributeSet attrs) {
        // Adds none of libVLC's video surface views.
        super(context, attrs);
    }
}
