/*
 * Base for touch-driven controllers that feed values into layout variable pools. A controller
 * first declares its variables, then links to the built layout, and afterwards receives surface
 * size changes, touch events and per-frame updates. Subclasses supply all four abstract steps,
 * while the base keeps the surface size in mWidth and mHeight for them.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Controller;

import android.view.MotionEvent;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Layout;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarFloatMetaData;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

public abstract class GL2Controller
{
    /**
     * A name/value pair read from JSON by Gson under the keys "name" and "value".
     */
    public class Conf
    {
        @SerializedName("name")
        protected String mName = null;

        @SerializedName("value")
        protected String mValue = null;

        public String getName()
        {
            return mName;
        }
        public String getValue()
        {
            return mValue;
        }
    }

    protected float mWidth = 0.0f;
    protected float mHeight = 0.0f;

    /**
     * Copies the given pairs into a fresh metadata config for a float variable.
     */
    public GL2VarFloatMetaData.Conf getVarFloatMetaDataConf(Conf[] conf)
    {
        GL2VarFloatMetaData.Conf newConf = new GL2VarFloatMetaData.Conf();
        newConf.set(conf);
        return newConf;
    }
    public void onSurfaceChange(float width, float height)
    {
        mWidth = width;
        mHeight = height;
    }
    public abstract void declareVars(GL2VarPool localVars, GL2VarPool pool, Conf[] conf);
    public abstract void linkAndFinalize(GL2Layout layout);
    public abstract void onTouch(MotionEvent motionEvent);
    public abstract void update(float deltaTime);
}
