package com.pelderen.livewallpaper.tb_wallpaper.model;

/**
 * One theme resource entry: its id, its type ("file" for a file to copy) and its value.
 */
public class TmeResource {

  /**
   * These are set only in the constructor and nothing checks them, so any of them may be null.
   */
  private String id;
  private String type;
  private String value;

  public TmeResource(String id, String type, String value) {
    this.id = id;
    this.type = type;
    this.value = value;
  }

  public String getId() {
    return id;
  }

  public String getType() {
    return type;
  }

  public String getValue() {
    return value;
  }
}
