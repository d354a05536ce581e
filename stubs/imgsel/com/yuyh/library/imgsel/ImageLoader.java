/*
 * Stand-in for the image picker library com.yuyh.library.imgsel, which no registry serves:
 * only the members this app calls. The app draws each picture through this loader.
 */
package com.yuyh.library.imgsel;

import android.content.Context;
import android.widget.ImageView;

public interface ImageLoader {
    void displayImage(Context context, String path, ImageView imageView);
}
