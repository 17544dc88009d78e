/*
 * Boots MainActivity against the BlogServer and prints the toolbar title, the tab labels, each
 * on-screen card's title, author, category and date, and any error texts. It then renders the
 * window to a PNG. It asserts nothing; it only reports what a user would see.
 */
package com.zenlanix.jongoma;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts Jongoma as Android does, against the blog server stand-in, prints what the screen shows once
 * the first tab's posts are there and saves the window as target/jongoma.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        Blog.start();
        MainActivity activity = Blog.startMain();
        Thread.sleep(1500); // the thumbnails
        // One idle to deliver whatever the thumbnail loads posted during the sleep.
        Blog.waitFor(() -> true);
        View window = activity.getWindow().getDecorView();

        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        StringBuilder tabs = new StringBuilder("Tabs:");
        for (TextView tab : Blog.shown(activity.findViewById(R.id.tabLayout), TextView.class)) {
            tabs.append(" [").append(tab.getText()).append(']');
        }
        System.out.println(tabs);
        for (View card : Blog.cards(activity)) {
            System.out.println("Card: " + Blog.text(card, R.id.post_title) + " | " + Blog.text(card, R.id.post_author)
                    + " | " + Blog.text(card, R.id.post_category) + " | " + Blog.text(card, R.id.post_date));
        }
        // Only error views that are shown get printed, so a hidden error layout stays silent.
        for (TextView text : Blog.shown(window, TextView.class)) {
            if (text.getId() == R.id.error_title || text.getId() == R.id.error_message) {
                System.out.println("Error: " + text.getText());
            }
        }

        // NATIVE graphics mode makes draw paint real pixels; the bitmap matches the window's
        // laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/jongoma.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/jongoma.png");
    }
}
