/*
 * Rhythm-chart note: loadStage fills the shared static tables from an archive, setIndex picks the
 * note, and each tick update refreshes box from nextBox and runs handleState. State 0 takes the
 * start frame from stateTable; state 1 scrolls by scale and, inside the zone
 * MenuScene.hudRects[0], switches dancer frames and checks the physTable key, while outside it
 * settles misses and holds. Results go to GameCore.scoreBoards[GameCore.currentPlayer] and
 * MenuScene's display flags, and the static lastIndex links notes for combos.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A note that scrolls left. chartIndex picks its entry in every stage table, always at [0][0][chartIndex].
 * state[3] goes 0 to 1 to 2.
 */
public final class StageActor extends Actor {
  public static long[][][] timeTable; //时间表

  private static short[][][] stateTable; //状态表
  private static short[][][] typeTable; //键类型
  public static short[][][] physTable; //物理按键编号
  public static short[][][] personTable; //人物动画表
  private static short[][][] dancerTable; //演员动画表
  public static short[][][] effectTable; //效果表

  /**
   * Must be set by setIndex before the first update, since state 0 already reads stateTable with
   * it.
   */
  private short chartIndex; //节拍编号
  /**
   * Pixels moved per tick, shared by all notes; it also scales the hold bonus and the hold
   * threshold.
   */
  private static short scale = 6;  //流速
  /**
   * Refreshed by update and paint; handleState sees the rect from before this tick's move.
   */
  private short[] box; //获取演员图片区域
  /**
   * Hold ticks counted by onAction(1); -1 marks a press note already counted as missed.
   */
  private int hitCount;  //连击数
  /**
   * chartIndex of the last judged note, shared by all notes; a press note exactly one after it
   * keeps the combo going.
   */
  private static int lastIndex = 0;  //上一个节拍

  /**
   * Table keys are the track plus a suffix, so track 3 reads "3Time", "3Type" and so on. On an exception,
   * tables assigned before the failing lookup keep the new stage and the rest keep the old one.
   */
  public static void loadStage(int track, String chart) { //读取谱面和节拍表
    try {
     DataArchive archive = DataArchive.open(GameCore.openStream(chart));
     timeTable = (long[][][]) archive.lookup(track + "Time").getValue();
     typeTable = (short[][][]) archive.lookup(track + "Type").getValue();
     physTable = (short[][][]) archive.lookup(track + "PhyNum").getValue();
     stateTable = (short[][][]) archive.lookup(track + "State").getValue();
     personTable = (short[][][]) archive.lookup(track + "person").getValue();
     dancerTable = (short[][][]) archive.lookup(track + "dancer").getValue();
     effectTable = (short[][][]) archive.lookup(track + "effect").getValue();
    } catch (Exception exception) {
      exception.printStackTrace();
      return;
    }
  }

  public final byte layerFor(short frameIdx) {
    return (byte) 0;
  }

  public final short frameFor(short frame) {
    return frame;
  }

  public final void init() {  //初始化
  }

  public final void bind(short[] state) {  //绑定数据
    super.bind(state);
  }

  public final boolean handleState(short stateId) {
      //按状态更新音符
    if(stateId == 0) {
      // Runs once: sets the start frame and moves to state 1 within the same tick.
      setLayerFrame(stateTable[0][0][chartIndex], state[15]);
      setState((short) 1);

      return true;
    }
    boolean flag;
    int player = GameCore.currentPlayer;
    // State 2 returns true with no work; any state other than 0, 1 or 2 returns false.
    if (stateId != 1) {
      if (stateId != 2) {
        flag = false;
      } else {
        flag = true;
      }
    } else {
      // The note still moves and is checked on the tick it switches to state 2.
      if (box[2] < -1) {
        setState((short) 2);
      }
      state[8] -= scale; //演员向左移动
      if (!ImageLoader.overlapsRect(box, MenuScene.hudRects[0])) {  //不在判定区内
       // Writing state[3] directly, unlike setState, leaves frameCount running.
       if (typeTable[0][0][chartIndex] == 2 && box[2] < -1) { //类型2的音符
           state[3] = 2; //进入状态2
       }
       if (box[2] < MenuScene.hudRects[0][1]) { 
          MenuScene.showCombo = false;
       }
       // A press note let through counts once; hitCount -1 marks it, as press notes never hold.
       if (typeTable[0][0][chartIndex] == 1 && box[2] < MenuScene.hudRects[0][1] && hitCount == 0) { // miss
           GameCore.scoreBoards[player].addReward(1);
           hitCount = -1;
       }
       // A hold of at least 5 ticks is settled: the combo goes on if hitCount reaches
       // 7*scale/(10*width) in integer division, so scale 6 and width 12 give 42/120 = 0, and the
       // bonus is hitCount*scale, so 5 ticks at scale 6 add 30.
       if (hitCount >= 5) { //连击
        if (hitCount >= (7 * scale) / (10 * (box[2] - box[0]))) {
          GameCore.scoreBoards[player].incrementCombo(1);
          MenuScene.showCombo = true;
          MenuScene.comboCount = 0;
         } else {
          GameCore.scoreBoards[player].updateMaxCombo(GameCore.scoreBoards[player].getCombo());
          GameCore.scoreBoards[player].resetCombo(0);
         }
        lastIndex = chartIndex; //上一个节拍
        int bonus = hitCount * scale; //奖励分随连击数增加
        GameCore.scoreBoards[player].addPerfect(1);
        GameCore.scoreBoards[player].addScore(bonus);
        System.out.println(hitCount);
        hitCount = 0;
       }
      } else { //在判定区内
       // While the note is in the zone, every IdleActor and TrapObject is switched each tick. A -1
       // in personTable or dancerTable leaves that kind unchanged.
       for (int l = 0; l < GameCore.actors.length; l++) { //切换演员动画
        Actor actor;
        if ((actor = GameCore.actors[l]) != null) {
         if (actor instanceof IdleActor && personTable[0][0][chartIndex] != -1) {
           actor.setLayerFrame(personTable[0][0][chartIndex], actor.state[15]);
         }
         if (actor instanceof TrapObject && dancerTable[0][0][chartIndex] != -1) {
           actor.setLayerFrame(dancerTable[0][0][chartIndex], actor.state[15]);
         }
        }
       }
       
       // Hold notes gain one tick per frame while their key is held; on a frame when it is not
       // held, a run of 5 or more ticks is settled at once by the same rule as outside the zone.
       if(typeTable[0][0][chartIndex] == 2) {//类型2：按住计数
         // physTable values 1 to 9 choose which KeyInput mask is tested.
         if(physTable[0][0][chartIndex] == 1 && KeyInput.isHeld(32)) {  //检测按键
           onAction(1, player);
         }else if(physTable[0][0][chartIndex] == 2 && KeyInput.isHeld(65536)) {
           onAction(1, player);
         }else if(physTable[0][0][chartIndex] == 3 && KeyInput.isHeld(64)) {
           onAction(1, player);
         }else if(physTable[0][0][chartIndex] == 4 && KeyInput.isHeld(131072)) {
           onAction(1, player);
         }else if(physTable[0][0][chartIndex] == 5 && KeyInput.isHeld(128)) {
           onAction(1, player);
         }else if(physTable[0][0][chartIndex] == 6 && KeyInput.isHeld(262144)) {
           onAction(1, player);
         }else if(physTable[0][0][chartIndex] == 7 && KeyInput.isHeld(256)) {
           onAction(1, player);
         }else if(physTable[0][0][chartIndex] == 8 && KeyInput.isHeld(524288)) {
           onAction(1, player);
         }else if(physTable[0][0][chartIndex] == 9 && KeyInput.isHeld(512)) {
           onAction(1, player);
         }else {
           if (hitCount >= 5) { //连击
             if (hitCount >= (7 * scale) / (10 * (box[2] - box[0]))) {
              GameCore.scoreBoards[player].incrementCombo(1);
              MenuScene.showCombo = true;
              MenuScene.comboCount = 0;
             } else {
              GameCore.scoreBoards[player].updateMaxCombo(GameCore.scoreBoards[player].getCombo());
              GameCore.scoreBoards[player].resetCombo(0);
             }
            lastIndex = chartIndex; //上一个节拍
            int bonus = hitCount * scale; //奖励分随连击数增加
            GameCore.scoreBoards[player].addPerfect(1);
            GameCore.scoreBoards[player].addScore(bonus);
            System.out.println(hitCount);
            hitCount = 0;
           }
         }
       }else { //其他类型：按下即判定
         // Press notes are judged once: onAction(2) sets state 2, so later ticks end in the
         // state-2 path and paint stops drawing the note.
         if(physTable[0][0][chartIndex] == 1 && KeyInput.isKeyAvailable(32)) {  //检测按键
             KeyInput.reset();
             onAction(2, player);
           }else if(physTable[0][0][chartIndex] == 2 && KeyInput.isKeyAvailable(65536)) {
             KeyInput.reset();
             onAction(2, player);
           }else if(physTable[0][0][chartIndex] == 3 && KeyInput.isKeyAvailable(64)) {
             KeyInput.reset();
             onAction(2, player);
           }else if(physTable[0][0][chartIndex] == 4 && KeyInput.isKeyAvailable(131072)) {
             KeyInput.reset();
             onAction(2, player);
           }else if(physTable[0][0][chartIndex] == 5 && KeyInput.isKeyAvailable(128)) {
             KeyInput.reset();
             onAction(2, player);
           }else if(physTable[0][0][chartIndex] == 6 && KeyInput.isKeyAvailable(262144)) {
             KeyInput.reset();
             onAction(2, player);
           }else if(physTable[0][0][chartIndex] == 7 && KeyInput.isKeyAvailable(256)) {
             KeyInput.reset();
             onAction(2, player);
           }else if(physTable[0][0][chartIndex] == 8 && KeyInput.isKeyAvailable(524288)) {
             KeyInput.reset();
             onAction(2, player);
           }else if(physTable[0][0][chartIndex] == 9 && KeyInput.isKeyAvailable(512)) {
             KeyInput.reset();
             onAction(2, player);
       }
      }
     }
    return true;
    }
    if (!flag) {
     return false;
    } else {
     return true;
    }
  }

  public final void setIndex(short index) {
    chartIndex = index;
  }

  /**
   * The long is narrowed to short, so 70000 becomes 4464.
   */
  public static void setScale(long pixels) {
      scale = (short) pixels;
  }
  
  /**
   * Unlike Actor.update this neither counts frameCount nor runs event scripts.
   */
  public final boolean update() {
    box = nextBox();
    if (handleState(state[3])) {
      return true;
    } else {
      return false;
    }
  }

  public final void paint(Graphics g, int x, int y) {
    box = nextBox();
    if (state[3] != 2)  //2状态消失
      super.paint(g, x, y);
  }

  /**
   * action 1 is one hold tick and anything else is a press judgement. player indexes
   * GameCore.scoreBoards.
   */
  private void onAction(int action, int player) {
    // A hold tick raises hitCount and, only while the hit effect is idle, places it at x 54, 4
    // below the note, and restarts it in state 1.
    if (action == 1) { //连击
      hitCount++;
      if (GameCore.hitEffect.isIdle()) {
        if (physTable[0][0][chartIndex] <= 3) {
          GameCore.hitEffect.setPosition((short) 54, (short) (state[9] + 4));  // 放置击打效果
        }
        if (physTable[0][0][chartIndex] > 3 && physTable[0][0][chartIndex] <= 6) {
          GameCore.hitEffect.setPosition((short) 54, (short) (state[9] + 4));
        }
        if (physTable[0][0][chartIndex] > 6 && physTable[0][0][chartIndex] <= 9) {
          GameCore.hitEffect.setPosition((short) 54, (short) (state[9] + 4));
        }
        GameCore.hitEffect.setState((short) 1);
        GameCore.hitEffect.setLayerFrame((short) 1, (short) 1);
      }
    } else {
      // The three zone tests are independent: a box inside several zones is scored by each, and
      // the display flags of the last matching test remain.
      state[3] = 2; //消失
      if (physTable[0][0][chartIndex] <= 3) {
        GameCore.hitEffect.setPosition((short) 54, (short) (state[9] + 4));
      }
      if (physTable[0][0][chartIndex] > 3 && physTable[0][0][chartIndex] <= 6) {
        GameCore.hitEffect.setPosition((short) 54, (short) (state[9] + 4));
      }
      if (physTable[0][0][chartIndex] > 6 && physTable[0][0][chartIndex] <= 9) {
        GameCore.hitEffect.setPosition((short) 54, (short) (state[9] + 4));
      }
      GameCore.hitEffect.setLayerFrame((short) 1, (short) 1);
      if (ImageLoader.inCommonZone(box, MenuScene.hudRects[0])) {
        System.out.println("common");
        MenuScene.showMiss = true;
        MenuScene.showPerfect = false;
        MenuScene.showGood = false;
        GameCore.scoreBoards[player].addPerfect(1);
        GameCore.scoreBoards[player].addScore(10);
      }
      if (ImageLoader.inGoodZone(box, MenuScene.hudRects[0])) {       //判定
        System.out.println("Good");
        MenuScene.showGood = true;
        MenuScene.showPerfect = false;
        MenuScene.showMiss = false;
        GameCore.scoreBoards[player].addMiss(1);
        GameCore.scoreBoards[player].addScore(30);  //加分
      }
      if (ImageLoader.inPerfectZone(box, MenuScene.hudRects[0])) {
        System.out.println("Perfect");
        MenuScene.showPerfect = true;
        MenuScene.showGood = false;
        MenuScene.showMiss = false;
        GameCore.scoreBoards[player].addHit(1);
        GameCore.scoreBoards[player].addScore(50);
      }
      // With lastIndex 7, chartIndex 8 adds to the combo while 9 records the max combo and resets
      // it; hold settlement also updates lastIndex.
      if (chartIndex - lastIndex == 1) {  //连击
        GameCore.scoreBoards[player].incrementCombo(1);
        MenuScene.showCombo = true;
        MenuScene.comboCount = 0;
      } else {
        GameCore.scoreBoards[player].updateMaxCombo(GameCore.scoreBoards[player].getCombo());
        GameCore.scoreBoards[player].resetCombo(0);
      }
      lastIndex = chartIndex;
    }
  }
}
