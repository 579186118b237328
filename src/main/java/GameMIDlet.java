/*
 * On the first start, creates the canvas and starts its game thread. It shows the canvas on every
 * start, pauses music on pause and asks the loop to end on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 程序入口：建立画布，开启游戏线程
 */
public final class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;

    protected void startApp() {
        if (GameCore.instance == null) {
            instance = this;
            GameCore.instance = new GameCore();
            new Thread(GameCore.instance).start();
        }
        Display.getDisplay(this).setCurrent(GameCore.instance);
    }

    protected void pauseApp() {
        MusicManager.pauseMusic();
    }

    protected void destroyApp(boolean unconditional) {
        GameCore.running = false;
    }
}
