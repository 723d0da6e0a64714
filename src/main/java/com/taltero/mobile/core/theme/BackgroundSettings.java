/*
 * Holds the keyboard background options and moves them to and from XML attributes. parse reads
 * every attribute from the parser's current start tag into a fresh object that starts from the
 * constructor defaults. write emits the same attribute names in the same text forms, so a written
 * tag reads back to equal values. Missing or malformed values never abort parsing; they keep the
 * defaults.
 */
package com.taltero.mobile.core.theme;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import com.taltero.mobile.core.common.LogHelper;

public class BackgroundSettings {
  public int transparency;
  public int repositioning;
  public boolean cropEnabled;
  public int cropHeight;
  public int cropWidth;
  public boolean cropLandEnabled;
  public int cropHeightLand;
  public int cropWidthLand;
  public boolean edgeVisible;

  /**
   * These are the values parse keeps for any attribute that is absent or unreadable.
   */
  public BackgroundSettings() {
    this.transparency = 255;
    this.repositioning = 1;
    this.cropEnabled = false;
    this.cropHeight = 0;
    this.cropWidth = 0;
    this.cropLandEnabled = false;
    this.cropHeightLand = 0;
    this.cropWidthLand = 0;
    this.edgeVisible = false;
  }

  static BackgroundSettings parse(XmlPullParser xmlPullParser) {
    BackgroundSettings conf = new BackgroundSettings();

    // 一次で属性を読みきる
    String transparency = xmlPullParser
        .getAttributeValue("", "transparency");
    String repositioning = xmlPullParser.getAttributeValue("",
        "repositioning");

    // crop
    String isCrop = xmlPullParser.getAttributeValue("", "is_crop");
    String cropHeight = xmlPullParser.getAttributeValue("",
        "crop_height");
    String cropWidth = xmlPullParser.getAttributeValue("", "crop_width");
    String isCropLand = xmlPullParser.getAttributeValue("", "is_crop_land");
    String cropHeightLand = xmlPullParser.getAttributeValue("", "crop_height_land");
    String cropWidthLand = xmlPullParser.getAttributeValue("", "crop_width_land");

    // edge visible
    String isEdgeVisible = xmlPullParser
        .getAttributeValue("", "is_edge_visible");

    // 数値を読み出す
    try {
      // parseInt(null) throws NumberFormatException, a kind of IllegalArgumentException, so an
      // absent attribute is logged and keeps the default. For example, transparency="abc" leaves
      // 255.
      conf.transparency = parseIntOr(transparency, conf.transparency);
      conf.repositioning = parseIntOr(repositioning, conf.repositioning);

      // parseBoolean gives true only for "true" in any letter case; an absent attribute or any
      // other text gives false.
      conf.cropEnabled = Boolean.parseBoolean(isCrop);
      conf.cropHeight = parseIntOr(cropHeight, conf.cropHeight);
      conf.cropWidth = parseIntOr(cropWidth, conf.cropWidth);
      conf.cropLandEnabled = Boolean.parseBoolean(isCropLand);
      conf.cropHeightLand = parseIntOr(cropHeightLand, conf.cropHeightLand);
      conf.cropWidthLand = parseIntOr(cropWidthLand, conf.cropWidthLand);

      conf.edgeVisible = Boolean.parseBoolean(isEdgeVisible);
    } catch (IllegalArgumentException e) {
      LogHelper.logException(e);
    }

    return conf;
  }

  private static int parseIntOr(String value, int fallback) {
    try {
      return Integer.parseInt(value);
    } catch (IllegalArgumentException e) {
      LogHelper.logException(e);
      return fallback;
    }
  }

  /**
   * Clears only the landscape crop; the portrait crop values stay as they are.
   */
  void resetLandCrop() {
    cropLandEnabled = false;
    cropHeightLand = 0;
    cropWidthLand = 0;
  }

  /**
   * Must be called while the serializer is inside an open start tag, since XmlSerializer accepts
   * attributes only there. Numbers are written in decimal and booleans as "true" or "false", the
   * forms parse reads back.
   */
  void write(XmlSerializer seri) throws IOException {
    seri.attribute("", "transparency", Integer.toString(transparency));
    seri.attribute("", "repositioning", Integer.toString(repositioning));

    seri.attribute("", "is_crop", Boolean.toString(cropEnabled));
    seri.attribute("", "crop_height", Integer.toString(cropHeight));
    seri.attribute("", "crop_width", Integer.toString(cropWidth));

    seri.attribute("", "is_crop_land", Boolean.toString(cropLandEnabled));
    seri.attribute("", "crop_height_land", Integer.toString(cropHeightLand));
    seri.attribute("", "crop_width_land", Integer.toString(cropWidthLand));

    // edge visible
    seri.attribute("", "is_edge_visible", Boolean.toString(edgeVisible));
  }
}
