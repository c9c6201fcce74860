package ru.zaltevio.mydss.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.io.File;

/**
 * Loads images from <filesDir>/<folder>/<url> in the app's internal storage. url must not be null.
 * An empty url, a null view or a missing file leaves the view unchanged.
 */
public class ImageLoader {

    public static void loadImage (Context mContext, ImageView img, String url, String folder) {
        if (!url.isEmpty() && img != null) {
            // e.g. folder "img" and url "a.png" give <filesDir>/img/a.png.
            File imgFile = new File(mContext.getFilesDir().getAbsolutePath() + "/" + folder + "/" + url);
            if (imgFile.exists()){
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                img.setImageBitmap(myBitmap);
            }
        }
    }

    public static void loadFadeImage (Context mContext, ImageView img, String url, String folder) {
        if (!url.isEmpty() && img != null) {
            File imgFile = new File(mContext.getFilesDir().getAbsolutePath() + "/" + folder + "/" + url);
            if (imgFile.exists()) {
                Drawable newDrawable = BitmapDrawable.createFromPath(imgFile.getAbsolutePath());
                // When the view already shows a drawable, it cross-fades from that drawable (the
                // end of an earlier fade, not the fade itself) to the new one over 250 ms.
                // Otherwise the new drawable fades in over 250 ms.
                if (img.getDrawable() != null) {
                    Drawable[] layers = new Drawable[2];
                    layers[0] = img.getDrawable() instanceof TransitionDrawable
                            ? ((TransitionDrawable) img.getDrawable()).getDrawable(1) : img.getDrawable();
                    layers[1] = newDrawable;

                    TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
                    transitionDrawable.setCrossFadeEnabled(true);
                    img.setImageDrawable(transitionDrawable);
                    transitionDrawable.startTransition(250);
                } else {
                    img.setImageDrawable(newDrawable);
                    AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                    fadeIn.setDuration(250);
                    img.startAnimation(fadeIn);
                }
            }
        }
    }

}
