/*
 * Loads bitmaps into ImageViews off the main thread and keeps recent results in a memory LRU
 * cache. displayImage tags the view with its URI, then either posts a cached bitmap or pushes a
 * load task. A single HandlerThread pops tasks in FIFO or LIFO order and hands them to a fixed
 * pool, while a semaphore sized to the pool blocks that thread whenever every worker is busy.
 * Finished loads return to the main thread through mainHandler, which sets the bitmap only if the
 * view's tag still matches.
 */
package com.pelnemex.watermark.ui.frame;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class SimpleImageLoader {
    private static SimpleImageLoader instance;

    private LruCache<String, Bitmap> memoryCache;
    private ExecutorService threadPool;
    private int threadCount = 1;
    private Type taskType = Type.LIFO;

    private HandlerThread loaderThread;
    private volatile Semaphore semaphore;
    private LinkedList<Runnable> taskStack;
    private Handler loaderHandler;

    private final int MSG_LOAD = 0x110;

    public static SimpleImageLoader getInstance() {
        if (null == instance) {
            synchronized (SimpleImageLoader.class) {
                if (null == instance) {
                    instance = new SimpleImageLoader(1, Type.LIFO);
                }
            }
        }
        return instance;
    }

    /**
     * The first getInstance call fixes the thread count and task order; later calls with other
     * arguments get the same instance unchanged.
     */
    public static SimpleImageLoader getInstance(int threadCount, Type type) {
        if (null == instance) {
            synchronized (SimpleImageLoader.class) {
                if (null == instance) {
                    instance = new SimpleImageLoader(threadCount, type);
                }
            }
        }
        return instance;
    }

    private SimpleImageLoader(int threadCount, Type type) {
        init(threadCount, type);
    }

    @Override
    protected void finalize() throws Throwable {
        if (null != loaderThread) {
            loaderThread.quit();
        }
        super.finalize();
    }

    private void init(int threadCount, Type type) {
        loaderThread = new HandlerThread("ImageLoader");
        loaderThread.start();

        // Each MSG_LOAD message moves one task to the pool and then takes a permit. With
        // threadCount permits, at most that many tasks run at once, and the loader thread waits in
        // acquire until a task's finally releases one. Meanwhile the other tasks stay on the
        // stack, where the order rule still applies.
        loaderHandler = new Handler(loaderThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Runnable task = getTask();
                if (null != task) {
                    threadPool.execute(task);
                    try {
                        semaphore.acquire();
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        // With a 256 MiB heap limit the budget is 16,777,216 bytes. A 1080 by 1920 ARGB_8888
        // bitmap costs 4320 row bytes times 1920 = 8,294,400, so two fit before the least recently
        // used entry is evicted.
        int cacheMemory = (int) Runtime.getRuntime().maxMemory();
        memoryCache = new LruCache<String, Bitmap>(cacheMemory / 16) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return sizeOfBitmap(key, value);
            }

            protected int sizeOfBitmap(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
        this.threadPool = Executors.newFixedThreadPool(threadCount);
        this.semaphore = new Semaphore(threadCount);
        this.taskStack = new LinkedList<>();
        this.taskType = null == type ? Type.LIFO : type;
    }

    /**
     * This is a field initializer, so the handler exists before the constructor runs init. The tag
     * check drops results for views rebound to another URI in the meantime, but the listener is
     * still called for them.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            LoadResult result = (LoadResult) msg.obj;
            ImageView imageView = result.imageView;
            Bitmap bitmap = result.bitmap;
            String uri = result.uri;
            if (uri.equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }
            if (result.listener != null) {
                result.listener.onImageLoaded(result.uri, result.imageView, result.bitmap);
            }
        }
    };

    public interface BitmapSource {
        Bitmap loadBitmap(String uri, int reqWidth, int reqHeight);
    }

    public interface ImageLoadListener {
        void onImageLoaded(String uri, View view, Bitmap loadedBitmap);
    }

    /**
     * Both cache hits and load results are delivered through mainHandler, so the bitmap is set
     * asynchronously even when this is called on the main thread. If source is null or returns
     * null, or the view was rebound before the load finished, nothing is posted and the listener
     * is never called.
     */
    public void displayImage(final String uri, final ImageView imageView, final boolean cache, final BitmapSource source, final ImageLoadListener listener) {
        // Marks this URI as the view's current request; the worker and mainHandler both compare
        // against it.
        imageView.setTag(uri);
        Bitmap bitmap = null;
        if (cache) {
            bitmap = getBitmapFromMemory(uri);
        }

        if (null != bitmap) {
            LoadResult result = new LoadResult();
            result.bitmap = bitmap;
            result.imageView = imageView;
            result.uri = uri;
            result.listener = listener;
            Message message = Message.obtain();
            message.obj = result;
            mainHandler.sendMessage(message);
        } else {
            addTask(new Runnable() {
                @Override
                public void run() {
                    // The permit is given back in finally, so a load that throws does not leave the
                    // loader thread waiting for it forever.
                    try {
                        ImageSize imageSize = computeImageSize(imageView);
                        int reqWidth = imageSize.width;
                        int reqHeight = imageSize.height;
                        Bitmap bitmap = null;
                        if (null != source) {
                            bitmap = source.loadBitmap(uri, reqWidth, reqHeight);
                        }
                        // A view already rebound to another URI gets neither caching nor delivery
                        // of this result.
                        if (null != bitmap && uri.equals(imageView.getTag())) {
                            if (cache) {
                                addBitmapToMemory(uri, bitmap);
                            }
                            LoadResult result = new LoadResult();
                            result.bitmap = bitmap;
                            result.imageView = imageView;
                            result.uri = uri;
                            result.listener = listener;
                            Message message = Message.obtain();
                            message.obj = result;
                            mainHandler.sendMessage(message);
                        }
                    } finally {
                        semaphore.release();
                    }
                }
            });
        }
    }

    /**
     * Synchronized with getTask, which the loader thread calls while pushes come from
     * displayImage's caller. Sending one message per task keeps messages and tasks matched.
     */
    private synchronized void addTask(Runnable runnable) {
        taskStack.add(runnable);
        loaderHandler.sendEmptyMessage(MSG_LOAD);
    }

    /**
     * After requests A, B, C, LIFO returns C first and FIFO returns A. An empty stack gives null.
     */
    private synchronized Runnable getTask() {
        if (taskStack.size() > 0) {
            if (taskType == Type.FIFO) {
                return taskStack.removeFirst();
            } else if (taskType == Type.LIFO) {
                return taskStack.removeLast();
            }
        }
        return null;
    }

    private class ImageSize {
        int width;
        int height;
    }

    public enum Type {
        FIFO,
        LIFO
    }

    private class LoadResult {
        Bitmap bitmap;
        ImageView imageView;
        String uri;
        ImageLoadListener listener;
    }

    /**
     * Each axis uses a fallback chain: the measured size unless the layout says WRAP_CONTENT, then
     * a fixed layout size (MATCH_PARENT and WRAP_CONTENT are negative, so they fail the test),
     * then the screen size, then the view's max size read by reflection. For example, a view not
     * yet laid out with layout width 200 gives 200; with MATCH_PARENT it gives the screen width.
     */
    private ImageSize computeImageSize(ImageView imageView) {
        ImageSize imageSize = new ImageSize();
        DisplayMetrics displayMetrics = imageView.getContext().getResources().getDisplayMetrics();

        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();

        int width = layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : imageView.getWidth();
        if (width <= 0) {
            width = layoutParams.width;
        }
        if (width <= 0) {
            width = displayMetrics.widthPixels;
        }
        if (width <= 0) {
            width = getImageViewField(imageView, "mMaxWidth");
        }

        int height = layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : imageView.getHeight();
        if (height <= 0) {
            height = layoutParams.height;
        }
        if (height <= 0) {
            height = displayMetrics.heightPixels;
        }
        if (height <= 0) {
            height = getImageViewField(imageView, "mMaxHeight");
        }

        imageSize.width = width;
        imageSize.height = height;
        return imageSize;
    }

    private Bitmap getBitmapFromMemory(String key) {
        if (key == null) {
            return null;
        }
        return memoryCache.get(key);
    }

    /**
     * An entry already cached under the key is kept, and this lookup also marks it as recently
     * used.
     */
    private void addBitmapToMemory(String key, Bitmap bitmap) {
        if (getBitmapFromMemory(key) == null) {
            if (bitmap != null) {
                memoryCache.put(key, bitmap);
            }
        }
    }

    /**
     * Reads a private ImageView int field. Returns 0 when the field is missing or unreadable, or
     * when its value is non-positive or Integer.MAX_VALUE, so the caller's size stays 0.
     */
    private static int getImageViewField(Object object, String fieldName) {
        int value = 0;
        try {
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int fieldValue = (int) field.get(object);
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
                value = fieldValue;
                Log.e("TAG", value + "");
            }
        } catch (Exception e) {
        }
        return value;
    }
}
