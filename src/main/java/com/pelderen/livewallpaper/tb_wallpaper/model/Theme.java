/*
 * Process-wide holder for the current theme's resources, kept in four parallel categories: icons,
 * backgrounds, keys and fonts. Each category has a list of TmeResource entries, a zip URL and a
 * custom-content flag, all plain fields that other code sets and reads without copying or locking.
 * The load methods do not fill these lists; they post a ResourceSelectedEvent on the default
 * EventBus carrying the category string and the default flag, and code receiving that event does
 * the work.
 */
package com.pelderen.livewallpaper.tb_wallpaper.model;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Singleton holding the current theme's resources
 */
public class Theme {

  /**
   * These strings are the category carried by each event posted from the load methods below.
   */
  public static final String ICONS = "icons";
  public static final String FONTS = "fonts";
  public static final String BACKGROUNDS = "backgrounds";
  public static final String KEYS = "keys";

  /**
   * Created lazily on the first getInstance call and kept for the life of the process.
   */
  private static Theme INSTANCE = null;

  private List<TmeResource> iconResources = new ArrayList<>();
  private List<TmeResource> backgroundResources = new ArrayList<>();
  private List<TmeResource> keyResources = new ArrayList<>();
  private List<TmeResource> fontResources = new ArrayList<>();

  private String iconZipUrl;
  private String backgroundZipUrl;
  private String keyZipUrl;
  private String fontZipUrl;

  private boolean hasCustomIcons;
  private boolean hasCustomBackgrounds;
  private boolean hasCustomKeys;
  private boolean hasCustomFonts;

  private Theme() {
  }

  /**
   * synchronized stops two threads from each creating an instance on first use; the getters and
   * setters have no such guard.
   */
  public static synchronized Theme getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new Theme();
    }
    return INSTANCE;
  }

  /**
   * Nothing here changes the icon list; any update comes from code that receives the posted event.
   */
  public void loadIcons(boolean loadDefault) {
    EventBus.getDefault().post(new ResourceSelectedEvent(ICONS, loadDefault));
  }

  public void loadBackgrounds(boolean loadDefault) {
    EventBus.getDefault().post(new ResourceSelectedEvent(BACKGROUNDS, loadDefault));
  }

  public void loadKeys(boolean loadDefault) {
    EventBus.getDefault().post(new ResourceSelectedEvent(KEYS, loadDefault));
  }

  public void loadFonts(boolean loadDefault) {
    EventBus.getDefault().post(new ResourceSelectedEvent(FONTS, loadDefault));
  }

  /**
   * Returns the live list, so changes made through it change the theme's own list.
   */
  public List<TmeResource> getIconResources() {
    return iconResources;
  }

  /**
   * Replaces the list by reference, dropping the initial empty list; passing null makes the getter
   * return null.
   */
  public void setIconResources(List<TmeResource> iconResources) {
    this.iconResources = iconResources;
  }

  public List<TmeResource> getBackgroundResources() {
    return backgroundResources;
  }

  public void setBackgroundResources(List<TmeResource> backgroundResources) {
    this.backgroundResources = backgroundResources;
  }

  public List<TmeResource> getKeyResources() {
    return keyResources;
  }

  public void setKeyResources(List<TmeResource> keyResources) {
    this.keyResources = keyResources;
  }

  public List<TmeResource> getFontResources() {
    return fontResources;
  }

  public void setFontResources(List<TmeResource> fontResources) {
    this.fontResources = fontResources;
  }

  /**
   * False until setHasCustomIcons is called, as the field is never initialised.
   */
  public boolean hasCustomIcons() {
    return hasCustomIcons;
  }

  public void setHasCustomIcons(boolean hasCustomIcons) {
    this.hasCustomIcons = hasCustomIcons;
  }

  public boolean hasCustomBackgrounds() {
    return hasCustomBackgrounds;
  }

  public void setHasCustomBackgrounds(boolean hasCustomBackgrounds) {
    this.hasCustomBackgrounds = hasCustomBackgrounds;
  }

  public boolean hasCustomKeys() {
    return hasCustomKeys;
  }

  public void setHasCustomKeys(boolean hasCustomKeys) {
    this.hasCustomKeys = hasCustomKeys;
  }

  public boolean hasCustomFonts() {
    return hasCustomFonts;
  }

  public void setHasCustomFonts(boolean hasCustomFonts) {
    this.hasCustomFonts = hasCustomFonts;
  }

  /**
   * Null until setIconZipUrl is called; the same holds for the other three zip URLs.
   */
  public String getIconZipUrl() {
    return iconZipUrl;
  }

  public void setIconZipUrl(String iconZipUrl) {
    this.iconZipUrl = iconZipUrl;
  }

  public String getBackgroundZipUrl() {
    return backgroundZipUrl;
  }

  public void setBackgroundZipUrl(String backgroundZipUrl) {
    this.backgroundZipUrl = backgroundZipUrl;
  }

  public String getKeyZipUrl() {
    return keyZipUrl;
  }

  public void setKeyZipUrl(String keyZipUrl) {
    this.keyZipUrl = keyZipUrl;
  }

  public String getFontZipUrl() {
    return fontZipUrl;
  }

  public void setFontZipUrl(String fontZipUrl) {
    this.fontZipUrl = fontZipUrl;
  }
}
