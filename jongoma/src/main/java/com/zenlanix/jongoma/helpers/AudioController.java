/*
 * Media controller whose hide() does nothing, so its playback controls never leave the screen once
 * shown.
 */
package com.zenlanix.jongoma.helpers;

import android.content.Context;
import android.widget.MediaController;

public class AudioController extends MediaController {

	public AudioController(Context c) {
		super(c);
	}

	public void hide() {	}
	
}
