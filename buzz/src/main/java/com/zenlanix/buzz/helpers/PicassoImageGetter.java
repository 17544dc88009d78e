/*
 * Supplies images for Html.fromHtml text: getDrawable returns an empty placeholder at once, and a
 * background AsyncTask loads the bitmap with Picasso. Back on the main thread, the bitmap is put
 * into the placeholder, both are sized to it, and the TextView's text is set again so the layout
 * is redone with the image. Any failure while loading or setting is swallowed, and then nothing is
 * drawn.
 */
package com.zenlanix.buzz.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class PicassoImageGetter implements Html.ImageGetter {
    final TextView textView;
    final Resources resources;
    final Picasso picasso;

    public PicassoImageGetter(TextView textView, Resources resources, Picasso picasso) {
        this.textView = textView;
        this.resources = resources;
        this.picasso = picasso;
    }

    @Override public Drawable getDrawable(final String source) {
        final BitmapDrawablePlaceHolder result = new BitmapDrawablePlaceHolder();

        (new AsyncTask<Void, Void, Bitmap>() {
            @Override protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = null;
                try {
                    // Picasso's get() loads synchronously, which is why it runs in doInBackground
                    // rather than on the main thread.
                    bitmap  =picasso.load(source).get();
                } catch (Exception ignored) {}
                return bitmap;
            }

            @Override protected void onPostExecute(Bitmap bitmap) {
                try {
                    BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    result.setDrawable(drawable);
                    // The text layout reserves space from the placeholder's own bounds, so they
                    // are set to the inner drawable's size.
                    result.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    // Setting the same text again makes the TextView lay out and redraw, so the
                    // new bounds and image take effect.
                    textView.setText(textView.getText());
                } catch (Exception ignored) {}
            }
        }).execute((Void) null);

        return result;
    }

    /**
     * Draws the inner drawable once one has been set, and nothing before that.
     */
    static class BitmapDrawablePlaceHolder extends BitmapDrawable {
        protected Drawable drawable;

        @Override public void draw(final Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }

        public void setDrawable(Drawable drawable) {
            this.drawable = drawable;
        }
    }
}
