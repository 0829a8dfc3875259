/*
 * Adapts the VideoEffect calls to a CoreFilter that holds one video filter chain at a time. Init
 * creates the CoreFilter and a BeautyFilter. setFilterType then installs a GroupFilter of the
 * chosen effect plus beauty, while the image-adjust setters lazily install an ImageAdjustFilter
 * instead, so each path replaces the other's chain. Frame methods delegate to CoreFilter and
 * return null or 0 before init or after filterUnInit. A frame-size change in filterBufferToRGBA
 * clears the chain, and a background thread reinstalls it 150 ms later.
 */
package com.netease.vcloud.video.effect.vcloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.os.SystemClock;

import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.vcloud.advanced.BeautyFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.BrooklynFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.CalmFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.CleanFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.FairytaleFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.HealthyFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.ImageAdjustFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.NatureFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.PixarFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.TenderFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.WhitenFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.gpuimage.GPUImageFilter;
import com.netease.vcloud.video.effect.vcloud.core.CoreFilter;
import com.netease.vcloud.video.effect.vcloud.filter.FilterWrapper;
import com.netease.vcloud.video.effect.vcloud.filter.GLFilter;
import com.netease.vcloud.video.effect.vcloud.filter.GroupFilter;

import java.util.LinkedList;

public class VCloudVideoEffect extends VideoEffect {

    /**
     * Null before init and after filterUnInit; the frame methods test it before delegating.
     */
    private CoreFilter mFilter;

    private Context mContext;

    /**
     * The effect whose intensity setFilterLevel changes live; the whiten case sets it to null.
     */
    private GPUImageFilter mCurrentFilter;

    private BeautyFilter mBeautyFilter;

    /**
     * Last non-none type installed, used by the resize path to rebuild; null means no effect chain
     * to restore.
     */
    private FilterType mCurrentType;

    private ImageAdjustFilter mImageAdjustFilter;

    /**
     * Cached so a chain built later still gets the value set earlier, even one set before any
     * effect was chosen.
     */
    private float mFilterLevel = 0.0f;

    private int mBeautifyLevel = 0;

    @Override
    public boolean filterInit(final Context context) {
        mContext = context;
        // Binds to the EGL context current on the calling thread, so this must run on the GL
        // thread.
        mFilter = new CoreFilter(EGL14.eglGetCurrentContext());
        // A new CoreFilter: the next setter installs a new chain on it.
        mImageAdjustFilter = null;
        mBeautyFilter = new BeautyFilter(mContext);
        return true;
    }

    @Override
    public boolean filterInitWithoutGLContext(Context context){
        mContext = context;
        // Same setup, but CoreFilter gets a null EGL context instead of the current one.
        mFilter = new CoreFilter(null);
        mImageAdjustFilter = null;
        mBeautyFilter = new BeautyFilter(mContext);
        return true;
    }

    @Override
    public void filterUnInit() {
        mContext = null;
        if (mFilter != null) {
            mFilter.destroy();
            mFilter = null;
        }
    }

    /**
     * Rebuilds the chain with the chosen effect first and the beauty filter second. none clears
     * the chain and mCurrentType, so the resize path has no effect to restore, but leaves
     * mCurrentFilter as it was.
     */
    @Override
    public void setFilterType(FilterType type) {
        // Before init this does nothing; any levels set meanwhile are only cached in the fields.
        if (mFilter != null){
            LinkedList<GLFilter> filters = new LinkedList<>();
            //super effect filter
            switch (type) {
                case none:
                    break;
                case brooklyn:
                    mCurrentFilter = new BrooklynFilter(mContext);
                    break;
                case calm:
                    mCurrentFilter = new CalmFilter(mContext);
                    break;
                case clean:
                    mCurrentFilter = new CleanFilter(mContext);
                    break;
                case fairytale:
                    mCurrentFilter = new FairytaleFilter(mContext);
                    break;
                case healthy:
                    mCurrentFilter = new HealthyFilter(mContext);
                    break;
                case nature:
                    mCurrentFilter = new NatureFilter(mContext);
                    break;
                case pixar:
                    mCurrentFilter = new PixarFilter(mContext);
                    break;
                case tender:
                    mCurrentFilter = new TenderFilter(mContext);
                    break;
                case whiten:
                    // Whiten goes in as a plain GLFilter, so it takes no filter level.
                    mCurrentFilter = null;
                    filters.add(new WhitenFilter());
                    break;
                default:
                    break;
            }
            if (type == FilterType.none){
                mFilter.setVideoFilter(null);
                mCurrentType = null;
            } else {
                //super effect filter
                if (mCurrentFilter != null) {
                    // Applies the cached level, e.g. setFilterLevel(0.5f) followed by
                    // setFilterType(calm) gives calm at intensity 0.5.
                    mCurrentFilter.setIntensity(mFilterLevel);
                    filters.add(new FilterWrapper(mCurrentFilter));
                }
                //beauty filter
                if (mBeautyFilter != null){
                    mBeautyFilter.setBeautyLevel(mBeautifyLevel);
                    filters.add(new FilterWrapper(mBeautyFilter));
                }
                // Replaces whatever chain was installed, including an image-adjust one;
                // ensureImageAdjustFilter does not reinstall it while mImageAdjustFilter is
                // non-null.
                mFilter.setVideoFilter(new GroupFilter(filters));
                mCurrentType = type;
            }
        }
    }

    /**
     * Installs a caller's filter directly without touching mCurrentType, so a later size change
     * can rebuild the typed chain over it.
     */
    public void setFilter(GLFilter filter) {
        mFilter.setVideoFilter(filter);
    }

    @Override
    public void setFilterLevel(float value) {
        // Stored even when no effect is active, so the next setFilterType picks it up.
        mFilterLevel = value;
        if (mCurrentFilter != null) {
            mCurrentFilter.setIntensity(value);
        }
    }

    @Override
    public void setBeautyLevel(int level) {
        // Cached for the next rebuild and pushed to the live beauty filter at once.
        mBeautifyLevel = level;
        if (mBeautyFilter != null) {
            mBeautyFilter.setBeautyLevel(level);
        }
    }

    @Override
    public void setBrightness(float value) {
        ensureImageAdjustFilter();
        mImageAdjustFilter.setBrightness(value);
    }

    @Override
    public void setContrast(float value) {
        ensureImageAdjustFilter();
        mImageAdjustFilter.setContrast(value);
    }

    @Override
    public void setSaturation(float value) {
        ensureImageAdjustFilter();
        mImageAdjustFilter.setSaturation(value);
    }

    @Override
    public void setHue(float value) {
        ensureImageAdjustFilter();
        mImageAdjustFilter.setHue(value);
    }

    @Override
    public void setSharpen(float value) {
        ensureImageAdjustFilter();
        mImageAdjustFilter.setSharpness(value);
    }

    /**
     * The first call creates the filter and swaps it into CoreFilter, dropping any effect chain;
     * later calls reuse it. filterInit resets it to null so a new CoreFilter receives it again.
     */
    private void ensureImageAdjustFilter() {
        if (mImageAdjustFilter == null) {
            mImageAdjustFilter = new ImageAdjustFilter(mContext);
            mFilter.setVideoFilter(mImageAdjustFilter.getFilter());
        }
    }

    /**
     * Size of the last buffer frame; starting at 0 makes the first frame count as a change.
     */
    private int mCurrentWidth = 0;
    private int mCurrentHeight = 0;

    @Override
    public byte[] filterBufferToRGBA(DataFormat format, byte[] data, int width, int height) {

        // For example, 640x480 frames followed by a 1280x720 frame enter here once, then not again
        // until the size changes.
        if (mCurrentWidth != width || mCurrentHeight != height) {
            mCurrentWidth = width;
            mCurrentHeight = height;
            if (mCurrentType != null || mImageAdjustFilter != null) {
                // Only the chain is cleared; mCurrentType stays for the thread below to restore.
                if (mFilter != null) {
                    // Frames during the rebuild delay pass through CoreFilter with no video
                    // filter.
                    mFilter.setVideoFilter(null);
                }
                new Thread() {
                    @Override
                    public void run() {
                        // Waits 150 ms off the frame thread before reinstalling, so the rebuild
                        // does not block frame delivery.
                        SystemClock.sleep(150);
                        // Read once: the user or filterUnInit may clear them meanwhile.
                        FilterType type = mCurrentType;
                        CoreFilter filter = mFilter;
                        ImageAdjustFilter adjust = mImageAdjustFilter;
                        if (type != null) {
                            // A saved effect type wins; setFilterType rebuilds effect plus beauty
                            // and returns early if mFilter is null by then.
                            setFilterType(type);
                        } else if (adjust != null && filter != null) {
                            // Without a type, only the image-adjust filter is restored, on the
                            // CoreFilter read above.
                            filter.setVideoFilter(adjust.getFilter());
                        }
                    }
                }.start();
            }
        }
        // Filters with whatever chain is installed at this moment, which may be none during a
        // rebuild.
        return mFilter == null ? null : mFilter.filter(format, data, width, height);
    }

    @Override
    public byte[] filterTextureToRGBA(int textureId, int width, int height) {
        // The texture path does not track frame size, so it never triggers the clear-and-rebuild.
        return mFilter == null ? null : mFilter.filter(textureId, width, height);
    }
	
	@Override
    public void cameraSwitchDown() {
        if (mFilter != null) {
            // Forwarded only when initialised; otherwise it does nothing.
            mFilter.cameraSwitchDown();
        }
    }
    
	@Override
    public int filterTexture(int textureId, int width, int height) {
        // Returns 0 as the texture id when not initialised.
        return mFilter == null ? 0 : mFilter.filterTexture(textureId, width, height);
    }

    @Override
    public int filterBitmapToTexture(Bitmap bitmap, int width, int height){
        // Returns 0 when not initialised; otherwise CoreFilter produces the texture.
        return mFilter == null ? 0 : mFilter.filterBitmapToTexture(bitmap, width, height);
    }

    @Override
    public byte[] filterBitmapToRGBA(Bitmap bitmap, int width, int height){
        // Returns null when not initialised, like the other RGBA paths.
        return mFilter == null ? null : mFilter.filterBitmapToRGBA(bitmap, width, height);
    }
}
