/*
 * Keeps decoded drawables in memory by path and empties the whole map once it grows past
 * maxCachedImages, rather than evicting single entries.
 */
package org.sydevio.retrogamecollector.datasource

import android.graphics.drawable.Drawable

class ImageCache {
    private var imageCache: HashMap<String, Drawable> = hashMapOf()

    fun requestImageFor(path: String): Drawable? {
        return imageCache[path]
    }

    fun setImageFor(path: String, drawable: Drawable?) {
        // Clears only after 51 keys are present, so up to 51 images are held. A null drawable
        // stores nothing.
        if (imageCache.keys.size > maxCachedImages) imageCache.clear()
        imageCache[path] = drawable ?: return
    }

    companion object {
        const val maxCachedImages = 50
    }
}
