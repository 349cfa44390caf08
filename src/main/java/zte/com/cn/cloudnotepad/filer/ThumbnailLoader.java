/*
 * Loads file thumbnails off the UI thread and keeps them in a two-tier cache. A caller asks
 * loadDrawable, which returns a cached Drawable at once or, if none is cached and the list is not
 * busy, queues a job. The job runs on a two-thread pool through downloadDrawable, loadIcon and
 * setCache, then posts the result to a Handler, which sets the image only if the ImageView's tag
 * still equals the file path. The hard tier is an access-ordered map of up to 100 entries. Entries
 * it evicts move into a soft-reference map that the garbage collector may empty.
 */
package zte.com.cn.cloudnotepad.filer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import zte.com.cn.cloudnotepad.utils.ResourceUtils;

public enum ThumbnailLoader {

    INSTANCE;

    /**
     * Upper bound on the hard tier. The put that makes the size 101 evicts the least recently used
     * entry.
     */
    private static final int MAX_CACHE_SIZE = 100;
    /**
     * Filled only by hard-tier evictions. References the collector has cleared are removed lazily
     * on lookup.
     */
    private static final ConcurrentHashMap<String, SoftReference<Drawable>> softDrawableCache =
            new ConcurrentHashMap<String, SoftReference<Drawable>>(50);

    /**
     * Holds every submitted task's future so that stopLoad can cancel them.
     */
    private List<Future<?>> futureList = null;

    /**
     * The hard tier is cleared under its own lock, matching every other access to it.
     */
    public void clearCache() {
        synchronized (hardDrawableCache) {
            hardDrawableCache.clear();
        }
        softDrawableCache.clear();
    }

    /**
     * cancel(true) stops tasks that have not started and interrupts running ones.
     */
    public void stopLoad() {
        for (Future<?> future : futureList) {
            if (future != null) {
                future.cancel(true);
            }
        }
    }

    /**
     * The access-order flag set to true makes reads move an entry to the most recent end.
     * removeEldestEntry runs after each put.
     */
    private final HashMap<String, Drawable> hardDrawableCache = new LinkedHashMap<String, Drawable>(
            50, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(
                Map.Entry<String, Drawable> eldest) {
            if (size() > MAX_CACHE_SIZE) {
                // Demotes the evicted drawable rather than discarding it outright.
                softDrawableCache.put(eldest.getKey(),
                        new SoftReference<Drawable>(eldest.getValue()));
                return true;
            } else
                return false;
        }
    };

    private final ExecutorService pool = Executors.newFixedThreadPool(2);

    private ThumbnailLoader() {
        futureList = new ArrayList<Future<?>>();
    }

    /**
     * The hard tier is checked first, under its lock. A soft-tier hit is returned without being
     * promoted back into the hard tier.
     */
    public Drawable getDrawableFromCache(String url) {
        synchronized (hardDrawableCache) {
            final Drawable drawable = hardDrawableCache.get(url);
            if (drawable != null) {
                // Removing and re-putting the entry places it at the most recently used end.
                hardDrawableCache.remove(url);
                hardDrawableCache.put(url, drawable);
                return drawable;
            }
        }

        SoftReference<Drawable> drawableReference = softDrawableCache.get(url);
        if (drawableReference != null) {
            final Drawable drawable = drawableReference.get();
            if (drawable != null) {
                return drawable;
            } else {
                // The collector has reclaimed the drawable, so the stale key is dropped.
                softDrawableCache.remove(url);
            }
        }

        return null;
    }

    public void queueJob(final File f, final ImageView imageView, final Context ctx) {
        // new Handler() binds to the calling thread's Looper, so queueJob must be called from a
        // thread that has one, usually the UI thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String tag = (String) imageView.getTag();
                // List rows are reused, so by the time the result arrives the view may show
                // another file. The caller must tag the view with the file's absolute path, or the
                // result is dropped.
                if (tag != null && tag.equals(f.getAbsolutePath())) {
                    // obj is null when decoding failed or the file type has no thumbnail.
                    if (msg.obj != null) {
                        imageView.setImageDrawable((Drawable) msg.obj);
                    }
                }
            }
        };
        Future<?> future = pool.submit(new Runnable() {
            @Override
            public void run() {
                Drawable bmp = downloadDrawable(f, ctx);
                Message message = Message.obtain();
                message.obj = bmp;
                handler.sendMessage(message);
            }
        });
        futureList.add(future);
    }

    /**
     * isBusy suppresses new jobs, for example while a list scrolls. A null return tells the caller
     * to show a placeholder until the Handler delivers the image. Null files and directories get
     * null and no job.
     */
    public Drawable loadDrawable(boolean isBusy, final File file, final ImageView imageView,
            final Context ctx) {
        Drawable drawable = null;
        if (file == null || file.isDirectory()) {
            return null;
        }

        String url = file.getAbsolutePath();
        drawable = getDrawableFromCache(url);
        if (drawable == null && !isBusy) {
            queueJob(file, imageView, ctx);
        }

        return drawable;
    }

    /**
     * Exceptions from loadIcon are swallowed and only non-null results are cached, so a failed
     * file is tried again on its next load.
     */
    private Drawable downloadDrawable(File f, Context ctx) {
        Drawable drawable = null;
        try {
            drawable = loadIcon(f, ctx);
        } catch (Exception e) {
        }
        if (drawable != null) {
            setCache(f.getAbsolutePath(), drawable);
        }
        return drawable;
    }

    private void setCache(String path, Drawable drawable) {
        if (drawable != null) {
            synchronized (hardDrawableCache) {
                hardDrawableCache.put(path, drawable);
            }
        }
    }


    /**
     * The text after the last dot is lowercased to select the loader. For example, "clip.MP4"
     * becomes "mp4" and gets a video thumbnail. A name without a dot gives an index of -1 + 1 = 0,
     * so the whole name is compared and matches nothing, which yields null.
     */
    private Drawable loadIcon(File file, Context context) throws Exception {

        Drawable drawable = null;
        String archiveFilePath = file.getAbsolutePath();
        String fileName = file.getName();

        String end = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length())
                .toLowerCase();
        if (end.equals("3gp") || end.equals("mp4")) {
            drawable = FilerUtils.getVideoThumbnail(archiveFilePath);
        } else if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg")
                || end.equals("bmp")) {
            Bitmap srcBitmap = ResourceUtils.getBitmapFromFile(context, file);
            if (srcBitmap != null) {
                drawable = FilerUtils.getImageThumbnail(srcBitmap);
                // The full-size source bitmap is released once the thumbnail has been derived from
                // it.
                srcBitmap.recycle();
            }
        } else if (end.equals("apk")) {
            PackageInfo pkgInfo = null;
            try {
                // A parse failure is logged and leaves pkgInfo null, so the method returns null.
                pkgInfo = context.getPackageManager().getPackageArchiveInfo(
                        archiveFilePath, PackageManager.GET_ACTIVITIES);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (pkgInfo != null) {
                ApplicationInfo appInfo = pkgInfo.applicationInfo;
                try {
                    drawable = FilerUtils.getAppSnippet(context, appInfo, archiveFilePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return drawable;
    }
}
