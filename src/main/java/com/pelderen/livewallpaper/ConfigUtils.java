/*
 * Builds the startup data for the native wallpaper renderer and forwards later changes to it.
 * initializeOnce guards a single pass of initialize. That pass loads a background texture, two
 * particle textures and two particle-system descriptions, splits the systems by type, and hands
 * them through the replaceable NativeInitializer to Native. It then adds extra textures, an
 * optional unified particle set, water drop counts and hue data. Background and particle textures
 * are released only after every one of those native calls has returned. The public change methods
 * convert drawables or textures and tag each particle texture with the name of its system,
 * "StarsParticleSystem" or "AutoStarsParticleSystem".
 */
package com.pelderen.livewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;

import com.tme.sdk.util.SDKUtil;
import com.pelderen.livewallpaper.tb_wallpaper.settings.Particle;
import com.pelderen.livewallpaper.widgets.ClockWidget;
import com.pelderen.livewallpaper.widgets.ClockWidgetFactory;
import com.pelderen.livewallpapers.structs.HueChangerData;
import com.pelderen.livewallpapers.structs.ImageCandidate;
import com.pelderen.livewallpapers.structs.ParticleSystem;
import com.pelderen.livewallpapers.structs.Texture;
import com.pelderen.livewallpapers.structs.Tuple;
import com.pelderen.livewallpapers.structs.Water;
import com.pelderen.pinklivewallpaperfors4.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class ConfigUtils {

    /**
     * Replaceable via setNativeInitializer. initialize routes its first native setup and the hue
     * data through whichever instance is set at that moment, so a substitute must be installed
     * before initializeOnce first runs.
     */
    protected static NativeInitializer mNativeInitializer = new NativeInitializer();

    public static NativeInitializer getNativeInitializer() { return mNativeInitializer; }

    public static void setNativeInitializer(NativeInitializer nativeInitializer) { mNativeInitializer = nativeInitializer; }

    /**
     * Set at the very start of initialize, before any loading, so an exception partway through
     * still leaves it true and later initializeOnce calls do nothing.
     */
    private static boolean bInitialized = false;

    private static void initialize(Context context){
        bInitialized = true;

        int wantedDim = Utils.getDeviceMaxSize(context);
        ArrayList<Texture> tBg = loadBackgrounds(context, wantedDim);
        ArrayList<Texture> tAll = new ArrayList<>();
        ArrayList<Texture> tAAll = new ArrayList<>();
        ArrayList<Texture> tAllExtra= new ArrayList<>();
        ArrayList<Texture> tAAllExtra = new ArrayList<>();

        // Particles are requested at a tenth of the size used for backgrounds, e.g. a largest
        // dimension of 1920 gives 192.
        ArrayList<Texture> tSp = loadParticles(context, wantedDim / 10);
        ArrayList<ParticleSystem> tPs = loadParticleSystems(context);
        // type 0 = auto particle systems, type 1 = manual (touch) particle systems
        ArrayList<ParticleSystem> tAPs = filterParticleSystems(tPs, 0);
        ArrayList<ParticleSystem> tMPs = filterParticleSystems(tPs, 1);

        // The arrays are sized from the lists so toArray fills them in place; tSpArray is
        // reassigned from the returned array.
        Texture[] tBgArray = new Texture[tBg.size()];
        Texture[] tSpArray = new Texture[tSp.size()];
        // The data path passed here is Utils.getShadersPath(context); the default
        // NativeInitializer computes that same path again itself instead of reading the argument.
        mNativeInitializer.nativeInitialize(context, Utils.getShadersPath(context), tBg.toArray(tBgArray), tSpArray = tSp.toArray(tSpArray), tAPs.toArray(new ParticleSystem[tAPs.size()]), tMPs.toArray(new ParticleSystem[tMPs.size()]));

        loadHPotterTextures(context);

        // A stored unified particle set, if present, replaces the particle images. Its length is
        // passed as the manual count, so every texture in it that has no names yet is tagged
        // StarsParticleSystem.
        Pair<Texture[], Particle> uniPair = Utils.loadUnifiedParticle(context);
        if (uniPair != null) {
            changeParticleImages(uniPair.first, uniPair.first.length);
        }

        // Drop counts come from string resources and are sent to Native right after the particle
        // images.
        Water water = loadWater(context);
        Native.addWater(water);

        mNativeInitializer.addHue(context);

        // Java-side texture data is released only here, after Native.initialize and the later
        // native calls have been made with these textures.
        for (Texture tx : tBg) {
            tx.release();
        }
        for (Texture tx : tSp) {
            tx.release();
        }
        System.gc();
    }

    /**
     * Runs initialize only while bInitialized is false; initialize sets it, so later calls with
     * any context do nothing.
     */
    public static void initializeOnce(Context context){
        if (!bInitialized) {
            Log.d("ConfigUtils", "initializeOnce " + Thread.currentThread());
            initialize(context);
        }
    }

    /**
     * Default bridge that forwards straight to Native; a subclass installed with
     * setNativeInitializer can change or intercept the native setup and the hue registration.
     */
    public static class NativeInitializer {
        public void nativeInitialize(Context ctx, String dataPath, Texture[] texBackground, Texture[] texShape, ParticleSystem[] autoPs, ParticleSystem[] manualPs) {
            Native.initialize(ctx, Utils.getShadersPath(ctx), texBackground, texShape, autoPs, manualPs);
        }

        public void addHue(Context context) {
            HueChangerData hc = loadHueChangerData(context);
            Native.addHueChangerData(hc);
        }
    }

    /**
     * Copies the drawable's bitmap pixels into a new byte array and records width and height. On
     * KitKat and later the buffer is sized by getAllocationByteCount, which can exceed
     * getByteCount for a reused bitmap, so data may be longer than the pixel bytes. Returns null
     * after logging if any step throws.
     */
    public static Texture getTextureFromDrawable(BitmapDrawable drawable) {
        Texture tx = new Texture();

        Bitmap b = drawable.getBitmap();
        try {
            int bytes = b.getByteCount();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                bytes = b.getAllocationByteCount();

            ByteBuffer buffer = ByteBuffer.allocate(bytes); //Create a new buffer
            b.copyPixelsToBuffer(buffer); //Move the byte data to the buffer

            tx.w = b.getWidth();
            tx.h = b.getHeight();
            tx.data = buffer.array();
            return tx;
        } catch (Exception e) {
            Log.e("", "convert drawable to Texture", e);
        }
        return null;
    }

    /**
     * Replaces the current native clock with one created from R.raw.clock_example.
     */
    static void restoreClock() {
        ClockWidget cw = ClockWidgetFactory.createClockWidget(R.raw.clock_example);
        Native.changeClock(cw);
    }


    /**
     * Builds hour, minute and second hands from the three drawables and pivots, sets no dial
     * images, scales the widget to a quarter and sends it to Native. Returns the textures in hour,
     * minute, second order, or null when the widget cannot be initialized. A null pivot throws,
     * while a failed conversion passes a null texture on to the widget.
     */
    public static Texture[] changeClock(BitmapDrawable hourDrawable, PointF hourPivot, BitmapDrawable minuteDrawable, PointF minutePivot, BitmapDrawable secondDrawable, PointF secondPivot) {
        ClockWidget cw = ClockWidgetFactory.initClockWidget(R.raw.clock_example);
        if (cw == null) {
            return null;
        }

        cw.cleanUp();

        Texture[] textures = new Texture[3];
        Texture txHour = getTextureFromDrawable(hourDrawable);
        cw.setHoursTex(txHour, hourPivot.x, hourPivot.y);
        textures[0] = txHour;

        Texture txMin = getTextureFromDrawable(minuteDrawable);
        cw.setMinsTex(txMin, minutePivot.x, minutePivot.y);
        textures[1] = txMin;

        Texture txSec = getTextureFromDrawable(secondDrawable);
        cw.setSecsTex(txSec, null, secondPivot.x, secondPivot.y);
        textures[2] = txSec;

        // The dial gets null images and zero offsets; only the hands carry textures.
        cw.setDialTex(null, null, 0, 0, 1.0f, 1.0f);

        cw.applyScale(0.25f);

        Native.changeClock(cw);

        return textures;
    }

    /**
     * Sends the given texture as the only background, on layer 0 with water enabled; null is
     * ignored. The passed texture itself is modified, not a copy.
     */
    public static void changeBackground(Texture tx) {
        if (tx == null) {
            return;
        }
        ArrayList<Texture> tBg = new ArrayList<>();
        tx.layer = 0;
        tx.with_water = 1;
        tBg.add(tx);
        Texture[] tBgArray = new Texture[tBg.size()];
        Native.changeBackground(tBg.toArray(tBgArray));
    }

    /**
     * Asks Native how many images the manual system currently holds and logs the number.
     */
    public static int getManualParticleCount() {
        int n = Native.getParticleImagesCount("StarsParticleSystem");
        Log.d("CfgUti", "StarsParticleSystem count: " + n);
        return n;
    }

    public static int getAutoParticleCount() {
        int n = Native.getParticleImagesCount("AutoStarsParticleSystem");
        Log.d("CfgUti", "AutoStarsParticleSystem count: " + n);
        return n;
    }

    /**
     * Overwrites each texture's system list with the single chosen name.
     */
    public static void setParticleSystem(Texture[] textures, boolean bSetManual) {
        setParticleSystem(textures, bSetManual, true);
    }

    /**
     * Tags each non-null texture for the manual or auto system. With bOverwrite, or when there is
     * no list yet, the list becomes just that name; otherwise the name is appended, e.g.
     * [AutoStarsParticleSystem] becomes [AutoStarsParticleSystem, StarsParticleSystem]. Duplicates
     * are not checked, and nothing is sent to Native.
     */
    public static void setParticleSystem(Texture[] textures, boolean bSetManual, boolean bOverwrite) {
        if (textures == null) {
            return;
        }

        for (Texture tx : textures) {
            if (tx != null) {
                if (bOverwrite || tx.psNames == null) {
                    tx.psNames = new String[1];
                } else {
                    tx.psNames = Arrays.copyOf(tx.psNames, tx.psNames.length + 1);
                }
                tx.psNames[tx.psNames.length - 1] = bSetManual ? "StarsParticleSystem" : "AutoStarsParticleSystem";
            }
        }
    }

    /**
     * Textures without a system list are tagged by position: indexes below manualParticlesCount go
     * to StarsParticleSystem and the rest to AutoStarsParticleSystem. For example, with five
     * textures and a count of 2, indexes 0–1 are manual and 2–4 auto. Textures that already have
     * names keep them.
     */
    public static void changeParticleImages(Texture[] textures, int manualParticlesCount) {
        if (textures == null) {
            return;
        }

        for (int i = 0; i < textures.length; i++) {
            if (textures[i] != null) {
                if (textures[i].psNames == null) {
                    textures[i].psNames = new String[1];
                    textures[i].psNames[0] = (i < manualParticlesCount) ? "StarsParticleSystem" : "AutoStarsParticleSystem";
                }
            }
        }
        // The whole array, null slots included, goes to Native together with the count.
        Native.changeParticleImages(textures, manualParticlesCount);
    }


    /**
     * Loads three drawables in a fixed order, each through a one-element candidate array, and
     * passes them to Native.loadHPotterTexures. The single resId array is reused between the three
     * calls.
     */
    public static void loadHPotterTextures(Context context) {
        Texture tx[] = new Texture[3];

        Integer[] resId = new Integer[1];
        resId[0] = R.drawable.hpotter_convolution;
        tx[0] = SDKUtil.getTexture(context, resId);
        resId[0] = R.drawable.hpotter_pathtile;
        tx[1] = SDKUtil.getTexture(context, resId);
        resId[0] = R.drawable.hpotter_flare;
        tx[2] = SDKUtil.getTexture(context, resId);

        Native.loadHPotterTexures(tx);
    }

    /**
     * Returns a list with one background on layer 0 with water enabled. A stored texture is
     * preferred; otherwise a drawable looked up by name is used.
     */
    private static ArrayList<Texture> loadBackgrounds(Context context, int wantedDim) {
        ArrayList<Texture> tBg = new ArrayList<Texture>();

        // A stored background texture is used if present. Otherwise the built-in drawable is
        // looked up by name; a stored int is the index of that one built-in background.
        Pair<Texture, Object> background = Utils.loadBackground(context);
        Texture tx = (background == null) ? null : background.first;
        if (tx == null) {
            int backgroundResId = -1;
            if (background != null) {
                Object data = background.second;
                if (data instanceof Integer) {
                    backgroundResId = (Integer)data;
                }
            }

            ArrayList<ImageCandidate> bg = new ArrayList<>();
            int res;

            String backgroundFilename = null;

            // The compared literals are equal, so only the first branch runs and bg_1_bg_1024 is
            // the name looked up.
            if ("tme_livewallpapers".equals("tme_livewallpapers")) {
                backgroundFilename = "bg_1_bg_1024";
            }
            else if ("tme_livewallpapers".equals("tme_launchers")) {
                backgroundFilename = "default_wallpaper";
            }
            else if ("tme_livewallpapers".equals("tme_redrawlocker")) {
                backgroundFilename = "bg";
            }
            else {
                backgroundFilename = "background";
            }

            res = context.getResources().getIdentifier(backgroundFilename, "drawable", context.getPackageName());
            // getIdentifier returns 0 when no drawable has that name, and the candidate list then
            // stays empty.
            if (res != 0) {
                bg.add(new ImageCandidate(res));
            }

            tx = SDKUtil.getTexture(context, SDKUtil.getCandidates(context, wantedDim, bg.toArray(new ImageCandidate[bg.size()])));
        }
        else {
            // Stored textures are flipped before use; textures built from drawables are not.
            SDKUtil.flipTexture(tx);
        }

        tx.layer = 0;
        tx.with_water = 1;
        tBg.add(tx);

        // Orders backgrounds by ascending layer; the list holds a single entry at this point.
        Collections.sort(tBg, new Comparator<Texture>() {
            public int compare(Texture lhs, Texture rhs) {
                return lhs.layer - rhs.layer;
            }
        });

        return tBg;
    }

    @NonNull
    public static ArrayList<Texture> loadParticles(Context context, int wantedDim) {
        ArrayList<Texture> tSp = new ArrayList<>();
        Texture tAux = null;
        {
            ArrayList<ImageCandidate> sps = new ArrayList<>();
            sps.add(new ImageCandidate(R.drawable.res_star_1_file_32));
            sps.add(new ImageCandidate(R.drawable.res_star_1_file_16));
            sps.add(new ImageCandidate(R.drawable.res_star_1_file_8));
            tAux = SDKUtil.getTexture(context, SDKUtil.getCandidates(context, wantedDim, sps.toArray(new ImageCandidate[sps.size()])));
            ArrayList<String> psNamesArray = new ArrayList<>();
            psNamesArray.add("StarsParticleSystem");
            tAux.psNames = psNamesArray.toArray(new String[psNamesArray.size()]);
            tSp.add(tAux);
        }

        {
            ArrayList<ImageCandidate> sps1 = new ArrayList<>();
            sps1.add(new ImageCandidate(R.drawable.auto_res_star_1_file_32));
            sps1.add(new ImageCandidate(R.drawable.auto_res_star_1_file_16));
            sps1.add(new ImageCandidate(R.drawable.auto_res_star_1_file_8));
            tAux = SDKUtil.getTexture(context, SDKUtil.getCandidates(context, wantedDim, sps1.toArray(new ImageCandidate[sps1.size()])));
            ArrayList<String> psNamesArray = new ArrayList<>();
            psNamesArray.add("AutoStarsParticleSystem");
            tAux.psNames = psNamesArray.toArray(new String[psNamesArray.size()]);
            tSp.add(tAux);
        }

        if (tSp.size() == 0) {
            // fall back to flavor-specific drawables as particles
            ArrayList<String> floatingImages = new ArrayList<>();
            if ("tme_livewallpapers".equals("tme_launchers")) {
                floatingImages.add("d_browser");
                floatingImages.add("d_contacts");
                floatingImages.add("d_phone");
                floatingImages.add("d_messaging");
            }
            if ("tme_livewallpapers".equals("tme_keyboards")) {
                floatingImages.add("btn_keyboard_key_normal");
                floatingImages.add("btn_keyboard_key_func_normal");
            }

            if ("tme_livewallpapers".equals("tme_redrawlocker")) {
                floatingImages.add("unlocker_button");
                floatingImages.add("unlocker_button_sel");
            }

            boolean starsAdded = false;
            // Each found fallback image joins the auto system, and a name with no drawable is
            // skipped.
            for (String imageName : floatingImages) {
                int res = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
                if (res != 0) {
                    ArrayList<ImageCandidate> sps2 = new ArrayList<>();
                    sps2.add(new ImageCandidate(res));
                    tAux = SDKUtil.getTexture(context, SDKUtil.getCandidates(context, wantedDim, sps2.toArray(new ImageCandidate[sps2.size()])));
                    ArrayList<String> psNamesArray = new ArrayList<>();
                    psNamesArray.add("AutoStarsParticleSystem");

                    // only the first image is also used by the manual system
                    if (!starsAdded) {
                        psNamesArray.add("StarsParticleSystem");
                        starsAdded = true;
                    }
                    tAux.psNames = psNamesArray.toArray(new String[psNamesArray.size()]);
                    tSp.add(tAux);
                }
            }
        }
        return tSp;
    }

    /**
     * Describes the manual (type 1) and auto (type 0) systems with fixed parameters, both on layer
     * 1, and returns them sorted by layer. Collections.sort is stable, so with equal layers the
     * manual system stays first.
     */
    private static ArrayList<ParticleSystem> loadParticleSystems(Context context) {
        ArrayList<ParticleSystem> tPs = new ArrayList<>();
        {
            ParticleSystem ps = new ParticleSystem();
            ps.name = "StarsParticleSystem";
            // Type 1 puts this system in the manual list built by initialize.
            ps.type = 1;
            ps.response = 1.0f;
            ps.capacity = 2000;
            ps.movement_type = 1;
            ps.layer = 1;
            ps.nr = new int[] { 200 };
            ps.size = new float[][] { { 0.08f, 0.09f, 0.1f } };
            ps.speed = new int[][] { { 1000, 500 } };
            ArrayList<Integer> effectsArray = new ArrayList<Integer>();
            effectsArray.add(7);
            effectsArray.add(4);
            effectsArray.add(8);
            // The effect codes reach native as an int array in the order they were added.
            ps.effects = listToIntArray(effectsArray);
            ps.initial_population = 0;
            ps.inc_population = 10;
            ps.source_pos = 0;
            ps.direction = 0;
            ps.touch_impulse = 0;
            tPs.add(ps);
        }
        {
            ParticleSystem ps = new ParticleSystem();
            ps.name = "AutoStarsParticleSystem";
            // Type 0 puts this system in the auto list built by initialize.
            ps.type = 0;
            ps.response = 600.0f;
            ps.capacity = 100;
            ps.movement_type = 0;
            ps.layer = 1;
            ps.nr = new int[] { 10 };
            ps.size = new float[][] { { 0.7f, 0.8f, 0.9f } };
            ps.speed = new int[][] { {5000, 10000 } };
            ArrayList<Integer> effectsArray = new ArrayList<Integer>();
            effectsArray.add(10);
            effectsArray.add(7);
            effectsArray.add(2);
            effectsArray.add(3);
            ps.effects = listToIntArray(effectsArray);

            ps.initial_population = 1;
            ps.inc_population = 10;
            ps.source_pos = 0;
            ps.direction = 0;
            ps.touch_impulse = 1;
            tPs.add(ps);
        }
        if (tPs.size() == 0) {
            ParticleSystem ps = new ParticleSystem();
            ps.name = "AutoStarsParticleSystem";
            ps.type = 0;
            ps.response = 600.0F;
            ps.capacity = 100;
            ps.movement_type = 0;
            ps.layer = 1;
            ps.nr = new int[] { 10 };
            ps.size = new float[][] { { 0.4f, 0.3f, 0.3f } };
            ps.speed = new int[][] { { 5000, 10000 } };
            ArrayList<Integer> effectsArray = new ArrayList<Integer>();
            effectsArray.add(7);
            effectsArray.add(10);
            effectsArray.add(2);
            effectsArray.add(3);
            ps.effects = listToIntArray(effectsArray);
            ps.initial_population = 0;
            ps.inc_population = 10;
            ps.source_pos = 0;
            ps.direction = 0;
            ps.touch_impulse = 1;
            tPs.add(ps);
        }

        Collections.sort(tPs, new Comparator<ParticleSystem>() {
                public int compare(ParticleSystem lhs, ParticleSystem rhs) {
                    return lhs.layer - rhs.layer;
                }
            });

        return tPs;
    }

    /**
     * Returns the systems whose type equals the argument, in input order; an empty list when none
     * match.
     */
    private static ArrayList<ParticleSystem> filterParticleSystems(ArrayList<ParticleSystem> tPs, int particleSystemType) {
        ArrayList<ParticleSystem> ret = new ArrayList<>();
        for (ParticleSystem ps : tPs) {
            if (ps.type == particleSystemType) {
                ret.add(ps);
            }
        }
        return ret;
    }

    /**
     * Parses each entry of R.array.list_water_nr_values with Integer.valueOf into nrDrops. A
     * non-numeric entry throws NumberFormatException, which initialize does not catch.
     */
    private static Water loadWater(Context ctx) {
        Water w = new Water();

        ArrayList<Integer> nrDropsArray = new ArrayList<>();
        String[] waterNrValues = ctx.getResources().getStringArray(R.array.list_water_nr_values);
        for (String waterNrValue : waterNrValues) {
            nrDropsArray.add(Integer.valueOf(waterNrValue));
        }

        w.nrDrops = listToIntArray(nrDropsArray);

        return w;
    }

    /**
     * Supplies three hue entries, -30, 0 and 30, each with its other two components at 1.0, and an
     * empty speeds array.
     */
    public static HueChangerData loadHueChangerData(Context ctx) {
        HueChangerData hcd = new HueChangerData();

        ArrayList<Tuple> colors = new ArrayList<>();
        colors.add(new Tuple(-30.0f, 1.0f, 1.0f));
        colors.add(new Tuple(0.0f, 1.0f, 1.0f));
        colors.add(new Tuple(30.0f, 1.0f, 1.0f));
        if (colors.size() == 0) {
            colors.add(new Tuple(0.0f, 1.0f, 1.0f));
            colors.add(new Tuple(0.0f, 1.0f, 1.0f));
            colors.add(new Tuple(0.0f, 1.0f, 1.0f));
        }
        hcd.color_values = colors.toArray(new Tuple[colors.size()]);

        ArrayList<Float> speeds = new ArrayList<>();
        hcd.speeds = listToFloatArray(speeds);

        return hcd;
    }

    /**
     * Unboxes each element into a primitive array of the same length; a null element throws
     * NullPointerException.
     */
    public static int[] listToIntArray(ArrayList<Integer> list) {
        int[] ret = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ret[i] = list.get(i);
        }
        return ret;
    }

    /**
     * Same as listToIntArray for floats; an empty list gives an empty array.
     */
    public static float[] listToFloatArray(ArrayList<Float> list) {
        float[] ret = new float[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ret[i] = list.get(i);
        }
        return ret;
    }

}
