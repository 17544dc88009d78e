/*
 * Supplies images for HTML shown in a TextView: each image gets an empty placeholder drawable at
 * once, while a background task loads the bitmap with Picasso. When the load ends, the placeholder
 * is given the image and its size, and the view's text is set again so the layout picks them up. A
 * failed load leaves the placeholder drawing nothing.
 */
package com.zenlanix.app.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

/**
 * Image getter to get images from web and place in the text view
 */
public class PicassoImageGetter implements Html.ImageGetter {

    final Resources resources;
    final Picasso picasso;
    final TextView textView;

    /**
     * Returned before the image exists; it draws nothing until setDrawable supplies the loaded
     * image, then passes drawing on to it.
     */
    static class BitmapDrawablePlaceHolder extends BitmapDrawable {

        protected Drawable drawable;

        @Override
        public void draw(final Canvas canvas) {
            if(drawable != null) {
                drawable.draw(canvas);
            }
        }

        public void setDrawable(Drawable drawable) {
            this.drawable = drawable;
        }

    }

    public PicassoImageGetter(TextView textView, Resources resources, Picasso picasso) {

        this.textView = textView;
        this.resources = resources;
        this.picasso = picasso;

    }


    @Override
    public Drawable getDrawable(String source) {
        final BitmapDrawablePlaceHolder result = new BitmapDrawablePlaceHolder();
        (new AsyncTask<Void, Void, Bitmap>() {

            @Override protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = null;
                try {
                    // Picasso's get() blocks, so it runs off the main thread; any failure leaves
                    // the bitmap null.
                    bitmap = picasso.load(source).get();
                } catch (Exception e) {
                }
                return bitmap;
            }

            @Override protected void onPostExecute(Bitmap bitmap) {

                try {
                    BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

                    result.setDrawable(drawable);
                    // The placeholder takes the image's size as well, since the text layout
                    // measures the returned placeholder, not the inner drawable.
                    result.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

                    // Set the text again so the view redraws with the loaded image
                    textView.setText(textView.getText());

                } catch (Exception e) { }
            }

        }).execute((Void) null);
        return result;

    }
}
