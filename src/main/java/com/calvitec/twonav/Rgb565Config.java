/*
 * Pixel format settings with 5 red, 6 green and 5 blue bits.
 */
package com.calvitec.twonav;

final class Rgb565Config extends RgbConfigBase {

  public Rgb565Config() {
    super();

    // Specific configuration
    redSize = 5;
    greenSize = 6;
    blueSize = 5;
  }
}
