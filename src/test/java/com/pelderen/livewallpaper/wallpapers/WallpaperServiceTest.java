package com.pelderen.livewallpaper.wallpapers;

import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest {

    @Test
    public void engineRegistersShowsThePromptUntilCustomisedAndFreesItsRenderer() {
        WallpaperService service = Robolectric.buildService(WallpaperService.class).create().get();
        WallpaperService.WallpaperEngine engine = (WallpaperService.WallpaperEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        assertEquals(engine.mRenderer.getEngineId(), Utils.getEngineIdByReferrer(engine));
        assertTrue(engine.mFirstTimeCustomizeShown);

        Utils.getSharedPrefs(service).edit()
                .putLong(service.getString(R.string.key_color_set_time), System.currentTimeMillis()).commit();
        engine.updateFirstTimeCustomize();
        assertFalse(engine.mFirstTimeCustomizeShown);

        engine.onVisibilityChanged(true);
        engine.onDestroy();
        assertEquals(-1, Utils.getEngineIdByReferrer(engine));
    }
}
