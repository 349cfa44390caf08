/*
 * Keeps drawables in memory in a HashMap keyed by string, with no synchronization. Callers fill it
 * with put and read it back with get or contain. recycle frees the bitmaps behind the stored
 * drawables, and clear drops the entries themselves.
 */
package zte.com.cn.cloudnotepad.ui;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MemoryCache {
    
    private HashMap<String, Drawable> cache = null;
    
    public MemoryCache() {
        cache = new HashMap<String, Drawable>();
    }

    public Drawable get(String key) {
        // get returns null both for a missing key and for a key stored with a null drawable, so
        // only contain tells the two cases apart.
        if (!cache.containsKey(key)) {
            return null;
        }
        return cache.get(key);
    }
    
    public void put(final String key, Drawable dr) {
        cache.put(key, dr);
    }
    
    public void clear() {
        cache.clear();
    }

    public boolean contain(String key) {
        return cache.containsKey(key);
    }

    /**
     * Each non-null value must be a BitmapDrawable, or the cast throws ClassCastException. Entries
     * stay in the map, so get still hands out the recycled drawables until clear runs.
     */
    public void recycle() {
        Drawable dr;
        Iterator<?> iter = cache.entrySet().iterator();
        while (iter.hasNext()) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, Drawable> entry = (Map.Entry<String, Drawable>) iter.next();
            dr = entry.getValue();
            if (dr != null) {
                ((BitmapDrawable)dr).getBitmap().recycle();
            }
        }
    }
    
}
