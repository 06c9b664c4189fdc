/*
 * Launches the app and checks the last body the test server recorded for its settings endpoint,
 * which is the JSON built from the app configuration. It also checks that the response was parsed
 * into CustomSettings.
 */
package com.dramerio.tmelib;

import static org.junit.Assert.assertEquals;

import com.pelderen.livewallpaper.tb_wallpaper.AppTest;
import com.pelderen.livewallpaper.tb_wallpaper.settings.CustomSettings;

import org.junit.Test;

import java.util.List;

public class TmeLibTest extends AppTest {
    @Test
    public void settingsRequestCarriesTheAppConfigAndIsParsedIntoItsSettingsClass() throws Exception {
        launch(launcherIntent());

        List<String> requests = sServer.records("settings");
        assertEquals("{\"export_id\":\"14466\",\"theme_id\":\"5173\",\"store\":\"googleplay\",\"platform\":\"timmy\","
                + "\"project\":\"supertemplate\",\"build_version\":\"78\",\"clock\":\"0\",\"uni\":\"1\",\"fish\":\"0\","
                + "\"dashboard\":\"0\",\"tpl\":\"lwpst\"}", requests.get(requests.size() - 1));
        CustomSettings settings = mActivity.getCustomSettings();
        // Checks the parsed fields, including the nested interstitial entry under the key open.
        assertEquals("Launcher 5173", settings.launcherName);
        assertEquals("t-me", settings.interstitials.get("open").network);
    }
}
