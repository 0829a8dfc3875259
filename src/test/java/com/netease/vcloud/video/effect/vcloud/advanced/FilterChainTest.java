/*
 * Checks which filters each VideoEffect puts into its GL core. A frame installs the chain, and the
 * core's private group is then read through reflection. Uncaught exceptions from any thread, and
 * every AbstractLog error whose tag is not corefilter, are added to errors. Most tests expect that
 * list to end empty. The cases are: each FilterType with its beauty filter, the five manual
 * adjustments in order, filters and levels kept across the rebuild after a size change, and levels
 * reaching a filter's program before init and after a rebuild.
 */
package com.netease.vcloud.video.effect.vcloud.advanced;

import android.content.Context;

import com.netease.vcloud.video.AbstractLog;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.VideoEffect.DataFormat;
import com.netease.vcloud.video.effect.VideoEffect.FilterType;
import com.netease.vcloud.video.effect.vcloud.CloudVideoEffect;
import com.netease.vcloud.video.effect.vcloud.VCloudVideoEffect;
import com.netease.vcloud.video.effect.vcloud.advanced.adjust.BrightnessFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.adjust.ContrastFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.adjust.HueFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.adjust.SaturationFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.adjust.SharpenFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.gpuimage.GPUImageFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.gpuimage.GPUImageTextureLoader;
import com.netease.vcloud.video.effect.vcloud.core.GLHelper;
import com.netease.vcloud.video.effect.vcloud.filter.FilterWrapper;
import com.netease.vcloud.video.effect.vcloud.filter.GLFilter;
import com.netease.vcloud.video.effect.vcloud.filter.GroupFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The chains both effects put into their GL cores. The GPU is Robolectric's and draws nothing, so
 * the chain is read from the core after a frame has installed it.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterChainTest {

    /**
     * Indexed by FilterType ordinal, so the order must follow the enum's declaration order. Slot 0
     * is null because type none is skipped before the lookup.
     */
    private static final Class<?>[] TYPE_FILTERS = {null, BrooklynFilter.class, CalmFilter.class,
            CleanFilter.class, FairytaleFilter.class, NatureFilter.class, HealthyFilter.class,
            PixarFilter.class, TenderFilter.class, WhitenFilter.class};

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void catchErrors() {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
        // The cores log the missing PBO read-back of the shadow GPU; every other error counts.
        AbstractLog.init((AbstractLog.VcloudLog) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AbstractLog.VcloudLog.class}, (proxy, method, args) -> {
                    // args[0] is the log tag and args[1] the message. The tag comparison ignores
                    // case.
                    if (method.getName().equals("e") && !"corefilter".equalsIgnoreCase((String) args[0])) {
                        errors.add(new AssertionError(args[0] + ": " + args[1]));
                    }
                    // null is only a valid return for void or reference-returning methods. Any
                    // primitive-returning VcloudLog method called through this proxy would throw
                    // NullPointerException.
                    return null;
                }));
    }

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // Sets the logger to null so this test's proxy is not left installed.
        AbstractLog.init(null);
    }

    @Test
    public void everyTypePutsItsFiltersIntoBothCores() throws Exception {
        for (VideoEffect effect : new VideoEffect[]{new CloudVideoEffect(), new VCloudVideoEffect()}) {
            effect.init(context, true, true);
            // The core must exist before any type is chosen, so a frame runs first.
            frame(effect, 16);
            Set<String> images = new HashSet<>();
            for (FilterType type : FilterType.values()) {
                effect.setFilterLevel(0.2f);
                effect.setFilterType(type);
                // The level set after the type is the one expected on the filter: 0.7, not the
                // earlier 0.2.
                effect.setFilterLevel(0.7f);
                effect.setBeautyLevel(4);
                frame(effect, 16);
                List<Object> chain = chain(effect);
                if (type == FilterType.none) {
                    // none yields an empty chain, with no BeautyFilter either, even though a
                    // beauty level was set.
                    assertEquals(Arrays.asList(), chain);
                    continue;
                }
                assertEquals(Arrays.asList(TYPE_FILTERS[type.ordinal()], BeautyFilter.class), classes(chain));
                // field returns a boxed value, so the field must be a float 0.8f. A double would
                // not be equal. Beauty level 4 is expected to appear as strength 0.8f.
                assertEquals(0.8f, field(chain.get(1), "strength"));
                if (chain.get(0) instanceof NatureFilter) {
                    assertEquals(0.7f, field(chain.get(0), "intensity"));
                    // -1 is what the texture loader returns for an image it cannot load, so any
                    // other value means the lookup image was found.
                    assertNotEquals(-1, field(chain.get(0), "lutTexture"));
                    images.add(((NatureFilter) chain.get(0)).imagePath);
                }
            }
            // Eight distinct image paths means at least eight of the nine types are NatureFilter
            // lookups, each with its own image.
            assertEquals(8, images.size());

            // A new size drops the chain and another thread restores the type 150 ms later.
            effect.setFilterType(FilterType.pixar);
            effect.setFilterLevel(0.3f);
            // 32 is a new size, so this frame drops the chain. After the sleep, the next frame
            // installs the restored one.
            frame(effect, 32);
            Thread.sleep(400);
            frame(effect, 32);
            List<Object> chain = chain(effect);
            assertEquals(Arrays.asList(PixarFilter.class, BeautyFilter.class), classes(chain));
            // The restored pixar filter still carries the 0.3 set before the size change.
            assertEquals(0.3f, field(chain.get(0), "intensity"));
            assertNotEquals(-1, field(chain.get(0), "lutTexture"));
            assertTrue(((GPUImageFilter) chain.get(1)).isInitialized());
            effect.unInit();
        }
        assertEquals(Arrays.asList(), errors);
    }

    @Test
    public void adjustmentsChainInOrderAndComeBackAfterTheRebuild() throws Exception {
        for (VideoEffect effect : new VideoEffect[]{new CloudVideoEffect(), new VCloudVideoEffect()}) {
            effect.init(context, true, false);
            // Sharing no caller GL context, the third flag is false here.
            frame(effect, 16);
            effect.setBrightness(0.1f);
            effect.setContrast(1.2f);
            effect.setSaturation(0.5f);
            effect.setHue(30f);
            effect.setSharpen(2f);
            frame(effect, 16);
            List<Object> chain = chain(effect);
            // The five adjustments appear in the order they were set here, and no BeautyFilter is
            // added.
            assertEquals(Arrays.asList(BrightnessFilter.class, ContrastFilter.class, SaturationFilter.class,
                    HueFilter.class, SharpenFilter.class), classes(chain));
            // Field names do not all match the setters: setSharpen stores into sharpness.
            String[] levels = {"brightness", "contrast", "saturation", "hue", "sharpness"};
            float[] values = {0.1f, 1.2f, 0.5f, 30f, 2f};
            for (int i = 0; i < levels.length; i++) {
                assertEquals(values[i], field(chain.get(i), levels[i]));
            }

            // The same filters come back in a new group, built again after the old one was destroyed.
            frame(effect, 32);
            Thread.sleep(400);
            effect.setHue(60f);
            frame(effect, 32);
            List<Object> again = chain(effect);
            for (int i = 0; i < levels.length; i++) {
                // The same filter instances come back, not new ones, so their levels survive the
                // rebuild.
                assertSame(chain.get(i), again.get(i));
                assertTrue(((GPUImageFilter) again.get(i)).isInitialized());
            }
            // The hue set after the restore lands on the same object.
            assertEquals(60f, field(again.get(3), "hue"));

            // A chosen type replaces the adjustments.
            effect.setFilterType(FilterType.calm);
            frame(effect, 32);
            // Choosing a type replaces all five adjustments with that type's filter and a
            // BeautyFilter.
            assertEquals(Arrays.asList(CalmFilter.class, BeautyFilter.class), classes(chain(effect)));
            effect.unInit();
        }
        assertEquals(Arrays.asList(), errors);
    }

    @Test
    public void levelsReachTheProgramBeforeInitAndAfterARebuild() {
        List<Float> applied = new ArrayList<>();
        // Records each value by queuing a task after the real setFloat. applied therefore only
        // grows when the filter draws, showing that the value reached the program at draw time.
        NatureFilter lookup = new NatureFilter(context) {
            @Override
            protected void setFloat(int location, float value) {
                super.setFloat(location, value);
                runOnDraw(() -> applied.add(value));
            }
        };
        lookup.setIntensity(0.8f);
        draw(new GroupFilter(Arrays.asList(new FilterWrapper(lookup))));
        // The intensity was set before the group initialised the filter, yet 0.8 is the last value
        // applied at draw.
        assertEquals(0.8f, applied.get(applied.size() - 1), 0f);

        BrightnessFilter brightness = new BrightnessFilter(context) {
            @Override
            protected void setFloat(int location, float value) {
                super.setFloat(location, value);
                runOnDraw(() -> applied.add(value));
            }
        };
        FilterWrapper wrapper = new FilterWrapper(brightness);
        GroupFilter group = new GroupFilter(Arrays.asList(wrapper));
        draw(group);
        int program = brightness.getProgram();
        // Set after the first build, then the group is destroyed before any further draw.
        brightness.setLevel(-0.4f);
        group.destroy();
        applied.clear();
        // The same wrapper in a new group must build a new program.
        draw(new GroupFilter(Arrays.asList(wrapper)));
        assertNotEquals(program, brightness.getProgram());
        // The new program gets -0.4 exactly once, so a level set before a destroy is applied again
        // after the rebuild.
        assertEquals(Arrays.asList(-0.4f), applied);
        assertEquals(Arrays.asList(), errors);
    }

    @Test
    public void aMissingLookupImageIsLoggedAndGivesNoTexture() {
        assertEquals(-1, GPUImageTextureLoader.loadTexture(context, "filter/missing.png"));
        // The single error is the loader's own log entry, since its tag is not corefilter.
        assertEquals(1, errors.size());
    }

    private static void draw(GroupFilter group) {
        group.setSize(8, 8);
        // Draws texture 1 into frame buffer 0 with the shared shape and camera texture vertices.
        group.draw(1, 0, GLHelper.getShapeVerticesBuffer(), GLHelper.getCameraTextureVerticesBuffer());
    }

    private static void frame(VideoEffect effect, int size) {
        // An all-zero NV21 frame of size*size*3/2 bytes. Only the returned length is checked.
        assertEquals(size * size * 4, effect.filterBufferToRGBA(DataFormat.NV21, new byte[size * size * 3 / 2], size, size).length);
    }

    /**
     * The filters of the core's installed group, each GPUImageFilter taken out of its wrapper.
     */
    private static List<Object> chain(VideoEffect effect) throws Exception {
        // Reads private fields by name: renderer.mGLFilter in CloudVideoEffect,
        // mFilter.innerVideoFilter in VCloudVideoEffect. A null group gives an empty list.
        Object group = effect instanceof CloudVideoEffect ? field(field(effect, "renderer"), "mGLFilter")
                : field(field(effect, "mFilter"), "innerVideoFilter");
        List<Object> chain = new ArrayList<>();
        if (group != null) {
            // Each entry of the group's filters list holds its GLFilter in a field named filter.
            for (Object node : (List<?>) field(group, "filters")) {
                GLFilter filter = (GLFilter) field(node, "filter");
                // Unwraps FilterWrapper so callers compare the GPUImage filter classes themselves.
                chain.add(filter instanceof FilterWrapper ? field(filter, "filter") : filter);
            }
        }
        return chain;
    }

    private static List<Class<?>> classes(List<Object> chain) {
        List<Class<?>> classes = new ArrayList<>();
        for (Object filter : chain) {
            classes.add(filter.getClass());
        }
        return classes;
    }

    private static Object field(Object object, String name) throws Exception {
        // Walks up from the runtime class, so fields declared in a superclass are found too.
        for (Class<?> c = object.getClass(); ; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // Only rethrows after Object, whose superclass is null, has been searched.
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }
}
