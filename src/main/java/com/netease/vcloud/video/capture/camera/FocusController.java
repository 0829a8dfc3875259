/*
 * Turns a tap on the screen into a one-shot autofocus on a legacy Camera. The tap is mapped into
 * the camera's -1000 to 1000 area coordinates, using the display rotation and size. Both focus and
 * metering areas are set, and autofocus runs in FOCUS_MODE_AUTO. When it finishes, the callback
 * reports the tapped screen rectangle, or null on failure, and switches back to continuous-video
 * focus. setCamera must be called before focusArea does anything. After release, focusArea returns
 * at once.
 */
package com.netease.vcloud.video.capture.camera;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import com.netease.vcloud.video.AbstractLog;
import com.netease.vcloud.video.capture.CameraVideoCapturer;

import java.util.ArrayList;
import java.util.List;

/**
 * 相机聚焦功能
 */

public class FocusController {
    private Camera camera;
    private Camera.AutoFocusCallback autoFocusCallback;
    private CameraVideoCapturer.AreaFocusCallback areaFocusCallback;
    private String tag = "AreaFocus";
    /**
     * Holds the most recent tap rectangle in screen pixels, which is what the AreaFocusCallback
     * receives.
     */
    private Rect focusRect;
    private Context context;


    /**
     * The single callback is built here and reused for every focusArea call. release nulls it, and
     * focusArea then returns without doing anything.
     */
    FocusController(Context context){
        this.context = context;
        autoFocusCallback = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                AbstractLog.i(tag, "Camera AreaFocus success:"+success+" Rect: "+focusRect);
                if (areaFocusCallback != null) {
                    areaFocusCallback.FocusArea(success?focusRect:null);
                }
                try {
                    // Stops the finished pass and restores continuous-video focus when the device
                    // lists it. The new parameters go to the camera set through setCamera, not to
                    // the camera the callback received. Any failure is logged and swallowed.
                    camera.cancelAutoFocus();
                    camera.autoFocus(null);
                    Camera.Parameters parameters = camera.getParameters();
                    List<String> focusModes = parameters.getSupportedFocusModes();
                    if (null != focusModes
                            && focusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                        AbstractLog.i(tag, "set focus mode continuous-video");
                    }
                    FocusController.this.camera.setParameters(parameters);
                } catch (Exception e) {
                    AbstractLog.e(tag, "Camera AreaFocus reset FOCUS_MODE_CONTINUOUS_VIDEO failed:", e);
                }
            }
        };
    }

    void setCamera(Camera camera){
        this.camera = camera;
    }

    void setAreaFocusCallback(CameraVideoCapturer.AreaFocusCallback callback){
        areaFocusCallback = callback;
    }

    void release(){
        context = null;
        camera = null;
        autoFocusCallback = null;
        areaFocusCallback = null;
    }

    /**
     * Cancels any autofocus already in progress, then builds a focus rectangle at the given radius
     * and a metering rectangle 1.5 times wider.
     */
    void focusArea(float x, float y, int focusRadius){
        if(camera == null || autoFocusCallback == null)
            return;

        camera.cancelAutoFocus();

        // Both calls also overwrite the focusRect field, each with the same value, because that
        // field uses only x, y and focusRadius.
        Rect focusRect = calculateFocusRect(x, y, 1.f, focusRadius);
        Rect meteringRect = calculateFocusRect(x, y, 1.5f , focusRadius);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        // If the camera reports no focus areas, nothing is applied and no autofocus pass starts,
        // but the earlier cancel has already happened.
        if (parameters.getMaxNumFocusAreas() > 0) {
            List<Camera.Area> focusAreas = new ArrayList<>();
            focusAreas.add(new Camera.Area(focusRect, 1000));
            parameters.setFocusAreas(focusAreas);
            if (parameters.getMaxNumMeteringAreas() > 0) {
                List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                meteringAreas.add(new Camera.Area(meteringRect, 1000));
                parameters.setMeteringAreas(meteringAreas);
            }

            try {
                camera.setParameters(parameters);
            }catch (Exception e){
                AbstractLog.e(tag, "focusArea failed", e);
            }
            // Autofocus starts even when setParameters failed, so the callback still reports a
            // result.
            camera.autoFocus(autoFocusCallback);
        }
    }

    private int getDisplayRotation() {
        if(context == null)
            return 0;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();

    }

    private Rect calculateFocusRect(float x, float y, float areaMultiple, int focusRadius){
        if(context == null)
            return null;

        // This is the side length in camera units. The rectangle is centered on the mapped point,
        // with half the length on each side.
        int areaRadiu = (int) (focusRadius * areaMultiple);
        int Yfocus = 0;
        int Xfocus = 0;
        int direction = getDisplayRotation();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int wmWidth = wm.getDefaultDisplay().getWidth();
        int wmHeight = wm.getDefaultDisplay().getHeight();

        // focusRadius / 2 is integer division. Example: x=500, y=800 and radius 101 give (450,
        // 750, 550, 850).
        focusRect = new Rect(Math.round(x - focusRadius / 2), Math.round(y - focusRadius / 2),
                Math.round(x + focusRadius / 2), Math.round(y + focusRadius / 2));

        // 将屏幕坐标映射到相机的[-1000, 1000]坐标系
        switch (direction){
            case Surface.ROTATION_0:
                // Screen x drives camera Y and screen y drives camera X. The center of a 1080x1920
                // display maps to (0, 0), and x = 1080 maps to Y = 1000.
                Yfocus = (int) (x / wmWidth * 2000 - 1000);
                Xfocus = (int) (y / wmHeight * 2000 - 1000);
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_180:
                // Both axes are flipped, so x = 0 maps to Y = 1000. ROTATION_180 shares this
                // mapping: it is ROTATION_0 upside down.
                Yfocus = (int)(-x / wmWidth * 2000 + 1000);
                Xfocus = (int)(-y / wmHeight * 2000 + 1000);
                break;
            case Surface.ROTATION_270:
                Yfocus = (int)(-x / wmWidth * 2000 + 1000);
                Xfocus = (int)(y / wmHeight * 2000 - 1000);
                break;
        }
        // The start is clamped, and the far edge is limited to the same range. Example: Yfocus 0
        // with areaRadiu 150 gives -75 to 75. Yfocus 1000 gives 925, and the bottom, 1075, is cut
        // to 1000.
        int beginY = clamp(Yfocus - areaRadiu / 2, -1000, 1000);
        int beginX = clamp(Xfocus - areaRadiu / 2, -1000, 1000);
        float bottom = beginY + areaRadiu;
        if (bottom > 1000.0F)
            bottom = 1000.0F;
        else if(bottom < -1000)
            bottom = -1000.0F;
        float right = beginX + areaRadiu;
        if (right > 1000.0F)
            right = 1000.0F;
        else if(right < -1000)
            right = -1000.0F;

        // Camera X comes from screen y, so it becomes left and right, while camera Y becomes top
        // and bottom.
        RectF rectF = new RectF(beginX, beginY, right, bottom);
        return new Rect(Math.round(rectF.left),Math.round(rectF.top),Math.round(rectF.right),Math.round(rectF.bottom));
    }

    private int clamp(int x, int min, int max){
        if(x > max) return max;
        if (x < min) return min;
        return x;
    }


}
