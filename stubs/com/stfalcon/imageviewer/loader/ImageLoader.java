// Stand-in for the StfalconImageViewer library (com.stfalcon.imageviewer): the app's hook that
// puts one image into one of the viewer's ImageViews.
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

public interface ImageLoader<T> {

    void loadImage(ImageView imageView, T image);
}
