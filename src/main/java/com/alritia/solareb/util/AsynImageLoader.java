package com.alritia.solareb.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.alritia.solareb.util.image.ImageFileCache;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Loads bitmaps on a two-thread pool and hands results back through a Handler, which posts to the
 * looper of the thread that called the load method.
 */
public class AsynImageLoader {
    ExecutorService executor = Executors.newFixedThreadPool(2);
    private int mDrawableDefault = -1;

    public AsynImageLoader(int drawableDefault) {
        mDrawableDefault = drawableDefault;
    }

    /**
     * shutdown() lets queued and running loads finish, so their results can still reach their
     * views; only later calls go to the fresh pool.
     */
    public synchronized void stopAllTask() {
        if(null != executor) {
            executor.shutdown();
            executor = Executors.newFixedThreadPool(2);
        }
    }

    /**
     * Memory cache keyed by the URL or file path; soft references let the VM drop bitmaps under
     * memory pressure, so a hit can still yield null.
     */
    private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
    private ImageFileCache imageFileCache = new ImageFileCache();

    public Bitmap loadDrawableFromNet(final ImageView imageView, final String imageUrl) {
        return loadDrawable(imageView, imageUrl, new LoadCallBack() {
            @Override
            public Bitmap load(String url) {
                return loadImageFromNet(imageUrl);
            }
        });
    }

    public Bitmap loadDrawableFromLocal(final ImageView imageView, final String imageUri) {
        return loadDrawable(imageView, imageUri, new LoadCallBack() {
            @Override
            public Bitmap load(String url) {
                return loadImageFromLocal(imageUri);
            }
        });
    }

    /**
     * Returns a cached bitmap at once, or null after queueing a background load that later sets
     * the image or the default resource on the view.
     */
    private Bitmap loadDrawable(final ImageView imageView, final String imageUrl, final LoadCallBack load) {
        int pixels = imageView.getWidth() * imageView.getHeight();
        // A view not yet laid out reports 0 by 0, so the target falls back to 120 * 120 = 14400
        // pixels.
        final int target = pixels > 0 ? pixels : 120 * 120;

        // A cleared soft reference falls through to the file cache rather than counting as a hit.
        synchronized (imageCache) {
            if (imageCache.containsKey(imageUrl)) {
                SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
                Bitmap drawable = softReference.get();
                if (null != drawable) {
                    return drawable;
                }
            }
        }

        Bitmap drawable = imageFileCache.getImage(imageUrl,target);
        if(drawable != null) {
            synchronized (imageCache) {
                imageCache.put(imageUrl, new SoftReference<Bitmap>(drawable));
            }
            return drawable;
        }
        // Created on the calling thread, so this must be called from a thread with a Looper,
        // normally the UI thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (null != imageView) {
                    Bitmap drawable = (Bitmap) message.obj;
                    if (null != drawable) {
                        imageView.setImageBitmap(drawable);
                    } else { // 加载失败，显示默认图片
                        imageView.setImageResource(mDrawableDefault);
                    }
                }
            }
        };


        Runnable r = new Runnable() {
            public void run() {
                Bitmap drawable = null;
                Bitmap tbitmap = load.load(imageUrl);
                if(null != tbitmap){
                    // The file cache gets the full-size bitmap; only the copy sent to the view is
                    // shrunk.
                    imageFileCache.saveBitmap(tbitmap,imageUrl);
                    int w_bitmap = tbitmap.getWidth();
                    int h_bitmap = tbitmap.getHeight();
                    if(w_bitmap * h_bitmap > target) {
                        // Halves both sides until the area fits the target, keeping the aspect
                        // ratio: a 1000x800 bitmap with target 14400 becomes 125x100. Integer
                        // halving can reach 0 on a very thin image.
                        while(w_bitmap * h_bitmap > target) {
                            w_bitmap /= 2;
                            h_bitmap /= 2;
                        }
                    }
                    drawable = Bitmap.createScaledBitmap(tbitmap,Math.max(1, w_bitmap),Math.max(1, h_bitmap),true);
                } else {
                    drawable = null;
                }

                // 缓存已加载的图片
                synchronized (imageCache) {
                    imageCache.put(imageUrl, new SoftReference<Bitmap>(drawable));
                }
                // Delivered on the handler's thread, so the view is touched only there.
                Message message = handler.obtainMessage(0, drawable);
                handler.sendMessage(message);
            }
        };
        executor.execute(r);

        return null;
    }

    public Bitmap loadDrawableFromNetOrigin(final ImageView imageView, final String imageUrl) {
        return loadDrawableOrigin(imageView, imageUrl, new LoadCallBack() {
            @Override
            public Bitmap load(String url) {
                return loadImageFromNet(imageUrl);
            }
        });
    }

    /**
     * Skips the memory cache and scaling; the bitmap is passed on at its downloaded size.
     */
    private Bitmap loadDrawableOrigin(final ImageView imageView, final String imageUrl,final LoadCallBack load) {
        Bitmap drawable = imageFileCache.getImage(imageUrl);
        if(drawable != null) {
            return drawable;
        }
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (null != imageView) {
                    Bitmap drawable = (Bitmap) message.obj;
                    if (null != drawable) {
                        imageView.setImageBitmap(drawable);
                    } else { // 服务器返回空，显示默认图片
                        imageView.setImageResource(mDrawableDefault);
                    }
                }
            }
        };

        Runnable r = new Runnable() {
            public void run() {
                Bitmap drawable = load.load(imageUrl);
                // Saves whatever came back, including null when the download failed.
                imageFileCache.saveBitmap(drawable, imageUrl);
                Message message = handler.obtainMessage(0, drawable);
                handler.sendMessage(message);
            }
        };
        executor.execute(r);

        return null;
    }

    public Bitmap loadDrawableFromNet(final ImageView imageView, final String imageUrl,
                                         final int width, final int height) {
        return loadDrawableBySize(imageView, imageUrl, width, height, new LoadCallBack() {
            @Override
            public Bitmap load(String url) {
                return loadImageFromNet(imageUrl);
            }
        });
    }

    private Bitmap loadDrawableBySize(final ImageView imageView, final String imageUrl,
                                         final int width, final int height,final LoadCallBack load) {
        // Pixel budget for the scaled copy; the halving loop below works against this area, not
        // against exact width and height.
        final int target = width * height;
        // A file-cache hit is returned unscaled, and unlike loadDrawable no size is passed to the
        // file cache.
        Bitmap drawable = imageFileCache.getImage(imageUrl);
        if(drawable != null) {
            return drawable;
        }

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (null != imageView) {
                    Bitmap drawable = (Bitmap) message.obj;
                    if (null != drawable) {
                        imageView.setImageBitmap(drawable);
                    } else { // 服务器返回空，显示默认图片
                        imageView.setImageResource(mDrawableDefault);
                    }
                }
            }
        };

        Runnable r = new Runnable() {
            public void run() {
                Bitmap drawable = null;
                Bitmap tbitmap = load.load(imageUrl);

                if(null != tbitmap){
                    int w_bitmap = tbitmap.getWidth();
                    int h_bitmap = tbitmap.getHeight();
                    if(w_bitmap * h_bitmap > target) {
                        while(w_bitmap * h_bitmap > target) {
                            w_bitmap /= 2;
                            h_bitmap /= 2;
                        }
                    }
                    drawable = Bitmap.createScaledBitmap(tbitmap,Math.max(1, w_bitmap),Math.max(1, h_bitmap),true);
                } else {
                    drawable = null;
                }
                // Here the original bitmap, not the scaled copy, is written to the file cache.
                imageFileCache.saveBitmap(tbitmap, imageUrl);
                Message message = handler.obtainMessage(0, drawable);
                handler.sendMessage(message);
            }
        };
        executor.execute(r);

        return null;
    }

    private interface LoadCallBack {
        public Bitmap load(String uri);
    }

    /**
     * Returns null on any network or decode failure; the stack trace is printed and the error is
     * not rethrown.
     */
    private Bitmap loadImageFromNet(String imageUrl) {
        Bitmap mBitmap = null;
        InputStream in = null;
        BufferedHttpEntity bufHttpEntity = null;
        HttpGet httpGet = null;
        HttpClient httpClient = new DefaultHttpClient();
        // Only the connect timeout is set to 30 s; reading the response has no timeout set here.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30 * 1000);

        try {
            httpGet = new HttpGet(imageUrl);
            HttpResponse response = httpClient.execute(httpGet);
            // Buffers the whole body in memory before decoding.
            bufHttpEntity = new BufferedHttpEntity(response.getEntity());
            in = bufHttpEntity.getContent();
            mBitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return mBitmap;
    }

    private Bitmap loadImageFromLocal(String imageUrl) {
        return BitmapFactory.decodeFile(imageUrl);
    }
}
