/*
 * Playback controller whose hide call does nothing, so its controls stay on screen once they are
 * shown.
 */
package com.zenlanix.app.helpers;

import android.content.Context;
import android.widget.MediaController;

public class AudioController extends MediaController {

    public AudioController(Context c) {
        super(c);
    }

    // Keeps the controls visible
    @Override
    public void hide() {
    }
}
