/*
 * Connects one float shader uniform to a pool variable of the same name. linkAndFinalize finds or
 * declares the variable, glLink stores the uniform's location in a built program, and bind uploads
 * the variable's current value.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Shader;

import android.opengl.GLES20;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarFloat;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

public class GL2ShaderUniformFloat {



    // MEMBERS
    @SerializedName("name")
    protected String mLinkName;
    @SerializedName("defaultValue")
    protected float mDefaultValue;
    protected transient GL2VarFloat mVar;
    protected transient int mIndex;



    // CONSTRUCTOR
    public GL2ShaderUniformFloat( ) {

        // -1 is the location GL reports for an unknown uniform, so bind skips uploads until glLink
        // finds a real location.
        mIndex = -1;
    }



    // PUBLIC METHODS
    public void linkAndFinalize(GL2VarPool aLocalPool, GL2VarPool aGlobalPool) {

        // The lookup goes to the local pool with the global pool passed along. When nothing is
        // found, the variable is declared locally with the default value, so mVar is set for bind.
        mVar = aLocalPool.get(mLinkName, aGlobalPool);
        if (null == mVar)
            mVar = aLocalPool.declare(mLinkName, mDefaultValue);
    }

    public void glLink(int aProgram) {

        mIndex = GLES20.glGetUniformLocation(aProgram, mLinkName);
        if (-1 == mIndex)
            Log.d("errand", "Unable to find shader uniform " + mLinkName);
    }

    public void bind() {

        if (-1 != mIndex)
            GLES20.glUniform1f(mIndex, mVar.get());
    }



}
