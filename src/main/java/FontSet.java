import javax.microedition.lcdui.Font;

public final class FontSet {

  /**
   * MIDP constants: system face, plain, small.
   */
  public static final Font smallFont = Font.getFont(0, 0, 8); //小字体

  /**
   * System face, bold, medium.
   */
  public static final Font mediumFont = Font.getFont(0, 1, 0); //中字体

  /**
   * Proportional face, bold, large.
   */
  public static final Font largeFont = Font.getFont(64, 1, 16); //大字体

  public static final int lineHeight;

  public static final int wideCharWidth;

  private static final int baseline;

  public static final int textY;

  static {
    int screenSizes[] = {
      0, 0, 0, 240, 320
    };
    // One pixel less than the small font height.
    lineHeight = smallFont.getHeight() - 1;
    wideCharWidth = smallFont.stringWidth("\u5BBD");
    baseline = smallFont.getBaselinePosition();
    // Baseline minus half the line height. A baseline of 14 and line height of 15 gives 7.
    textY = baseline - (lineHeight >> 1);
  }
}
