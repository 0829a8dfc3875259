/*
 * Adapts the VideoEffect interface to a GLRenderer that draws every frame through a single
 * installed filter. That filter is one of two things. It can be a group built by setFilterType: a
 * style filter or whiten, followed by the beauty filter. It can also be a colour adjust group that
 * ensureAdjustChain builds lazily. Whichever was installed last is what frames pass through.
 * Levels are kept in fields so that a group built later picks them up. Until an init method runs,
 * and again after filterUnInit, each render method returns null or 0 and setFilterType does
 * nothing.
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
import com.netease.vcloud.video.effect.vcloud.advanced.ColorAdjustChain;
import com.netease.vcloud.video.effect.vcloud.advanced.FairytaleFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.HealthyFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.NatureFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.PixarFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.TenderFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.WhitenFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.gpuimage.GPUImageFilter;
import com.netease.vcloud.video.effect.vcloud.core.GLRenderer;
import com.netease.vcloud.video.effect.vcloud.filter.FilterWrapper;
import com.netease.vcloud.video.effect.vcloud.filter.GLFilter;
import com.netease.vcloud.video.effect.vcloud.filter.GroupFilter;

import java.util.LinkedList;

public class CloudVideoEffect extends VideoEffect {

    private GLRenderer renderer;
    private GPUImageFilter filter;
    private BeautyFilter beautyFilter;
    /**
     * Type of the group last installed; null before any call and after none. The resize restore
     * rebuilds the group from this value.
     */
    private FilterType filterType;
    /**
     * Last value passed to setFilterLevel; it is applied to each style filter that setFilterType
     * creates.
     */
    private float filterLevel = 0;
    /**
     * Last beauty level; it is reapplied to the shared beauty filter whenever setFilterType
     * rebuilds the group.
     */
    private int beautyLevel = 0;
    private ColorAdjustChain adjustChain;
    private Context context;

    @Override
    public boolean filterInit(Context context) {
        this.context = context;
        // EGL14.eglGetCurrentContext returns the context current on the calling thread, or
        // EGL_NO_CONTEXT if that thread has none.
        renderer = new GLRenderer(EGL14.eglGetCurrentContext());
        // A new renderer: the next setter installs a new chain on it.
        adjustChain = null;
        // One beauty filter is created per init; setFilterType appends this same instance to every
        // group it builds.
        beautyFilter = new BeautyFilter(context);
        return true;
    }

    @Override
    public boolean filterInitWithoutGLContext(Context context) {
        this.context = context;
        renderer = new GLRenderer(null);
        adjustChain = null;
        beautyFilter = new BeautyFilter(context);
        return true;
    }

    @Override
    public void filterUnInit() {
        context = null;
        if (renderer != null) {
            renderer.uninitialize();
            renderer = null;
        }
    }

    @Override
    public void setFilterType(FilterType type) {
        if (renderer == null) {
            return;
        }
        // Filters draw in list order, so the style or whiten filter runs before the beauty filter.
        LinkedList<GLFilter> filters = new LinkedList<>();
        switch (type) {
            // For none, the filter field is left as it was; the branch below does not read it in
            // that case.
            case none:
                break;
            case brooklyn:
                filter = new BrooklynFilter(context);
                break;
            case calm:
                filter = new CalmFilter(context);
                break;
            case clean:
                filter = new CleanFilter(context);
                break;
            case fairytale:
                filter = new FairytaleFilter(context);
                break;
            case healthy:
                filter = new HealthyFilter(context);
                break;
            case nature:
                filter = new NatureFilter(context);
                break;
            case pixar:
                filter = new PixarFilter(context);
                break;
            case tender:
                filter = new TenderFilter(context);
                break;
            case whiten:
                // Clearing filter keeps an earlier style filter out of this group and turns later
                // setFilterLevel calls into no-ops.
                filter = null;
                filters.add(new WhitenFilter());
                break;
        }
        if (type != FilterType.none) {
            if (filter != null) {
                filter.setIntensity(filterLevel);
                filters.add(new FilterWrapper(filter));
            }
            if (beautyFilter != null) {
                beautyFilter.setBeautyLevel(beautyLevel);
                filters.add(new FilterWrapper(beautyFilter));
            }
            // The renderer holds one filter, so this group replaces any adjust chain drawn before
            // it. For example, brooklyn yields [Brooklyn, beauty] and whiten yields [Whiten,
            // beauty].
            renderer.setFilter(new GroupFilter(filters));
            this.filterType = type;
        } else {
            // Applying none also removes a colour adjust chain that ensureAdjustChain installed,
            // and clears filterType, so the resize restore does not bring the filter back.
            renderer.setFilter(null);
            this.filterType = null;
        }
    }

    @Override
    public void setFilterLevel(float filterLevel) {
        // The level is stored even when there is no style filter, so the next one created starts
        // at it. It also updates the live filter in place.
        this.filterLevel = filterLevel;
        if (filter != null) {
            filter.setIntensity(filterLevel);
        }
    }

    @Override
    public void setBeautyLevel(int level) {
        // The level is applied to the shared beauty filter in place, so an installed group changes
        // without being rebuilt.
        beautyLevel = level;
        if (beautyFilter != null) {
            beautyFilter.setBeautyLevel(level);
        }
    }

    @Override
    public void setBrightness(float value) {
        ensureAdjustChain();
        adjustChain.setBrightness(value);
    }

    @Override
    public void setContrast(float value) {
        ensureAdjustChain();
        adjustChain.setContrast(value);
    }

    @Override
    public void setSaturation(float value) {
        ensureAdjustChain();
        adjustChain.setSaturation(value);
    }

    @Override
    public void setHue(float value) {
        ensureAdjustChain();
        adjustChain.setHue(value);
    }

    @Override
    public void setSharpen(float value) {
        ensureAdjustChain();
        adjustChain.setSharpen(value);
    }

    /**
     * The chain is created and installed only on first use. Later calls reuse it and do not
     * reinstall it, so a group set by setFilterType stays on the renderer while the chain's levels
     * still change.
     */
    private void ensureAdjustChain() {
        if (adjustChain == null) {
            adjustChain = new ColorAdjustChain(context);
            renderer.setFilter(adjustChain.createGroupFilter());
        }
    }

    /**
     * Size of the previous buffer frame. Both start at 0, so the first frame also counts as a size
     * change.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;

    @Override
    public byte[] filterBufferToRGBA(DataFormat dataFormat, byte[] bytes, int width, int height) {
        // For example, frames at 640x480 followed by frames at 480x640 take this branch once;
        // further frames of the same size skip it.
        if (lastWidth != width || lastHeight != height) {
            lastWidth = width;
            lastHeight = height;
            if (filterType != null || adjustChain != null) {
                // Drop the filter chain on a size change and restore it shortly afterwards. Only
                // the chain is cleared; filterType stays for the restore.
                if (renderer != null) {
                    renderer.setFilter(null);
                }
                // The restore runs on a new thread, so frames rendered during the 150 ms wait pass
                // through unfiltered. setFilterType then creates new style filter objects rather
                // than reusing the earlier ones.
                new Thread() {
                    @Override
                    public void run() {
                        SystemClock.sleep(150);
                        // Read once: the user or filterUnInit may clear them meanwhile. A chosen
                        // filter type takes precedence over the adjust chain.
                        FilterType type = filterType;
                        GLRenderer glRenderer = renderer;
                        ColorAdjustChain chain = adjustChain;
                        if (type != null) {
                            setFilterType(type);
                        } else if (chain != null && glRenderer != null) {
                            glRenderer.setFilter(chain.createGroupFilter());
                        }
                    }
                }.start();
            }
        }
        if (renderer == null) {
            return null;
        }
        // Frames render with whatever filter is installed at this moment, which during the restore
        // delay may be none.
        return renderer.renderTextureALL(dataFormat, bytes, width, height);
    }

    @Override
    public byte[] filterTextureToRGBA(int texture, int width, int height) {
        if (renderer == null) {
            return null;
        }
        return renderer.renderSurfaceTextureALL(texture, width, height);
    }

    @Override
    public void cameraSwitchDown() {
        if (renderer != null) {
            renderer.ignoreRead();
        }
    }


    @Override
    public int filterTexture(int textureId, int width, int height) {
        if (renderer == null) {
            return 0;
        }
        return renderer.renderSurfaceTexture(textureId, width, height);
    }

    @Override
    public int filterBitmapToTexture(Bitmap bitmap, int width, int height) {
        if (renderer == null) {
            return 0;
        }
        return renderer.renderBitmap(bitmap, width, height);
    }

    @Override
    public byte[] filterBitmapToRGBA(Bitmap bitmap, int width, int height) {
        if (renderer == null) {
            return null;
        }
        return renderer.renderBitmapALL(bitmap, width, height);
    }
}
