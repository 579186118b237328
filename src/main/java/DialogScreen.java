/*
 * Draws the portal prompt centred on a black screen, with confirm and exit labels in the bottom
 * corners. It opens the portal address named in the application properties and ends the game loop
 * afterwards when asked.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 运营商的"更多游戏"界面。门户地址是应用属性 Portal-URL；门户本身是外部服务。
 */
public final class DialogScreen {

    public static void paint(Graphics g, int w, int h) {
        GameCore.fillScreen(g, 0);
        g.setColor(0xFFFFFF);
        g.drawString("\u8bbf\u95ee\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\uff1f", w / 2, h / 2, 33); // 访问更多精彩游戏？
        g.drawString("\u786e\u5b9a", 0, h, 36); // 确定
        g.drawString("\u9000\u51fa", w, h, 40); // 退出
    }

    // 打开门户；exit 为 true 时结束游戏
    public static void show(boolean exit) {
        try {
            GameMIDlet.instance.platformRequest(GameMIDlet.instance.getAppProperty("Portal-URL"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (exit) {
            GameCore.running = false;
        }
    }
}
