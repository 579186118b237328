import javax.microedition.lcdui.Graphics;

/**
 * A note that scrolls left. index2 picks its entry in every stage table, always at [0][0][index2].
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

  private short index2; //节拍编号
  /**
   * Pixels the note moves left per tick in state 1. It also scales the hold bonus.
   */
  private static short scale = 6;  //流速
  private short[] box; //获取演员图片区域
  private int hitCount;  //连击数
  /**
   * Shared by all notes. onAction compares against it to decide whether the combo continues.
   */
  private static int lastIndex = 0;  //上一个节拍

  /**
   * Table keys are i plus a suffix, so i = 3 reads "3Time", "3Type" and so on. On an exception,
   * tables assigned before the failing lookup keep the new stage and the rest keep the old one.
   */
  public static void loadStage(int i, String s) { //读取谱面和节拍表
    try {
     DataArchive dataarchive = DataArchive.open(GameCore.openStream(s));
     timeTable = (long[][][]) dataarchive.lookup(i + "Time").getValue();
     typeTable = (short[][][]) dataarchive.lookup(i + "Type").getValue();
     physTable = (short[][][]) dataarchive.lookup(i + "PhyNum").getValue();
     stateTable = (short[][][]) dataarchive.lookup(i + "State").getValue();
     personTable = (short[][][]) dataarchive.lookup(i + "person").getValue();
     dancerTable = (short[][][]) dataarchive.lookup(i + "dancer").getValue();
     effectTable = (short[][][]) dataarchive.lookup(i + "effect").getValue();
    } catch (Exception exception) {
      exception.printStackTrace();
      return;
    }
  }

  public final byte layerFor(short word0) {
    return (byte) 0;
  }

  public final short frameFor(short word0) {
    return word0;
  }

  public final void init() {  //初始化
  }

  public final void bind(short[] state) {  //绑定数据
    super.bind(state);
  }

  /**
   * State 0 picks a frame and becomes 1 in the same tick. State 1 moves and judges, and always
   * returns true. State 2 does nothing and returns true. Any other state returns false.
   */
  public final boolean handleState(short word0) {
      //按状态更新音符
    StageActor stagenote = this;
    if(word0 == 0) {
      stagenote.setLayerFrame(stateTable[0][0][stagenote.index2], stagenote.state[15]);
      stagenote.setState((short) 1);

      return true;
    }
    boolean flag;
    int j = GameCore.currentPlayer;
    if (word0 != 1) {
      if (word0 != 2) {
        flag = false;
      } else {
        flag = true;
      }
    } else {
      StageActor stagenote1 = this;
      // box is rebuilt in update before this call. Once its right edge is past -1 the note is off
      // screen, and state 2 stops it from being painted.
      if (stagenote1.box[2] < -1) {
        stagenote1.setState((short) 2);
      }
      stagenote1.state[8] -= scale; //演员向左移动
      int Index = GameCore.currentPlayer;
      if (!ImageLoader.overlapsRect(stagenote.box, MenuScene.hudRects[0])) {  //不在判定区内
       if (typeTable[0][0][stagenote.index2] == 2 && stagenote.box[2] < -1) { //类型2的音符
           stagenote.state[3] = 2; //进入状态2
       }
       if (stagenote.box[2] < MenuScene.hudRects[0][1]) { 
          MenuScene.showCombo = false;
       }
       // A press note let through counts once; hitCount -1 marks it, as press notes never hold.
       if (typeTable[0][0][stagenote.index2] == 1 && stagenote.box[2] < MenuScene.hudRects[0][1] && stagenote.hitCount == 0) { // miss
           GameCore.scoreBoards[Index].addReward(1);
           stagenote.hitCount = -1;
       }
       // A hold run of 5 or more ticks is settled when the note leaves the zone.
       if (stagenote.hitCount >= 5) { //连击
        // Integer division. With scale 6 and box width 20, 42/200 = 0, so any run of 5 or more
        // passes. A zero-width box throws ArithmeticException.
        if (stagenote.hitCount >= (7 * scale) / (10 * (box[2] - box[0]))) {
          GameCore.scoreBoards[j].incrementCombo(1);
          MenuScene.showCombo = true;
          MenuScene.comboCount = 0;
         } else {
          GameCore.scoreBoards[j].updateMaxCombo(GameCore.scoreBoards[j].getCombo());
          GameCore.scoreBoards[j].resetCombo(0);
         }
        lastIndex = stagenote.index2; //上一个节拍
        // The bonus grows with the run, e.g. 8 ticks at scale 6 gives 48.
        int k = stagenote.hitCount * scale; //奖励分随连击数增加
        GameCore.scoreBoards[Index].addPerfect(1);
        GameCore.scoreBoards[j].addScore(k);
        System.out.println(stagenote.hitCount);
        // Resetting makes the run settle only once.
        stagenote.hitCount = 0;
       }
      } else { //在判定区内
       // While the note is in the zone, every IdleActor and TrapObject is switched each tick. A -1
       // in personTable or dancerTable leaves that kind unchanged.
       for (int l = 0; l < GameCore.actors.length; l++) { //切换演员动画
        Actor actor;
        if ((actor = GameCore.actors[l]) != null) {
         if (actor instanceof IdleActor && personTable[0][0][stagenote.index2] != -1) {
           actor.setLayerFrame(personTable[0][0][stagenote.index2], actor.state[15]);
         }
         if (actor instanceof TrapObject && dancerTable[0][0][stagenote.index2] != -1) {
           actor.setLayerFrame(dancerTable[0][0][stagenote.index2], actor.state[15]);
         }
        }
       }
       
       // Type 2 is a hold. Each tick the mapped key is held adds one to hitCount. A tick without
       // it settles the run the same way as leaving the zone.
       if(typeTable[0][0][stagenote.index2] == 2) {//类型2：按住计数
         // physTable values 1 to 9 choose which KeyInput mask is tested.
         if(physTable[0][0][stagenote.index2] == 1 && KeyInput.isHeld(32)) {  //检测按键
           stagenote.onAction(1, Index);
         }else if(physTable[0][0][stagenote.index2] == 2 && KeyInput.isHeld(65536)) {
           stagenote.onAction(1, Index);
         }else if(physTable[0][0][stagenote.index2] == 3 && KeyInput.isHeld(64)) {
           stagenote.onAction(1, Index);
         }else if(physTable[0][0][stagenote.index2] == 4 && KeyInput.isHeld(131072)) {
           stagenote.onAction(1, Index);
         }else if(physTable[0][0][stagenote.index2] == 5 && KeyInput.isHeld(128)) {
           stagenote.onAction(1, Index);
         }else if(physTable[0][0][stagenote.index2] == 6 && KeyInput.isHeld(262144)) {
           stagenote.onAction(1, Index);
         }else if(physTable[0][0][stagenote.index2] == 7 && KeyInput.isHeld(256)) {
           stagenote.onAction(1, Index);
         }else if(physTable[0][0][stagenote.index2] == 8 && KeyInput.isHeld(524288)) {
           stagenote.onAction(1, Index);
         }else if(physTable[0][0][stagenote.index2] == 9 && KeyInput.isHeld(512)) {
           stagenote.onAction(1, Index);
         }else {
           if (stagenote.hitCount >= 5) { //连击
             if (stagenote.hitCount >= (7 * scale) / (10 * (box[2] - box[0]))) {
              GameCore.scoreBoards[j].incrementCombo(1);
              MenuScene.showCombo = true;
              MenuScene.comboCount = 0;
             } else {
              GameCore.scoreBoards[j].updateMaxCombo(GameCore.scoreBoards[j].getCombo());
              GameCore.scoreBoards[j].resetCombo(0);
             }
            lastIndex = stagenote.index2; //上一个节拍
            int k = stagenote.hitCount * scale; //奖励分随连击数增加
            GameCore.scoreBoards[Index].addPerfect(1);
            GameCore.scoreBoards[j].addScore(k);
            System.out.println(stagenote.hitCount);
            stagenote.hitCount = 0;
           }
         }
       }else { //其他类型：按下即判定
         // Other types are judged on a press. onAction(2) sets state 2, so each note is judged at
         // most once.
         if(physTable[0][0][stagenote.index2] == 1 && KeyInput.isKeyAvailable(32)) {  //检测按键
             KeyInput.reset();
             stagenote.onAction(2, Index);
           }else if(physTable[0][0][stagenote.index2] == 2 && KeyInput.isKeyAvailable(65536)) {
             KeyInput.reset();
             stagenote.onAction(2, Index);
           }else if(physTable[0][0][stagenote.index2] == 3 && KeyInput.isKeyAvailable(64)) {
             KeyInput.reset();
             stagenote.onAction(2, Index);
           }else if(physTable[0][0][stagenote.index2] == 4 && KeyInput.isKeyAvailable(131072)) {
             KeyInput.reset();
             stagenote.onAction(2, Index);
           }else if(physTable[0][0][stagenote.index2] == 5 && KeyInput.isKeyAvailable(128)) {
             KeyInput.reset();
             stagenote.onAction(2, Index);
           }else if(physTable[0][0][stagenote.index2] == 6 && KeyInput.isKeyAvailable(262144)) {
             KeyInput.reset();
             stagenote.onAction(2, Index);
           }else if(physTable[0][0][stagenote.index2] == 7 && KeyInput.isKeyAvailable(256)) {
             KeyInput.reset();
             stagenote.onAction(2, Index);
           }else if(physTable[0][0][stagenote.index2] == 8 && KeyInput.isKeyAvailable(524288)) {
             KeyInput.reset();
             stagenote.onAction(2, Index);
           }else if(physTable[0][0][stagenote.index2] == 9 && KeyInput.isKeyAvailable(512)) {
             KeyInput.reset();
             stagenote.onAction(2, Index);
       }
      }
     }
    return true;
    }
    // Only states other than 0 and 1 reach this point.
    if (!flag) {
     return false;
    } else {
     return true;
    }
  }

  /**
   * This must be set before the first update, because state 0 already reads stateTable at this
   * index.
   */
  public final void setIndex(short word0) {
    index2 = word0;
  }

  public static void setScale(long i) {
      // The long is truncated to short.
      scale = (short) i;
  }
  
  /**
   * This replaces Actor.update, so frameCount and the event script are never advanced for notes.
   */
  public final boolean update() {
    box = nextBox();
    if (handleState(state[3])) {
      return true;
    } else {
      return false;
    }
  }

  public final void paint(Graphics g, int i, int j) {
    box = nextBox();
    if (state[3] != 2)  //2状态消失
      super.paint(g, i, j);
  }

  /**
   * i == 1 is one hold tick and anything else is a press judgement. l indexes
   * GameCore.scoreBoards.
   */
  private void onAction(int i, int l) {
    if (i == 1) { //连击
      hitCount++;
      // The effect is only restarted when its animation is idle, so a held key does not restart it
      // every tick.
      if (GameCore.hitEffect.isIdle()) {
        if (physTable[0][0][index2] <= 3) {
          GameCore.hitEffect.setPosition((short) 54, (short) (state[9] + 4));  // 放置击打效果
        }
        if (physTable[0][0][index2] > 3 && physTable[0][0][index2] <= 6) {
          GameCore.hitEffect.setPosition((short) 54, (short) (state[9] + 4));
        }
        if (physTable[0][0][index2] > 6 && physTable[0][0][index2] <= 9) {
          GameCore.hitEffect.setPosition((short) 54, (short) (state[9] + 4));
        }
        GameCore.hitEffect.setState((short) 1);
        GameCore.hitEffect.setLayerFrame((short) 1, (short) 1);
      }
    } else {
      state[3] = 2; //消失
      if (physTable[0][0][index2] <= 3) {
        GameCore.hitEffect.setPosition((short) 54, (short) (state[9] + 4));
      }
      if (physTable[0][0][index2] > 3 && physTable[0][0][index2] <= 6) {
        GameCore.hitEffect.setPosition((short) 54, (short) (state[9] + 4));
      }
      if (physTable[0][0][index2] > 6 && physTable[0][0][index2] <= 9) {
        GameCore.hitEffect.setPosition((short) 54, (short) (state[9] + 4));
      }
      GameCore.hitEffect.setLayerFrame((short) 1, (short) 1);
      // The zones are checked independently, not with else-if. A box inside the good and perfect
      // zones adds 30 + 50 = 80, and the last matching zone sets the display flags.
      if (ImageLoader.inCommonZone(box, MenuScene.hudRects[0])) {
        System.out.println("common");
        MenuScene.showMiss = true;
        MenuScene.showPerfect = false;
        MenuScene.showGood = false;
        GameCore.scoreBoards[l].addPerfect(1);
        GameCore.scoreBoards[l].addScore(10);
      }
      if (ImageLoader.inGoodZone(box, MenuScene.hudRects[0])) {       //判定
        System.out.println("Good");
        MenuScene.showGood = true;
        MenuScene.showPerfect = false;
        MenuScene.showMiss = false;
        GameCore.scoreBoards[l].addMiss(1);
        GameCore.scoreBoards[l].addScore(30);  //加分
      }
      if (ImageLoader.inPerfectZone(box, MenuScene.hudRects[0])) {
        System.out.println("Perfect");
        MenuScene.showPerfect = true;
        MenuScene.showGood = false;
        MenuScene.showMiss = false;
        GameCore.scoreBoards[l].addHit(1);
        GameCore.scoreBoards[l].addScore(50);
      }
      // The combo continues only for the very next index. For example, last 7 and this 8 adds one.
      // Last 7 and this 9 records the max and resets.
      if (index2 - lastIndex == 1) {  //连击
        GameCore.scoreBoards[l].incrementCombo(1);
        MenuScene.showCombo = true;
        MenuScene.comboCount = 0;
      } else {
        GameCore.scoreBoards[l].updateMaxCombo(GameCore.scoreBoards[l].getCombo());
        GameCore.scoreBoards[l].resetCombo(0);
      }
      lastIndex = index2;
    }
  }
}
