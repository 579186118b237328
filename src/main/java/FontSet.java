/*
 * Shared fonts plus text metrics computed once from the small font: line height is its height
 * minus one, and textY is the baseline minus half that line height, so height 13 and baseline 10
 * give 12 and 4.
 */
import javax.microedition.lcdui.Font;

public final class FontSet {

  public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); //小字体

  public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM); //中字体

  public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE); //大字体

  public static final int lineHeight;

  public static final int wideCharWidth;

  private static final int baseline;

  public static final int textY;

  static {
    lineHeight = smallFont.getHeight() - 1;
    wideCharWidth = smallFont.stringWidth("\u5BBD");
    baseline = smallFont.getBaselinePosition();
    textY = baseline - (lineHeight >> 1);
  }
}
