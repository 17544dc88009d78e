/*
 * A MediaController whose hide() does nothing, so once shown its controls stay visible.
 */
package com.zenlanix.buzz.helpers;

import android.content.Context;
import android.widget.MediaController;

public class AudioController extends MediaController {
    public AudioController(Context c) {
        super(c);
    }
    // to avoid hiding
    @Override
    public void hide() {}
}
