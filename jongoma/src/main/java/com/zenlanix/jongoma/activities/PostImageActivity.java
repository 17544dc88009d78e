/*
 * Shows one image over the whole screen, scaled to fit without cropping, in a view built in code;
 * the app-wide image loader fills it from the "image_url" extra.
 */
package com.zenlanix.jongoma.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.zenlanix.jongoma.App;

/**
 * Shows a post's image, given as "image_url", on the whole screen.
 */
public class PostImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(imageView);
        App.getInstance().getImageLoader().displayImage(getIntent().getStringExtra("image_url"), imageView);
    }
}
