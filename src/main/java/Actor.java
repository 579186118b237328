/*
 * Base for scene actors whose data lives in one short array, state, handed over by bind;
 * subclasses supply init, handleState, frameFor and layerFor. Each tick update counts frames,
 * drives an event script through GameCore (find, run, step, then pause and resume using waiting,
 * delay and a saved resume point) and then passes state[3] to handleState. paint draws animation
 * state[6] at frame state[7] and step animState[0], with the flip flag set when facing state[15]
 * is 1, 5 or 7, then advances animState. save and load handle the same fields in the same order.
 * bind or load must run first, since state starts as null.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
* 场景演员类，管理其一切行为
* 其子类根据不需要重写对应函数取消不需要的功能
*/
public abstract class Actor {

  /**
   * Indexes read here: 1 is the id in log lines, 2 the flag word, 3 the behaviour state, 4 is
   * subtracted from the drawing y, 5 gates scripts (negative disables them), 6 the animation, 7
   * the frame, 8 and 9 the position, 10 to 13 the bounds and 15 the facing.
   */
  public short[] state; //存储状态参数
	public short kind;
	public int[] extra;
	protected short originX;
	protected short originY;
	/**
	 * setState resets it, so it counts ticks since the last state change; DoorActor waits for it
	 * to pass 1.
	 */
	public short frameCount = 0; //记录存活时间
  /**
   * Slot 0 is the step within the current frame and slot 1 a second counter; Animation.advance
   * moves them in paint, setFrame zeroes both, and isIdle is true only while both are 0.
   */
  private short[] animState = new short[2]; //动画状态
  /**
   * getBounds refills and returns this same array, so a caller that keeps the result sees it
   * change on the next call.
   */
  private short[] boundsBuf = new short[4]; //存放位置信息
  private int phase;
	protected int moveSteps;
	protected boolean flip;
	protected byte layer;
	public byte[][] sequences;
	public byte[][] scripts;
	public byte[] data;
	private int eventIndex;
	private int pausedX;
	private int pausedY;
	public int delay;
	public short index;
	/**
	 * While waiting, a positive delay counts down by one per tick and clears waiting when it
	 * reaches 0; with delay 0 the actor stays waiting until other code clears it, as DoorActor
	 * does for its parent.
	 */
	public boolean waiting;
	protected Actor parent;
	protected boolean locked;
	/**
	 * Hit box relative to position, used by overlaps; the constructor's -6, -6, 12, 12 give a
	 * square centred on the actor, so at (100, 50) it spans 94 to 106 and 44 to 56.
	 */
	private short offsetX;
	private short offsetY;
	private short width;
	private short height;
	private short[] hitRect;
	private short lastIndex;

	public Actor() {
		// -1 means unset. eventIndex and pausedX both at -1 mean no event script is running.
		phase = -1;
		layer = -1;
		eventIndex = -1;
		pausedX = -1;
		pausedY = -1;
		index = 0;
		offsetX = -6;
		offsetY = -6;
		width = 12;
		height = 12;
		hitRect = new short[4];
	}
	
	  /** 根据状态处理行为和方法 */
	  public abstract boolean handleState(short stateId); //有更新行为时调用，每次更新调用
	
  /**初始化状态配置 */
  public abstract void init();                        
  
  public final boolean matchesMask(int mask) { //判断是否对应标志
    int attrs = GameCore.kindFlags[kind]; //获取对应标志
    return (attrs & mask) != 0; //对应则返回true
  }                       
  
  /**
   * setBits, clearBits and hasBits all work on the flag word state[2]; hasBits is true if any
   * given bit is set, and paint stops advancing the animation while bit 512 is set.
   */
  public final void setBits(int flags) { //添加对应一bit
    state[2] |= flags;
  }                       
  
  public final void clearBits(int flags) { //取消对应一bit
    state[2] &= ~flags;
  }
  
  public final boolean hasBits(int flags) {
    return (state[2] & flags) != 0; //获取对应bit
  }  
  
  /** 绑定到演员类（状态配置属于演员类）
    1.编号
    2.标志位
    3.行为状态
    4.Y轴偏移
    6.动作序列下标（若有多个序列）
    7.帧下标
    8.左上点x坐标
   9.左下点y坐标
   10.矩形左边界位置
   11.矩形上边界位置
   12.矩形右边界位置
   13.矩形下边界位置
   15.面朝方向
   */
  public void bind(short[] roleState) {
		state = roleState;
		state[3] = 0;  // 设置初始状态
		GameCore.register(this);
		originX = state[8];
		originY = state[9];
		init(); //初始化
		layer = layerFor(state[7]);
  }    
  
  public final short[] getBounds() { //获取矩形位置信息
    boundsBuf[0] = state[10];
    boundsBuf[1] = state[11];
    boundsBuf[2] = state[12];
    boundsBuf[3] = state[13];
    return boundsBuf;
  }  
  
  /**
   * Only steps, flip and master are stored here; frame is left to overrides, and DoorActor passes
   * it to setFrame.
   */
  public void attach(Actor master, int frame, int steps, boolean flip) {
    moveSteps = steps;
    this.flip = flip;
    parent = master;
  }  
  
  public void attachAlt(short stopX, short originX, short originY, short frame, boolean locked, Actor master) {
    this.locked = locked;
    parent = master;
  } 
  
  public final void setPhase(int phase) {
    if (this.phase != phase) {
      this.phase = phase;
    }
  }
  
  /**
   * Resetting frameCount restarts frame-based timing in handleState; direct writes to state[3]
   * skip this reset.
   */
  public final void setState(short nextState) { //跳转状态
	state[3] = nextState;
    frameCount = 0;
  }  
  
  public final void setFacing(short dir) {
    state[15] = dir;
  }      
  
  /**
   * frameFor maps the request to a frame index, and a negative result drops the whole call, so
   * EmptyActor never changes frame while StaticActor always lands on frame 0.
   */
  public void setLayerFrame(short frame, short facing) {
    short frameIdx = frameFor(frame);

    if (frameIdx >= 0) {
      layer = (byte)frame;
      setFrame(frameIdx);
    }
  }          
  
  public abstract short frameFor(short frame);

  public abstract byte layerFor(short frameIdx);

  public final void setFrame(short frameIdx) {//跳转至某帧
	state[7] = frameIdx;
    animState[1] = 0;
    animState[0] = 0;
  }
  
  /**
   * Gives null for a negative index or an empty slot; an index past the array end throws inside
   * the try, which prints it and also yields null.
   */
  private Animation getAnim() {//获取当前动画
	Animation anim = null;
    try {
      short animIdx = state[6];
      if (animIdx < 0) {
        return null;
      }
      anim = GameCore.animations[animIdx];
      if (anim == null) {
        return null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return anim;
  }     
  
  public final boolean isIdle() {
    return animState[0] == 0 && animState[1] == 0;
  }

  public final void setPosition(short x, short y) {
    state[8] = x;
    state[9] = y;
  }       
  
  /**
   * Reads rect type 2 of the current frame and step, shifts it when facing is 1, 5 or 7, then
   * moves it to the actor's position. The shift adds the absolute sum of entries 0 and 2 to both:
   * -10 and 4 sum to -6, giving 6, so they become -4 and 10.
   */
  public final short[] nextBox() {//获取当前判定区域
    short seqId = state[6];
    short frame = state[7];
    short step = animState[0];
    short posX = state[8];
    short posY = state[9];
    short[] metrics;

    if (((metrics = GameCore.animations[seqId].getRect((byte) 2, frame, step))[0] != 0 || metrics[0] != metrics[2]) &&
       (this.state[15] == 1 || this.state[15] == 5 || this.state[15] == 7)) {
      short delta;

      if ((delta = (short) (metrics[0] + metrics[2])) < 0) {
        delta = (short)-delta;
      }

      metrics[0] += delta;
      metrics[2] += delta;
    }

    ImageLoader.translate(metrics, posX, posY);
    return metrics;
  }              
  
  public boolean collidesWith(Actor other) {
    short[] myBounds;

    myBounds = getBounds();
    return ImageLoader.containsPoint(other.state[8], other.state[9], myBounds[0], myBounds[1], myBounds[2], myBounds[3]);
  }       
  
  public final boolean overlaps(short[] strip) {
    short[] hitRect;
    short posX = this.state[8];
    short posY = this.state[9]; 

    if (width <= 0 && height <= 0) {
      hitRect = null;
    } else {
      if (this.hitRect == null) {
        hitRect = null;
      } else {
        this.hitRect[0] = (short)(this.offsetX + posX);
        this.hitRect[1] = (short)(this.offsetY + posY);
        this.hitRect[2] = (short)(this.hitRect[0] + this.width);
        this.hitRect[3] = (short)(this.hitRect[1] + this.height);
        hitRect = this.hitRect;
      }
    }

    if (strip != null && hitRect != null) {
      if (ImageLoader.overlapsRect(hitRect, strip)) {
        return true;
      }
    }

    return false;
  }           
  
  //存值
  public final void save(DataOutputStream dataoutputstream) throws IOException {
    ImageLoader.writeShorts(state, dataoutputstream);
    ImageLoader.writeInts(extra, dataoutputstream);
    dataoutputstream.writeBoolean(waiting);
    dataoutputstream.writeInt(delay);
    dataoutputstream.writeInt(eventIndex);
    dataoutputstream.writeInt(pausedX);
    dataoutputstream.writeInt(pausedY);
    ImageLoader.writeByteArrays(scripts, dataoutputstream);
    ImageLoader.writeShorts(hitRect, dataoutputstream);
    dataoutputstream.writeShort(lastIndex);
    DebugLog.appendLog("actor " + state[1] + " save.");
  }       
  
  //取值
  public final void load(DataInputStream datainputstream) throws IOException {
    // Only the fields written by save are restored; originX, originY, frameCount, animState and
    // parent keep their current values.
    state = ImageLoader.readShorts(datainputstream);
    extra = ImageLoader.readInts(datainputstream);
    waiting = datainputstream.readBoolean();
    delay = datainputstream.readInt();
    eventIndex = datainputstream.readInt();
    pausedX = datainputstream.readInt();
    pausedY = datainputstream.readInt();
    scripts = ImageLoader.readByteArrays(datainputstream);
    hitRect = ImageLoader.readShorts(datainputstream);
    lastIndex = datainputstream.readShort();
    DebugLog.appendLog("actor " + state[1] + " parse.");
  }    
  
  public boolean update() {
    frameCount++;  // 帧数增加

    if (state[5] >= 0 && !GameCore.isBlocked()) {
      
      if(waiting) {
        if(delay > 0) {
          delay--;
          if(delay <= 0)  waiting = false;
        }
      }else if (eventIndex == -1 && pausedX == -1) {
        int i;
        if ((i = GameCore.findEvent(this)) >= 0) {
          eventIndex = i;
          GameCore.runEvent(this, scripts[eventIndex]);
          GameCore.stepEvent(this);
          // A paused script keeps its resume point in pausedX/pausedY. Those are taken on the next
          // tick after waiting clears.
          if (!GameCore.isEventDone()) {
            waiting = true;
            pausedX = GameCore.pausedX;
            pausedY = GameCore.pausedY;
          } else {
            eventIndex = -1;
            GameCore.endEvent(this);
          }
        }
      } else {
        
          // Reached once waiting clears while a script is paused; the resume point is cleared
          // before the done check, so a finished script leaves both at -1.
          GameCore.resumeEvent(this, scripts[eventIndex], pausedX, pausedY);

          pausedX = -1;
          pausedY = -1;
          if (!GameCore.isEventDone()) {
            waiting = true;
            pausedX = GameCore.pausedX;
            pausedY = GameCore.pausedY;
          } else {
          eventIndex = -1;
          GameCore.endEvent(this);
        }
      }
    }
    
    if(handleState(state[3])) return true;
    
    return false;
  }
  
  public final void drawAnim(Graphics g, Animation anim, short seqIndex, short[] posData) { //绘制动画
    anim.advance(seqIndex, posData);
    anim.draw(g, seqIndex, posData[0], state[8] - Camera.getX(), state[9] - Camera.getY() - 60, false);
  }           
  
  /**
   * Kind flag 32 selects drawWithOption; otherwise draw errors, including a null animation, are
   * printed with the actor id and the advance below still runs.
   */
  public void paint(Graphics g, int offsetX, int offsetY) {
    Animation anim = getAnim();  //获取当前动画
    try {
      if(!matchesMask(32)){
        try{
          anim.draw(g, state[7], animState[0], offsetX, offsetY - state[4], state[15] == 1 || state[15] == 5 || state[15] == 7);
        }  catch (Exception e) {
          System.out.println(state[1] + "===================");
          e.printStackTrace();
        }
      }else{
        anim.drawWithOption(g, state[7], animState[0], offsetX, offsetY - state[4], state[15] == 1 || state[15] == 5 || state[15] == 7, null);
      }

      short frameIndex;
      if (!hasBits(512) && (frameIndex = state[7]) >= 0) {
        Animation anim2;

        if ((anim2 = getAnim()) != null) 
          anim2.advance(frameIndex, animState);
        
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }   
  
};
