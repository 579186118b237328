/*
 * Static audio front end over the MIDP media API. It holds one music player and one sound-effect
 * player, both built by createPlayer from jar resources. createPlayer first closes whatever music
 * player is current, even when it is loading the sound effect. playMusic chooses a file by index
 * from musicFiles and attaches the shared listener. Every start goes through startPlayer, which
 * does nothing until enableMusic has been called. pauseMusic records the media time and
 * resumeMusic seeks back to it before restarting. Whether resumed music loops depends on
 * GameCore.gameState.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * 音效与音乐管理器
 */
public final class MusicManager {
    private static Player soundEffect;
    private static Player music;
    /**
     * Indexed by playMusic; an index outside 0–6 throws ArrayIndexOutOfBoundsException.
     */
    private static String[] musicFiles = new String[] {
        "bg.mid",
        "1.mid",
        "2.mid",
        "3.mid",
        "4.mid",
        "5.mid",
        "6.mid"
    };
    private static PlayerListener listener;
    private static long savedPosition;
    /**
     * Starts false, so no sound plays before enableMusic.
     */
    private static boolean enabled;

    static {
        // One listener instance is shared by every music player created.
        if (MusicManager.listener == null) {
            MusicManager.listener = new MediaStateListener();
        }
    }

    public static void loadSound() {
        MusicManager.soundEffect = createPlayer("jian.wav");
    }

    public static void playMusic(final int index, final boolean loop) {
        // createPlayer has already closed and cleared the previous music. On failure music is
        // null, and startPlayer then skips it.
        if ((MusicManager.music = createPlayer(MusicManager.musicFiles[index])) != null) {
            MusicManager.music.addPlayerListener(MusicManager.listener);
        }
        // Looping is passed as -1, which startPlayer turns into a count of 100.
        if (loop) {
            startPlayer(MusicManager.music, -1);
            return;
        }
        startPlayer(MusicManager.music, 1);
    }

    public static void stopMusic() {
        if (MusicManager.music != null) {
            try {
                MusicManager.music.stop();
                MusicManager.music.close();
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
        // Cleared even when stop or close threw, so later calls see no music.
        MusicManager.music = null;
    }

    public static void pauseMusic() {
        if (MusicManager.music == null) {
            return;
        }
        // getMediaTime is in microseconds; resumeMusic seeks back to this value.
        MusicManager.savedPosition = MusicManager.music.getMediaTime();
        if (MusicManager.music == null) {
            return;
        }
        try {
            MusicManager.music.stop();
        }
        catch (MediaException ex) {
            ex.printStackTrace();
        }
    }

    public static void resumeMusic() {
        if (MusicManager.music == null) {
            return;
        }
        try {
            // A failed seek is printed, and playback still restarts from the player's current
            // position.
            MusicManager.music.setMediaTime(MusicManager.savedPosition);
        }
        catch (Exception e) {
            System.out.println(e.toString());
        }
        // States 2 and 9 resume looping; any other state plays once.
        if (GameCore.gameState == 2 || GameCore.gameState == 9) {
            startPlayer(MusicManager.music, -1);
            return;
        }
        startPlayer(MusicManager.music, 1);
    }

    public static void playSoundEffect() {
        startPlayer(MusicManager.soundEffect, 1);
    }

    public static void enableMusic() {
        MusicManager.enabled = true;
    }

    public static void disableMusic() {
        MusicManager.enabled = false;
    }

    public static boolean isMusicEnabled() {
        return MusicManager.enabled;
    }

    private static void startPlayer(final Player player, final int loopCount) {
        if (!MusicManager.enabled || player == null) {
            return;
        }
        try {
            // The loop count can only be set on a player that is not playing.
            player.stop();
            // -1 becomes a loop count of 100, so "looping" music ends after 100 plays.
            if (loopCount == -1) {
                player.setLoopCount(100);
                player.start();
                return;
            }
            player.setLoopCount(loopCount);
            player.start();
        }
        catch (MediaException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when creation fails. If realize or prefetch throws, the already created player
     * is still returned.
     */
    private static final Player createPlayer(final String fileName) {
        Player player = null;
        // the leading "/" resolves from the jar root
        final InputStream resourceAsStream = MusicManager.class.getResourceAsStream("/" + fileName);
        try {
            // Any current music is closed here, so loadSound also stops and drops playing music.
            if (MusicManager.music != null) {
                MusicManager.music.close();
                MusicManager.music = null;
            }
            // The content type follows the file suffix, e.g. "bg.mid" gives audio/midi.
            String type = "";
            if (fileName.endsWith("amr")) {
                type = "audio/amr";
            }
            else if (fileName.endsWith("mid")) {
                type = "audio/midi";
            }
            else if (fileName.endsWith("wav")) {
                type = "audio/x-wav";
            }
            else if (fileName.endsWith("aac")) {
                type = "audio/3gp";
            }
            else if (fileName.endsWith("mp3")) {
                type = "audio/mpeg";
            }
            (player = Manager.createPlayer(resourceAsStream, type)).realize();
            player.prefetch();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return player;
    }
}
