/*
 * Tests three SDKUtil helpers. getEntryFor maps a stored preference value to its display entry and
 * reports the value to keep. getCandidates orders image resources by how well their size fits a
 * requested dimension. flipTexture reverses the row order of an RGBA texture in place. The first
 * two read the app's resources through the application that Robolectric starts.
 */
package com.tme.sdk.util;

import android.content.res.Resources;

import com.pelderen.livewallpaper.tb_wallpaper.BaseApp;
import com.pelderen.livewallpaper.tb_wallpaper.R;
import com.pelderen.livewallpapers.structs.ImageCandidate;
import com.pelderen.livewallpapers.structs.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * BaseApp hands its context to SDKUtil, as the app's Application does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class SDKUtilTest {

    /**
     * Parallel arrays for the speed list: the value at an index pairs with the entry at the same
     * index.
     */
    private static final int VALUES = R.array.list_speed_values;
    private static final int ENTRIES = R.array.list_speed_entries;

    @Test
    public void getEntryFor_knownValueGivesItsEntry_unknownFallsBackToTheFirst() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String[] values = res.getStringArray(VALUES);
        String[] entries = res.getStringArray(ENTRIES);
        StringWrapper newStoredValue = new StringWrapper();

        // A known value returns the entry at the same index, 2, and writes that value back into
        // the wrapper.
        assertEquals(entries[2], SDKUtil.getEntryFor(values[2], VALUES, ENTRIES, newStoredValue));
        assertEquals(values[2], newStoredValue.getValue());

        // An unknown value falls back to index 0 for both the entry returned and the value stored.
        assertEquals(entries[0], SDKUtil.getEntryFor("no such value", VALUES, ENTRIES, newStoredValue));
        assertEquals(values[0], newStoredValue.getValue());
    }

    @Test
    public void getCandidates_coveringSizesFirstNarrowestFirst_thenTheWidestOfTheRest() {
        ImageCandidate c8 = candidate(android.R.drawable.ic_menu_add, 8);
        ImageCandidate c64 = candidate(android.R.drawable.ic_menu_delete, 64);
        ImageCandidate c16 = candidate(android.R.drawable.ic_menu_edit, 16);
        ImageCandidate c32 = candidate(android.R.drawable.ic_menu_search, 32);

        // With 20 requested, 32 and 64 cover it and come first, narrowest first. Then 16 and 8
        // follow, widest first, giving 32, 64, 16, 8.
        Integer[] order = SDKUtil.getCandidates(RuntimeEnvironment.getApplication(), 20,
                new ImageCandidate[] {c8, c64, c16, c32});

        assertArrayEquals(new Integer[] {c32.resId, c64.resId, c16.resId, c8.resId}, order);
    }

    @Test
    public void flipTexture_turnsRowsUpsideDown_andASecondFlipRestores() {
        Texture tx = new Texture();
        tx.w = 2;
        tx.h = 3;
        // A 2 by 3 texture at 4 bytes per pixel is 24 bytes. Filling them with 0 to 23 makes every
        // byte distinct, so any misplaced byte is caught.
        byte[] original = new byte[tx.w * tx.h * 4];
        for (int i = 0; i < original.length; i++) {
            original[i] = (byte) i;
        }
        tx.data = original.clone();
        // One row is 2 × 4 = 8 bytes.
        int row = tx.w * 4;

        SDKUtil.flipTexture(tx);

        for (int y = 0; y < tx.h; y++) {
            for (int i = 0; i < row; i++) {
                // Row y of the result holds source row h - 1 - y; for example, row 0 now holds
                // bytes 16 to 23.
                assertEquals(original[(tx.h - 1 - y) * row + i], tx.data[y * row + i]);
            }
        }

        SDKUtil.flipTexture(tx);

        // A second flip restores the original order, byte for byte.
        assertArrayEquals(original, tx.data);
    }

    private static ImageCandidate candidate(int resId, int dim) {
        ImageCandidate c = new ImageCandidate(resId);
        c.dim = dim;
        return c;
    }
}
