/*
 * Draws a dashboard from the "gllayouts/dashboard.json" layout: one background layer and two hand
 * layers. Gauge leaves are added to the layout's root, and each hand is scaled to the average
 * length of its gauges. The static setters store the background, the hand images and the geometry,
 * then bump a version counter that all instances share. Each instance calls updateDashboard from
 * update and from the surface callbacks. It rebuilds only when its recorded version lags or its
 * instance data was reset. When no background or hand geometry has been set, the geometry loaded
 * from the asset file is used instead.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems;

import android.content.Context;
import android.opengl.GLES20;
import android.view.MotionEvent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.tme.sdk.util.SDKUtil;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame.GL2Frame;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2FrameModifiers.GL2VarModifier;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Layout;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2LayoutFactory;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SliceLeaf;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SliceRoot;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SlicedLayer.GL2Layer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2AngleRange;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;
import com.pelderen.livewallpaper.tb_wallpaper.settings.Background;
import com.pelderen.livewallpaper.tb_wallpaper.settings.DashboardGauge;
import com.pelderen.livewallpaper.tb_wallpaper.settings.DashboardHands;
import com.pelderen.livewallpapers.structs.Texture;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Dashboard renderer, allows to blit a car dashboard with two hands and a background on
 * the entire display area.
 */
@SuppressWarnings("CanBeFinal")
public class GLDashboard extends GLSystem
{
	/**
	 * Gson target for "car_dashboard.json"; the fields are bound by the "background" and "hands"
	 * keys.
	 */
	class DefaultConfig implements Serializable
	{
		private static final long serialVersionUID = 1L;

		@SerializedName("background")
		Background mBackground;

		@SerializedName("hands")
		DashboardHands mHands;
	}

	/**
	 * Bumped by every static setter; an instance rebuilds when this differs from its own mVersion.
	 */
	protected static int mConfVersion = 0;
	/**
	 * Version this instance last built; it starts equal to mConfVersion, so the first build relies
	 * on mInstanceDataCreated being false.
	 */
	protected int mVersion = 0;
	protected static Texture mConfBackgroundTexture;
	protected static boolean mConfBackgroundFlip;
	protected static Background mConfBackground;
	protected static Texture mConfBigHandTexture;
	protected static Texture mConfSmallHandTexture;
	protected static int mConfBigHandRes;
	protected static int mConfSmallHandRes;
	protected static DashboardHands mConfHands;

	/**
	 * Layer indices are also the slots of mGLTextures, so layer N of the layout gets
	 * mGLTextures[N].
	 */
	protected static final int LAYOUT_BACKGROUND_ROOT_INDEX	= 0;
	protected static final int LAYOUT_LAYER_BACKGROUND		= 0;
	protected static final int LAYOUT_LAYER_BIG_HAND		= 1;
	protected static final int LAYOUT_LAYER_SMALL_HAND		= 2;

	/**
	 * Parsed once, by the first instance constructed, and shared by all later ones; null when the
	 * asset could not be parsed.
	 */
	protected static DefaultConfig mConfDefault;

	protected GL2Layout mLayout;
	protected boolean mInstanceDataCreated = false;
	/**
	 * GL texture names for the background, big hand and small hand, in LAYOUT_LAYER_* order.
	 */
	protected final int[] mGLTextures = new int[3];

	public GLDashboard(int engineId, GL2VarPool globalVarPool, Context context)
	{
		super(engineId, globalVarPool, context);

		if (mConfDefault == null)
			mConfDefault = getDefaultConf(context);

		mLayout = GL2LayoutFactory.build(context, "gllayouts/dashboard.json", globalVarPool);
	}

	/**
	 * Returns null when parsing fails; an open failure leaves the stream null, which then fails
	 * when its reader is made and is caught there too. The reader closes the stream.
	 */
	protected DefaultConfig getDefaultConf(Context context)
	{
		InputStream inputStream = null;
		try
		{
			inputStream = context.getAssets().open("car_dashboard.json");
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson gson = gsonBuilder.create();
		DefaultConfig sheet = null;
		try (InputStreamReader reader = new InputStreamReader(inputStream))
		{
			sheet = gson.fromJson(reader, DefaultConfig.class);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return sheet;
	}

	/**
	 * The texture is not uploaded here; if flip is set, updateDashboard flips it in place only for
	 * the duration of the upload.
	 */
	public static void setBackground(Texture texture, Background background, boolean flip)
	{
		mConfBackgroundTexture = texture;
		mConfBackgroundFlip = flip;
		mConfBackground = background;
		++mConfVersion;
	}

	/**
	 * Clears the resource ids, so updateDashboard uploads these textures instead of resources.
	 */
	public static void setHands(Texture big, Texture small, DashboardHands hands)
	{
		mConfBigHandTexture = big;
		mConfBigHandRes = 0;
		mConfSmallHandTexture = small;
		mConfSmallHandRes = 0;
		mConfHands = hands;
		++mConfVersion;
	}

	/**
	 * Clears the textures; updateDashboard uses a resource id only when the matching texture is
	 * null, so this overload must null them.
	 */
	public static void setHands(int big, int small, DashboardHands hands)
	{
		mConfBigHandTexture = null;
		mConfBigHandRes = big;
		mConfSmallHandTexture = null;
		mConfSmallHandRes = small;
		mConfHands = hands;
		++mConfVersion;
	}

	/**
	 * The leaf sits at the gauge pivot (x, y) and shows the slice named lnkSliceID. Its angle
	 * modifier, keyed by g.type, spans the range from the min point to the max point around that
	 * pivot. The last argument of the range is true unless the gauge is marked anticlockwise.
	 */
	protected void addGaugeToRoot(GL2SliceRoot root, String lnkSliceID, DashboardGauge g)
	{
		GL2Frame pose = new GL2Frame();
		pose.accX(g.x);
		pose.accY(g.y);

		GL2VarModifier angle = new GL2VarModifier();
		GL2AngleRange angleRange = new GL2AngleRange();
		angleRange.set(g.x, g.y, g.minX, g.minY, g.maxX, g.maxY, !g.anticlockwise);
		angle.setAngle(g.type, angleRange);

		GL2SliceLeaf leaf = new GL2SliceLeaf(g.type, lnkSliceID, pose, angle, null, true, null);

		mLayout.rootAddLeaf(root, leaf, mGlobalVarPool);
	}

	protected void updateDashboard(GL10 gl)
	{
		// Skips the rebuild when nothing changed since the last complete build.
		if (mConfVersion == mVersion && mInstanceDataCreated)
			return;

		// Postpone until the background and both hands are available
		if (mConfBackgroundTexture == null ||
		    (mConfSmallHandTexture == null && mConfSmallHandRes == 0) ||
		    (mConfBigHandTexture == null   && mConfBigHandRes == 0))
			return;

		// [Re]create textures
		gl.glDeleteTextures(mGLTextures.length, mGLTextures, 0);
		mGLTextures[LAYOUT_LAYER_BACKGROUND] =
		mGLTextures[LAYOUT_LAYER_BIG_HAND] =
		mGLTextures[LAYOUT_LAYER_SMALL_HAND] = 0;

		gl.glGenTextures(mGLTextures.length, mGLTextures, 0);

		// Load dashboard background texture
		if (mConfBackgroundFlip)
			SDKUtil.flipTexture(mConfBackgroundTexture);
		// The array is wrapped, not copied, so the upload reads the flipped pixels. The second
		// flip puts the shared texture back, so later rebuilds and other instances see the
		// original orientation.
		ByteBuffer imgData = ByteBuffer.wrap(mConfBackgroundTexture.data);
		fillGLTextureWithBuffer(gl, mGLTextures[LAYOUT_LAYER_BACKGROUND], imgData, mConfBackgroundTexture.w, mConfBackgroundTexture.h, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE);
		if (mConfBackgroundFlip)
			SDKUtil.flipTexture(mConfBackgroundTexture); // Restore the original orientation

		// Load hands textures
		if (mConfBigHandTexture != null)
			fillGLTextureWithTexture(gl, mGLTextures[LAYOUT_LAYER_BIG_HAND], mConfBigHandTexture, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE);
		else
			fillGLTextureWithResource(gl, mGLTextures[LAYOUT_LAYER_BIG_HAND], mConfBigHandRes, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE);

		if (mConfSmallHandTexture != null)
			fillGLTextureWithTexture(gl, mGLTextures[LAYOUT_LAYER_SMALL_HAND], mConfSmallHandTexture, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE);
		else
			fillGLTextureWithResource(gl, mGLTextures[LAYOUT_LAYER_SMALL_HAND], mConfSmallHandRes, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE);

		// Re-init layout
		GL2SliceRoot root = mLayout.getRoot(LAYOUT_BACKGROUND_ROOT_INDEX);
		// Gauge leaves are added again on every rebuild, so the old ones must go first or they
		// would pile up.
		mLayout.rootClearLeafs(root);

		GL2Layer sliceLayerSmall = mLayout.getLayer(LAYOUT_LAYER_SMALL_HAND);
		GL2Layer sliceLayerBig =   mLayout.getLayer(LAYOUT_LAYER_BIG_HAND);
		float totalBigSizeWithoutPivotDepend = 0;
		float totalSmallSizeWithoutPivotDepend = 0;
		Background back = (mConfBackground == null ? mConfDefault.mBackground : mConfBackground);
		if (back != null)
		{
			// Add gauges and compute sizes
			for (DashboardGauge g : back.dashboardSmallHandGauges)
			{
				// Each gauge's hand length is the mean of the pivot's distances to its min and max
				// points. For example, pivot (0,0), min (3,4) and max (6,8) give 5 and 10, so 7.5
				// is added.
				float distToMin = (float)Math.sqrt((g.x - g.minX) * (g.x - g.minX) + (g.y - g.minY) * (g.y - g.minY));
				float distToMax = (float)Math.sqrt((g.x - g.maxX) * (g.x - g.maxX) + (g.y - g.maxY) * (g.y - g.maxY));
				totalSmallSizeWithoutPivotDepend += (distToMin + distToMax)*0.5f;
				addGaugeToRoot(root, sliceLayerSmall.getSlice(0).getName(), g);
			}
			for (DashboardGauge g : back.dashboardBigHandGauges)
			{
				float distToMin = (float)Math.sqrt((g.x - g.minX) * (g.x - g.minX) + (g.y - g.minY) * (g.y - g.minY));
				float distToMax = (float)Math.sqrt((g.x - g.maxX) * (g.x - g.maxX) + (g.y - g.maxY) * (g.y - g.maxY));
				totalBigSizeWithoutPivotDepend += (distToMin + distToMax)*0.5f;
				addGaugeToRoot(root, sliceLayerBig.getSlice(0).getName(), g);
			}

			// Turns the summed lengths into an average per hand type.
			totalBigSizeWithoutPivotDepend /= back.dashboardBigHandGauges.size();
			totalSmallSizeWithoutPivotDepend /= back.dashboardSmallHandGauges.size();

			// Create/Update internal GL stuff
			mLayout.glDestroyResources(mEngineId, true, false);
			mLayout.glUpdateResources(mEngineId, true, false);
		}

		DashboardHands hands = (mConfHands == null ? mConfDefault.mHands : mConfHands);
		if (hands != null)
		{
			// The ratio makes the hand width equal the average gauge length; an average of 150
			// with a hand width of 300 gives 0.5. Size and pivot are then both scaled by that
			// ratio.
			float pivotBigNewSizeRatio = totalBigSizeWithoutPivotDepend / hands.big.w;
			float pivotSmallNewSizeRatio = totalSmallSizeWithoutPivotDepend / hands.small.w;

			// Hands that share the background's name keep their original size
			if ((back != null && back.name == hands.name) ||
					(back != null && back.name != null && back.name.equals(hands.name)))
			{
				pivotBigNewSizeRatio = 1;
				pivotSmallNewSizeRatio = 1;
			}

			// Layer size, slice rectangle and slice pivot are scaled together, so the hand still
			// turns around the same point of its image.
			sliceLayerSmall.set(hands.small.w * pivotSmallNewSizeRatio, hands.small.h * pivotSmallNewSizeRatio);
			sliceLayerSmall.getSlice(0).set(0.f, 0.f,
			                                hands.small.w * pivotSmallNewSizeRatio, hands.small.h * pivotSmallNewSizeRatio,
			                                hands.small.x * pivotSmallNewSizeRatio, hands.small.y * pivotSmallNewSizeRatio);

			sliceLayerBig.set(hands.big.w * pivotBigNewSizeRatio, hands.big.h * pivotBigNewSizeRatio);
			sliceLayerBig.getSlice(0).set(0.f, 0.f,
			                              hands.big.w * pivotBigNewSizeRatio, hands.big.h * pivotBigNewSizeRatio,
			                              hands.big.x * pivotBigNewSizeRatio, hands.big.y * pivotBigNewSizeRatio);
		}

		// Assign gl texture resources
		mLayout.getLayer(LAYOUT_LAYER_BACKGROUND).glSetTexture(mGLTextures[LAYOUT_LAYER_BACKGROUND]);
		mLayout.getLayer(LAYOUT_LAYER_BIG_HAND).glSetTexture(mGLTextures[LAYOUT_LAYER_BIG_HAND]);
		mLayout.getLayer(LAYOUT_LAYER_SMALL_HAND).glSetTexture(mGLTextures[LAYOUT_LAYER_SMALL_HAND]);

		// Reached only after a full rebuild; every early return above leaves mVersion behind, so
		// the next update tries again.
		mVersion = mConfVersion;
		mInstanceDataCreated = true;
	}

	@Override
	public void onSurfaceCreated(GL10 gl)
	{
		super.onSurfaceCreated(gl);
		// A new surface means the old texture names are no longer valid. Zeroing them makes the
		// delete in updateDashboard skip them, and the flag forces a full rebuild.
		mInstanceDataCreated = false;
		mGLTextures[LAYOUT_LAYER_BACKGROUND] =
		mGLTextures[LAYOUT_LAYER_BIG_HAND] =
		mGLTextures[LAYOUT_LAYER_SMALL_HAND] = 0;
		updateDashboard(gl);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		super.onSurfaceChanged(gl, width, height);
		// Rebuild first so the layout gets the new size with its leaves and resources already in
		// place.
		mInstanceDataCreated = false;
		updateDashboard(gl);
		mLayout.onSurfaceChange(mEngineId, width, height, false, true);
	}

	@Override
	public void onTouch(MotionEvent event)
	{
		super.onTouch(event);
		mLayout.onTouch(event);
	}

	@Override
	public void update(GL10 gl, float deltaSec)
	{
		super.update(gl, deltaSec);
		updateDashboard(gl);
		mLayout.update(deltaSec, true);
	}

	@Override
	public void onAfterBkgDraw(GL10 gl)
	{
		super.onAfterBkgDraw(gl);
		// Drawn in the after-background pass, so the dashboard lies on top of the engine's
		// background.
		mLayout.draw();
	}
}
