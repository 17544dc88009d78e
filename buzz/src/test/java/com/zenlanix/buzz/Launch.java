package com.zenlanix.buzz;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.zenlanix.buzz.helpers.SlidingTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts Buzz as Android does, against the blog server stand-in, prints what the screen shows once
 * the first tab's posts are there and saves the window as target/buzz.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        Blog.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();
        Blog.waitFor(() -> {
            List<RecyclerView> lists = Blog.shown(window, RecyclerView.class);
            return !lists.isEmpty() && lists.get(lists.size() - 1).getChildCount() > 0;
        });
        Thread.sleep(1500);
        Blog.waitFor(() -> true);

        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        StringBuilder tabs = new StringBuilder("Tabs:");
        for (TextView tab : Blog.shown(activity.findViewById(R.id.tabLayout), TextView.class)) {
            tabs.append(" [").append(tab.getText()).append(']');
        }
        System.out.println(tabs);
        for (View card : Blog.shown(window, android.support.v7.widget.CardView.class)) {
            if (!card.getGlobalVisibleRect(new Rect())) {
                continue; // on a page beside the one shown
            }
            System.out.println("Card: " + text(card, R.id.post_title) + " | " + text(card, R.id.post_author) + " | "
                    + text(card, R.id.post_category) + " | " + text(card, R.id.post_date));
        }
        for (TextView error : Blog.shown(window, TextView.class)) {
            if (error.getId() == R.id.error_title || error.getId() == R.id.error_message) {
                System.out.println("Error: " + error.getText());
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/buzz.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/buzz.png");
    }

    private static CharSequence text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText();
    }
}
