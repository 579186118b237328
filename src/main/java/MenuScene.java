/*
 * Runs every menu screen and the in-game HUD as a stack of integer state ids. pushState
 * initialises a screen, update reads keys for currentState and returns a code, and render draws
 * every state on the stack from the bottom up, so overlays paint over the layers below them.
 * loadResourceMaps must run first: it reads the sprite definitions, the frame table addressed by
 * packed ids, and the layout rectangles precomputed per frame, while images are loaded and
 * released per group on demand. All state is in static fields, and each screen's rect field is
 * filled by pushState before the matching render case reads it.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the class holds one global scene; two calls that share fields such as
 * currentRect or messageTimer see each other's writes.
 */
public final class MenuScene {

    /**
     * Indexed by image id, sized from the header of the image map. Entries stay null until
     * loadImagesFiltered decodes them, and releaseImages sets them back to null.
     */
    private static Image[] images;
    /**
     * Index 0 of each entry is an image id; a negative id marks a layout rectangle rather than a
     * drawable part. For drawable parts, indices 1..4 are the source region passed to
     * drawImageRegion and the optional index 5 is its transform. For layout rectangles,
     * loadResourceMaps reads indices 4 and 5 as width and height.
     */
    private static short[][] spriteDefs;
    /**
     * Indexed as [group][set][frame]. Each frame is a flat run of triples: sprite definition
     * index, then x and y offsets of the part's centre.
     */
    private static short[][][][] frameTable;
    /**
     * Maps the decimal string of a packed id to an int[][] of {imgId, x, y, w, h} rectangles in
     * screen coordinates. Frames with no layout-rectangle parts get no entry, so getFrameGroup
     * returns null for them.
     */
    private static Hashtable frameGroups;
    /**
     * The centre of this rect is (120, 160), and drawFullScreenFrame draws there. Because of that,
     * frames drawn this way land where their precomputed rects say.
     */
    private static int[] screenRect = new int[]{0, 0, 0, 240, 320}; // {id, x, y, w, h}
    /**
     * Holds the state that was current before the last push or pop. popState runs the cleanup for
     * this state.
     */
    private static int prevState;
    static int currentState;
    /**
     * Slot 0 is the bottom layer; slots above stackTop are stale. loadResourceMaps fills every
     * slot with -1.
     */
    private static int[] stateStack = new int[15];
    /**
     * -1 means the stack is empty; render then draws nothing.
     */
    private static int stackTop = -1;
    /**
     * Shared scratch rect used by every draw routine; each step assigns it before use, so its
     * value from a previous step means nothing.
     */
    private static int[] currentRect = new int[5]; // 当前正在绘制的 Rect
    private static int[][] currentRects; // getFrameGroup(当前帧组ID)

    // 主菜单资源ID
    private static int mainMenuRes = packId(0, 0, 0);
    // 转场帧
    private static int bgOnRes = packId(0, 4, 0);
    /**
     * Used by drawSlide when the slide does not go left; bgOnRes is used otherwise.
     */
    private static int bgOffRes = packId(0, 5, 0);

    /**
     * Only the length of this array is read, to wrap selectedIndex in update; the main menu itself
     * is drawn from frames mainMenuRes + 7 + selectedIndex.
     */
    private static String[] mainMenuItems = new String[]{
        "\u65b0\u6e38\u620f", // 位置0: "新游戏"
        "\u8bbe\u7f6e", // 位置1: "设置"
        "\u5173\u4e8e", // 位置2: "关于"
        "\u5e2e\u52a9", // 位置3: "帮助"
        "\u66f4\u591a\u6e38\u620f", // 位置4: "更多游戏"
        "\u9000\u51fa" // 位置5: "退出"
    };

    // 菜单选择状态
    public static int selectedIndex;

    // 信息面板状态
    private static boolean showHelp;
    /**
     * Set when main-menu index 3 is confirmed; update then only waits for key mask 40960 to close
     * it.
     */
    private static boolean showAbout;
    /**
     * Shared by the main menu (two-step exit with GameCore.exitRequested) and the pause menu (back
     * to the main menu); pushState(4) clears it.
     */
    private static boolean showExitConfirm;
    /**
     * While true, update for state 0 handles only this panel and returns -1, and music stays
     * paused until the panel closes.
     */
    private static boolean showSoundSettings;
    /**
     * Set when main-menu index 2 is confirmed. render draws this screen and then breaks out of the
     * main-menu case, so the sound panel is not drawn in the same pass.
     */
    private static boolean showNetConfirm;

    // 动画状态
    private static Image exitImage = null;
    /**
     * Counts 0..11 and wraps. The main menu shows frame mainMenuRes + 1 + animStep / 2, so six
     * frames each stay for two renders.
     */
    private static int animStep = 0;

    // 面板框与滚动箭头资源
    private static final int soundBoxRes = packId(0, 3, 0);
    /**
     * Drawn by drawHelpPanel in rect 3 while scrollOffset is below 0, that is, while text is
     * hidden above.
     */
    private static final int arrowUpRes = packId(0, 3, 1);
    /**
     * Drawn in rect 4 while more text is left below the visible area.
     */
    private static final int arrowDownRes = packId(0, 3, 2);

    // 滚动状态
    private static int scrollOffset;

    // 游戏内UI资源ID
    private static final int scoreRes = packId(1, 10, 0);
    /**
     * The perfect, good and miss animations all advance the shared effectFrame in drawGame and
     * play into hudRects[1].
     */
    private static final int perfectRes = packId(1, 11, 0);
    private static final int goodRes = packId(1, 12, 0);
    private static final int missRes = packId(1, 13, 0);

    // HUD布局矩阵
    public static int[][] hudRects;

    // 游戏效果数据
    private static Vector notes = new Vector(); // 音符列表
    /**
     * Indexes StageActor.timeTable, physTable and personTable at [0][0]. It stops on the last
     * index once spawning ends, and pushState(9) reads it before resetting it to 0.
     */
    private static short noteIndex;   // 下一个待生成的音符下标
    /**
     * Compared with the timetable length by pushState(3): a resume after every note was spawned
     * sets playing to false.
     */
    private static short noteCount;   // 已生成的音符数
    /**
     * Cleared by popState when state 3 is popped, and recomputed by pushState(3).
     */
    private static boolean playing;   // 是否仍在生成音符
    private static boolean wasPaused = false;

    // 连击状态
    public static boolean showCombo;
    /**
     * Cleared by pushState(3); drawGame clears it again when the perfect animation runs past its
     * last frame.
     */
    public static boolean showPerfect;
    public static boolean showGood;
    public static boolean showMiss;
    /**
     * Advances one frame per render while a combo shows and stops at the last frame of the
     * scoreRes set. The combo number appears only on that last frame.
     */
    public static int comboCount;    // 连击动画帧

    // 帧动画计数
    private static short effectFrame;
    /**
     * false means the next update is the first game frame after entering state 3; that frame uses
     * a fixed scale of 6 instead of one derived from elapsed time.
     */
    private static boolean firstFrame;

    // 游戏计时
    public static long startTime;     // 开始时间
    /**
     * Subtracted from the elapsed time when deciding note spawns. pushState(3) adds each pause
     * span, and pushState(9) and popState(9) reset it.
     */
    private static long pausedTotal;  // 累计暂停时长
    /**
     * Taken off the next frameDelta once and then cleared, so a pause does not become one huge
     * simulation step.
     */
    private static long pausedElapsed; // 本帧需扣除的暂停时长
    /**
     * Set at the end of each state-3 update; frameDelta is measured from it.
     */
    private static long lastFrameTime; // 上帧时间 (系统时间)

    public static final int pauseRes = packId(0, 8, 0);

    // 关卡选择资源ID
    private static final int rankRes = packId(1, 15, 0);
    /**
     * Rects 0..5 are the level tiles, 12..17 the labels under them, and 18 the money line;
     * drawRank reads all of them.
     */
    private static int[][] rankRects;

    // 关卡选择状态
    private static short rankIndex;
    /**
     * Advances only when the selected tile is drawn. Values 2 and 3 mod 4 pick the alternate
     * frame, so the tile blinks every two renders.
     */
    private static int blinkCounter = 0;

    // 加载界面
    private static int loadingRes = packId(1, 0, 0);
    /**
     * Rect 0 holds the progress bar and rect 1 the spinner animation.
     */
    private static int[][] loadingRects;
    private static int progress; // 加载进度(百分比)
    private static short scrollFrame; // 动画帧

    public static final int settingsLabelRes0 = packId(2, 0, 0);
    public static final int settingsLabelRes1 = packId(2, 0, 1);
    public static final int settingsLabelRes2 = packId(2, 1, 0);
    public static final int settingsLabelRes3 = packId(2, 2, 0);
    /**
     * getResultRects returns rects 1..3 of this group's frame.
     */
    public static final int settingsLabelRes4 = packId(2, 3, 0);
    public static final int settingsLabelRes5 = packId(2, 3, 1);

    // 暂停菜单资源
    private static final int pauseMenuRes = packId(0, 1, 0);
    /**
     * One rect per pause item, in item order; filled by pushState(4).
     */
    private static int[][] pauseMenuRects; // getFrameGroup(暂停菜单ID)
    /**
     * Item 1 is drawn with an on/off suffix that follows MusicManager.isMusicEnabled().
     */
    private static String[] pauseMenuItems = new String[]{
        "\u7ee7\u7eed\u6e38\u620f", // 位置0: "继续游戏"
        "\u97f3\u4e50 ", // 位置1: "音乐"
        "\u5e2e\u52a9", // 位置2: "帮助"
        "\u8fd4\u56de\u4e3b\u83dc\u5355" // 位置3: "返回主菜单"
    };

    // 暂停菜单状态
    private static short pauseMenuIndex;
    /**
     * Set by pushState(4). pushState(3) subtracts it from pauseCloseTime to get the pause length;
     * both are 0 on the first start.
     */
    public static long pauseOpenTime;
    /**
     * Set when the pause state is popped, which is before pushState(3) reads it on resume.
     */
    public static long pauseCloseTime;

    // 当前游戏模式: 0=剧情模式 1=自由游玩
    private static short modeIndex;

    // 模式选择资源ID
    private static int recordsRes = packId(1, 1, 0);
    /**
     * Frame set of the records overlay: frame 0 is the background, +1/+2 the normal items and
     * +3/+4 the highlighted ones.
     */
    private static int recordsSubRes = packId(1, 1, 8);

    // 模式选择光标：0=剧情模式 1=自由游玩
    private static short optionIndex;
    /**
     * Only its length is used, to wrap optionIndex.
     */
    private static String[] modeNames = new String[]{
        "\u5267\u60c5\u6a21\u5f0f", // 位置0: "剧情模式"
        "\u81ea\u7531\u6e38\u73a9" // 位置1: "自由游玩"
    };

    // 重开菜单项
    private static String[] restartMenuItems = new String[]{
        "\u91cd\u5f00\u6e38\u620f", // 位置0: "重开游戏"
        "\u7ee7\u7eed\u6e38\u620f" // 位置1: "继续游戏"
    };
    /**
     * Ranges 0..1 and wraps; 0 restarts plot mode and 1 continues from the saved plot record.
     */
    private static short recordsIndex = 0;
    /**
     * While true, update for state 5 handles only the records overlay, and drawModeSelect paints
     * it over the mode screen.
     */
    private static boolean showRecords = false;
    private static int[][] recordsRects;
    /**
     * Set when continue is chosen and no plot record exists; the overlay then shows only a message
     * until key mask 40960 clears it.
     */
    private static boolean noRecords = false;
    /**
     * Offset from recordsRes of the background frame. update resets it to 0 on a cursor move, and
     * drawModeSelect counts it back up to 3, one frame per render.
     */
    private static int modeIntroFrame = 3;

    // 角色面板资源
    private static final int rolePanelRes = packId(1, 4, 0);
    /**
     * Rects 0..5 are the role tiles, 6 the hint line, and 7..12 the name plates under each tile.
     */
    private static int[][] panelRects;
    /**
     * Ranges over roleNames and wraps; GameCore var 19 is set to panelIndex + 1 on confirm.
     */
    private static int panelIndex;

    // 角色名
    private static String[] roleNames = new String[]{
        "\u859b\u666f\u7433", "\u859b\u666f\u7433",
        "\u859b\u666f\u7433", "\u859b\u666f\u7433",
        "\u859b\u666f\u7433", "\u859b\u666f\u7433"
    };

    // 逐字显示与提示闪烁状态
    private static short typeCharCount;
    /**
     * typeCharCount grows by one each time this timer is a multiple of 3, so a name appears one
     * character every three renders.
     */
    private static short typeTimer;
    /**
     * Shared by drawRolePanel and the state-12 render as a tick counter for the hint blink; each
     * resets it when its cycle ends.
     */
    private static short animTicks;
    private static boolean showContinueHint;

    // 歌曲面板资源
    private static final int songPanelRes = packId(1, 5, 0);

    // 歌曲选择状态
    private static int selectedSong0;
    /**
     * The three song cards move together: 0 is the left card, 1 the centre card that the text and
     * selection use, and 2 the right card.
     */
    private static int selectedSong1;
    private static int selectedSong2;
    public static int extraValue;

    // 挑战标题
    private static String[] ratingTitles = new String[]{
        "\u5b8c\u7f8e\u6311\u6218", // 完美挑战
        "\u5077\u661f\u6362\u6708", // 偷星换月
        "\u6597\u8f6c\u661f\u79fb", // 斗转星移
        "\u58f0\u4e1c\u51fb\u897f", // 声东击西
        "\u98a0\u5012\u4e7e\u5764", // 颠倒乾坤
        "\u8fde\u7ef5\u4e0d\u7edd"  // 连绵不绝
    };

    // 歌曲数据表: [编号, 歌曲名, 节拍类型, 挑战目标, 是否解锁, 标记]
    public static String[][] songTable = new String[][]{
        {
            "1", // 当冬夜渐暖
            "\u5f53\u51ac\u591c\u6e10\u6696",
            "1~9",
            "\u8fbe\u5230\u201c\u5b8c\u7f8e\u65e0\u7f3a\u201d\u8bc4\u4ef7\u3002",
            "true",
            "mark0"
        },
        {
            "2", // 是时候
            "\u662f\u65f6\u5019",
            "1~6",
            "1\u30012\u30013\u4e0e4\u30015\u30016\u8282\u62cd\u6309\u952e\u4e92\u6362\uff0c\u5e76\u8fbe\u5230\u201c\u7089\u706b\u7eaf\u9752\u201d\u8bc4\u4ef7\u3002",
            "true",
            "mark0"
        },
        {
            "3", // 世说心语
            "\u4e16\u8bf4\u5fc3\u8bed",
            "4~9",
            "4\u30015\u30016\u4e0e7\u30018\u30019\u8282\u62cd\u6309\u952e\u4e92\u6362\uff0c\u5e76\u8fbe\u5230\u201c\u7089\u706b\u7eaf\u9752\u201d\u8bc4\u4ef7\u3002",
            "true",
            "mark0"
        },
        {
            "4", // 愚人的国度
            "\u611a\u4eba\u7684\u56fd\u5ea6",
            "1~9",
            "1\u30014\u30017\u4e0e3\u30016\u30019\u8282\u62cd\u6309\u952e\u4e92\u6362\uff0c\u5e76\u8fbe\u5230\u201c\u7089\u706b\u7eaf\u9752\u201d\u8bc4\u4ef7\u3002",
            "true",
            "mark0"
        },
        {
            "6", // 明天的记忆
            "\u660e\u5929\u7684\u8bb0\u5fc6",
            "1~9",
            "\u5168\u8282\u62cd\u8fde\u51fb\uff0c\u5e76\u8fbe\u5230\u201c\u5b8c\u7f8e\u65e0\u7f3a\u201d\u8bc4\u4ef7\u3002",
            "true",
            "mark0"
        }
    };

    // 歌曲ID映射
    private static int[] songTrackIds = new int[]{2, 3, 4, 5, 6};
    /**
     * Rects 0..2 are the cards, 3 the title, 4 the name, 5 the beat range and 6 the wrapped goal
     * text.
     */
    private static int[][] songRects;
    /**
     * Set when a locked song is chosen. render keeps it on until drawMessage has shown the message
     * for more than 15 frames.
     */
    private static boolean lockedNotice;

    // 自由游玩菜单资源
    private static final int extrasRes = packId(1, 6, 0);
    /**
     * One rect per entry of extrasItems.
     */
    private static int[][] extrasRects;
    private static short extrasIndex;
    /**
     * Only the length is used, to bound extrasIndex and the draw loop; the items are frames
     * extrasRes + i + 1 (selected) or + 3 (not selected).
     */
    private static String[] extrasItems = new String[]{
        "",
        ""
    };

    // 歌曲与难度选择
    private static final int modeSelectRes = packId(1, 7, 0);
    /**
     * Frame 5 of set 7 is the base of the mode frames; modeChoiceIndex + 1 is added to it to pick
     * a mode.
     */
    private static final int modeSelectRes2 = packId(1, 7, 5);
    /**
     * Rect 0 is the mode picture, 1 and 2 the song and difficulty bars, 3 and 4 their values, and
     * 5 and 6 their labels.
     */
    private static int[][] modeSelectRects;

    // 歌曲与难度选择状态
    private static boolean modeFreshStart;
    /**
     * true only for the single update right after a mode is confirmed; it then moves straight into
     * the song step.
     */
    private static boolean modeFreePick;
    private static boolean songPick;
    /**
     * The state-10 steps run in order: mode choice (no flag set), song pick, then difficulty pick.
     * Each confirm moves forward one step and each back moves back one.
     */
    private static boolean difficultyPick;
    /**
     * Ranges 0..3; loadScene gets 6 + modeChoiceIndex when difficulty is confirmed.
     */
    private static short modeChoiceIndex;
    private static short unusedIndex;
    /**
     * Ranges 0..4 and indexes songTrackIds, shortSongNames and the ranking table row updated by
     * pushState(9).
     */
    private static short songSelectIndex;
    private static short diffIndex; // 难度:0=简单 1=中等 2=困难
    /**
     * Indexed by diffIndex; the same index picks the stage name passed to loadStage.
     */
    private static String[] difficultyNames = new String[]{
        "\u7b80\u5355", // 简单
        "\u4e2d\u7b49", // 中等
        "\u56f0\u96be"   // 困难
    };
    /**
     * Indexed by songSelectIndex in the state-10 song bar.
     */
    private static String[] shortSongNames = new String[]{
        "\u5f53\u51ac\u591c\u6e10\u6696",
        "\u662f\u65f6\u5019",
        "\u4e16\u8bf4\u5fc3\u8bed",
        "\u611a\u4eba\u7684\u56fd\u5ea6",
        "\u660e\u5929\u7684\u8bb0\u5fc6"
    };

    // 排行榜界面资源
    private static final int resultRes = packId(1, 8, 0);
    /**
     * Rects 0..2 are the list rows, 3 the cursor, 4..7 the header labels, and 8 onward the ranking
     * cells, four per row.
     */
    private static int[][] resultRects;

    // 歌曲标题数据
    private static String[] songTitles = new String[]{
        "\u5f53\u51ac\u591c\u6e10\u6696",
        "\u662f\u65f6\u5019",
        "\u4e16\u8bf4\u5fc3\u8bed",
        "\u611a\u4eba\u7684\u56fd\u5ea6",
        "\u660e\u5929\u7684\u8bb0\u5fc6"
    };

    // 排行榜表头
    private static String[] resultLabels = new String[]{
        "\u6392\u540d", // 排名
        "\u6b4c\u624b", // 歌手
        "\u5f97\u5206", // 得分
        "\u8bc4\u4ef7"  // 评价
    };

    // 排行榜数据: [songIdx][rank][index]
    // [0]排名 [1]歌手 [2]得分 [3]评价
    private static String[][][] rankingTable = new String[][][]{
        { {"1", "\u83ab\u9f99\u4e39", "100", "A"}, {"2", "\u8521\u5a77\u7389", "50", "C"}, {"3", "\u674e \u6167", "20", "E"} },
        { {"1", "\u83ab\u9f99\u4e39", "100", "A"}, {"2", "\u8521\u5a77\u7389", "50", "C"}, {"3", "\u674e \u6167", "20", "E"} },
        { {"1", "\u83ab\u9f99\u4e39", "100", "A"}, {"2", "\u8521\u5a77\u7389", "50", "C"}, {"3", "\u674e \u6167", "20", "E"} },
        { {"1", "\u83ab\u9f99\u4e39", "100", "A"}, {"2", "\u8521\u5a77\u7389", "50", "C"}, {"3", "\u674e \u6167", "20", "E"} },
        { {"1", "\u83ab\u9f99\u4e39", "100", "A"}, {"2", "\u8521\u5a77\u7389", "50", "C"}, {"3", "\u674e \u6167", "20", "E"} },
        { {"1", "\u83ab\u9f99\u4e39", "100", "A"}, {"2", "\u8521\u5a77\u7389", "50", "C"}, {"3", "\u674e \u6167", "20", "E"} }
    };

    // 滚动状态数组
    private static byte[] scrollState = new byte[9];

    // 计分板资源
    private static final int scoreBoardRes = packId(1, 9, 0);
    /**
     * Rect 0 is the flashing back layer, 1 the second animation, 2 the difficulty, 3 the song,
     * 4..9 the counters and 10 the grade.
     */
    private static int[][] scoreBoardRects;

    // 评分阈值表: [歌曲][评级]
    private static int[][] scoreThresholds = new int[][]{
        { 0, 1200, 2200, 3200, 4200 },
        { 0, 1200, 2200, 3200, 4200 },
        { 0, 1200, 2200, 3200, 4200 },
        { 0, 1200, 2200, 3200, 4200 },
        { 0, 1200, 2200, 3200, 4200 },
        { 0, 1200, 1200, 3200, 4200 }
    };

    // 计分板映射表
    private static int[] songLevelIndex = new int[]{ 0, 0, 1, 2, 2, 3, 3, 4, 4, 4, 4 };

    /**
     * For song card i, gives the scoreThresholds column a score must reach in pushState(9) to
     * unlock card i + 1.
     */
    private static int[] ratingSlots = new int[]{ 4, 3, 3, 3, 3, 4 };

    // 计分板动画
    private static int scoreBoardTick;
    /**
     * Only grows; the two scoreboard animations take it mod 8 and mod 6.
     */
    private static int scoreBoardBlink = 0;

    // 晋级条件资源
    private static final int conditionRes = packId(1, 14, 0);
    /**
     * Rect 0 is the rating picture; 1..6 hold the labels, condition, song name and difficulty.
     */
    private static int[][] conditionRects;
    /**
     * Indexed by ratingIndex in state 12; it has one entry per entry of songLevelIndex, so both
     * tables accept the same ratingIndex range.
     */
    private static String[] ratingConditions = new String[]{
        "\u8bc4\u4ef7\u8fbe\u5230\u201c\u521d\u51fa\u8305\u5e90\u201d",
        "\u8bc4\u4ef7\u8fbe\u5230\u201cE\u201d",
        "\u8bc4\u4ef7\u8fbe\u5230\u201cD\u201d",
        "\u8bc4\u4ef7\u8fbe\u5230\u201cC\u201d",
        "\u8bc4\u4ef7\u8fbe\u5230\u201cC\u201d",
        "\u8bc4\u4ef7\u8fbe\u5230\u201cB\u201d",
        "\u8bc4\u4ef7\u8fbe\u5230\u201cB\u201d",
        "\u8bc4\u4ef7\u8fbe\u5230\u201cA\u201d",
        "\u8bc4\u4ef7\u8fbe\u5230\u201cA\u201d",
        "\u8bc4\u4ef7\u8fbe\u5230\u201cA\u201d",
        "\u8bc4\u4ef7\u8fbe\u5230\u201cA\u201d"
    };
    /**
     * Picks the condition frame and text in state 12, and the scoreThresholds column (via
     * songLevelIndex) in pushState(9).
     */
    public static short ratingIndex;
    /**
     * Set from GameCore var 13 in pushState(12) and from the chosen track in state 10; it offsets
     * the song frame on the scoreboard.
     */
    private static int shownSong; // 简报与计分板显示的歌曲

    // 商店界面资源
    private static final int shopRes = packId(1, 16, 0);
    /**
     * unlockRes and unlockRes + 1 alternate as the blinking button in shop rect 6, as do
     * unlockRes2 and unlockRes2 + 1 in rect 7.
     */
    private static final int unlockRes = packId(1, 16, 13);
    private static final int unlockRes2 = packId(1, 16, 15);
    /**
     * Drawn over any card whose item is not yet bought.
     */
    private static final int unlockRes3 = packId(1, 16, 17);

    /**
     * Rects 0..2 are the item cards, 3 the name, 4 the price, 5 the wrapped description, and 6 and
     * 7 the blinking buttons.
     */
    private static int[][] shopRects;
    private static short shopIndex0;
    /**
     * The middle card; purchases, the name, price and description all use it. shopIndex0 and
     * shopIndex2 are its left and right neighbours.
     */
    private static short shopIndex1;  // 选中物品索引
    private static short shopIndex2;
    /**
     * Flips on every shop render, so both buttons swap frames each frame.
     */
    private static boolean blinkOn; // 闪烁开关

    // 购买标记数组
    public static String[] unlockedFlags = new String[]{
        "false", "false", "false", "false",
        "false", "false", "false", "false",
        "false", "false", "false", "false"
    };

    // 物品数据: 名称
    private static String[] itemNames = new String[]{
        "CD\u4e13\u8f91\t", // CD专辑
        "\u9ed1\u80f6\u5531\u7247", // 黑胶唱片
        "\u5c0f\u63d0\u7434", // 小提琴
        "\u661f\u578b\u8bdd\u7b52", // 星型话筒
        "\u7535\u5409\u4ed6", // 电吉他
        "\u5ba3\u4f20\u6d77\u62a5", // 宣传海报
        "\u5973\u5deb\u5e3d", // 女巫帽
        "\u795e\u79d8\u793c\u5305", // 神秘礼包
        "\u4e50\u8c31\u67b6", // 乐谱架
        "\u7c89\u4e1d\u5fbd\u7ae0", // 粉丝徽章
        "\u94f6\u8d28\u8bdd\u7b52", // 银质话筒
        "\u624b\u9f13" // 手鼓
    };

    // 物品价格
    private static int[] itemPrices = new int[]{
        1000, 2000, 3000, 4000, 5000,
        6000, 7000, 8000, 9000, 10000,
        11000, 12000
    };

    // 物品功能描述
    private static String[] itemDescriptions = new String[]{
        "\u589e\u52a0\u8fde\u51fb\u65f6\u83b7\u5f97\u7684\u5206\u6570", // 增加连击时获得的分数
        "\u589e\u52a0\u8fde\u51fb\u65f6\u83b7\u5f97\u7684\u5206\u6570",
        "\u589e\u52a0\u8fde\u51fb\u65f6\u83b7\u5f97\u7684\u5206\u6570",
        "\u589e\u52a0\u8fde\u51fb\u65f6\u83b7\u5f97\u7684\u5206\u6570",
        "\u589e\u52a0\u8fde\u51fb\u65f6\u83b7\u5f97\u7684\u5206\u6570",
        "\u589e\u52a0\u8fde\u51fb\u65f6\u83b7\u5f97\u7684\u5206\u6570",
        "\u589e\u52a0\u8fde\u51fb\u65f6\u83b7\u5f97\u7684\u5206\u6570",
        "\u589e\u52a0\u8fde\u51fb\u65f6\u83b7\u5f97\u7684\u5206\u6570",
        "\u589e\u52a0\u8fde\u51fb\u65f6\u83b7\u5f97\u7684\u5206\u6570",
        "\u589e\u52a0\u8fde\u51fb\u65f6\u83b7\u5f97\u7684\u5206\u6570",
        "\u589e\u52a0\u8fde\u51fb\u65f6\u83b7\u5f97\u7684\u5206\u6570",
        "\u589e\u52a0\u8fde\u51fb\u65f6\u83b7\u5f97\u7684\u5206\u6570"
    };

    // 商店状态
    private static boolean notEnoughMoney;
    /**
     * Set by a purchase; cleared by render once drawMessage has shown the message past its
     * duration.
     */
    private static boolean purchaseOk;
    /**
     * true while state 14 runs update and false after back is pressed; it is public so other code
     * can read it.
     */
    public static boolean shopOpen = false;

    // 提示资源
    private static int tipRes = packId(2, 4, 0);
    /**
     * Shared by every drawMessage call. Each caller resets it to 0 when it raises its message, so
     * only one message should be active at a time.
     */
    private static int messageTimer;

    // 字体精灵 8 套
    private static final int glyphSet0 = packId(3, 0, 0);
    private static final int glyphSet1 = packId(3, 1, 0);
    private static final int glyphSet2 = packId(3, 2, 0);
    private static final int glyphSet3 = packId(3, 3, 0);
    private static final int glyphSet4 = packId(3, 4, 0);
    private static final int glyphSet5 = packId(3, 5, 0);
    private static final int glyphSet6 = packId(3, 6, 0);
    /**
     * Each set is a packed frame set whose frame j draws glyphChars[j]; drawGlyphText picks the
     * set by its font argument, 0..7.
     */
    private static final int glyphSet7 = packId(3, 7, 0);

    // 字符集
    private static final char[] glyphChars = new char[]{
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '/', '+', '-'
    };

    // 字符尺寸 {宽, 高}
    private static final int[][] glyphSizes = new int[][]{
        {14, 7}, {10, 7}, {8, 12},
        {4, 5},  {4, 5},  {10, 14},
        {10, 14}, {13, 17}
    };

    // === 滚动工具 ===

    // 获取总可滚动项数
    private static int getScrollTotal(byte[] state) {
        // Layout of the scroll state: [0] row within the visible page, [1] page, [2] page count,
        // [3] rows per page, [4] items on the last page, [8] row offset (0 or negative). With no
        // pages the total is 0.
        if (state[2] == 0) return 0;
        // All pages but the last are full. Example: 5 titles at 3 per page give 2 pages with 2
        // items on the last, so (2 - 1) * 3 + 2 = 5.
        return (state[2] - 1) * state[3] + state[4];
    }

    // 获取当前选中项的位置
    private static int getScrollPos(byte[] state) {
        // Index of the highlighted item: page * perPage + row + offset. Example: page 1, row 2,
        // offset -1 at 3 per page gives 3 + 2 - 1 = 4, the last of five items.
        return state[1] * state[3] + state[0] + state[8];
    }

    // === 资源加载 ===

    // 读取资源映射表并预计算帧缓存
    public static void loadResourceMaps() {
        // Any read failure is caught and ignored, but the state reset below still runs; the cache
        // step then depends on spriteDefs and frameTable having been read.
        try {
            // The map is a sequence of big-endian shorts, each level prefixed by its count: first
            // the sprite definitions, then the nested groups, sets, frames and parts.
            DataInputStream dis = GameCore.openStream("resmap14.bin");

            // Phase 1: 加载精灵图块定义 (spriteDefs)
            short spriteCount = dis.readShort();
            // Each definition has its own length, so drawFrame checks the length before reading
            // the optional transform at index 5.
            spriteDefs = new short[spriteCount][];
            for (int i = 0; i < spriteDefs.length; i++) {
                short partCount = dis.readShort();
                spriteDefs[i] = new short[partCount];
                for (int j = 0; j < spriteDefs[i].length; j++) {
                    spriteDefs[i][j] = dis.readShort();
                }
            }

            // Phase 2: 加载帧组数据 (frameTable)
            // 结构: frameTable[groupId][imgSet][frame][part*3+offset]
            short groupCount = dis.readShort();
            // The group, set and frame counts each fit the 8-bit fields of a packed id only while
            // they stay below 256.
            frameTable = new short[groupCount][][][];
            for (int g = 0; g < frameTable.length; g++) {
                short imgSetCount = dis.readShort();
                frameTable[g] = new short[imgSetCount][][];
                for (int s = 0; s < frameTable[g].length; s++) {
                    short frameCount = dis.readShort();
                    frameTable[g][s] = new short[frameCount][];
                    for (int f = 0; f < frameTable[g][s].length; f++) {
                        short partCount = dis.readShort();
                        frameTable[g][s][f] = new short[partCount];
                        for (int p = 0; p < frameTable[g][s][f].length; p++) {
                            frameTable[g][s][f][p] = dis.readShort();
                        }
                    }
                }
            }
            dis.close();

            // Only the image count from the header is read here, to size images; image data is
            // decoded later per group by loadImagesFiltered.
            DataInputStream imgDis = GameCore.openStream("resmap13.bin");
            images = new Image[imgDis.readShort()];
            imgDis.close();

        } catch (Exception e) { }

        // Phase 3: 初始化状态
        currentState = -1;
        prevState = -1;
        for (int i = stateStack.length - 1; i >= 0; i--) {
            stateStack[i] = -1;
        }

        // Phase 4: 预计算帧缓存
        frameGroups = new Hashtable();
        Hashtable defMap = new Hashtable();
        // Keyed by the definition index as a string, the same form used for part references in
        // frameTable.
        for (int d = 0; d < spriteDefs.length; d++) {
            if (spriteDefs[d][0] < 0) { // 图片号为负的是布局矩形
                defMap.put(String.valueOf(d), spriteDefs[d]);
            }
        }
        // Without any layout definitions no frame can have rects, so frameGroups stays empty and
        // every getFrameGroup returns null.
        if (defMap.size() == 0) return;

        // 遍历所有帧，收集布局矩形
        for (int g = 0; g < frameTable.length; g++) {
            for (int s = 0; s < frameTable[g].length; s++) {
                for (int f = 0; f < frameTable[g][s].length; f++) {
                    Vector cmds = new Vector();
                    int partCount = frameTable[g][s][f].length / 3;
                    // A frame whose part list is shorter than one triple is still visited once;
                    // only parts whose definition is a layout rectangle become cache entries.
                    if (partCount == 0) partCount = 1;
                    for (int p = 0; p < partCount; p++) {
                        String defKey = String.valueOf(frameTable[g][s][f][p * 3]);
                        // Drawable parts are skipped here; drawFrame draws them and skips the
                        // layout ones, so the two sets never overlap.
                        if (!defMap.containsKey(defKey)) continue;

                        // 提取精灵定义
                        short imgId = ((short[]) defMap.get(defKey))[0];
                        short sprW = ((short[]) defMap.get(defKey))[4];
                        short sprH = ((short[]) defMap.get(defKey))[5];
                        short drawX = frameTable[g][s][f][p * 3 + 1];
                        short drawY = frameTable[g][s][f][p * 3 + 2];

                        // 计算矩形 (居中偏移)
                        int[] cmd = new int[5]; // {imgId, x, y, w, h}
                        cmd[0] = imgId;
                        // Frame offsets are centre-relative to the screen centre (120, 160), so
                        // the top-left corner is offset minus half the size plus the centre.
                        // Example: width 40 and height 20 at offset (-10, 30) give x = -10 - 20 +
                        // 120 = 90 and y = 30 - 10 + 160 = 180.
                        cmd[1] = drawX - (sprW >> 1) + 120;
                        cmd[2] = drawY - (sprH >> 1) + 160;
                        cmd[3] = sprW;
                        cmd[4] = sprH;
                        cmds.addElement(cmd);
                    }
                    if (cmds.size() == 0) continue;

                    // 转换为数组并缓存
                    int[][] cacheEntry = new int[cmds.size()][5];
                    for (int c = 0; c < cacheEntry.length; c++) {
                        cacheEntry[c] = (int[]) cmds.elementAt(c);
                    }
                    // The key is the packed id of this frame, the same value packId(g, s, f)
                    // returns, so getFrameGroup(resId) finds it.
                    frameGroups.put(String.valueOf((g << 16) | (s << 8) | f), cacheEntry);
                }
            }
        }
    }

    // 基础加载
    public static void loadCommonImages() {
        // Loads every missing image of group 0 (menus) and group 3 (glyph sets).
        collectMissingImages(0, -1, -1);
        collectMissingImages(3, -1, -1); // 字库
    }

    // 按 ID 过滤加载图片
    private static void loadImagesFiltered(String resPath, int[] filterIds) {
        // File layout: one leading short that is skipped, an image count, then for each image its
        // id, a 32-bit length and the encoded bytes.
        try {
            DataInputStream dis = GameCore.openStream(resPath);
            dis.readShort();
            short imgCount = dis.readShort();
            for (int i = 0; i < imgCount; i++) {
                short imgId = dis.readShort();
                int dataLen = dis.readInt();
                boolean needed = false;

                // A null filter means load every image in the file; otherwise only ids in the
                // filter, checked by linear search.
                if (filterIds != null) {
                    for (int s = 0; s < filterIds.length; s++) {
                        if (filterIds[s] == imgId) {
                            needed = true;
                            break;
                        }
                    }
                } else {
                    needed = true; // 加载全部
                }
                // Images not wanted, or already loaded, are skipped by length, so calling this
                // again never decodes an image twice.
                if (!needed || (needed && images[imgId] != null)) {
                    dis.skip(dataLen); // 跳过未选或已加载
                    continue;
                }

                // 读取并解码图片
                byte[] imgData = new byte[dataLen];
                dis.readFully(imgData);
                // Decodes the bytes with the MIDP Image.createImage(byte[], int, int) into the
                // slot for its id.
                images[imgId] = Image.createImage(imgData, 0, imgData.length);
            }
            dis.close();
        } catch (Exception e) { }
    }

    // 加载指定帧组用到但尚未加载的图片
    private static void collectMissingImages(int groupA, int groupB, int groupC) {
        // groupA and groupB act as filters on group and set, where -1 means all. The walk steps
        // through part triples and gathers the image ids that are not loaded yet.
        Vector needed = new Vector();
        for (int g = 0; g < frameTable.length; g++) {
            if (g != groupA && groupA != -1) continue;
            short[][][] groupData = frameTable[g];
            for (int s = 0; s < groupData.length; s++) {
                if (s != groupB && groupB != -1) continue;
                short[][] frameData = groupData[s];
                for (int f = 0; f < frameData.length; f++) {
                    short[] parts = frameData[f];
                    for (int p = 0; p < parts.length; p += 3) {
                        short defIdx = parts[p];
                        short imgId;
                        // Layout rectangles have negative image ids and are skipped. An image used
                        // by several parts may be listed more than once, which is harmless because
                        // the filter only tests membership.
                        if (((imgId = spriteDefs[defIdx][0]) >= 0 && images[imgId] == null)) {
                            // 标记需要加载的图片
                            needed.addElement(new int[]{imgId});
                        }
                    }
                }
            }
        }
        int[] filterIds = new int[needed.size()];
        for (int i = 0; i < filterIds.length; i++) {
            filterIds[i] = ((int[]) needed.elementAt(i))[0];
        }
        // Image data always comes from resmap13.bin, the same file whose header sized images.
        loadImagesFiltered("resmap13.bin", filterIds);
    }

    // 释放指定帧组用到的图片
    private static void releaseImages(int groupA, int groupB, int groupC) {
        // Uses the same -1-means-all filters as collectMissingImages. An image shared with a frame
        // outside the filter is also cleared, so that frame must reload it before drawing.
        for (int g = 0; g < frameTable.length; g++) {
            if (g != groupA && groupA != -1) continue;
            short[][][] groupData = frameTable[g];
            for (int s = 0; s < groupData.length; s++) {
                if (s != groupB && groupB != -1) continue;
                short[][] frameData = groupData[s];
                for (int f = 0; f < frameData.length; f++) {
                    short[] parts = frameData[f];
                    for (int p = 0; p < parts.length; p += 3) {
                        short defIdx = parts[p];
                        short imgId;
                        if (((imgId = spriteDefs[defIdx][0]) >= 0 && images[imgId] != null)) {
                            images[imgId] = null; // 释放图片
                        }
                    }
                }
            }
        }
    }

    // === 帧绘制 ===

    // 获取指定帧组的总帧数
    private static int getFrameCount(int packedId) {
        // Frame count of the set named by the group and set fields; the frame field is ignored.
        // Screens use it to bound animations such as the spinner and the combo.
        return frameTable[(packedId >> 16) & 0xFF][(packedId >> 8) & 0xFF].length;
    }

    // 获取指定帧的预计算矩形组
    private static int[][] getFrameGroup(int packedId) {
        // Returns the cached rects for this exact frame, or null when the frame has no layout
        // rectangles.
        return (int[][]) frameGroups.get(String.valueOf(packedId));
    }

    // 按打包 ID 绘制帧
    private static void drawFrame(Graphics g, int packedId, int baseX, int baseY) {
        // The packed id is split into its 8-bit group, set and frame fields to find the part
        // triples.
        short[] parts = frameTable[(packedId >> 16) & 0xFF][(packedId >> 8) & 0xFF][packedId & 0xFF];

        int idx = 0;
        while (idx < parts.length) {
            short defIdx = parts[idx++];
            short[] sprDef = spriteDefs[defIdx];

            // 跳过布局矩形
            if (sprDef[0] < 0) {
                idx++;
                idx++;
                continue;
            }

            // 获取变换参数
            short transform;
            if (sprDef.length > 5) {
                transform = sprDef[5];
            } else {
                transform = 0;
            }

            short offX = parts[idx++];
            short offY = parts[idx++];

            // 绘制单个精灵部件
            GameCore.drawImageRegion(g, images[sprDef[0]],
                    sprDef[1], sprDef[2], sprDef[3], sprDef[4],
                    baseX + offX - (sprDef[3] >> 1),
                    baseY + offY - (sprDef[4] >> 1),
                    20, transform);
        }
    }

    // 按矩阵位置绘制帧
    public static void drawFrameAt(Graphics g, int packedId, int[] rect) {
        // Passes the rect's centre as the base. Example: screenRect (0, 0, 240, 320) gives (120,
        // 160), the same centre loadResourceMaps added to the cached rects.
        drawFrame(g, packedId, rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1));
    }

    // 全屏绘制帧
    public static void drawFullScreenFrame(Graphics g, int packedId) {
        drawFrameAt(g, packedId, screenRect);
    }

    /**
     * 在矩形内逐字折行绘制文字，'&' 表示强制换行。
     * @param yOffset 纵向滚动偏移
     * @param rect 矩形
     * @param anchor 锚点 (17 居中, 20 居左)
     * @return 文字总高度
     */
    private static int drawWrappedText(Graphics g, String text, int yOffset, int[] rect, int anchor) {
        // The text is cut into lines by width and '&', and each line is drawn as soon as it is
        // complete, rowY moving down one font height plus 1 per line.
        int left = rect[1];
        int top = rect[2];
        int width = rect[3];
        int height = rect[4];

        String currentLine = null;
        String remaining = text;
        int lineWidth = 0;
        int drawX = left;
        int rowY = top;
        int charIdx = 0;
        int maxY = 0;
        for (int i = 0; i < remaining.length(); i++) {
            lineWidth += g.getFont().charWidth(remaining.charAt(i));
            // A '&' ends the line before it and is not drawn itself; the next line starts after
            // it.
            if (remaining.charAt(i) == '&') {
                currentLine = remaining.substring(charIdx, i);
                charIdx = i + 1;
                lineWidth = 0;
            } else if (lineWidth > width) {
                // When a character overflows, i steps back so the line ends before that character;
                // the loop's i++ then measures it again as the first character of the next line.
                i--;
                currentLine = remaining.substring(charIdx, i + 1);
                lineWidth = 0;
                charIdx = i + 1;
            } else if (i == remaining.length() - 1) {
                currentLine = remaining.substring(charIdx, i + 1);
                lineWidth = 0;
            }
            if (currentLine != null) {
                // Clipping to the rect hides lines pushed outside it by yOffset; the clip is reset
                // to the full 240x320 screen after each line.
                g.setClip(left, top, width, height);
                switch (anchor) {
                    // Anchor 17 moves drawX to the rect's centre and then falls through into the
                    // drawing code for 20; any other anchor draws nothing but still advances rowY.
                    case 17: // HCENTER | TOP
                        drawX = left + width / 2;
                    case 20: // LEFT | TOP
                        TextRenderer.drawText(g, currentLine, drawX, rowY + yOffset,
                                  anchor, 0xFFFFFF, 0xC00031);
                        break;
                    default:
                        break;
                }
                maxY = rowY += g.getFont().getHeight() + 1;
                currentLine = null;
                g.setClip(0, 0, 240, 320);
            }
        }
        // Height of all lines even when they lie outside the clip; drawHelpPanel uses it to bound
        // scrolling. Example: 3 lines in a 12-pixel font give 3 * 13 = 39.
        return maxY - top;
    }


    // === 逻辑更新 ===

    // 更新主逻辑
    public static int update() {
        // Handles input for currentState only and returns a code: -1 or 0 in most cases, 6, 9 and
        // 3 for the main-menu and pause actions shown below. Overlays are checked before the
        // screen they cover, and each returns early so the screen below gets no input.
        switch (currentState) {
            // 主菜单
            case 0:
                // The sound panel is first: while it is open, only the back mask (40960) and the
                // toggle masks are read.
                if (showSoundSettings) {
                    if (KeyInput.isKeyAvailable(40960)) {
                        KeyInput.reset();
                        showSoundSettings = false;
                        // Matches the pauseMusic call made when the panel opened from menu index
                        // 1.
                        MusicManager.resumeMusic();
                    }
                    if (KeyInput.isKeyAvailable(4096) || KeyInput.isKeyAvailable(16512)) {
                        KeyInput.reset();
                        if (MusicManager.isMusicEnabled()) {
                            MusicManager.disableMusic();
                        } else {
                            MusicManager.enableMusic();
                        }
                    }
                    return -1;
                }
                if (showNetConfirm) {
                    // Confirming calls DialogScreen.show(true) and leaves the flag set; only mask
                    // 40960 closes this overlay.
                    if (KeyInput.isKeyAvailable(4096) || KeyInput.isKeyAvailable(16512)) {
                        KeyInput.reset();
                        DialogScreen.show(true);
                    } else if (KeyInput.isKeyAvailable(40960)) {
                        KeyInput.reset();
                        showNetConfirm = false;
                    }
                    return 0;
                }
                // A two-step exit. The first confirm sets GameCore.exitRequested and returns 9.
                // Once it is set, confirm shows the DialogScreen, and mask 40960 sets
                // GameCore.running to false instead of closing.
                if (showExitConfirm) {
                    if (KeyInput.isKeyAvailable(4096) || KeyInput.isKeyAvailable(16512)) {
                        KeyInput.reset();
                        if (GameCore.exitRequested) {
                            DialogScreen.show(true);
                            return -1;
                        }
                        GameCore.exitRequested = true;
                        return 9;
                    }
                    if (KeyInput.isKeyAvailable(40960)) {
                        KeyInput.reset();
                        if (GameCore.exitRequested) {
                            GameCore.running = false;
                            return -1;

                        } else {
                            showExitConfirm = false;
                            return 0;
                        }
                    } else {
                        return 0;
                    }
                }
                if (showAbout) {
                    if (KeyInput.isKeyAvailable(40960)) {
                        KeyInput.reset();
                        showAbout = false;
                    }
                    return 0;
                }
                if (showHelp) {
                    if (KeyInput.isKeyAvailable(40960)) {
                        KeyInput.reset();
                        showHelp = false;
                    }
                    return 0;
                }
                // 主菜单模式
                if (KeyInput.isKeyAvailable(4) || KeyInput.isKeyAvailable(131072)) {
                    KeyInput.reset();
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = mainMenuItems.length - 1;
                    }
                }
                if (KeyInput.isKeyAvailable(8) || KeyInput.isKeyAvailable(262144)) {
                    KeyInput.reset();
                    selectedIndex++;
                    if (selectedIndex >= mainMenuItems.length) {
                        selectedIndex = 0;
                    }
                }
                if (KeyInput.isKeyAvailable(4096) || KeyInput.isKeyAvailable(16512)) {
                    KeyInput.reset();
                    // Index 0 returns 6 without changing the stack; indices 1..5 only open
                    // overlays, and the scroll-based overlays start at the top (scrollOffset 0).
                    switch (selectedIndex) {
                        case 0: return 6;// 新游戏
                        case 1: // 设置
                            MusicManager.pauseMusic();
                            showSoundSettings = true;
                            break;
                        case 2: // 关于
                            showNetConfirm = true;
                            break;
                        case 3: // 帮助
                            showAbout = true;
                            scrollOffset = 0;
                            break;
                        case 4: // 更多游戏
                            showHelp = true;
                            scrollOffset = 0;
                            break;
                        case 5: // 退出
                            showExitConfirm = true;
                            break;
                        default:
                            break;
                    }
                }
                return 0;
            case 1: return 0;
            // 加载
            case 2: return 0;
            // 游戏中
            case 3: {
            byte result = -1;
            // The | operators are not short-circuit and bind tighter than &&, so all eight masks
            // are checked and any one of them, together with an idle hitEffect, starts the effect.
            if (KeyInput.isKeyAvailable(32) | KeyInput.isKeyAvailable(65536) | KeyInput.isKeyAvailable(64) | KeyInput.isKeyAvailable(131072) | KeyInput.isKeyAvailable(262144) | KeyInput.isKeyAvailable(256) | KeyInput.isKeyAvailable(524288) | KeyInput.isKeyAvailable(512) && GameCore.hitEffect.isIdle()) {
                // The effect is placed 16 px right of and 3 px above hudRects[0]'s corner, then
                // started at state 1, layer 0, frame 0.
                GameCore.hitEffect.setPosition((short)(hudRects[0][1] + 16), (short)(hudRects[0][2] - 3));
                GameCore.hitEffect.setState((short)1);
                GameCore.hitEffect.setLayerFrame((short)0, (short)0);
            }
            if (playing) {
                // Play time is wall time since startTime minus all pauses; a note spawns once that
                // time is within 2200 ms of its timetable entry. Example: an entry at 5000 with no
                // pauses spawns once more than 2800 ms have passed.
                long spawnDelay = System.currentTimeMillis() - startTime - pausedTotal - StageActor.timeTable[0][0][noteIndex] + 2200L;
                if (spawnDelay > 0L) {
                    Vector vector = notes;
                    if (vector == null) {
                        vector = new Vector();
                    }
                    StageActor note = new StageActor();
                    note.state = new short[17];
                    note.state[3] = 0;
                    // The physTable value picks the row: 1..3 gives y 110, 4..6 gives y 153, and
                    // 7..9 gives y 197, all at x 224. Value 0 parks the note off-screen at (-50,
                    // -50), and any other value leaves (0, 0).
                    if (StageActor.physTable[0][0][noteIndex] <= 3 && StageActor.physTable[0][0][noteIndex] > 0) {
                        note.state[8] = 224;
                        note.state[9] = 110;
                    }
                    if (StageActor.physTable[0][0][noteIndex] > 3 && StageActor.physTable[0][0][noteIndex] <= 6) {
                        note.state[8] = 224;
                        note.state[9] = 153;
                    }
                    if (StageActor.physTable[0][0][noteIndex] > 6 && StageActor.physTable[0][0][noteIndex] <= 9) {
                        note.state[8] = 224;
                        note.state[9] = 197;
                    }
                    if (StageActor.physTable[0][0][noteIndex] == 0) {
                        note.state[8] = -50;
                        note.state[9] = -50;
                    }
                    note.setIndex(noteCount);
                    // state[1] is set to the number of actors plus the notes already in the list.
                    note.state[1] = (short) (GameCore.actors.length + vector.size());
                    vector.addElement(note);
                    notes = vector;
                    ++noteCount;
                    // Finished notes are removed right after each spawn, so the list holds only
                    // live notes plus the new one.
                    notes = removeDeadNotes(notes);
                    // After the last timetable entry, spawning stops and noteIndex stays on that
                    // last entry.
                    if (noteIndex < StageActor.timeTable[0][0].length - 1) {
                        ++noteIndex;
                    } else {
                        playing = false;
                    }
                }
            } else {
                // Once spawning is over and no live note remains, the whole stack is popped and
                // game state 15 is set; the -1 return skips the timing step below.
                notes = removeDeadNotes(notes);
                if (notes.size() == 0) {
                    popAllStates();
                    GameCore.setGameState((byte)15);
                    return -1;
                }
            }
            // The pause length added by pushState(3) is taken off once, then cleared. Example: 100
            // ms since the last frame with a 3000 ms pause gives a negative delta on the first
            // resumed frame.
            long frameDelta = System.currentTimeMillis() - lastFrameTime - pausedElapsed;
            pausedElapsed = 0L;
            if (!firstFrame) {
                firstFrame = true;
                StageActor.setScale(6L);
            } else {
                // Scale is 3 per 35 ms: 35 ms gives 3 and 70 ms gives 6. The first frame uses 6,
                // which a 70 ms delta would give.
                StageActor.setScale(3L * frameDelta / 35L);
            }
            if (notes != null) {
                Enumeration elements = notes.elements();
                while (elements.hasMoreElements()) {
                    StageActor ani = (StageActor)elements.nextElement();
                    if (ani == null) continue;
                    ani.update();
                }
            }
            lastFrameTime = System.currentTimeMillis();
            return result;
            }
            // 暂停
            case 4:
                // The pause help overlay and the exit confirm each take all input while they are
                // open.
                if (showHelp) {
                    if (KeyInput.isKeyAvailable(40960)) {
                        KeyInput.reset();
                        showHelp = false;
                    }
                    return 0;
                }
                if (showExitConfirm) {
                    if (KeyInput.isKeyAvailable(4096) || KeyInput.isKeyAvailable(16512)) {
                        KeyInput.reset();
                        // Confirming drops every note, empties the stack, stops the music and sets
                        // game state 2.
                        notes = new Vector();
                        showExitConfirm = false;
                        popAllStates();
                        MusicManager.stopMusic();
                        GameCore.setGameState((byte)2);
                    }
                    if (KeyInput.isKeyAvailable(40960)) {
                        KeyInput.reset();
                        showExitConfirm = false;
                    }
                    return 0;
                }
                // Up/down moves return at once, so only one action is handled per update; the
                // cursor wraps over the four items.
                if (KeyInput.isKeyAvailable(1) || KeyInput.isKeyAvailable(65536)) {
                    KeyInput.reset();
                    pauseMenuIndex--;
                    if (pauseMenuIndex < 0) {
                        pauseMenuIndex = (short) (pauseMenuItems.length - 1);
                    }
                    return 0;
                }
                if (KeyInput.isKeyAvailable(2) || KeyInput.isKeyAvailable(524288)) {
                    KeyInput.reset();
                    pauseMenuIndex++;
                    if (pauseMenuIndex > pauseMenuItems.length - 1) {
                        pauseMenuIndex = 0;
                    }
                    return 0;
                }
                if (KeyInput.isKeyAvailable(4096) || KeyInput.isKeyAvailable(16512)) {
                    KeyInput.reset();
                    switch (pauseMenuIndex) {
                        // Returns 3 without changing the stack.
                        case 0: return 3; // 继续
                        case 1: // 音乐
                            if (MusicManager.isMusicEnabled()) {
                                MusicManager.disableMusic();
                            } else {
                                MusicManager.enableMusic();
                                // The sound effect plays only when music is switched on.
                                MusicManager.playSoundEffect();
                            }
                            break;
                        case 2: // 帮助
                            showHelp = true;
                            scrollOffset = 0;
                            break;
                        case 3: // 返回主菜单
                            showExitConfirm = true;
                            break;
                        default: break;
                    }
                }
                return 0;
            // 模式选择
            case 5:
                if (showRecords) {
                    // While the no-record message shows, only mask 40960 is read, and it returns
                    // to the restart/continue choice.
                    if (noRecords) {
                        if (KeyInput.isKeyAvailable(40960)) {
                            KeyInput.reset();
                            noRecords = false;
                            return -1;
                        }
                        return -1;
                    }
                    // Two items, 0 and 1, wrapping in both directions.
                    if (KeyInput.isKeyAvailable(1) || KeyInput.isKeyAvailable(65536)) {
                        KeyInput.reset();
                        recordsIndex--;
                        if (recordsIndex < 0) {
                            recordsIndex = 1;
                        }
                        return -1;
                    }
                    if (KeyInput.isKeyAvailable(2) || KeyInput.isKeyAvailable(524288)) {
                        KeyInput.reset();
                        recordsIndex++;
                        if (recordsIndex > 1) {
                            recordsIndex = 0;
                        }
                        return -1;
                    }
                    if (KeyInput.isKeyAvailable(4096) || KeyInput.isKeyAvailable(16512)) {
                        KeyInput.reset();
                        switch (recordsIndex) {
                            case 0: // 重开游戏
                                showRecords = false;
                                // Restart empties the stack, resets the level cursor, sets
                                // GameCore var 19 to 1 and loads scene 0 before setting game state
                                // 3.
                                popAllStates();
                                rankIndex = 0;
                                GameCore.setVar(19, 1);
                                GameCore.loadScene(0);
                                popState();
                                GameCore.setGameState((byte)3);
                                break;
                            case 1: // 继续游戏
                                // Continue works only when a plot-mode record exists in slot 1;
                                // the record is loaded and applied to scoreboard 0 before entering
                                // game state 3.
                                if (GameCore.hasRecord("plotmode", 1)) {
                                    GameCore.loadRecord("plotmode", 1);
                                    GameCore.currentBoard = 0;
                                    GameCore.applyRecord();
                                    popState();
                                    GameCore.setGameState((byte)3);
                                    break;
                                } else {
                                    noRecords = true;
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                    if (KeyInput.isKeyAvailable(40960)) {
                        KeyInput.reset();
                        showRecords = false;
                    }
                    return -1;
                }
                // With two modes, stepping either way reaches the other one. Each move also
                // restarts the intro animation by setting modeIntroFrame to 0.
                if (KeyInput.isKeyAvailable(2) || KeyInput.isKeyAvailable(524288)) {
                    KeyInput.reset();
                    optionIndex--;
                    modeIntroFrame = 0;
                    if (optionIndex < 0) {
                        optionIndex = (short) (modeNames.length - 1);
                    }
                    return -1;
                }
                if (KeyInput.isKeyAvailable(1) || KeyInput.isKeyAvailable(65536)) {
                    KeyInput.reset();
                    optionIndex++;
                    modeIntroFrame = 0;
                    if (optionIndex > modeNames.length - 1) {
                        optionIndex = 0;
                    }
                    return -1;
                }
                if (KeyInput.isKeyAvailable(4096) || KeyInput.isKeyAvailable(16512)) {
                    KeyInput.reset();
                    // The cursor becomes the active mode, which later decides scoreboard rules and
                    // which record pushState(9) saves.
                    modeIndex = optionIndex;
                    switch (optionIndex) {
                        case 0: // 剧情模式
                            showRecords = true;
                            break;
                        case 1: // 自由游玩
                            // Free play clears the stack and opens the free-play menu (state 8) as
                            // the only layer.
                            popAllStates();
                            pushState(8);
                            break;
                        default:
                            break;
                    }
                }
                if (KeyInput.isKeyAvailable(40960)) {
                    KeyInput.reset();
                    popAllStates();
                    GameCore.setGameState((byte)2);
                }
                return -1;
            // 角色面板
            case 6:
                if (KeyInput.isKeyAvailable(4) || KeyInput.isKeyAvailable(131072)) {
                    KeyInput.reset();
                    panelIndex--;
                    typeCharCount = 0;
                    typeTimer = 0;
                    if (panelIndex < 0) {
                        panelIndex = roleNames.length - 1;
                    }
                    return -1;
                }
                if (KeyInput.isKeyAvailable(8) || KeyInput.isKeyAvailable(262144)) {
                    KeyInput.reset();
                    panelIndex++;
                    typeCharCount = 0;
                    typeTimer = 0;
                    if (panelIndex > roleNames.length - 1) {
                        panelIndex = 0;
                    }
                    return -1;
                }
                // Mask 128 confirms the role; GameCore var 19 gets panelIndex + 1, so roles 1..6.
                if (KeyInput.isKeyAvailable(128)) {
                    KeyInput.reset();
                    GameCore.setVar(19, panelIndex + 1);
                    switch (modeIndex) {
                        case 0:
                            GameCore.setVar(19, panelIndex + 1);
                            GameCore.loadScene(0);
                            popState();
                            GameCore.setGameState((byte)3);
                            break;
                        case 1:
                            // In free play a saved record is loaded and applied if one exists;
                            // otherwise scene 0 starts fresh.
                            if (GameCore.hasRecord("freelyplays", 1)) {
                                GameCore.loadRecord("freelyplays", 1);
                                GameCore.applyRecord();
                                popState();
                                GameCore.setGameState((byte)3);
                                break;
                            } else {
                                GameCore.loadScene(0);
                                popState();
                                GameCore.setGameState((byte)3);
                                break;
                            }
                        default:
                            break;
                    }
                }
                // Back goes to the mode screen with the records overlay already open.
                if (KeyInput.isKeyAvailable(40960)) { // 返回
                    KeyInput.reset();
                    popAllStates();
                    pushState(5);
                    showRecords = true;
                }
                break;
            // 歌曲挑战列表
            case 7:
                // All three card indices step together and each wraps on its own, so the side
                // cards stay next to the centre. Example: 4, 0, 1 becomes 3, 4, 0.
                if (KeyInput.isKeyAvailable(4) || KeyInput.isKeyAvailable(131072)) {
                    KeyInput.reset();
                    selectedSong0--;
                    selectedSong1--;
                    selectedSong2--;
                    if (selectedSong0 < 0) {
                        selectedSong0 = songTable.length - 1;
                    }
                    if (selectedSong1 < 0) {
                        selectedSong1 = songTable.length - 1;
                    }
                    if (selectedSong2 < 0) {
                        selectedSong2 = songTable.length - 1;
                    }
                    return -1;
                }
                if (KeyInput.isKeyAvailable(8) || KeyInput.isKeyAvailable(262144)) {
                    KeyInput.reset();
                    selectedSong0++;
                    selectedSong1++;
                    selectedSong2++;
                    if (selectedSong0 > songTable.length - 1) {
                        selectedSong0 = 0;
                    }
                    if (selectedSong1 > songTable.length - 1) {
                        selectedSong1 = 0;
                    }
                    if (selectedSong2 > songTable.length - 1) {
                        selectedSong2 = 0;
                    }
                    return -1;
                }
                // When mask 128 is not pressed, only back is checked, and it returns to the mode
                // screen.
                if (!KeyInput.isKeyAvailable(128)) {
                    if (KeyInput.isKeyAvailable(40960)) { // 返回
                        KeyInput.reset();
                        popAllStates();
                        pushState(5);
                    }
                    return -1;
                }
                KeyInput.reset();
                // Only the centre card is playable. An unlocked song loads the challenge stage for
                // its track id and scene 31 + index; a locked one raises lockedNotice with a fresh
                // timer.
                if ("true".equals(songTable[selectedSong1][4])) {
                    GameCore.loadRecord("platformpk", 1);
                    StageActor.loadStage(songTrackIds[selectedSong1], "pk");
                    GameCore.loadScene(31 + selectedSong1);
                    popState();
                    GameCore.setGameState((byte)3);
                } else {
                    messageTimer = 0;
                    lockedNotice = true;
                }
                return -1;
            // 自由游玩菜单
            case 8:
                if (KeyInput.isKeyAvailable(1) || KeyInput.isKeyAvailable(65536)) {
                    KeyInput.reset();
                    extrasIndex--;
                    if (extrasIndex < 0) {
                        extrasIndex = (short) (extrasItems.length - 1);
                    }
                    return -1;
                }
                if (KeyInput.isKeyAvailable(2) || KeyInput.isKeyAvailable(524288)) {
                    KeyInput.reset();
                    extrasIndex++;
                    if (extrasIndex > extrasItems.length - 1) {
                        extrasIndex = 0;
                    }
                    return -1;
                }
                // Item 0 opens the song/difficulty picker (state 10), and item 1 the ranking list
                // (state 11); each replaces the whole stack.
                if (KeyInput.isTapped(4096) || KeyInput.isKeyAvailable(16512)) {
                    KeyInput.reset();
                    switch (extrasIndex) {
                        case 0:
                            popAllStates();
                            pushState(10);
                            break;
                        case 1:
                            popAllStates();
                            pushState(11);
                            break;
                        default:
                            break;
                    }
                }
                if (KeyInput.isKeyAvailable(40960)) { // 返回
                    KeyInput.reset();
                    popAllStates();
                    pushState(5);
                }
                break;
            // 计分板
            case 9:
                // render raises scoreBoardTick every frame. Confirming before tick 27 jumps to 27,
                // past the last reveal at 21, so every value shows at once; only a later confirm
                // leaves.
                if (scoreBoardTick > 26) {
                    if (KeyInput.isKeyAvailable(4096) || KeyInput.isKeyAvailable(16512)) {
                        KeyInput.reset();
                        // Plot mode empties the stack and sets game state 4. Free play sets game
                        // state 9, empties the stack, resets play and opens the picker (state 10).
                        switch (modeIndex) {
                            case 0:
                                popAllStates();
                                GameCore.setGameState((byte)4);
                                break;
                            case 1:
                                GameCore.setGameState((byte)9);
                                popAllStates();
                                GameCore.resetPlay();
                                pushState(10);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (KeyInput.isKeyAvailable(4096) || KeyInput.isKeyAvailable(16512)) {
                    KeyInput.reset();
                    scoreBoardTick = 27;
                }
                break;
            // 歌曲与难度选择
            case 10:
                // modeFreePick lasts for one update only: it switches straight into the song step.
                if (modeFreePick) {
                    modeFreePick = false;
                    songPick = true;
                    difficultyPick = false;
                    break;
                }
                if (songPick) {
                    // Songs 0..4 wrap. The | forms evaluate both masks on every call.
                    if (KeyInput.isKeyAvailable(4) | KeyInput.isKeyAvailable(131072)) {
                        KeyInput.reset();
                        songSelectIndex--;
                        if (songSelectIndex < 0) {
                            songSelectIndex = 4;
                        }
                        return -1;
                    }
                    if (KeyInput.isKeyAvailable(8) | KeyInput.isKeyAvailable(262144)) {
                        KeyInput.reset();
                        songSelectIndex++;
                        if (songSelectIndex > 4) {
                            songSelectIndex = 0;
                        }
                        return -1;
                    }
                    // Confirm stores the track id in GameCore var 22 and in shownSong, then moves
                    // to the difficulty step.
                    if (KeyInput.isKeyAvailable(4096) || KeyInput.isKeyAvailable(16512)) {
                        KeyInput.reset();
                        GameCore.setVar(22, songTrackIds[songSelectIndex]);
                        modeFreePick = false;
                        songPick = false;
                        difficultyPick = true;
                        shownSong = songTrackIds[songSelectIndex];
                    }
                    // Back from the song step returns to the mode choice; modeFreshStart makes
                    // render draw the base mode frame again.
                    if (KeyInput.isKeyAvailable(40960)) {
                        KeyInput.reset();
                        modeFreshStart = true;
                        modeFreePick = false;
                        songPick = false;
                        difficultyPick = false;
                    }
                    return -1;
                }
                if (difficultyPick) {
                    if (KeyInput.isKeyAvailable(4) | KeyInput.isKeyAvailable(131072)) {
                        KeyInput.reset();
                        diffIndex--;
                        if (diffIndex < 0) {
                            diffIndex = 2;
                        }
                        return -1;
                    }
                    if (KeyInput.isKeyAvailable(8) | KeyInput.isKeyAvailable(262144)) {
                        KeyInput.reset();
                        diffIndex++;
                        if (diffIndex > 2) {
                            diffIndex = 0;
                        }
                        return -1;
                    }
                    // Each difficulty index names its stage data: 0 easy, 1 common, 2 hard. The
                    // scene is 6 + modeChoiceIndex, so mode 2 loads scene 8.
                    if (KeyInput.isKeyAvailable(4096) || KeyInput.isKeyAvailable(16512)) {
                        KeyInput.reset();
                        GameCore.loadRecord("freelyplays", 1);
                        if (diffIndex == 0) {
                            StageActor.loadStage(songTrackIds[songSelectIndex], "easy");
                        }
                        if (diffIndex == 1) {
                            StageActor.loadStage(songTrackIds[songSelectIndex], "common");
                        }
                        if (diffIndex == 2) {
                            StageActor.loadStage(songTrackIds[songSelectIndex], "hard");
                        }
                        GameCore.loadScene(6 + modeChoiceIndex);
                        popState();
                        GameCore.setGameState((byte)3);
                    }
                    if (KeyInput.isKeyAvailable(40960)) {
                        KeyInput.reset();
                        modeFreePick = false;
                        difficultyPick = false;
                        songPick = true;
                    }
                    break;
                }
                // With no step flag set, left/right pick one of four modes (0..3), wrapping in
                // both directions.
                if (KeyInput.isKeyAvailable(4) | KeyInput.isKeyAvailable(131072)) {
                    KeyInput.reset();
                    modeChoiceIndex--;
                    if (modeChoiceIndex < 0) {
                        modeChoiceIndex = 3;
                    }
                    return -1;
                }
                if (KeyInput.isKeyAvailable(8) | KeyInput.isKeyAvailable(262144)) {
                    KeyInput.reset();
                    modeChoiceIndex++;
                    if (modeChoiceIndex > 3) {
                        modeChoiceIndex = 0;
                    }
                    return -1;
                }
                if (KeyInput.isKeyAvailable(4096) || KeyInput.isKeyAvailable(16512)) {
                    KeyInput.reset();
                    modeFreePick = true;
                    modeFreshStart = false;
                    songPick = false;
                    difficultyPick = false;
                }
                if (KeyInput.isKeyAvailable(40960)) {
                    KeyInput.reset();
                    popAllStates();
                    pushState(5);
                }
                break;
            // 排行榜
            case 11: {
                byte[] state = scrollState;
                int action;
                if (KeyInput.isKeyAvailable(2) | KeyInput.isKeyAvailable(524288)) {
                    // Moving down: the row grows until the page's last row, then the list scrolls
                    // by raising the offset. Example with 5 items at 3 per page: the 4th press
                    // gives page 1, row 2, offset -2, which is still item 3.
                    if (state[2] > 0) {
                        state[0]++;
                        // Past the last item the cursor wraps to the top: row, page and offset all
                        // go back to 0.
                        if (getScrollPos(state) > getScrollTotal(state) - 1) {
                            // 越过末项时回到开头
                            state[0] = 0;
                            state[1] = 0;
                            state[8] = 0;
                        } else if (state[0] > state[3] - 1) {
                            state[0] = (byte) (state[3] - 1);
                            state[8]++;
                            if (state[8] > 0) {
                                // When the offset rises above 0, the page moves down by one and
                                // the offset becomes -(perPage - 1), so the same item stays under
                                // the bottom row.
                                state[1]++;
                                state[8] = (byte) (-state[3] + 1);
                            }
                        }
                    }
                    action = -3;
                } else if (KeyInput.isKeyAvailable(1) | KeyInput.isKeyAvailable(65536)) {
                    if (state[2] > 0) {
                        state[0]--;
                        if (getScrollPos(state) < 0) {
                            // 越过首项时跳到末尾
                            state[1] = (byte) (state[2] - 1);
                            if (state[2] == 1) {
                                state[0] = (byte) ((state[1] == state[2] - 1 ? state[4] : state[3]) - 1);
                                state[8] = 0;
                            } else {
                                state[0] = (byte) (state[3] - 1);
                                state[8] = (byte) (getScrollTotal(state) - 1 - state[3] * state[1] - state[0]);
                            }
                        } else if (state[0] < 0) {
                            // Above the top row the row stays at 0 and the offset drops by one,
                            // scrolling up a line. When it reaches -perPage, the page moves up and
                            // the offset returns to 0.
                            state[0]++;
                            state[8]--;
                            if (state[8] <= -state[3]) {
                                state[1]--;
                                state[8] = 0;
                            }
                        }
                    }
                    action = -3;
                } else {
                    // Action -3 marks that navigation was handled and, like mask 16512, only
                    // consumes the key; mask 40960 goes back to state 8.
                    action = KeyInput.isKeyAvailable(16512) ? -1 : KeyInput.isKeyAvailable(40960) ? -2 : 0;
                }
                switch (action) {
                    case -2:
                        popAllStates();
                        pushState(8);
                        KeyInput.reset();
                        break;
                    case -3:
                    case -1:
                        KeyInput.reset();
                        break;
                    default:
                        break;
                }
                return -1;
            }
            case 12:
                if (KeyInput.isAnyPressed()) {
                    KeyInput.reset();
                    popAllStates();
                    GameCore.setGameState((byte)4);
                }
                return -1;
            // 关卡选择
            case 13: {
            byte result;
            // While GameCore var 10 is 1, level selection ignores all input.
            if (GameCore.getVar(10) == 1) {
                return -1;
            }
            if (KeyInput.isKeyAvailable(2) || KeyInput.isKeyAvailable(524288)) {
                KeyInput.reset();
                // Moving down is allowed only onto a level not above GameCore var 11 and is
                // clamped at 0; moving up to a level above var 11 is undone, and the cursor is
                // capped at 5.
                rankIndex--;
                if (GameCore.getVar(11) >= rankIndex) {
                    if (rankIndex >= 0) break;
                    rankIndex = 0;
                    break;
                }
                ++rankIndex;
                break;
            }
            if (KeyInput.isKeyAvailable(1) || KeyInput.isKeyAvailable(65536)) {
                KeyInput.reset();
                rankIndex++;
                if (GameCore.getVar(11) >= rankIndex) {
                    if (rankIndex <= 5) break;
                    rankIndex = 5;
                    break;
                }
                --rankIndex;
                break;
            }
            if (KeyInput.isKeyAvailable(16512)) {
                KeyInput.reset();
                // Confirm sets GameCore var 19 to 1. Index 2 opens the shop instead of choosing a
                // level. Levels above var 11 are ignored; others store rankIndex + 1 in var 20 and
                // wait.
                GameCore.setVar(19, 1);
                if (rankIndex == 2) {
                    popAllStates();
                    pushState(14);
                    result = -1;
                    return result;
                }
                if (GameCore.getVar(11) < rankIndex) {
                    result = -1;
                    return result;
                }
                GameCore.setVar(20, rankIndex + 1);
            }
            // Mask 4096 leaves level selection for game state 12.
            if (KeyInput.isKeyAvailable(4096)) {
                KeyInput.reset();
                popAllStates();
                GameCore.setGameState((byte)12);
            }
            result = -1;
            return result;
            }
            // 商店
            case 14: {
            byte result = -1;
            shopOpen = true;
            if (KeyInput.isKeyAvailable(4) | KeyInput.isKeyAvailable(131072)) {
                KeyInput.reset();
                // The three indices move together through 0..11, one per item, so the side cards
                // stay the neighbours of the middle one (shopIndex1).
                if (--shopIndex1 < 0) {
                    shopIndex1 = 11;
                }
                if (--shopIndex0 < 0) {
                    shopIndex0 = 11;
                }
                if (--shopIndex2 < 0) {
                    shopIndex2 = 11;
                }
            }
            if (KeyInput.isKeyAvailable(8) | KeyInput.isKeyAvailable(262144)) {
                KeyInput.reset();
                if (++shopIndex1 > 11) {
                    shopIndex1 = 0;
                }
                if (++shopIndex0 > 11) {
                    shopIndex0 = 0;
                }
                if (++shopIndex2 > 11) {
                    shopIndex2 = 0;
                }
            }
            // A purchase needs the middle item still unbought and money strictly above the price.
            // Example: a price of 1000 with exactly 1000 money shows the not-enough message.
            if (KeyInput.isKeyAvailable(16512) && "false".equals(unlockedFlags[shopIndex1])) {
                KeyInput.reset();
                if (RoleStats.getMoney() > itemPrices[shopIndex1]) {
                    unlockedFlags[shopIndex1] = "true";
                    // The flag is set before the money is taken off; both messages restart the
                    // shared messageTimer.
                    RoleStats.addMoney(-itemPrices[shopIndex1]);
                    purchaseOk = true;
                    messageTimer = 0;
                } else {
                    notEnoughMoney = true;
                    messageTimer = 0;
                }
            }
            if (KeyInput.isKeyAvailable(40960)) {
                KeyInput.reset();
                popAllStates();
                pushState(13);
                shopOpen = false;
            }
            return result;
            }
            default:
                break;
        }
        return -1;
    }

    // === 绘制 ===

    // 渲染
    public static void render(Graphics g) {
        // Draws the stack from slot 0 upward, so later layers paint over earlier ones; a state
        // with no case here draws nothing.
        for (int layer = 0; layer <= stackTop; layer++) {
            switch (stateStack[layer]) {
                case 0: // 主菜单
                    // 背景
                    GameCore.fillScreen(g, 0);
                    drawFullScreenFrame(g, mainMenuRes);
                    // Rect 0 of the menu frame holds the looping animation and rect 1 the
                    // selection highlight, frames 7..12 for items 0..5.
                    currentRect = (currentRects = getFrameGroup(mainMenuRes))[0];
                    drawFrameAt(g, mainMenuRes + 1 + animStep / 2, currentRect);
                    if (animStep > 10) {
                        animStep = 0;
                    } else {
                        animStep++;
                    }
                    // 主菜单选中高亮
                    currentRect = currentRects[1];
                    drawFrameAt(g, mainMenuRes + 7 + selectedIndex, currentRect);
                    // 帮助面板
                    if (showHelp) {
                        drawHelpPanel(g, "\u5e2e\u52a9",
                                "\u6e38\u620f\u64cd\u4f5c&\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a&\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de&1\u952e\u4ee3\u8868\u5de6\u4e0a\u7bad\u5934,2\u952e\u4ee3\u8868\u5411\u4e0a\u7bad\u5934\uff0c3\u952e\u4ee3\u8868\u53f3\u4e0a\u7bad\u5934\uff0c4\u952e\u4ee3\u8868\u5de6\u7bad\u5934\uff0c6\u952e\u4ee3\u8868\u53f3\u7bad\u5934\uff0c7\u952e\u4ee3\u8868\u5de6\u4e0b\u7bad\u5934\uff0c8\u952e\u4ee3\u8868\u5411\u4e0b\u7bad\u5934\uff0c9\u952e\u4ee3\u8868\u53f3\u4e0b\u7bad\u5934&5\u952e\u548c\u5bfc\u822a\u952e\u4e2d\u952e\uff1a\u5f00\u59cb\u6e38\u620f\uff0c\u6216\u7ee7\u7eed\u5bf9\u8bdd\uff0c\u5546\u5e97\u4e2d5\u952e\u8d2d\u4e70\u9053\u5177\u3002",
                                17);
                    }
                    // 关于面板
                    if (showAbout) {
                        drawHelpPanel(g, "\u5173\u4e8e",
                                "&&&\u8fd0\u8425\u5546:\u793a\u4f8b\u79d1\u6280&\u5ba2\u670d\u7535\u8bdd\uff1a&00000000&\u90ae\u7bb1\uff1a&support@publisher.example",
                                17);
                    }
                    // 联网确认
                    if (showNetConfirm) {
                        GameCore.fillScreen(g, 0);
                        g.setColor(0xFFFFFF);
                        g.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f\u8fdb\u884c\u8054\u7f51\uff1f",
                                120, 160 - g.getFont().getHeight() / 2, 17);
                        g.drawString("\u662f",
                                0, 320, 36);
                        g.drawString("\u5426",
                                240, 320, 40);
                        // This break leaves the main-menu case, so the sound panel is not drawn in
                        // the same pass.
                        break;
                    // 退出确认
                    } else if (showExitConfirm) {
                        if (GameCore.exitRequested) {
                            // After the first exit confirm the DialogScreen covers the whole
                            // screen at 240x320.
                            DialogScreen.paint(g, 240, 320);
                            break;
                        } else {
                            GameCore.fillScreen(g, 0);
                            // A preloaded exit image replaces the text prompt; pushState(0) loads
                            // it once and popState(0) drops it.
                            if (exitImage != null) {
                                g.drawImage(exitImage, 0, 0, 0);
                            } else {
                                g.setColor(0xFFFFFF);
                                g.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f",
                                        120, 160, 33);
                                g.drawString("\u786e\u5b9a",
                                        0, 318, 36);
                                g.drawString("\u8fd4\u56de",
                                        240, 318, 40);
                            }
                        }
                    }
                    // 音效面板
                    if (showSoundSettings) {
                        GameCore.fillScreen(g, 9076836);
                        drawFullScreenFrame(g, soundBoxRes);
                        currentRects = getFrameGroup(soundBoxRes);
                        g.setColor(0);
                        g.drawString("\u58f0\u97f3\uff1a" +
                                (MusicManager.isMusicEnabled() ? "\u5f00" : "\u5173"),
                                120, 160, 17);
                        g.setColor(0xFF0000);
                        g.drawString("\u8fd4\u56de",
                                240, 320, 40);
                    }
                    break;

                case 2: { // 加载进度
                    // Width of the bar follows the load percentage. Example: 50 % of a 200 px rect
                    // clips to 100 px, so half of the filled frame shows over the empty one.
                    progress = GameCore.loadProgress;
                    drawFullScreenFrame(g, loadingRes);
                    currentRect = loadingRects[0];
                    drawFrameAt(g, loadingRes + 1, currentRect);
                    int barWidth = progress * currentRect[3] / 100;
                    g.setClip(currentRect[1], currentRect[2], barWidth, currentRect[4]);
                    drawFrameAt(g, loadingRes + 2, currentRect);
                    g.setClip(0, 0, 240, 320);
                    // The spinner uses frames 3 to count - 1 of the loading set. Example: with 8
                    // frames scrollFrame cycles 0..4 and draws frames +3..+7.
                    scrollFrame = (short) ((scrollFrame + 1) % (getFrameCount(loadingRes) - 3));
                    currentRect = loadingRects[1];
                    drawFrameAt(g, loadingRes + 3 + scrollFrame, currentRect);
                    break;
                }

                case 3: // 游戏中
                    drawGame(g);
                    break;

                case 4: // 暂停
                    drawPauseMenu(g);
                    break;

                case 5: // 模式选择
                    drawModeSelect(g);
                    break;

                case 6: // 角色面板
                    drawRolePanel(g);
                    break;

                case 7: // 歌曲挑战列表
                    g.setFont(FontSet.smallFont); // 小号字体
                    GameCore.fillScreen(g, 0);
                    drawFullScreenFrame(g, songPanelRes);
                    // 绘制歌曲卡
                    currentRect = songRects[0];
                    // Each card draws frame +1 + index when unlocked and +6 + index when locked.
                    if ("true".equals(songTable[selectedSong0][4])) {
                        drawFrameAt(g, songPanelRes + 1 + selectedSong0, currentRect);
                    } else {
                        drawFrameAt(g, songPanelRes + 6 + selectedSong0, currentRect);
                    }
                    currentRect = songRects[1];
                    if ("true".equals(songTable[selectedSong1][4])) {
                        drawFrameAt(g, songPanelRes + 1 + selectedSong1, currentRect);
                    } else {
                        drawFrameAt(g, songPanelRes + 6 + selectedSong1, currentRect);
                    }
                    currentRect = songRects[2];
                    if ("true".equals(songTable[selectedSong2][4])) {
                        drawFrameAt(g, songPanelRes + 1 + selectedSong2, currentRect);
                    } else {
                        drawFrameAt(g, songPanelRes + 6 + selectedSong2, currentRect);
                    }
                    // 绘制挑战标题
                    currentRect = songRects[3];
                    // All text comes from the centre card, selectedSong1.
                    TextRenderer.drawText(g, ratingTitles[selectedSong1],
                            currentRect[1] + currentRect[3] / 2,
                            currentRect[2] + currentRect[4] / 2, 33, 0xFFFF00, 0xC00031);
                    // 绘制歌曲名称
                    currentRect = songRects[4];
                    TextRenderer.drawText(g, "\u6b4c\u66f2\u540d\u79f0\uff1a" + songTable[selectedSong1][1],
                            currentRect[1] + currentRect[3] / 2,
                            currentRect[2] + currentRect[4] / 2, 33, 0xFFFF00, 0xC00031);
                    // 绘制节拍类型
                    currentRect = songRects[5];
                    TextRenderer.drawText(g, "\u8282\u62cd\u7c7b\u578b\uff1a" + songTable[selectedSong1][2],
                            currentRect[1] + currentRect[3] / 2,
                            currentRect[2] + currentRect[4] / 2, 33, 0xFFFF00, 0xC00031);
                    // 绘制挑战目标
                    currentRect = songRects[6];
                    drawWrappedText(g, "\u6311\u6218\u76ee\u6807\uff1a" + songTable[selectedSong1][3],
                            0, currentRect, 20);
                    if (lockedNotice) {
                        lockedNotice = !drawMessage(g, "\u672a\u89e3\u9501", 15);
                    }
                    break;

                case 8: // 自由游玩菜单
                    drawFreePlayMenu(g);
                    break;

                case 9: // 计分板
                    // The tick advances once per render and drives both the staged reveal below
                    // and the input gate in update.
                    scoreBoardTick++;
                    currentRect = scoreBoardRects[0];
                    // The flashing layer is drawn before the full-screen frame, so the frame
                    // paints over it.
                    drawFrameAt(g, scoreBoardRes + 12 + (scoreBoardBlink % 8), currentRect);
                    drawFullScreenFrame(g, scoreBoardRes);
                    currentRect = scoreBoardRects[1];
                    drawFrameAt(g, scoreBoardRes + 6 + (scoreBoardBlink % 6), currentRect);
                    scoreBoardBlink++;
                    currentRect = scoreBoardRects[2];
                    drawFrameAt(g, scoreBoardRes + 26 + diffIndex, currentRect);
                    currentRect = scoreBoardRects[3];
                    // The song picture sits at different frame offsets: +20 + shownSong in plot
                    // mode, +18 + shownSong otherwise.
                    if (modeIndex == 0) {
                        drawFrameAt(g, scoreBoardRes + 20 + shownSong, currentRect);
                    } else {
                        drawFrameAt(g, scoreBoardRes + 18 + shownSong, currentRect);
                    }
                    // Each count appears at a later tick: combo from 0, hits after 6, misses after
                    // 9, perfects after 12, rewards after 15, score after 18, grade after 21.
                    if (scoreBoardTick >= 0) {
                        currentRect = scoreBoardRects[4];
                        drawCenteredGlyphs(g, "" + GameCore.scoreBoards[GameCore.currentBoard].getMaxCombo(),
                                currentRect, 1, 0);
                    }
                    if (scoreBoardTick > 6) {
                        currentRect = scoreBoardRects[5];
                        drawCenteredGlyphs(g, "" + GameCore.scoreBoards[GameCore.currentBoard].getHits(),
                                currentRect, 1, 0);
                    }
                    if (scoreBoardTick > 9) {
                        currentRect = scoreBoardRects[6];
                        drawCenteredGlyphs(g, "" + GameCore.scoreBoards[GameCore.currentBoard].getMisses(),
                                currentRect, 1, 0);
                    }
                    if (scoreBoardTick > 12) {
                        currentRect = scoreBoardRects[7];
                        drawCenteredGlyphs(g, "" + GameCore.scoreBoards[GameCore.currentBoard].getPerfects(),
                                currentRect, 1, 0);
                    }
                    if (scoreBoardTick > 15) {
                        currentRect = scoreBoardRects[8];
                        drawCenteredGlyphs(g, "" + GameCore.scoreBoards[GameCore.currentBoard].getRewards(),
                                currentRect, 1, 0);
                    }
                    if (scoreBoardTick > 18) {
                        currentRect = scoreBoardRects[9];
                        drawCenteredGlyphs(g, "" + GameCore.scoreBoards[GameCore.currentBoard].getScore(),
                                currentRect, 1, 0);
                    }
                    if (scoreBoardTick > 21) {
                        currentRect = scoreBoardRects[10];
                        // Grade frames +1..+5 go from highest to lowest band: 4200, 3200, 2200,
                        // 1200 and below. Example: 2500 gives frame +3. Each break leaves the
                        // whole case.
                        if (GameCore.scoreBoards[GameCore.currentBoard].getScore() >= 4200) {
                            drawFrameAt(g, scoreBoardRes + 1, currentRect);
                            break;
                        }
                        if (GameCore.scoreBoards[GameCore.currentBoard].getScore() >= 3200) {
                            drawFrameAt(g, scoreBoardRes + 2, currentRect);
                            break;
                        }
                        if (GameCore.scoreBoards[GameCore.currentBoard].getScore() >= 2200) {
                            drawFrameAt(g, scoreBoardRes + 3, currentRect);
                            break;
                        }
                        if (GameCore.scoreBoards[GameCore.currentBoard].getScore() >= 1200) {
                            drawFrameAt(g, scoreBoardRes + 4, currentRect);
                            break;
                        }
                        drawFrameAt(g, scoreBoardRes + 5, currentRect);
                    }
                    break;

                case 10: // 歌曲与难度选择
                    GameCore.fillScreen(g, 0);
                    drawFullScreenFrame(g, modeSelectRes);
                    currentRect = modeSelectRects[0];
                    // Every mode step draws the chosen mode picture; right after a back the base
                    // frame is drawn under it as well.
                    if (modeFreshStart) {
                        drawFrameAt(g, modeSelectRes2, currentRect);
                        drawFrameAt(g, modeSelectRes2 + modeChoiceIndex + 1, currentRect);
                    }
                    if (!modeFreshStart && modeFreePick) {
                        drawFrameAt(g, modeSelectRes2 + modeChoiceIndex + 1, currentRect);
                    }
                    if (!modeFreshStart && !modeFreePick) {
                        drawFrameAt(g, modeSelectRes2 + modeChoiceIndex + 1, currentRect);
                    }
                    // 歌曲栏高亮
                    currentRect = modeSelectRects[1];
                    // Frame 17 marks the active bar and 18 an idle one.
                    if (songPick) {
                        drawFrameAt(g, modeSelectRes + 17, currentRect);
                    } else {
                        drawFrameAt(g, modeSelectRes + 18, currentRect);
                    }
                    // 难度栏高亮
                    currentRect = modeSelectRects[2];
                    if (difficultyPick) {
                        drawFrameAt(g, modeSelectRes + 17, currentRect);
                    } else {
                        drawFrameAt(g, modeSelectRes + 18, currentRect);
                    }
                    // 绘制歌曲名
                    currentRect = modeSelectRects[3];
                    TextRenderer.drawText(g, shortSongNames[songSelectIndex], currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 4, 17, 0xFFFF00, 0xC00031);
                    // 绘制难度名
                    currentRect = modeSelectRects[4];
                    TextRenderer.drawText(g, difficultyNames[diffIndex], currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 4, 17, 0xFFFFFF, 0xC00031);
                    // 绘制标签
                    currentRect = modeSelectRects[5];
                    TextRenderer.drawText(g, "\u6b4c\u66f2", currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 4, 17, 0xFFFF00, 0xC00031);
                    currentRect = modeSelectRects[6];
                    TextRenderer.drawText(g, "\u96be\u5ea6", currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 4, 17, 0xFFFF00, 0xC00031);
                    // 绘制"返回"
                    g.setColor(0xFF0000);
                    g.drawString("\u8fd4\u56de",
                            240, 320, 40);
                    break;

                case 11: // 排行榜
                    drawResult(g);
                    break;

                case 12: // 晋级条件
                    drawFullScreenFrame(g, conditionRes);
                    currentRect = conditionRects[0];
                    drawFrameAt(g, conditionRes + ratingIndex, currentRect);
                    // "晋级条件："
                    currentRect = conditionRects[1];
                    TextRenderer.drawText(g, "\u664b\u7ea7\u6761\u4ef6\uff1a", currentRect[1] + currentRect[3] / 2, currentRect[2], 17, 0xFFFFFF, 0xC00031);
                    // 条件描述
                    currentRect = conditionRects[2];
                    TextRenderer.drawText(g, ratingConditions[ratingIndex], currentRect[1] + currentRect[3] / 2, currentRect[2], 17, 0xFFFF00, 0xC00031);
                    // "歌曲"
                    currentRect = conditionRects[3];
                    TextRenderer.drawText(g, "\u6b4c\u66f2", currentRect[1] + currentRect[3] / 2, currentRect[2], 17, 0xFFFFFF, 0xC00031);
                    // "难度"
                    currentRect = conditionRects[4];
                    TextRenderer.drawText(g, "\u96be\u5ea6", currentRect[1] + currentRect[3] / 2, currentRect[2], 17, 0xFFFFFF, 0xC00031);
                    // 提示闪烁计时
                    switch (++animTicks) {
                        case 3:
                            showContinueHint = true;
                            break;
                        case 8:
                            showContinueHint = false;
                            animTicks = 0;
                            break;
                        default:
                            break;
                    }
                    // 歌曲名
                    currentRect = conditionRects[5];
                    TextRenderer.drawText(g, songTitles[shownSong], currentRect[1] + currentRect[3] / 2, currentRect[2], 17, 0xFFFF00, 0xC00031);
                    // 难度显示
                    currentRect = conditionRects[6];
                    // GameCore var 12 values 1..3 pick the difficulty text; any other value draws
                    // none.
                    if (GameCore.getVar(12) == 1) {
                        TextRenderer.drawText(g, "\u7b80\u5355", currentRect[1] + currentRect[3] / 2, currentRect[2], 17, 0xFFFF00, 0xC00031);
                    }
                    if (GameCore.getVar(12) == 2) {
                        TextRenderer.drawText(g, "\u4e00\u822c", currentRect[1] + currentRect[3] / 2, currentRect[2], 17, 0xFFFF00, 0xC00031);
                    }
                    if (GameCore.getVar(12) == 3) {
                        TextRenderer.drawText(g, "\u56f0\u96be", currentRect[1] + currentRect[3] / 2, currentRect[2], 17, 0xFFFF00, 0xC00031);
                    }
                    break;

                case 13: // 关卡选择
                    drawRank(g);
                    break;

                case 14: // 商店
                    GameCore.fillScreen(g, 0);
                    drawFullScreenFrame(g, shopRes);
                    currentRect = shopRects[0];
                    // Each card draws frame index + 1 of the shop set, with the lock overlay on
                    // top while the item is unbought.
                    drawFrameAt(g, shopRes + shopIndex0 + 1, currentRect);
                    if ("false".equals(unlockedFlags[shopIndex0])) {
                        drawFrameAt(g, unlockRes3, currentRect);
                    }
                    currentRect = shopRects[1];
                    drawFrameAt(g, shopRes + shopIndex1 + 1, currentRect);
                    if ("false".equals(unlockedFlags[shopIndex1])) {
                        drawFrameAt(g, unlockRes3, currentRect);
                    }
                    currentRect = shopRects[2];
                    drawFrameAt(g, shopRes + shopIndex2 + 1, currentRect);
                    if ("false".equals(unlockedFlags[shopIndex2])) {
                        drawFrameAt(g, unlockRes3, currentRect);
                    }
                    // 物品名称
                    currentRect = shopRects[3];
                    TextRenderer.drawText(g, itemNames[shopIndex1], currentRect[1] + currentRect[3] / 2, currentRect[2], 17, 0xFFFF00, 0xC00031);
                    // 价格
                    currentRect = shopRects[4];
                    TextRenderer.drawText(g, "\u4ef7\u503c\uff1a" + itemPrices[shopIndex1], currentRect[1], currentRect[2], 20, 0xFFFF00, 0xC00031);
                    // 功能描述
                    currentRect = shopRects[5];
                    drawWrappedText(g, "\u529f\u80fd\uff1a" + itemDescriptions[shopIndex1], 0, currentRect, 20);
                    // 按钮闪烁
                    currentRect = shopRects[6];
                    if (blinkOn) {
                        drawFrameAt(g, unlockRes, currentRect);
                    } else {
                        drawFrameAt(g, unlockRes + 1, currentRect);
                    }
                    currentRect = shopRects[7];
                    if (blinkOn) {
                        drawFrameAt(g, unlockRes2, currentRect);
                    } else {
                        drawFrameAt(g, unlockRes2 + 1, currentRect);
                    }
                    blinkOn = !blinkOn;
                    // 金币不足提示
                    if (notEnoughMoney) {
                        // The message stays until drawMessage reports that its 10-frame duration
                        // has passed.
                        notEnoughMoney = !drawMessage(g, "\u6ca1\u6709\u8db3\u591f\u7684\u91d1\u94b1\uff01", 10);
                    }
                    // 购买成功提示
                    if (purchaseOk) {
                        purchaseOk = !drawMessage(g, "\u8d2d\u4e70\u6210\u529f\uff01", 10);
                    }
                    g.setColor(0xFFFFFF);
                    g.drawString("\u8fd4\u56de",
                            240, 320, 40);
                    
                    break;
            }
        }
    }

    // === 状态管理 ===

    // 入栈；若已在栈中则截断至该状态，然后初始化该状态
    public static void pushState(int targetState) {
        // If the target is already on the stack, the stack is cut back to it; otherwise the target
        // is pushed on top. The entry setup below runs in both cases. Example: stack [5, 8] with
        // push 5 leaves [5] and reinitialises state 5.
        int found = 0;
        int i = 0;
        while (i <= stackTop) {
            if (stateStack[i] == targetState) {
                found = 1;
                stackTop = i;
                currentState = stateStack[stackTop];
                if (stackTop > 0) {
                    prevState = stateStack[stackTop - 1];
                } else {
                    prevState = -1;
                }
                break;
            } else {
                i++;
            }
        }
        // A new state is written at ++stackTop; the 15-slot stack holds only that many states.
        if (found == 0) {
            prevState = currentState;
            currentState = targetState;
            stateStack[++stackTop] = currentState;
        }

        // 入栈时初始化
        switch (currentState) {
            case 0: // 主菜单
                animStep = 0;
                selectedIndex = 0;
                showNetConfirm = false;
                showAbout = false;
                showHelp = false;
                // The exit image is loaded only once per visit to the main menu; popState(0) drops
                // it.
                if (exitImage == null) {
                    exitImage = ImageLoader.loadImage("gplus/exit");
                }
                // Entering the main menu clears all pause timing and note counters, so the next
                // game starts from the first note.
                pauseCloseTime = 0L;
                pauseOpenTime = 0L;
                pausedTotal = 0L;
                noteIndex = 0;
                noteCount = 0;
                comboCount = 0;
                break;
            case 1:
                break;
            case 2: // 加载
                progress = 0;
                scrollFrame = 0;
                // Loading the game images here means they are ready by the time state 3 draws.
                loadGameImages();
                loadingRects = getFrameGroup(loadingRes);
                break;
            case 3: // 游戏中
                hudRects = getFrameGroup(scoreRes);
                // 继续时音符已全部生成则不再生成
                playing = noteCount < StageActor.timeTable[0][0].length;
                effectFrame = 0;
                showCombo = false;
                showPerfect = false;
                showGood = false;
                showMiss = false;
                firstFrame = false;
                // The span of the last pause is added to the total used for spawn timing and also
                // taken off the next frame delta. Example: open 10000 and close 13000 adds 3000 to
                // both.
                pausedTotal += pauseCloseTime - pauseOpenTime;
                pausedElapsed = pauseCloseTime - pauseOpenTime;
                break;
            case 4: // 暂停
                pauseMenuRects = getFrameGroup(pauseMenuRes);
                pauseMenuIndex = 0;
                showExitConfirm = false;
                showHelp = false;
                // Pause start time; pushState(3) compares it with the time set when state 4 is
                // popped.
                pauseOpenTime = System.currentTimeMillis();
                break;
            case 5: // 模式选择
                optionIndex = 0;
                recordsIndex = 0;
                modeIntroFrame = 3;
                showRecords = false;
                getFrameGroup(recordsRes);
                recordsRects = getFrameGroup(recordsSubRes);
                // Group 1 holds the screens reached from the mode screen, so its images are loaded
                // now.
                collectMissingImages(1, -1, -1);
                break;
            case 6: // 角色面板
                panelRects = getFrameGroup(rolePanelRes);
                panelIndex = 0;
                typeCharCount = 0;
                animTicks = 0;
                showContinueHint = false;
                typeTimer = 0;
                break;
            case 7: // 歌曲挑战列表
                GameCore.loadRecord("platformpk", 1);
                songRects = getFrameGroup(songPanelRes);
                // The centre card starts on song 0, with the last song on the left and song 1 on
                // the right.
                selectedSong1 = 0;
                selectedSong0 = songTable.length - 1;
                selectedSong2 = 1;
                lockedNotice = false;
                break;
            case 8: // 自由游玩菜单
                extrasRects = getFrameGroup(extrasRes);
                extrasIndex = 0;
                break;
            case 9: // 计分板
                scoreBoardTick = 0;
                MusicManager.stopMusic();
                scoreBoardRects = getFrameGroup(scoreBoardRes);
                // 剧情模式：判断是否达标
                if (modeIndex == 0) {
                    if (GameCore.scoreBoards[GameCore.currentBoard].getScore()
                            >= scoreThresholds[GameCore.getVar(13) - 1][songLevelIndex[ratingIndex]]) {
                        GameCore.setVar(14, 1);
                    } else {
                        GameCore.setVar(14, 2);
                    }
                    // In plot mode the full score is added to the player's money, pass or fail.
                    RoleStats.addMoney(GameCore.scoreBoards[GameCore.currentBoard].getScore());
                }
                // A high enough score unlocks the next card. Example: card 0 has track 2 and slot
                // 4, so 4200 points in row 1 unlock card 1. The last card unlocks nothing.
                if (modeIndex == 1
                        && GameCore.scoreBoards[GameCore.currentBoard].getScore()
                                >= scoreThresholds[songTrackIds[selectedSong1] - 1][ratingSlots[selectedSong1]]
                        && selectedSong1 < songTable.length - 1) {
                    songTable[selectedSong1 + 1][4] = "true";
                }
                // 更新排行榜（自由游玩）
                if (modeIndex == 1) {
                    String ratingName = "";
                    int found2 = 0;
                    // An entry counts as the player's when its singer column is roleNames[0]
                    // (compared with ==); its score is then replaced by the new one.
                    for (int k = 0; k < 3; k++) {
                        if (rankingTable[songSelectIndex][k][1] == roleNames[0]) {
                            found2 = 1;
                            rankingTable[songSelectIndex][k][2] =
                                "" + GameCore.scoreBoards[GameCore.currentBoard].getScore();
                        }
                    }
                    if (found2 != 0) {
                        // Bubble sort of the three rows by score, highest first, swapping the
                        // singer, score and rating columns. The rank column 0 never moves, so the
                        // numbers 1..3 stay in order.
                        String[][][] tmp = new String[1][1][3];
                        for (int k = 0; k < 3; k++) {
                            for (int j = 2; j > k; j--) {
                                if (Integer.parseInt(rankingTable[songSelectIndex][j][2])
                                        > Integer.parseInt(rankingTable[songSelectIndex][j - 1][2])) {
                                    tmp[0][0][0] = rankingTable[songSelectIndex][j - 1][1];
                                    tmp[0][0][1] = rankingTable[songSelectIndex][j - 1][2];
                                    tmp[0][0][2] = rankingTable[songSelectIndex][j - 1][3];
                                    rankingTable[songSelectIndex][j - 1][1] =
                                            rankingTable[songSelectIndex][j][1];
                                    rankingTable[songSelectIndex][j - 1][2] =
                                            rankingTable[songSelectIndex][j][2];
                                    rankingTable[songSelectIndex][j - 1][3] =
                                            rankingTable[songSelectIndex][j][3];
                                    rankingTable[songSelectIndex][j][1] = tmp[0][0][0];
                                    rankingTable[songSelectIndex][j][2] = tmp[0][0][1];
                                    rankingTable[songSelectIndex][j][3] = tmp[0][0][2];
                                }
                            }
                        }
                    } else {
                        // Otherwise the new score goes in at the first row it beats, lower rows
                        // shift down and the third row is dropped. Example: 100, 50, 20 with a new
                        // 60 becomes 100, 60, 50.
                        for (int k = 0; k < 3; k++) {
                            int parsed = Integer.parseInt(rankingTable[songSelectIndex][k][2]);
                            if (GameCore.scoreBoards[GameCore.currentBoard].getScore() > parsed) {
                                for (int j = 2; j > k; j--) {
                                    rankingTable[songSelectIndex][j][1] =
                                            rankingTable[songSelectIndex][j - 1][1];
                                    rankingTable[songSelectIndex][j][2] =
                                            rankingTable[songSelectIndex][j - 1][2];
                                    rankingTable[songSelectIndex][j][3] =
                                            rankingTable[songSelectIndex][j - 1][3];
                                }
                                rankingTable[songSelectIndex][k][1] = roleNames[0];
                                rankingTable[songSelectIndex][k][2] =
                                    "" + GameCore.scoreBoards[GameCore.currentBoard].getScore();
                                // ratingName is still the empty string here, so a new entry's
                                // rating column is blank.
                                rankingTable[songSelectIndex][k][3] = ratingName;
                                break;
                            }
                        }
                    }
                }
                // 切换角色帧
                for (int k = 0; k < GameCore.actors.length; k++) {
                    Actor actor;
                    if ((actor = GameCore.actors[k]) == null) continue;
                    // Reads the flag of the last spawned note, on which noteIndex stays. It has to
                    // run before noteIndex is reset to 0 below.
                    if (actor instanceof IdleActor && StageActor.personTable[0][0][noteIndex] != -1) {
                        actor.setLayerFrame((short) 4, actor.state[15]);
                    }
                    if (actor instanceof TrapObject && StageActor.personTable[0][0][noteIndex] != -1) {
                        actor.setLayerFrame((short) 3, actor.state[15]);
                    }
                }
                // Reset after the layer frames above, which read noteIndex first.
                pausedTotal = 0L;
                noteIndex = 0;
                noteCount = 0;
                comboCount = 0;
                // The record saved follows modeIndex, with the same record names the load paths
                // use.
                if (modeIndex == 0) {
                    GameCore.saveRecord("plotmode", 1);
                }
                if (modeIndex == 1) {
                    GameCore.saveRecord("platformpk", 1);
                }
                if (modeIndex == 2) {
                    GameCore.saveRecord("freelyplays", 1);
                }
                break;
            case 10: // 歌曲与难度选择
                modeSelectRects = getFrameGroup(modeSelectRes);
                modeFreePick = false;
                // The picker opens on the mode choice, with modeFreshStart drawing the base frame.
                modeFreshStart = true;
                difficultyPick = false;
                songPick = false;
                modeChoiceIndex = 0;
                unusedIndex = 0;
                songSelectIndex = 0;
                diffIndex = 0;
                break;
            case 11: { // 排行榜：初始化分页滚动状态，每页 3 项
                resultRects = getFrameGroup(resultRes);
                byte[] state = scrollState;
                int itemCount = songTitles.length;
                state[0] = 0;
                state[8] = 0;
                state[1] = 0;
                // Pages are rounded up and the last page holds the remainder, or a full page when
                // the count divides evenly. Example: 5 titles give 2 pages with 2 items on the
                // last; 6 would give 2 pages with 3 items.
                byte pageCount = (byte) (itemCount / 3);
                if (itemCount % 3 != 0) {
                    pageCount++;
                }
                state[2] = pageCount;
                state[3] = 3;
                byte lastPageItems = (byte) (itemCount % 3);
                if (itemCount != 0 && itemCount % 3 == 0) {
                    lastPageItems = state[3];
                }
                state[4] = lastPageItems;
                state[5] = -1;
                state[6] = 1;
                state[7] = 1;
                break;
            }
            case 12: // 晋级条件
                conditionRects = getFrameGroup(conditionRes);
                MusicManager.stopMusic();
                // GameCore var 13 minus 2 picks the song name, clamped to 0 so a value of 1 or
                // less shows song 0.
                shownSong = GameCore.getVar(13) - 2;
                showContinueHint = false;
                animTicks = 0;
                if (shownSong < 0) {
                    shownSong = 0;
                    break;
                }
                break;
            case 13: // 关卡选择
                rankRects = getFrameGroup(rankRes);
                // Level selection always means plot mode, and entering it saves the plot record.
                modeIndex = 0; // 剧情模式
                GameCore.saveRecord("plotmode", 1);
                break;
            case 14: // 商店
                notEnoughMoney = false;
                purchaseOk = false;
                shopRects = getFrameGroup(shopRes);
                // Every group is passed to the filter, so all missing images are loaded for the
                // shop.
                collectMissingImages(-1, -1, -1);
                // The middle card starts on item 0, with item 11 on the left and item 1 on the
                // right.
                shopIndex0 = 11;
                shopIndex1 = 0;
                shopIndex2 = 1;
                blinkOn = false;
                break;
            default:
                break;
        }
    }

    // 出栈
    public static void popState() {
        // Popping an empty stack leaves stackTop at -1 and currentState at -1, but the cleanup
        // below still runs for the old state.
        prevState = currentState;
        if (--stackTop >= 0) {
            currentState = stateStack[stackTop];
        } else {
            currentState = -1;
            if (stackTop < -1) {
                stackTop = -1;
            }
        }
        switch (prevState) {
            case 0:
                exitImage = null;
                break;
            case 1:
                break;
            case 2: // 加载
                // Leaving the loading screen frees the images of group 1, set 0.
                releaseImages(1, 0, -1);
                break;
            case 3: // 游戏中
                playing = false;
                break;
            case 4: // 暂停
                // Stores the end of the pause; pushState(3) uses it when play resumes.
                pauseCloseTime = System.currentTimeMillis();
                break;
            case 5:
                break;
            case 6:
                break;
            case 7:
                break;
            case 8:
                break;
            case 9: // 计分板结束
                // Leaving the scoreboard clears the current score and every timer, so the next
                // play starts from zero.
                GameCore.scoreBoards[GameCore.currentBoard].resetScore(0);
                GameCore.elapsedTime = 0L;
                GameCore.pausedTime = 0L;
                startTime = 0L;
                pausedTotal = 0L;
                pauseCloseTime = 0L;
                pauseOpenTime = 0L;
                pausedElapsed = 0L;
                break;
            case 13:
                break;
            default:
                break;
        }
    }

    // 清空
    public static void popAllStates() {
        // Pops one at a time, so each state's cleanup in popState runs from top to bottom.
        while (stackTop >= 0) {
            popState();
        }
    }

    // === 辅助方法 ===

    // 打包 ID：[group:8][imgSet:8][frame:8]
    private static int packId(int groupId, int imgSet, int frame) {
        // Three 8-bit fields in one int, so adding n to a packed id moves n frames within the same
        // set while the frame stays below 256. Example: packId(1, 16, 13) = 65536 + 4096 + 13 =
        // 69645.
        return (groupId << 16) | (imgSet << 8) | frame;
    }

    // 绘制可滚动的信息面板
    private static void drawHelpPanel(Graphics g, String title, String infoText, int anchor) {
        // Uses the sound-box frame as the panel: rect 0 is the title, 2 the text, 3 the up arrow
        // and 4 the down arrow.
        GameCore.fillScreen(g, 9076836);
        drawFullScreenFrame(g, soundBoxRes);
        currentRect = (currentRects = getFrameGroup(soundBoxRes))[0];
        g.setColor(0);
        if (title != null) {
            g.drawString(title,
                    currentRect[1] + (currentRect[3] >> 1),
                    currentRect[2], 17);
        }
        currentRect = currentRects[2];
        g.setColor(0);
        int textHeight = drawWrappedText(g, infoText, scrollOffset, currentRect, anchor);
        // Holding a key scrolls 6 px per render. scrollOffset stays between rect height minus text
        // height and 0. Example: a 200 px rect with 260 px of text gives -60..0.
        if (KeyInput.isHeld(1) || KeyInput.isHeld(65536)) {
            scrollOffset += 6;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
        } else if (KeyInput.isHeld(2) || KeyInput.isHeld(524288)) {
            scrollOffset -= 6;
            // Text that fits in the rect never scrolls.
            if (textHeight < currentRect[4]) {
                scrollOffset = 0;
            } else if (scrollOffset < currentRect[4] - textHeight) {
                scrollOffset = currentRect[4] - textHeight;
            }
        }

        // The limits come from the text height measured in this same render.
        if (scrollOffset > currentRect[4] - textHeight) {
            currentRect = currentRects[4];
            drawFrameAt(g, arrowDownRes, currentRect);
        }
        if (scrollOffset < 0) {
            currentRect = currentRects[3];
            drawFrameAt(g, arrowUpRes, currentRect);
        }
        g.setColor(0xFF0000);
        g.drawString("\u8fd4\u56de",
                240, 320, 40);
    }

    // 绘制滑动转场动画
    public static void drawSlide(Graphics g, int slideX, boolean left) {
        // Draws the on or off transition frame at slideX and blacks out the screen on one side of
        // it: from slideX to the right edge when going left, otherwise from 0 through slideX.
        int res = bgOnRes;
        if (!left) {
            res = bgOffRes;
        }
        drawFrame(g, res, slideX, 0);
        g.setColor(0);
        if (left) {
            g.fillRect(slideX, 0, 240, 320);
        } else {
            g.fillRect(0, 0, slideX + 1, 320);
        }
    }

    // 绘制游戏主界面
    private static void drawGame(Graphics g) {
        // 绘制音符精灵
        if (notes != null) {
            // Notes are drawn first and the HUD frame over them, each note at its stored position
            // state[8], state[9].
            Enumeration e = notes.elements();
            while (e.hasMoreElements()) {
                StageActor ani = (StageActor)e.nextElement();
                if (ani == null) continue;
                ani.paint(g, ani.state[8], ani.state[9]);
            }
        }
        // 背景
        drawFullScreenFrame(g, scoreRes);
        // 连击数
        if (showCombo && GameCore.scoreBoards[GameCore.currentBoard].getCombo() != 0) {
            // The combo animation plays once through the scoreRes set and holds on its last frame,
            // where the combo number is drawn with glyph font 7 at hudRects[4].
            if (++comboCount >= getFrameCount(scoreRes)) {
                comboCount = getFrameCount(scoreRes) - 1;
            }
            drawFrameAt(g, scoreRes + comboCount, hudRects[2]);
            if (comboCount == getFrameCount(scoreRes) - 1) {
                drawGlyphText(g, "" + GameCore.scoreBoards[GameCore.currentBoard].getCombo(),
                        hudRects[4][1], hudRects[4][2], 7);
            }
        }
        // 分数
        drawCenteredGlyphs(g, "" + GameCore.scoreBoards[GameCore.currentBoard].getScore(), hudRects[3], 2, 0);
        // 判定图标动画
        if (showPerfect) {
            // All three judgement animations share effectFrame. When one ends it returns, so any
            // later judgement is not drawn in that render.
            if (++effectFrame >= getFrameCount(perfectRes)) {
                showPerfect = false;
                effectFrame = 0;
                return;
            }
            drawFrameAt(g, perfectRes + effectFrame, hudRects[1]);
        }
        if (showGood) {
            if (++effectFrame >= getFrameCount(goodRes)) {
                effectFrame = 0;
                showGood = false;
                return;
            }
            drawFrameAt(g, goodRes + effectFrame, hudRects[1]);
        }
        if (showMiss) {
            if (++effectFrame >= getFrameCount(missRes)) {
                effectFrame = 0;
                showMiss = false;
                return;
            }
            drawFrameAt(g, missRes + effectFrame, hudRects[1]);
        }
    }

    // 从列表中移除状态为 2 的音符
    private static Vector removeDeadNotes(Vector list) {
        // Removes notes in place and returns the same Vector, or null for a null list.
        if (list == null) return null;
        Enumeration e = list.elements();
        while (e.hasMoreElements()) {
            Actor actor = (StageActor) e.nextElement();
            // A note whose state[3] is 2 counts as finished. Null entries are left in the list.
            if (actor == null || actor.state[3] != 2) continue;
            list.removeElement(actor);
        }
        return list;
    }

    // 绘制关卡选择
    private static void drawRank(Graphics g) {
        drawFullScreenFrame(g, rankRes);
        // Level i is open while GameCore var 11 is at least i. The selected open tile blinks
        // between frames 2i + 1 and 2i + 2 (level 2 uses 5 and 6). Other open tiles use +13 + i,
        // and locked ones +19 + i.
        for (int i = 0; i < 6; i++) {
            currentRect = rankRects[i];
            if (GameCore.getVar(11) >= i) {
                if (i == rankIndex) {
                    drawFrameAt(g, rankRes + (i << 1) + 1 + (blinkCounter++ % 4 >= 2 ? 1 : 0), currentRect);
                } else {
                    drawFrameAt(g, rankRes + 13 + i, currentRect);
                }
                // Labels use rects 12..17: +26 + i when open and +32 + i when locked.
                currentRect = rankRects[i + 12];
                drawFrameAt(g, rankRes + 26 + i, currentRect);
            } else {
                drawFrameAt(g, rankRes + 19 + i, currentRect);
                currentRect = rankRects[i + 12];
                drawFrameAt(g, rankRes + 32 + i, currentRect);
            }
        }
        // 绘制金钱
        currentRect = rankRects[18];
        TextRenderer.drawText(g, "\u91d1\u5e01\uff1a" + RoleStats.getMoney(), currentRect[1] + currentRect[3] / 2,
                currentRect[2] + currentRect[4] / 4, 17, 0xFFFF00, 0xC00031);
    }

    // === 公共 API ===

    public static final void drawFrameById(Graphics g, int id) {
        drawFullScreenFrame(g, id);
    }

    public static final int[] getFrameRect(int sceneType, int elementIndex) {
        // Indices 0..2 return the rect of that number, 3 returns rect 0 again, and any other index
        // returns null.
        int[][] rects = getFrameGroup(sceneType);
        switch(elementIndex) {
            case 0: return rects[0];
            case 1: return rects[1];
            case 2: return rects[2];
            case 3: return rects[0];
            default: return null;
        }
    }

    public static final int[][] getResultRects() {
        // Copies the references to rects 1..3 of the settingsLabelRes4 frame into a new 3-element
        // array.
        int[][] pair = new int[3][];
        int[][] grouprects = getFrameGroup(settingsLabelRes4);
        pair[0] = grouprects[1];
        pair[1] = grouprects[2];
        pair[2] = grouprects[3];
        return pair;
    }

    // 绘制暂停菜单
    private static void drawPauseMenu(Graphics g) {
        GameCore.fillScreen(g, 0);
        for (int i = 0; i < pauseMenuItems.length; i++) {
            // The selected item is red and the others white.
            if (i == pauseMenuIndex) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0xFFFFFF);
            }
            currentRect = pauseMenuRects[i];
            if (i == 1) {
                if (MusicManager.isMusicEnabled()) {
                    // Anchor 17 is top-centre, so (height - font height) / 2 centres the line
                    // vertically in its rect.
                    g.drawString(pauseMenuItems[i] + "\u5f00", currentRect[1] + currentRect[3] / 2,
                            currentRect[2] + (currentRect[4] - g.getFont().getHeight()) / 2, 17);
                } else {
                    g.drawString(pauseMenuItems[i] + "\u5173", currentRect[1] + currentRect[3] / 2,
                            currentRect[2] + (currentRect[4] - g.getFont().getHeight()) / 2, 17);
                }
            } else {
                g.drawString(pauseMenuItems[i], currentRect[1] + currentRect[3] / 2,
                        currentRect[2] + (currentRect[4] - g.getFont().getHeight()) / 2, 17);
            }
        }
        // Pause help is left-aligned (anchor 20); the main menu's help is centred.
        if (showHelp) {
            drawHelpPanel(g, "\u5e2e\u52a9",
                    "\u6e38\u620f\u64cd\u4f5c&\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a&\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de&1\u952e\u4ee3\u8868\u5de6\u4e0a\u7bad\u5934,2\u952e\u4ee3\u8868\u5411\u4e0a\u7bad\u5934\uff0c3\u952e\u4ee3\u8868\u53f3\u4e0a\u7bad\u5934\uff0c4\u952e\u4ee3\u8868\u5de6\u7bad\u5934\uff0c6\u952e\u4ee3\u8868\u53f3\u7bad\u5934\uff0c7\u952e\u4ee3\u8868\u5de6\u4e0b\u7bad\u5934\uff0c8\u952e\u4ee3\u8868\u5411\u4e0b\u7bad\u5934\uff0c9\u952e\u4ee3\u8868\u53f3\u4e0b\u7bad\u5934&5\u952e\u548c\u5bfc\u822a\u952e\u4e2d\u952e\uff1a\u5f00\u59cb\u6e38\u620f\uff0c\u6216\u7ee7\u7eed\u5bf9\u8bdd\uff0c\u5546\u5e97\u4e2d5\u952e\u8d2d\u4e70\u9053\u5177\u3002",
                    20);
        }
        // The confirm prompt clears the screen, hiding the menu drawn above.
        if (showExitConfirm) {
            GameCore.fillScreen(g, 0);
            g.setColor(0xFFFFFF);
            g.drawString("\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355\u5417\uff1f", 120, 145, 17);
            g.drawString("\u672a\u4fdd\u5b58\u7684\u8fdb\u5ea6\u5c06\u4e22\u5931\uff01", 120, 175, 17);
            g.drawString("\u786e\u5b9a", 0, 320, 36);
            g.drawString("\u8fd4\u56de", 240, 320, 40);
        }
    }

    // 绘制模式选择
    private static void drawModeSelect(Graphics g) {
        GameCore.fillScreen(g, 0);
        // The background frame and its rects follow modeIntroFrame, so the layout moves with the
        // intro animation until it settles on frame 3.
        drawFullScreenFrame(g, recordsRes + modeIntroFrame);
        currentRects = getFrameGroup(recordsRes + modeIntroFrame);
        // Mode 0 pairs frames 4 and 7, and mode 1 frames 5 and 6, in rects 1 and 2.
        if (optionIndex == 0) {
            currentRect = currentRects[1];
            drawFrameAt(g, recordsRes + 4, currentRect);
            currentRect = currentRects[2];
            drawFrameAt(g, recordsRes + 7, currentRect);
        } else {
            currentRect = currentRects[1];
            drawFrameAt(g, recordsRes + 5, currentRect);
            currentRect = currentRects[2];
            drawFrameAt(g, recordsRes + 6, currentRect);
        }
        if (modeIntroFrame < 3) {
            modeIntroFrame++;
        }
        if (showRecords) {
            GameCore.fillScreen(g, 0);
            // The no-record message replaces the whole overlay and returns before the bottom
            // labels are drawn.
            if (noRecords) {
                g.setColor(0xFF0000);
                g.drawString("\u6ca1\u6709\u8bb0\u5f55\uff01", 120, 160, 17);
                g.drawString("\u8fd4\u56de", 240, 320, 40);
                return;
            }
            drawFullScreenFrame(g, recordsSubRes);
            for (int i = 0; i < restartMenuItems.length; i++) {
                currentRect = recordsRects[i];
                if (i == recordsIndex) {
                    // Records items use frame +3 + i when selected and +1 + i otherwise.
                    drawFrameAt(g, recordsSubRes + i + 3, currentRect);
                } else {
                    drawFrameAt(g, recordsSubRes + i + 1, currentRect);
                }
            }
        }
        g.setColor(0xFF0000);
        g.drawString("\u786e\u5b9a", 2, 320, 36);
        g.setColor(0xFF0000);
        g.drawString("\u8fd4\u56de", 240, 320, 40);
    }

    // 绘制角色面板
    private static void drawRolePanel(Graphics g) {
        GameCore.fillScreen(g, 0);
        drawFullScreenFrame(g, rolePanelRes);
        for (int i = 0; i < roleNames.length; i++) {
            currentRect = panelRects[i];
            // Only the selected role shows its name plate; other tiles use frame +7 + i.
            if (i == panelIndex) {
                drawFrameAt(g, rolePanelRes + 1 + i, currentRect);
                // 逐字显示名字
                if (typeCharCount < roleNames[panelIndex].length()) {
                    // One more character every three renders. Example: a 3-character name shows 1
                    // character at timer 0, 2 at 3 and all 3 at 6; the timer then stays at 0.
                    if (typeTimer % 3 == 0) {
                        typeCharCount++;
                    }
                    typeTimer++;
                } else {
                    typeTimer = 0;
                }
                String displayText = roleNames[panelIndex].substring(0, typeCharCount);
                currentRect = panelRects[i + 7];
                drawFrameAt(g, rolePanelRes + 13, currentRect);
                TextRenderer.drawText(g, displayText, currentRect[1] + currentRect[3] / 2,
                        currentRect[2] + currentRect[4] / 4, 17, 0xFFFF00, 0xC00031);
            } else {
                drawFrameAt(g, rolePanelRes + 1 + i + 6, currentRect);
            }
        }
        currentRect = panelRects[6];
        // The hint turns on at tick 3 and off after tick 11, so it shows for 8 of every 11
        // renders.
        if (showContinueHint) {
            TextRenderer.drawText(g, "\u63095\u952e\u7ee7\u7eed", currentRect[1] + currentRect[3] / 2,
                    currentRect[2] + currentRect[4] / 4, 17, 0xFDE59C, 0xA6012C);
        }
        switch (++animTicks) {
            case 3:
                showContinueHint = true;
                break;
            case 11:
                showContinueHint = false;
                animTicks = 0;
                break;
            default:
                break;
        }
    }

    // 绘制自由游玩菜单
    private static void drawFreePlayMenu(Graphics g) {
        GameCore.fillScreen(g, 0);
        drawFullScreenFrame(g, extrasRes);
        for (int i = 0; i < extrasItems.length; i++) {
            currentRect = extrasRects[i];
            if (i == extrasIndex) {
                // Frame +i + 1 when selected, +i + 3 otherwise.
                drawFrameAt(g, extrasRes + i + 1, currentRect);
            } else {
                drawFrameAt(g, extrasRes + i + 3, currentRect);
            }
        }
        g.setColor(0xFF0000);
        g.drawString("\u8fd4\u56de",  // 返回
                240, 320, 40);
    }

    // 绘制排行榜
    private static void drawResult(Graphics g) {
        drawFullScreenFrame(g, resultRes);
        int[][] songRectList = new int[][]{
            resultRects[0], resultRects[1], resultRects[2]
        };
        String[] songTitleList = songTitles;
        byte[] scrollInfo = scrollState; // [选中行][页][总页数][每页项数][末页项数]...[8]行偏移
        // No pages means no rows are drawn, but the cursor, ranking cells and labels below are
        // still drawn.
        if (scrollInfo[2] > 0) {
            byte pageIdx = scrollInfo[1];
            byte itemsPerPage = scrollInfo[3];
            g.setFont(FontSet.smallFont);
            for (int i = 0; i < scrollInfo[3]; i++) {
                int itemIdx;
                // The item under visible row i is page * perPage + offset + i; rows past the total
                // stay empty.
                if ((itemIdx = itemsPerPage * pageIdx + scrollInfo[8] + i) >= getScrollTotal(scrollInfo)) break;
                if (i == scrollInfo[0]) {
                    drawFrameAt(g, resultRes + 2, songRectList[i]);
                } else {
                    drawFrameAt(g, resultRes + 1, songRectList[i]);
                }
                if (i == scrollInfo[0]) {
                    TextRenderer.drawText(g, songTitleList[itemIdx], songRectList[i][1] + songRectList[i][3] / 2, songRectList[i][2] + songRectList[i][4] / 4, 17, 0xFFFFFF, 0xC00031);
                    continue;
                }
                TextRenderer.drawText(g, songTitleList[itemIdx], songRectList[i][1] + songRectList[i][3] / 2, songRectList[i][2] + songRectList[i][4] / 4, 17, 0xFFFF00, 0xC00031);
            }
        }
        currentRect = resultRects[3];
        // The cursor moves one third of rect 3's height per row from its centre: up for row 0,
        // centred for row 1, down for row 2.
        drawFrame(g, resultRes + 3, currentRect[1] + (currentRect[3] >> 1), currentRect[2] + (currentRect[4] >> 1) + currentRect[4] / 3 * (scrollState[0] - 1));
        for (int i = 0; i < rankingTable[0].length; i++) {
            for (int j = 0; j < rankingTable[0][i].length; j++) {
                // Ranking cells sit at rect 8 + 4 * row + column; row 1, column 2 is rect 14. The
                // table shown is the one for the highlighted song.
                currentRect = resultRects[8 + (i << 2) + j];
                TextRenderer.drawText(g, rankingTable[getScrollPos(scrollState)][i][j], currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 4, 17, 0xFFFF00, 0xC00031);
            }
        }
        // The four header labels go in rects 4..7.
        for (int i = 0; i < resultLabels.length; i++) {
            currentRect = resultRects[i + 4];
            TextRenderer.drawText(g, resultLabels[i], currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 4, 17, 0xFFFF00, 0xC00031);
        }
    }

    // 绘制消息提示框，显示超过 duration 帧后返回 true
    private static boolean drawMessage(Graphics g, String text, int duration) {
        drawFullScreenFrame(g, tipRes);
        int[][] tipRects = getFrameGroup(tipRes);
        currentRect = tipRects[0];
        TextRenderer.drawText(g, text, currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 2 - g.getFont().getHeight() / 2, 17, 0xFFFFFF, 0);
        // Post-increment returns true on the first call whose timer was already above duration.
        // With duration 10 that is the 12th call after the timer was reset to 0.
        if (messageTimer++ > duration) {
            return true;
        }
        return false;
    }

    // 字体精灵文字绘制：从左向右排列
    private static void drawGlyphText(Graphics g, String text, int x, int y, int font) {
        int offsetX = 0;
        int textLen = text.length();
        for (int i = 0; i < textLen; i++) {
            char ch = text.charAt(i);
            int glyphId = -1;
            // A character found in glyphChars at index j draws frame j of the chosen glyph set.
            // Example: "12/" draws frames 1, 2 and 10.
            for (int j = 0; j < glyphChars.length; j++) {
                if (ch == glyphChars[j]) {
                    switch (font) {
                        case 0: glyphId = glyphSet0 + j; break;
                        case 1: glyphId = glyphSet1 + j; break;
                        case 2: glyphId = glyphSet2 + j; break;
                        case 3: glyphId = glyphSet3 + j; break;
                        case 4: glyphId = glyphSet4 + j; break;
                        case 5: glyphId = glyphSet5 + j; break;
                        case 6: glyphId = glyphSet6 + j; break;
                        case 7: glyphId = glyphSet7 + j; break;
                        default: break;
                    }
                }
            }
            if (glyphId >= 0) {
                drawFrame(g, glyphId, x + offsetX, y);
            } else {
                g.setColor(0xFF0000);
                g.drawChar(ch, x + offsetX, y, 17);
            }
            // Every character advances the x position by the set's fixed width, glyph or not.
            offsetX += glyphSizes[font][0];
        }
    }

    // 在矩形内居中绘制字体精灵文字
    private static void drawCenteredGlyphs(Graphics g, String text, int[] rect, int font, int reserved) {
        int textLen = text.length();
        // Centres text of fixed-width glyphs. Example: font 1 (10x7) with "250" in a rect at x 20,
        // width 100, y 50, height 20 gives x = 20 + (100 - 30) / 2 = 55 and y = 50 + (20 - 7) / 2
        // = 56.
        int y = rect[2] + (rect[4] - glyphSizes[font][1]) / 2;
        int x = rect[1] + (rect[3] - textLen * glyphSizes[font][0]) / 2;
        drawGlyphText(g, text, x, y, font);
    }

    // ═════════ 资源包装 ═════════
    public static void loadMenuImages() {
        // Loads the menu images (group 0) and frees every image of group 2.
        collectMissingImages(0, -1, -1);
        releaseImages(2, -1, -1);
    }

    public static void releaseMenuImages() {
        // Frees the menu images of sets 0, 2, 6 and 7 of group 0.
        releaseImages(0, 0, -1);
        releaseImages(0, 2, -1);
        releaseImages(0, 6, -1);
        releaseImages(0, 7, -1);
    }

    public static void loadGameImages() {
        // Loads set 0 of group 1 and all of group 2; pushState(2) calls this when loading starts.
        collectMissingImages(1, 0, -1);
        collectMissingImages(2, -1, -1);
    }

    public static void releaseGameImages() {
        // Frees the same group-1, set-0 images that popState frees when leaving the loading
        // screen.
        releaseImages(1, 0, -1);
    }
}
