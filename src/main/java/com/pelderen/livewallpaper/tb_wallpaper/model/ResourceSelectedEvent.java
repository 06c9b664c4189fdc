package com.pelderen.livewallpaper.tb_wallpaper.model;

/**
 * Asks for the theme resources of one kind (a Theme key) to be loaded, or the default ones.
 */
public class ResourceSelectedEvent {

  /**
   * Both fields are final, so an event keeps the values it was built with.
   */
  public final String resourceType;
  public final boolean loadDefault;

  public ResourceSelectedEvent(String resourceType, boolean loadDefault) {
    this.resourceType = resourceType;
    this.loadDefault = loadDefault;
  }
}
