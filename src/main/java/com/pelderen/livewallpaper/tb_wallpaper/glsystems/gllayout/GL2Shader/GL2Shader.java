/*
 * Loads GLSL vertex and fragment sources from the app assets and builds a GL program with float
 * uniforms from them. linkAndFinalize reads both sources and links each uniform to a variable
 * pool. It must run before glUpdateResources, which compiles and links the shaders and then has
 * each uniform look up its location in the program. glBind makes the program current and uploads
 * each uniform's value. Failures at loading, compiling or linking are only logged, so a program id
 * is still stored and later calls go on using it.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Shader;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class GL2Shader {



    // MEMBERS
    @SerializedName("fragmentShader")
    protected String mFragmentShaderName;
    @SerializedName("vertexShader")
    protected String mVertexShaderName;
    @SerializedName("uniforms")
    protected List<GL2ShaderUniformFloat> mUniforms;

    /**
     * The sources are kept after loading so a forced glUpdateResources can rebuild the program
     * without reading the assets again.
     */
    protected transient String mFragmentShaderSrc;
    protected transient String mVertexShaderSrc;
    protected transient int mFragmentShader;
    protected transient int mVertexShader;
    /**
     * 0 means no program has been built yet; glUpdateResources tests for it to decide whether to
     * build.
     */
    protected transient int mProgram;



    // CONSTRUCTOR
    public GL2Shader() { }



    // PUBLIC METHODS
    public void linkAndFinalize(Context aContext, GL2VarPool aLocalPool, GL2VarPool aGlobalPool) {

        // RETRIEVE MAIN SHADER SOURCE
        mVertexShaderSrc = getFile(aContext, mVertexShaderName);
        // A missing asset is only logged; the fragment source and the uniforms are still
        // processed.
        if (null == mVertexShaderSrc) {
            Log.d("errand", "Unable to load shader " + mVertexShaderName);
        }

        mFragmentShaderSrc = getFile(aContext, mFragmentShaderName);
        if (null == mFragmentShaderSrc) {
            Log.d("errand", "Unable to load shader " + mFragmentShaderName);
        }

        if (null != mUniforms) {
            for (GL2ShaderUniformFloat aUniform : mUniforms)
                aUniform.linkAndFinalize(aLocalPool, aGlobalPool);
        }
    }

    public void glUpdateResources(boolean aForceUpdate) {

        // The program is built when forced or when none exists yet; otherwise the existing one is
        // kept. An existing program is destroyed first, so its shader and program objects are not
        // left behind when they are replaced.
        if (aForceUpdate || 0 == mProgram) {

            if (0 != mProgram)
                glDestroyResources();

            mVertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
            GLES20.glShaderSource(mVertexShader, mVertexShaderSrc);
            GLES20.glCompileShader(mVertexShader);

            // SHADER ERROR
            final int[] compile_status = new int[1];
            // compile_status is reused for the vertex result, the fragment result and the link
            // result; each query overwrites it before it is checked.
            GLES20.glGetShaderiv(mVertexShader, GLES20.GL_COMPILE_STATUS, compile_status, 0);
            if (0 == compile_status[0]) {
                Log.d("errand", "shader error: " + GLES20.glGetShaderInfoLog(mVertexShader));
            }

            mFragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
            GLES20.glShaderSource(mFragmentShader, mFragmentShaderSrc);
            GLES20.glCompileShader(mFragmentShader);

            // SHADER ERROR
            GLES20.glGetShaderiv(mFragmentShader, GLES20.GL_COMPILE_STATUS, compile_status, 0);
            if (0 == compile_status[0]) {
                Log.d("errand", "shader error: " + GLES20.glGetShaderInfoLog(mFragmentShader));
            }

            // Both shaders are attached and linked even if one of them failed to compile; the link
            // status is checked afterwards.
            mProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(mProgram, mVertexShader);
            GLES20.glAttachShader(mProgram, mFragmentShader);
            GLES20.glLinkProgram(mProgram);

            // LINK ERROR
            GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, compile_status, 0);
            if (0 == compile_status[0]) {
                Log.d("errand", "linking error: " + GLES20.glGetProgramInfoLog(mProgram));
            }

            if (null != mUniforms) {

                // The program is made current while each uniform records its location in it.
                GLES20.glUseProgram(mProgram);

                for (GL2ShaderUniformFloat aUniform : mUniforms)
                    aUniform.glLink(mProgram);
            }
        }
    }

    public void glDestroyResources() {

        // Detaches and deletes both shaders and the program. The ids are not cleared, so mProgram
        // stays nonzero, and a later glUpdateResources call without aForceUpdate will not build
        // the program again.
        GLES20.glDetachShader(mProgram, mVertexShader);
        GLES20.glDetachShader(mProgram, mFragmentShader);
        GLES20.glDeleteShader(mVertexShader);
        GLES20.glDeleteShader(mFragmentShader);
        GLES20.glDeleteProgram(mProgram);
    }

    public int glGetProgram() {

        return mProgram;
    }

    /**
     * This needs glUpdateResources to have run, so that mProgram and the uniform locations are
     * set. A uniform whose location was not found skips its own upload.
     */
    public void glBind() {

        GLES20.glUseProgram(mProgram);

        if (null != mUniforms)
            for (GL2ShaderUniformFloat aUniform : mUniforms)
                aUniform.bind();
    }



    // PROTECTED METHODS
    protected String getFile(Context aContext, String aFileName) {

        // Any exception while opening or reading is swallowed and reported as a null result, which
        // linkAndFinalize logs as an unloadable shader.
        String packed;

        // Reads from the app assets; each line gets a trailing newline so line structure
        // survives for the GLSL compiler. The reader, and with it the stream, closes either way.
        try (final InputStream stream = aContext.getAssets().open(aFileName);
             final BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {

            String line;
            final StringBuilder builder = new StringBuilder();

            while(null != (line = reader.readLine()))
                builder.append(line).append('\n');

            packed = builder.toString();

        } catch (Exception ignored) {packed = null;}

        return packed;
    }



}
