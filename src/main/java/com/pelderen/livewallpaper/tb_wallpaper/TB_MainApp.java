/*
 * The application's startup hook. It configures TmeLib with the app's ids, store, platform, extra
 * settings-request parameters and ad test devices. It then registers LWPNativeInitializer with
 * ConfigUtils and calls ConfigUtils.initializeOnce. The initializer is registered first, so it is
 * already in place when initializeOnce runs.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.content.Context;

import com.dramerio.tmelib.TmeLib;
import com.pelderen.livewallpaper.ConfigUtils;
import com.pelderen.livewallpaper.LWPUtils;
import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.settings.Background;
import com.pelderen.livewallpaper.tb_wallpaper.settings.CustomSettings;
import com.pelderen.livewallpapers.structs.HueChangerData;
import com.pelderen.livewallpapers.structs.ParticleSystem;
import com.pelderen.livewallpapers.structs.Texture;

/**
 * Main Application of the app
 */
public class TB_MainApp extends BaseApp {

    @Override
    public void onCreate() {
        super.onCreate();


        // Runs after super.onCreate so the base application is set up first. The extra request
        // parameters are sent as strings, with Integer.toString giving "0" or "1".
        TmeLib.initialize(this,  new TmeLib.ConfigBuilder()
                .setCustomSettingsClass(CustomSettings.class)   //Used to setup a class extending the LibSettings .json class
                .setExportId(14466)
                .setThemeId(5173)
                .setStore("googleplay")                   //Name of the store
                .setPlatform("timmy")             //Name of the platform

                //Extra request parameters sent when retrieving the settings
                .putAdditionalSettingsRequestParameter("clock", Integer.toString(0))
                .putAdditionalSettingsRequestParameter("uni", Integer.toString(1))
                .putAdditionalSettingsRequestParameter("fish", Integer.toString(0))
                .putAdditionalSettingsRequestParameter("dashboard", Integer.toString(0))
                .putAdditionalSettingsRequestParameter("tpl", "lwpst")

                .setProjectIdentifier("supertemplate")
                .setHyperpushUseDebugConfig(false)
                .setDebugAlwaysLoadAds(false)
                .setBuildVersion(78)
                .addAdMobTestDevice("998E203F725D04B2F3E08DB8313E5974")

                .addFacebookTestDevice("7293c44f8e45568d0848edb719bc224e")
                .build()
        );


        ConfigUtils.setNativeInitializer(new LWPNativeInitializer());
        ConfigUtils.initializeOnce(this);
    }



    /**
     * nativeInitialize only passes its arguments to the base class. addHue chooses where the hue
     * data comes from.
     */
    public class LWPNativeInitializer extends ConfigUtils.NativeInitializer {

        @Override
        public void nativeInitialize(Context context, String dataPath, Texture[] texBackground, Texture[] texShape, ParticleSystem[] autoPs, ParticleSystem[] manualPs) {
            super.nativeInitialize(context,dataPath, texBackground, texShape, autoPs, manualPs);
        }

        @Override
        public void addHue(Context context) {
            // Hue data comes from the current Background when there is one. Otherwise it is loaded
            // with ConfigUtils and handed straight to Native.
            Background bkg = Utils.getCurrentBackgroundObject();

            if(bkg!=null) {
                LWPUtils.sendHueDataToNative(bkg);
            } else {
                HueChangerData hc = ConfigUtils.loadHueChangerData(context);
                Native.addHueChangerData(hc);
            }
        }
    }
}
