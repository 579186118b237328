/*
 * Runs the game: a thread started from run loads data with a progress display, then loops tick,
 * repaint and serviceRepaints about every 70 ms until running is cleared. tick, paint and the key
 * callbacks synchronize on the one instance, so input, updates and drawing take turns. Key presses
 * set bits in KeyInput.defaultKeys at once, while releases wait in releasedKeys until the end of
 * the next tick. setGameState turns states into menu pushes, songs and level results, and
 * loadScene builds a scene's map and actors. stepEvent runs actor scripts, saveRecord writes
 * globals and actors, and loadRecord then applyRecord read them back in two steps.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏画布与主循环：按键、游戏状态、场景、事件脚本与存档
 */
public final class GameCore extends Canvas implements Runnable {
    /**
     * Set by GameMIDlet.startApp; its monitor is shared by tick, paint and the key callbacks.
     */
    public static GameCore instance;
    /**
     * Cleared by destroyApp or DialogScreen.show. The loop then finishes its current frame, stops
     * the music and destroys the MIDlet.
     */
    public static boolean running = true;
    public static boolean exitRequested;
    public static int loadProgress; // 启动进度 0..100
    public static byte gameState;
    public static long elapsedTime;
    public static long pausedTime;
    /**
     * Slots read here: 11 is the highest level opened, 12 the difficulty 1 to 3, 13 the level
     * track, 14 the level result (0 none, 1 passed), 20 the chosen level and 22 the free-play
     * track. loadRecord swaps in an array of whatever length the save held.
     */
    private static int[] vars = new int[32]; // 游戏变量

    // 计分
    public static RoleStats[] scoreBoards = new RoleStats[]{new RoleStats()};
    public static int currentBoard;
    public static int currentPlayer;
    /**
     * Built in run with 17 state slots; paint draws it only during a song while state[3] is 1.
     */
    public static Actor hitEffect; // 击打效果

    // 场景
    public static Animation[] animations;
    public static Actor[] actors = new Actor[0]; // 下标即演员编号 state[1]
    /**
     * Copied from the scene info entry, one flag per value in its second row.
     */
    public static int[] kindFlags;
    public static TileMap tileMap;
    /**
     * Sets the size of TileMap.sprites, which is reallocated at every scene load.
     */
    public static int spriteCount;
    /**
     * -1 means no scene. Scene 0 makes state 3 open level select instead of starting a song.
     */
    private static int scene = -1;
    private static boolean hidden;
    private static int releasedKeys; // 已放开的键，下一帧看过后才清除

    // 事件脚本：{条件变量, 条件值, 命令...}，条件变量为 -1 表示已结束
    public static int pausedX; // 暂停后继续的位置
    public static int pausedY; // 暂停在的命令
    /**
     * Only one script runs at a time: runEvent and resumeEvent replace it, and endEvent marks
     * whichever one is current.
     */
    private static byte[] script;
    /**
     * Index of the next command; commands start at 2, after the condition pair.
     */
    private static int pc;
    /**
     * True once stepEvent ran off the end of the script rather than stopping at a waiting command.
     */
    private static boolean eventDone;

    // 存档中等待 applyRecord 的部分
    private static int savedScene;
    private static DataInputStream savedActors;

    // 剧情关卡 1..6（第 3 项是商店）：曲目、难度、评价
    private static final int[] levelTracks = new int[]{1, 2, 0, 3, 5, 6};
    private static final int[] levelDifficulties = new int[]{1, 1, 0, 2, 2, 3};
    private static final int[] levelRatings = new int[]{0, 1, 0, 3, 5, 7};
    /**
     * Indexed by difficulty - 1: 1 is easy, 2 common and 3 hard.
     */
    private static final String[] chartNames = new String[]{"easy", "common", "hard"};

    public GameCore() {
        setFullScreenMode(true);
    }

    /**
     * Loading runs in a fixed order. Menu maps, images and the loading state come first so
     * progress can be drawn. Then stats load at 20, sound at 40, animations and scene info at 60,
     * and the hit effect at 80. At 100 the loading state is popped and the main menu entered, and
     * only then does the frame loop start.
     */
    public void run() {
        // paint may come from the display's own thread: it and the loop's work take turns
        synchronized (this) {
            MenuScene.loadResourceMaps();
            MenuScene.loadCommonImages();
            MenuScene.pushState(2);
        }
        // Called outside the lock so paint can take it and show the new percentage.
        showProgress(20);
        RoleStats.loadData();
        showProgress(40);
        MusicManager.loadSound();
        showProgress(60);
        try {
            DataArchive archive = DataArchive.open(openStream("anim"));
            Vector list = new Vector();
            // Animations are named "0", "1" and so on, and loading stops at the first missing
            // name: names 0, 1 and 3 give two animations.
            for (DataArchive entry; (entry = archive.lookup("" + list.size())) != null; ) {
                list.addElement(new Animation((short[][][]) entry.getValue()));
            }
            animations = new Animation[list.size()];
            list.copyInto(animations);
            // info[0][0][0] is the sprite count, and info[0][1] holds the per-kind flags, which
            // are copied to ints.
            short[][][] info = (short[][][]) DataArchive.open(openStream("scene")).lookup("info").getValue();
            spriteCount = info[0][0][0];
            kindFlags = new int[info[0][1].length];
            for (int i = 0; i < kindFlags.length; i++) {
                kindFlags[i] = info[0][1][i];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        showProgress(80);
        hitEffect = new IdleActor();
        hitEffect.state = new short[17];
        hitEffect.state[6] = 1;
        showProgress(100);
        synchronized (this) {
            MenuScene.popState();
            MusicManager.enableMusic();
            setGameState((byte) 2);
        }
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // 每帧约 70 毫秒
            long wait = 70 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
        // Reached only after running is cleared; the MIDlet is destroyed here.
        MusicManager.stopMusic();
        GameMIDlet.instance.notifyDestroyed();
    }

    private void showProgress(int percent) {
        // serviceRepaints waits for the pending paint, so each percentage is shown before the next
        // slow load starts.
        loadProgress = percent;
        repaint();
        serviceRepaints();
    }

    /**
     * Order matters: keys are read, the pause check runs, actors update, the menu updates, and
     * only at the end are this frame's releases applied.
     */
    private synchronized void tick() {
        KeyInput.update();
        // 歌曲中：右软键、清除键或画布被隐藏时打开暂停菜单
        if (MenuScene.currentState == 3 && (hidden || KeyInput.isKeyAvailable(40960))) {
            KeyInput.reset();
            MusicManager.pauseMusic();
            MenuScene.pushState(4);
        }
        // A hide seen outside a song is dropped here rather than kept for later.
        hidden = false;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].update();
            }
        }
        // Only results 6 and 3 change the state stack here; other values are ignored.
        switch (MenuScene.update()) {
            case 6: // 新游戏：角色面板
                MenuScene.popAllStates();
                MenuScene.pushState(6);
                break;
            case 3: // 继续歌曲
                MenuScene.popAllStates();
                MenuScene.pushState(3);
                MusicManager.resumeMusic();
                break;
            default:
                break;
        }
        // A key pressed and released between two ticks is still seen down for one tick. keyPressed
        // sets its bit, keyReleased only records the release, and the bit is cleared here after
        // use.
        KeyInput.defaultKeys &= ~releasedKeys;
        releasedKeys = 0;
    }

    /**
     * Draws back to front: black background, map, queued actors and specials, menu, and then the
     * hit effect over everything.
     */
    protected synchronized void paint(Graphics g) {
        fillScreen(g, 0);
        if (tileMap != null) {
            // The queue is rebuilt on every paint. Only actors with bit 16 set are queued, under
            // their id and map position.
            RenderQueue.resetIndices();
            tileMap.draw(g, Camera.getX(), Camera.getY());
            for (int i = 0; i < actors.length; i++) {
                Actor actor = actors[i];
                if (actor != null && actor.hasBits(16)) {
                    RenderQueue.insertSorted(actor.state[1], (byte) 0, actor.state[8], actor.state[9], (short) 1);
                }
            }
            RenderQueue.drawAll(g);
            RenderQueue.drawSpecial(g);
        }
        MenuScene.render(g);
        // 击打效果播放一轮后停止
        if (MenuScene.currentState == 3 && hitEffect.state[3] == 1) {
            hitEffect.paint(g, hitEffect.state[8], hitEffect.state[9]);
            if (hitEffect.isIdle()) {
                hitEffect.setState((short) 0);
            }
        }
    }

    // 模拟器原始键码转为 KeyInput.toKeyMask 的键码
    static int toGameKey(int keyCode) {
        // -8 becomes -1, other negative codes are negated, and positive ones pass through: -5
        // gives 5, and '1' stays 49.
        if (keyCode == -8) {
            return -1;
        }
        return keyCode < 0 ? -keyCode : keyCode;
    }

    protected synchronized void keyPressed(int keyCode) {
        int mask = KeyInput.toKeyMask(toGameKey(keyCode));
        KeyInput.defaultKeys |= mask;
        // Clearing a pending release lets a quick release followed by a press before the next tick
        // count as held.
        releasedKeys &= ~mask;
    }

    protected synchronized void keyReleased(int keyCode) {
        releasedKeys |= KeyInput.toKeyMask(toGameKey(keyCode));
    }

    /**
     * Not synchronized; it only sets a flag that tick reads.
     */
    protected void hideNotify() {
        hidden = true;
    }

    // === 绘制工具 ===

    public static void fillScreen(Graphics g, int rgb) {
        g.setColor(rgb);
        g.fillRect(0, 0, 240, 320);
    }

    public static void drawImageRegion(Graphics g, Image image, int sx, int sy, int w, int h, int x, int y, int anchor, int transform) {
        // drawRegion takes the transform before the position, so the arguments are reordered here.
        g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
    }

    // 整个资源读入内存，skip 与 read 都是准确的
    public static DataInputStream openStream(String name) throws IOException {
        // A leading slash makes the name absolute from the resource root. A missing resource
        // raises an IOException carrying the name.
        InputStream in = GameCore.class.getResourceAsStream("/" + name);
        if (in == null) {
            throw new IOException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    // === 游戏状态 ===

    public static int getVar(int index) {
        return vars[index];
    }

    public static void setVar(int index, int value) {
        vars[index] = value;
    }

    public static void resetPlay() {
        scoreBoards[currentBoard] = new RoleStats();
    }

    public static void setGameState(byte state) {
        // The state is recorded first; states not listed below change nothing else.
        gameState = state;
        switch (state) {
            case 2: // 主菜单
                dropScene();
                MenuScene.pushState(0);
                MusicManager.playMusic(0, true);
                break;
            case 3: // 场景已载入：剧情场景打开关卡选择，其余开始歌曲
                if (scene == 0) {
                    MenuScene.pushState(13);
                } else {
                    startSong(getVar(22));
                }
                break;
            case 12: { // 关卡简介
                // A level of 0 or less counts as 1. Example: var 20 = 4 gives index 3, so track 3,
                // difficulty 2 and rating 3.
                int level = (getVar(20) > 0 ? getVar(20) : 1) - 1;
                setVar(13, levelTracks[level]);
                setVar(12, levelDifficulties[level]);
                MenuScene.ratingIndex = (short) levelRatings[level];
                MenuScene.pushState(12);
                break;
            }
            case 4: // 剧情：开始关卡歌曲，或结算上一首
                // A var 14 of 0 means no result is waiting, so the level's chart at the chosen
                // difficulty is loaded and its song started.
                if (getVar(14) == 0) {
                    StageActor.loadStage(getVar(13), chartNames[getVar(12) - 1]);
                    startSong(getVar(13));
                    break;
                }
                // 过关打开下一关；商店（第 3 项）随它后面的一关打开
                int next = getVar(20) == 2 ? 3 : getVar(20);
                // Example: finishing level 2 (var 20 = 2) with var 14 = 1 and var 11 = 2 sets var
                // 11 to 3. A failed level, or a next level above 5, leaves var 11 as it is, and it
                // never goes down here.
                if (getVar(14) == 1 && next > getVar(11) && next <= 5) {
                    setVar(11, next);
                }
                // The result is consumed, so a later entry into state 4 starts a song again.
                setVar(14, 0);
                MenuScene.pushState(13);
                break;
            case 15: // 歌曲结束：计分板
                // The final combo is folded into the max combo before the scoreboard reads it.
                scoreBoards[currentBoard].updateMaxCombo(scoreBoards[currentBoard].getCombo());
                MenuScene.pushState(9);
                break;
            case 9: // 自由游玩计分板之后
                MusicManager.playMusic(0, true);
                break;
            default:
                break;
        }
    }

    /**
     * The fresh board comes first, so the song never scores into an old one. startTime is stamped
     * just before the music starts, so the chart clock and audio begin together.
     */
    private static void startSong(int track) {
        resetPlay();
        MenuScene.pushState(3);
        MenuScene.startTime = System.currentTimeMillis();
        MusicManager.playMusic(track, false);
    }

    // === 场景 ===

    private static void dropScene() {
        if (tileMap != null) {
            tileMap.release();
        }
        tileMap = null;
        actors = new Actor[0];
        scene = -1;
    }

    /**
     * Scene n: [0][0] {map, camera x, camera y}, then one entry per actor: [0] {class, kind},
     * [1] its state, [2..] its event scripts.
     */
    public static void loadScene(int n) {
        try {
            // The archive is read and the entry looked up before dropScene. A failed read or a
            // missing scene therefore leaves the current scene in place.
            short[][][] data = (short[][][]) DataArchive.open(openStream("scene")).lookup("s" + n).getValue();
            dropScene();
            scene = n;
            // Sprite slots are fresh on each load, so sprites from the previous map are not kept.
            TileMap.sprites = new Sprite[spriteCount];
            tileMap = TileMap.load(data[0][0][0]);
            Camera.x = data[0][0][1];
            Camera.y = data[0][0][2];
            // One slot per actor entry; each slot is filled when that actor registers under its
            // state[1].
            actors = new Actor[data.length - 1];
            for (int i = 1; i < data.length; i++) {
                Actor actor;
                // Class codes 0 to 4 pick a type; any other code makes an Npc.
                switch (data[i][0][0]) {
                    case 0: actor = new IdleActor(); break;
                    case 1: actor = new TrapObject(); break;
                    case 2: actor = new DoorActor(); break;
                    case 3: actor = new StaticActor(); break;
                    case 4: actor = new EmptyActor(0); break;
                    default: actor = new Npc(); break;
                }
                actor.kind = data[i][0][1];
                // Scripts are the entries after the first two, with each short cut to a byte, so
                // 200 would become -56.
                actor.scripts = new byte[data[i].length - 2][];
                for (int j = 0; j < actor.scripts.length; j++) {
                    actor.scripts[j] = new byte[data[i][j + 2].length];
                    for (int k = 0; k < actor.scripts[j].length; k++) {
                        actor.scripts[j][k] = (byte) data[i][j + 2][k];
                    }
                }
                // bind comes last, after kind and scripts are set.
                actor.bind(data[i][1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void register(Actor actor) {
        // state[1] must lie within actors, which loadScene sized from the scene.
        actors[actor.state[1]] = actor;
    }

    public static Actor findActor(int id) {
        return id >= 0 && id < actors.length ? actors[id] : null;
    }

    // === 事件脚本 ===

    // 暂停菜单打开时脚本不走
    public static boolean isBlocked() {
        return MenuScene.currentState == 4;
    }

    public static int findEvent(Actor actor) {
        // Returns the first script whose condition holds: with conditions {5, 1} and {5, 2} and
        // var 5 = 2, the answer is 1. Ended scripts, marked -1 there, are skipped.
        for (int i = 0; i < actor.scripts.length; i++) {
            if (actor.scripts[i][0] >= 0 && getVar(actor.scripts[i][0]) == actor.scripts[i][1]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only points at the script's first command; nothing runs until stepEvent.
     */
    public static void runEvent(Actor actor, byte[] event) {
        script = event;
        pc = 2;
    }

    /**
     * Continues from index x; y is not used.
     */
    public static void resumeEvent(Actor actor, byte[] event, int x, int y) {
        script = event;
        pc = x;
        stepEvent(actor);
    }

    /**
     * Runs commands until one waits: 1 n waits n ticks; 2 door x slides the door to x; 3 door
     * frame times plays the door's frame that many times; 4 var value sets a variable.
     */
    public static void stepEvent(Actor actor) {
        // Example: {3, 1, 4, 7, 2, 1, 10} sets var 7 to 2, then waits 10 ticks with pausedX at 7
        // and returns. The next call finds pc at the end and sets eventDone.
        eventDone = false;
        while (pc < script.length) {
            // pausedY keeps the start of the command being run, while pausedX is set past each
            // waiting command.
            pausedY = pc;
            switch (script[pc]) {
                case 1:
                    actor.delay = script[pc + 1];
                    pausedX = pc += 2;
                    return;
                case 2:
                    findActor(script[pc + 1]).attachAlt(script[pc + 2], (short) 0, (short) 0, (short) 0, true, actor);
                    pausedX = pc += 3;
                    return;
                case 3:
                    findActor(script[pc + 1]).attach(actor, script[pc + 2], script[pc + 3], false);
                    pausedX = pc += 4;
                    return;
                // Every code other than 1, 2 and 3 is taken as a variable set and does not wait.
                default:
                    setVar(script[pc + 1], script[pc + 2]);
                    pc += 3;
                    break;
            }
        }
        eventDone = true;
    }

    public static boolean isEventDone() {
        return eventDone;
    }

    // 结束的事件不再触发
    public static void endEvent(Actor actor) {
        // Overwrites the current script's condition variable with -1, which findEvent skips.
        script[0] = -1;
    }

    // === 存档 ===

    public static boolean hasRecord(String name, int id) {
        try {
            // Record ids count from 1, so a store with at least id records is taken to hold id. A
            // missing store or any error gives false.
            RecordStore store = RecordStore.openRecordStore(name, false);
            boolean found = store.getNumRecords() >= id;
            store.closeRecordStore();
            return found;
        } catch (Exception e) {
            return false;
        }
    }

    public static void saveRecord(String name, int id) {
        // Layout, read back by loadRecord and applyRecord in the same order: vars with their
        // length, money, each unlocked flag, column 4 of each song row, scene, actor count, then
        // each actor's own data.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            ImageLoader.writeInts(vars, out);
            out.writeLong(RoleStats.getMoney());
            for (int i = 0; i < MenuScene.unlockedFlags.length; i++) {
                out.writeUTF(MenuScene.unlockedFlags[i]);
            }
            for (int i = 0; i < MenuScene.songTable.length; i++) {
                out.writeUTF(MenuScene.songTable[i][4]);
            }
            out.writeShort(scene);
            out.writeShort(actors.length);
            for (int i = 0; i < actors.length; i++) {
                actors[i].save(out);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            // If the store has fewer records than id, a new record is added; otherwise record id
            // is overwritten.
            if (store.getNumRecords() < id) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(id, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 读出全局的值；场景和演员等 applyRecord
    public static void loadRecord(String name, int id) {
        if (!hasRecord(name, id)) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
            // The record is already copied into the stream, so the store can close before parsing.
            store.closeRecordStore();
            vars = ImageLoader.readInts(in);
            RoleStats.setMoney(in.readLong());
            for (int i = 0; i < MenuScene.unlockedFlags.length; i++) {
                MenuScene.unlockedFlags[i] = in.readUTF();
            }
            for (int i = 0; i < MenuScene.songTable.length; i++) {
                MenuScene.songTable[i][4] = in.readUTF();
            }
            savedScene = in.readShort();
            // The actor count and actor data are left in the stream for applyRecord.
            savedActors = in;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call only after loadRecord. The saved scene is rebuilt fresh and each actor, by index, reads
     * its saved data. The count in the save must not exceed the number of actors the scene makes.
     */
    public static void applyRecord() {
        loadScene(savedScene);
        try {
            int count = savedActors.readShort();
            for (int i = 0; i < count; i++) {
                actors[i].load(savedActors);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
