/*
 * Java bindings to the library loaded from the native module, which holds the renderer. Calls that
 * take an engineId act on one wallpaper engine: creating it, surface events, drawing, touch,
 * visibility, offsets and per-engine toggles. The other calls take no id and set effects,
 * textures, clock and hue data without naming an engine. Drawing goes through numeric batch
 * handles: batchNew returns one, the add, draw and delete calls take it back, and one Java
 * overload fills in full texture coordinates.
 */
package com.pelderen.livewallpaper;

import android.content.Context;

import com.pelderen.livewallpaper.widgets.ClockWidget;
import com.pelderen.livewallpapers.structs.HueChangerData;
import com.pelderen.livewallpapers.structs.ParticleSystem;
import com.pelderen.livewallpapers.structs.Texture;
import com.pelderen.livewallpapers.structs.Water;

public class Native {

    static {
        // Runs once when the class is first used, so the library is in place before any native
        // method below is called. If the library cannot be found, this throws
        // UnsatisfiedLinkError.
        System.loadLibrary("native");
    }

    public static native void sendHue(int hue);

    public static native void createEngine(int engineId);

    public static native void releaseGL(int engineId);

    public static native void setShapeSize(int shapeSize);

    public static native void setShapeNr(int shapeNr);

    public static native void setShapeSpeed(int shapeSpeed);

    public static native void setColorChangeSpeed(int speed);

    public static native void setFPS(int fps);

    public static native void setParticleScale(float scale);

    public static native float getParticleScale();

    public static native int getParticleImagesCount(String path);

    public static native void destroyEngine(int engineId);

    /**
     * Takes the context, a package name, and the texture and particle-system arrays in one call.
     */
    public static native void initialize(Context ctx, String pack, Texture[] textures, Texture[] wallpapers, ParticleSystem[] fPart, ParticleSystem[] mPart);

    public static native void onSurfaceCreated(int engineId);

    public static native void onSurfaceChanged(int engineId, int width, int height);

    public static native void changeParticleImages(Texture[] textures, int index);

    public static native void changeBackground(Texture[] textures);

    public static native void changeClock(ClockWidget clockWidget);

    public static native void addClock(ClockWidget clockWidget);

    public static native void addHueChangerData(HueChangerData hcd);

    public static native void onSurfaceDraw(int engineId, Object gl);


    public static native void onSurfaceActionMove(int engineId, int index, float x, float y);

    public static native void onSurfaceActionUp(int engineId, int index, float x, float y);

    public static native void onSurfaceTap(int engineId, int type, float x, float y);

    public static native void setCurrentTime(int hour, int minute, int second);

    public static native void sendWaterToggle(boolean enabled);

    public static native void addWater(Water water);

    public static native void sendAutodropToggle(boolean enabled);

    public static native void sendAutodropNr(int nr);

    public static native void toggleTouch(boolean enabled);

    public static native void setRenderCB(int engineId, Object gl);

    /**
     * This call is per engine, which is why LWPUtils.sendHPotterToNative repeats it for each
     * engine id.
     */
    public static native void enableHPotter(int engineId, boolean enabled);

    public static native void onVisibilityChanged(int engineId, boolean isVisible);

    public static native void onOffsetsChanged(int engineId, float increased, boolean isInPreview);

    public static native void setWaterTouch(int engineId, boolean toggle);

    public static native void setAutodropToggle(int engineId, boolean toggle);

    /**
     * Returns a long handle for a new batch. That handle is the batchId that addQuad, addAxisQuad,
     * batchDraw and batchDelete take.
     */
    public static native long batchNew(int x, int y, int z, int textureId);

    public static native void addQuad(long batchId, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, int color);

    // Quad using the full texture (0,0)-(1,1)
    public static void addQuad(long batchId, float x1, float y1, float x2, float y2, int color) {
        // The two corner points pass through unchanged, and the constants 0, 0, 1, 1 fill the
        // native call's last four float slots.
        addQuad(batchId, x1, y1, x2, y2, 0.0f, 0.0f, 1.0f, 1.0f, color);
    }

    public static native void addAxisQuad(long batchId,
                                          float xMin,
                                          float xMax,
                                          float yMin,
                                          float yMax,
                                          float uMin,
                                          float vMin,
                                          float uMax,
                                          float vMax,
                                          float rotation,
                                          float flip,
                                          float pivotX,
                                          float pivotY,
                                          int color);

    public static native void batchDraw(long batchId, int x, int y, int z, float angle, boolean scrollBG, int flip, int centerX, int centerY, int centerZ, int offsetX, int offsetY, int offsetZ);

    /**
     * Takes a handle from batchNew. The shown code makes no further use of a handle once this is
     * called.
     */
    public static native void batchDelete(long batch);

    public static native void disableWaterOverride(int engineId, boolean enable);

    public static native void loadHPotterTexures(Texture[] n_hpotterMaps);

    public static native void toggleColorChange(boolean state);

    public static native void toggleScroll(boolean state);

    public static native void staticInit();
}
