/*
 * Models one player, enemy or hazard. The constructor reads its stats from a run of shorts in
 * MainCanvas.packData, loads the frame sheets its type needs, enters idle through setState and
 * clears its position through reset. One paint call per frame both draws and advances it: it draws
 * the sprite, projectile, hurt effect, speech and smoke burst, then steps the current state, which
 * may call setState or write MainCanvas globals such as gameState, frameLock and controlsSwapped.
 * stepMove and advance move it by stepSize, and setDirection sets orientation. paint reads
 * smokeFrames on every call and castEffects in state 8, so both must be assigned first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Actor
{
  public int initTick = 0;
  /**
   * Set when a type 7 or 9 projectile runs through its sheet or a type 8 projectile hits. While it
   * is set, states 15 and 16 launch no new projectile and fall back to idle.
   */
  public boolean finished = false;
  /**
   * 4 draws the sprite unmirrored at cx, and any other value shifts and mirrors it in paint. reset
   * gives enemies 2 and the player 4.
   */
  public int facing = 4;
  /**
   * Copy of facing taken when state 6 throws the player's knife. While the knife flies, 4 sends it
   * right and any other value sends it left, and only 2 mirrors it.
   */
  public int pose;
  public byte mode;
  public int id;
  public int type;
  public String name;
  public int health;
  public int maxHealth;
  public int energy = 100;
  public int maxEnergy = 100;
  public int power;
  public int bonus;
  public int agility;
  public int strength;
  public int[] dData = new int[3];
  public int defense;
  public int speed = 2;
  /**
   * Paints left in the state 12 blink. The player starts with 11 and others with 9, and the
   * player's refill after a loss is 9.
   */
  public int blinkTimer = 9;
  public int offsetFlag = 0;
  /**
   * Set 10 px below and 30 px right of the sprite's corner on the first knockback step of types 1
   * and 5, and -50 until then.
   */
  public int effectY = -50;
  public int effectX = -50;
  public boolean marked = false;
  public boolean isBoss = false;
  public boolean active = false;
  /**
   * Pixels a projectile travels per paint. Launches in states 15 and 16 set it to 7, types 2 and 6
   * derive it from the player's distance in state 5, and the player's knife adds 7 to it.
   */
  public int moveStep = 5;
  public boolean visible;
  /**
   * The sprite, and the hit tests of types 2 and 6, run only while this is true; state 12 toggles
   * it to make the actor blink.
   */
  public boolean flashOn;
  public int species;
  private boolean hasText;
  /**
   * Counts down by MainCanvas.frameDelay on each paint while text shows.
   */
  public int textTime;
  public String[] textLines;
  public byte marginTop;
  public byte marginBottom;
  public byte marginLeft;
  public byte marginRight;
  public byte offsetX;
  public byte offsetY;
  public int frameWidth;
  public int frameHeight;
  public int stepSize;
  public int effectFrame = 5;
  public int burstX;
  public int burstY;
  /**
   * In state 2 this keeps dodgeFrames playing and a 10 by 21 hit box active while frameIndex is
   * below the dodge sheet's length. Once either condition fails it is cleared.
   */
  public boolean bouncing;
  /**
   * Chooses the player's sideways direction during the state 9 knockback.
   */
  public boolean movingRight;
  public boolean projectileActive;
  public boolean showEffect = false;
  public int projX;
  public int projY;
  /**
   * Screen point refreshed in states 0 and 3: the sprite's corner, raised 16 px while idle.
   */
  public int dropX;
  public int dropY;
  /**
   * With the starting value of 2, the player's first finished death blink leaves 1 and respawns,
   * and the second reaches 0 and sets gameState 102.
   */
  public static int killCount = 2;
  
  public Image[] currentFrames;
  public Image[] effectFrames;
  public Image[] hurtFrames;
  public Image[] attackFrames;
  public Image[] extraFrames;
  public Image[] dodgeFrames;
  public Image[] castFrames;
  public Image[] deadFrames;
  public Image[] jumpFrames;
  public Image[] specialFrames;
  public Image[] walkFrames;
  public Image[] reloadFrames;
  public Image[] evadeFrames;
  public Image[] knifeFrames;
  public Image[] frogFrames;
  public Image[] tileFrames;
  public Image[] hitFrames;
  public static Image[] sharedHurtFrames;
  public static Image[] fireFrames;
  public static Image[] smokeFrames;
  public static Image[] castEffects;
  public static Image dShadow;
  public static Image dHUDFacePic;
  public static Image[] superImages;
  public static Image[] bulletFrames;
  
  public int state = 0;
  public int attackType;
  public int stateTimer;
  public int aimTimer;
  public int reachFar = 60;
  public int reachMid = 40;
  public int reachNear = 10;
  
  public static byte[] hitFrameSeq = { 0, 1, 2, 1 };
  public static byte[] wanderFrameSeq = { 0, 1, 2, 3 };
  public static byte[] idleFrameSeq = { 0, 1 };
  /**
   * Indexed by attack kind: the frame state 4 starts at, and in attackDurations the frame count
   * after which the player's attack ends.
   */
  public static byte[] attackOffsets = { 0, 2, 0 };
  /**
   * Kind 0 starts at 0, hits at frame 1 and ends on the second even paint. Kind 2 starts at 0,
   * hits at frames 2 and 3 and ends on the fourth. Kind 1 starts at 2, which already meets its
   * duration of 2, so the first even paint ends it and still throws its one hit.
   */
  public static byte[] attackDurations = { 1, 2, 3 };
  /**
   * Thresholds in states 9, 10 and 11: a phase ends when frameIndex, read before its increment,
   * reaches the entry used.
   */
  public static byte[] phaseFrames = { 0, 1, 2 };
  /**
   * The last entry caps the type 5 projectile's frame, so subFrames 0 to 3 are drawn in turn
   * before it wraps to 0.
   */
  public static byte[] swingFrames = { 0, 1, 2, 3 };
  /**
   * Entry 2 ends the hurt effect after frames 0, 1 and 2 have been drawn.
   */
  public static byte[] hurtFrameSeq = { 0, 1, 2 };
  
  public static byte seatCount = 3;
  /**
   * Sized from seatCount when the class loads. Changing seatCount later does not resize these
   * arrays.
   */
  public static int[] seatX = new int[seatCount];
  public static int[] seatY = new int[seatCount];
  /**
   * While this is below 3, each paint of the player moves seat 0 next to it and counts up.
   * Starting at 10 keeps that off. Because state 7 resets it to 0 on every paint, seat 0 follows
   * the player on every paint in state 7 and for three paints after.
   */
  public int spawnCount = 10;
  public int frameIndex;
  public int stepCount;
  public int subFrame;
  public int hurtFrameIndex;
  public byte fallSpeed = 4;
  public byte riseSpeed = 10;
  public byte idleTime = 0;
  public byte fallSpeedLimit = 8;
  public byte recoverTime = 12;
  // The player's tuning: the rise of the first and of the double jump in px, and the steps per
  // frame when walking and dashing. damage is what a plain hit takes from an enemy.
  public byte jumpHeight = 60;
  public byte doubleJumpHeight = 40;
  public byte moveSpeed = 4;
  public byte dashSpeed = 10;
  public byte damage = 20;
  public int moveX;
  public int moveY;
  public int posX;
  public int posY;
  public int screenX;
  public int screenY;
  public int animFrame;
  public byte orientation;
  /**
   * Counts paint calls; the modulo tests on it make animations step on every second or third
   * paint.
   */
  public long tickCount;
  public int lastX;
  public int lastY;
  /**
   * Read cursor into MainCanvas.packData, advanced two bytes by each readShort.
   */
  public int dataPos;
  /**
   * The screenY seen on the previous paint while a boss with no health is in state 2.
   */
  public int bounceY;
  public int lastMove;
  public int ammo;
  public int shots;
  
  /**
   * type selects the stats record, the sprite key and the sheets. id 0 marks the player, whose
   * blink is longer and who faces 4 after reset.
   */
  public Actor(int type, int id)
  {
    this.id = id;
    this.type = type;
    // each actor record is a run of big-endian shorts after a 2-byte header
    dataPos = (2 + type * MainCanvas.actorRecordSize);
    // The record's first short is read only to move the cursor past it.
    readShort(); 
    name = MainCanvas.spriteKeys[type];
    // The reads take 12 shorts (24 bytes) in this order: the skipped short, species, maxHealth,
    // stepSize, agility, strength, bonus, power, three dData values, defense. health starts equal
    // to maxHealth.
    species = readShort();
    health = (this.maxHealth = readShort());
    stepSize = readShort();
    agility = readShort();
    strength = readShort();
    bonus = readShort();
    power = readShort();
    dData[0] = readShort();
    dData[1] = readShort();
    dData[2] = readShort();
    defense = readShort();
    // species 2 also exempts an actor from the knockdown that idle applies to others with no
    // health, and gives it the bounce check in state 2.
    if (species == 2)
      isBoss = true;
    String f = MainCanvas.spriteValues[type];
    // The player's sheets: each PNG is cut into frames of the given width and height. extraFrames
    // reuses the _a sheet, and specialFrames becomes currentFrames once setState(0) runs.
    if (type == 0) {
      	attackFrames = MainCanvas.splitImage(MainCanvas.packFile.loadImage("/" + f + "_a.png"), 53, 48);
      	specialFrames = MainCanvas.splitImage(MainCanvas.packFile.loadImage("/" + f + "_s.png"), 35, 51);
      	jumpFrames = MainCanvas.splitImage(MainCanvas.packFile.loadImage("/" + f + "_j.png"), 44, 50);
      	deadFrames = MainCanvas.splitImage(MainCanvas.packFile.loadImage("/" + f + "_d.png"), 30, 53);
    	walkFrames = MainCanvas.splitImage(MainCanvas.packFile.loadImage("/" + f + "_w.png"), 25, 56);
      	extraFrames = MainCanvas.splitImage(MainCanvas.packFile.loadImage("/" + f + "_a.png"), 53, 48);
      	dodgeFrames = MainCanvas.splitImage(MainCanvas.packFile.loadImage("/" + f + "_da.png"), 35, 49);
      	reloadFrames = MainCanvas.splitImage(MainCanvas.packFile.loadImage("/" + f + "_r.png"), 56, 42);
      	castFrames = MainCanvas.splitImage(MainCanvas.packFile.loadImage("/" + f + "_c.png"), 35, 48);
      	evadeFrames = MainCanvas.splitImage(MainCanvas.packFile.loadImage("/" + f + "_e.png"), 52, 51);
    	knifeFrames = MainCanvas.splitImage(MainCanvas.packFile.loadImage("/knife.png"), 28, 7);
      	setState((byte)0);
    }
    if (type == 1)
    {
      	walkFrames = MainCanvas.cachedImages(MainCanvas.packFile, "/" + f + "_w.png", 37, 43);
      	attackFrames = MainCanvas.cachedImages(MainCanvas.packFile, "/" + f + "_a.png", 42, 52);
      	knifeFrames = MainCanvas.splitImage(MainCanvas.packFile.loadImage("/knife.png"), 28, 7);
      	evadeFrames = MainCanvas.cachedImages(MainCanvas.packFile, "/" + f + "_e.png", 43, 47);
     	currentFrames = walkFrames;
    }
    if (type == 2)
    {
    	walkFrames = MainCanvas.splitImage(MainCanvas.packFile.loadImage("/stone.png"), 31, 31);
    	currentFrames = walkFrames;
    	effectFrames = walkFrames;
    }
    if (type == 3)
    {
      walkFrames = MainCanvas.splitImage(MainCanvas.packFile.loadImage("/bamboo.png"), 5, 17);
      currentFrames = walkFrames;
    }
    if (type == 4)
    {
    	walkFrames = MainCanvas.cachedImages(MainCanvas.packFile, "/" + f + "_w.png", 37, 43);
    	attackFrames = MainCanvas.cachedImages(MainCanvas.packFile, "/" + f + "_a.png", 42, 52);
    	evadeFrames = MainCanvas.cachedImages(MainCanvas.packFile, "/" + f + "_e.png", 43, 47);
    	currentFrames = walkFrames;
    }
    if (type == 5)
    {
    	walkFrames = MainCanvas.cachedImages(MainCanvas.packFile, "/" + f + "_w.png", 36, 50);
     	attackFrames = MainCanvas.cachedImages(MainCanvas.packFile, "/" + f + "_a.png", 52, 42);
      	knifeFrames = MainCanvas.cachedImages(MainCanvas.packFile, "/" + f + "_b.png", 26, 26);
      	evadeFrames = MainCanvas.cachedImages(MainCanvas.packFile, "/" + f + "_e.png", 57, 50);
      	currentFrames = walkFrames;
    }
    if (type == 6)
    {
        walkFrames = MainCanvas.splitImage(MainCanvas.packFile.loadImage("/bamboo.png"), 48, 16);
        currentFrames = walkFrames;
        effectFrames = walkFrames;
    }
    // Types 7 to 10 load their sheets from corePackFile instead of packFile.
    ResourceArchive archive = MainCanvas.corePackFile;
    if (type == 7)
    {
    	walkFrames = MainCanvas.cachedImages(archive, "/" + f + "_w.png", 40, 49);
    	knifeFrames = MainCanvas.cachedImages(archive, "/" + f + "_b.png", 24, 38);
        evadeFrames = MainCanvas.cachedImages(archive, "/" + f + "_e.png", 52, 45);
        attackFrames = MainCanvas.cachedImages(archive, "/" + f + "_a.png", 52, 51);
        castFrames = MainCanvas.cachedImages(archive, "/" + f + "_c.png", 47, 54);
    	currentFrames = walkFrames;
    }
    if (type == 8)
    {
    	walkFrames = MainCanvas.cachedImages(archive, "/" + f + "_w.png", 58, 47);
    	knifeFrames = MainCanvas.cachedImages(archive, "/" + f + "_b.png", 26, 25);
    	evadeFrames = MainCanvas.cachedImages(archive, "/" + f + "_e.png", 51, 51);
    	attackFrames = MainCanvas.cachedImages(archive, "/" + f + "_a.png", 58, 52);
    	castFrames = MainCanvas.cachedImages(archive, "/" + f + "_c.png", 63, 48);
    	currentFrames = walkFrames;
    }
    if (type == 9)
    {
    	walkFrames = MainCanvas.cachedImages(archive, "/" + f + "_w.png", 59, 46);
    	evadeFrames = MainCanvas.cachedImages(archive, "/" + f + "_e.png", 41, 59);
    	attackFrames = MainCanvas.cachedImages(archive, "/" + f + "_a.png", 55, 56);
    	knifeFrames = MainCanvas.cachedImages(archive, "/" + f + "_b.png", 62, 54);
    	castFrames = MainCanvas.cachedImages(archive, "/" + f + "_c.png", 54, 61);
    	extraFrames = MainCanvas.cachedImages(archive, "/" + f + "_x.png", 30, 62);
    	reloadFrames = MainCanvas.cachedImages(archive, "/" + f + "_r.png", 57, 62);
    	currentFrames = walkFrames;
    }
    if (type == 10)
    {
    	walkFrames = MainCanvas.cachedImages(archive, "/" + f + "_w.png", 38, 55);
    	knifeFrames = MainCanvas.cachedImages(archive, "/" + f + "_b.png", 20, 24);
    	evadeFrames = MainCanvas.cachedImages(archive, "/" + f + "_e.png", 56, 54);
    	attackFrames = MainCanvas.cachedImages(archive, "/" + f + "_w.png", 38, 55);
    	currentFrames = walkFrames;
    }
    // Types without specialFrames keep the walk sheet chosen above. If the record's health is 0
    // and species is not 2, idle shows evadeFrames at frame 2 instead.
    setState((byte)0);
    marginTop = 5;
    marginBottom = 10;
    marginLeft = 25;
    marginRight = 24;
    offsetX = 40;
    offsetY = 50;
    // A type outside 0 to 10 leaves currentFrames null, so this line throws. frameWidth and
    // frameHeight come from the first sheet only and are not updated when sheets change.
    frameHeight = currentFrames[0].getHeight();
    frameWidth = currentFrames[0].getWidth();
    // Copied only if the shared sheet was loaded first; otherwise hurtFrames stays null.
    if (sharedHurtFrames != null) {
      hurtFrames = sharedHurtFrames;
    }
    // effectFrames defaults to the knife sheet; types 2 and 6 use their own frames. States 15 and
    // 16 may swap it.
    if (knifeFrames != null) {
    	effectFrames = knifeFrames;
    }
    if (id == 0) {
      blinkTimer = 11;
    }
    reset();
  }
  
  private int readShort()
  {
    byte b1 = MainCanvas.packData[this.dataPos];
    this.dataPos += 1;
    byte b2 = MainCanvas.packData[this.dataPos];
    this.dataPos += 1;
    // The value is big-endian and unsigned: bytes 0x01 and 0x2C give 256 + 44 = 300. Results
    // always lie in 0 to 65535, so negative stats cannot be stored.
    return (b1 & 0xFF) << 8 | b2 & 0xFF;
  }
  
  /**
   * Restarts the smoke burst at frame 0, placed 15 px left of and 15 px below the actor's
   * position.
   */
  public void resetEffect()
  {
    effectFrame = 0;
    burstX = (this.posX - 15);
    burstY = (this.posY + 15);
  }
  
  public void startAttack(byte kind)
  {
    setState((byte)4);
    attackType = kind;
    // Set after setState, which clears frameIndex, so the starting offset for this kind survives.
    frameIndex = attackOffsets[attackType];
  }
  
  /**
   * Guarded transitions return before the counters reset, so a refused call leaves the running
   * animation untouched. State 1 is refused once dead (state 2). States 4 and 5 are refused for
   * the player (id 0) outside idle, and state 6 is refused for everyone outside idle. A missing
   * frame array keeps the previous currentFrames.
   */
  public void setState(byte newState)
  {
    switch (newState)
    {
    case 0: 
      if (specialFrames != null) {
        currentFrames = specialFrames;
      }
      // A non-boss with no health shows evadeFrames at frame 2 (set below), and paint's state 0
      // then sends it to state 11.
      if ((health <= 0) && (species != 2)) {
        currentFrames = evadeFrames;
      }
      break;
    case 1: 
      if (state == 2) {
        return;
      }
      stateTimer = 0;
      if (jumpFrames != null) {
        currentFrames = jumpFrames;
      }
      break;
    case 2: 
      if (deadFrames != null) {
        currentFrames = deadFrames;
      }
      break;
    case 14: 
      stateTimer = 0;
      if (jumpFrames != null) {
        currentFrames = jumpFrames;
      }
      break;
    case 3: 
      if (walkFrames != null) {
        currentFrames = walkFrames;
      }
      break;
    case 4: 
    case 5: 
      if ((id == 0) && (state != 0)) {
        return;
      }
      if (attackFrames != null) {
        currentFrames = attackFrames;
      }
      break;
    case 6: 
      if (state != 0) {
        return;
      }
      if (attackFrames != null) {
        currentFrames = attackFrames;
      }
      // aimTimer restarts with each accepted aim.
      aimTimer = 0;
      break;
    case 7: 
      if (reloadFrames != null) {
        currentFrames = reloadFrames;
      }
      // Restarts the player's seat 0 tracking in paint.
      spawnCount = 0;
      break;
    case 8: 
    case 13: 
      if (castFrames != null) {
        currentFrames = castFrames;
      }
      break;
    case 9: 
      if (evadeFrames != null) {
        currentFrames = evadeFrames;
      }
      break;
    case 10: 
      if (evadeFrames != null) {
        currentFrames = evadeFrames;
      }
      break;
    case 11: 
      if (evadeFrames != null) {
        currentFrames = evadeFrames;
      }
      break;
    case 12: 
      if (evadeFrames != null) {
        currentFrames = evadeFrames;
      }
      break;
    case 15: 
      if (castFrames != null) {
        currentFrames = castFrames;
      }
      // State 15 points the projectile at the knife sheet and state 16 at the reload sheet.
      if (knifeFrames != null) {
    	  effectFrames = knifeFrames;
      }
      break;
    case 16: 
      if (extraFrames != null) {
        currentFrames = extraFrames;
      }
      if (reloadFrames != null) {
    	  effectFrames = reloadFrames;
      }
      break;
    }
    // Every accepted transition, including re-entering the same state, restarts all four counters.
    stepCount = 0;
    frameIndex = 0;
    subFrame = 0;
    hurtFrameIndex = 0;
    // Some states start mid-sheet: 11 at frame 1, 12 at frame 1 for bosses and frame 2 for others,
    // and idle with no health at frame 2.
    if (newState == 11) {
      frameIndex = 1;
    }
    if (newState == 12) {
      if (species == 2) {
        frameIndex = 1;
      } else {
        frameIndex = 2;
      }
    }
    if ((newState == 0) && (health <= 0)) {
      frameIndex = 2;
    }
    state = newState;
  }
  
  public void reset()
  {
    // moveX and moveY are the running totals that stepMove bounds, so they restart with the
    // position.
    moveY = 0;
    moveX = 0;
    this.posY = 0;
    this.posX = 0;
    this.facing = 2;
    if (id == 0) {
      this.facing = 4;
    }
    // Everyone gets orientation 2, the value setDirection gives for direction 4.
    orientation = 2;
    flashOn = true;
    visible = true;
  }
  
  public void setText(String text, int duration)
  {
    // Lines wrap to two thirds of the screen width, for example 160 px on a 240 px screen.
    textLines = MainCanvas.wrapText(text, MainCanvas.screenW - MainCanvas.screenW / 3);
    textTime = duration;
    hasText = true;
  }
  
  public void paint(Graphics graphics, int i, int j)
  {
    tickCount += 1L;
    // Position plus the offsets i and j passed in.
    int cx = posX + i;
    int cy = posY + j;
    // Vertical anchor: with a frame height of 56 and offsetY of 50, the sprite's top is drawn 56 -
    // 50 + 10 = 16 px above cy. When not facing 4, the sprite is shifted left by width - offsetX
    // and drawn with MainCanvas.mirrorTransform.
    screenY = (currentFrames[0].getHeight() - offsetY);
    screenY += 10;
    screenX = (currentFrames[0].getWidth() - offsetX);
    // Type 6 drops the +10, so it is drawn 10 px lower, and when mirrored it is drawn 9 px further
    // right.
    if (type == 6)
    {
      screenY = (currentFrames[0].getHeight() - offsetY);
      screenX = (currentFrames[0].getWidth() - offsetX - 9);
    }
    int transform = Sprite.TRANS_NONE;
    if (this.facing == 4)
    {
      screenX = cx;
      screenY = (cy - screenY);
    }
    else
    {
      screenX = (cx - screenX);
      screenY = (cy - screenY);
      transform = MainCanvas.mirrorTransform;
    }
    // The player's drawn corner is clamped to 0 at the left and top.
    if (type == 0)
    {
      if (screenX < 0) {
        screenX = 0;
      }
      if (screenY < 0) {
        screenY = 0;
      }
    }
    // Seat 0 goes 5 px right of the player when facing 2 and 10 px left otherwise, and 5 px above.
    if ((id == 0) && (spawnCount < 3))
    {
      int tmpN = posX;
      int ry = posY;
      if (this.facing == 2) {
        tmpN += 5;
      } else {
        tmpN -= 10;
      }
      seatX[0] = tmpN;
      seatY[0] = (ry - 5);
      for (int i1 = seatCount - 1; i1 >= 0; i1--) {
        if (seatY[i1] == 0) {}
      }
      spawnCount += 1;
    }
    // Type 6 is drawn only while active. For the others, the try lets a failed draw, such as a
    // frameIndex past the sheet, pass without ending the paint.
    if (flashOn) {
      if (type == 6)
      {
        if (active) {
          MainCanvas.drawSprite(graphics, currentFrames[frameIndex], screenX, screenY, transform);
        }
      }
      else {
        try
        {
          MainCanvas.drawSprite(graphics, currentFrames[frameIndex], screenX, screenY, transform);
        }
        catch (Exception e) {}
      }
      // Type 2 while it has health, and type 6 while active, hit-test a 31 by 31 box at the
      // sprite's corner with power + bonus on every drawn paint.
      if ((type == 2) && (health > 0)) {
        MainCanvas.hitTest(screenX, screenY, 31, 31, power + bonus);
      }
      if ((type == 6) && (active)) {
        MainCanvas.hitTest(screenX, screenY, 31, 31, power + bonus);
      }
    }
    if (projectileActive)
    {
      // The player's knife always uses frame 0, takes its mirroring from pose, and strikes its 28
      // by 7 box through attackAt on each paint.
      if (type == 0)
      {
        if (pose == 2) {
          transform = MainCanvas.mirrorTransform;
        } else {
          transform = Sprite.TRANS_NONE;
        }
        subFrame = 0;
        MainCanvas.attackAt(projX, projY + MainCanvas.mapOffsetY, 28, 7);
      }
      MainCanvas.drawSprite(graphics, effectFrames[subFrame], projX, projY + MainCanvas.mapOffsetY, transform);
      if (type == 5)
      {
        // Type 5's projectile loops frames 0 to 3 and stops at its first hit.
        if (subFrame++ >= swingFrames[3]) {
          subFrame = 0;
        }
        if (MainCanvas.hitTest(projX, projY + MainCanvas.mapOffsetY, 17, 17, power + bonus)) {
          projectileActive = false;
        }
      }
      else if ((type == 9) || (type == 7))
      {
        // Types 7 and 9 play the projectile sheet once, hit-testing a 55 by 55 box on each paint.
        // With a 5-frame sheet, frames 0 to 4 are drawn and the fifth paint finishes it.
        subFrame += 1;
        if (subFrame > knifeFrames.length - 1)
        {
          finished = true;
          projectileActive = false;
        }
        MainCanvas.hitTest(projX, projY + MainCanvas.mapOffsetY, 55, 55, power + bonus);
      }
      else if (type == 8)
      {
        // A type 8 hit sets MainCanvas.controlsSwapped, stores the time in controlsSwapTime, and
        // ends the projectile.
        if (MainCanvas.hitTest(projX, projY + MainCanvas.mapOffsetY, 14, 16, power + bonus))
        {
          MainCanvas.controlsSwapped = true;
          MainCanvas.controlsSwapTime = System.currentTimeMillis();
          finished = true;
          projectileActive = false;
        }
      }
      // The bounds are tested before the move, so a projectile at 199 moves past 200, is drawn
      // once more and is stopped on the next paint. The player's knife covers 12 px per paint at
      // the default moveStep of 5.
      if ((projX < 200) && (projX > -28))
      {
        if (type == 0)
        {
          if (pose == 4) {
            projX += moveStep + 7;
          } else {
            projX -= moveStep + 7;
          }
        }
        else if (this.facing == 2) {
          projX -= moveStep;
        } else {
          projX += moveStep;
        }
      }
      else {
        projectileActive = false;
      }
    }
    if (showEffect)
    {
      // Centres a 29 by 34 box on the actor's frame: for the player's 35 by 51 first frame that is
      // 3 px right and 8 px down.
      MainCanvas.drawSprite(graphics, hurtFrames[hurtFrameIndex], screenX + (frameWidth - 29) / 2, screenY + (frameHeight - 34) / 2, transform);
      if (hurtFrameIndex++ >= hurtFrameSeq[2])
      {
        hurtFrameIndex = 0;
        showEffect = false;
      }
    }
    // Speech from the script's '1' command stands over the actor until its time runs out, then
    // the script goes on.
    if (hasText)
    {
      for (int l = 0; l < textLines.length; l++) {
        // Lines stack upward in 16 px rows, so the last one sits 16 px above the sprite's corner.
        MainCanvas.drawOutlinedText(graphics, textLines[l], screenX, screenY - 16 * (textLines.length - l), 0, 16777215);
      }
      textTime -= MainCanvas.frameDelay;
      if (textTime <= 0)
      {
        hasText = false;
        MainCanvas.loadState = 3;
      }
    }
    // The burst stops one frame before the end of smokeFrames. It draws a mirrored copy 35 px to
    // the right, and both copies rise 2 px and spread 1 px per frame. effectFrame starts at 5, so
    // no burst shows unless smokeFrames has more than six frames or resetEffect is called.
    if (effectFrame < smokeFrames.length - 1)
    {
      MainCanvas.drawImage(graphics, smokeFrames[effectFrame], burstX + i - effectFrame, burstY + j - effectFrame * 2);
      MainCanvas.drawSprite(graphics, smokeFrames[effectFrame], burstX + i + 35 + effectFrame, burstY + j - effectFrame * 2, MainCanvas.mirrorTransform);
      effectFrame += 1;
    }
    switch (state)
    {
    // Idle steps a frame every third paint and wraps to 0.
    case 0: 
      if ((tickCount % 3L == 0L) && (++frameIndex >= currentFrames.length)) {
        frameIndex = 0;
      }
      dropX = screenX;
      dropY = screenY - 16;
      if ((species != 2) && (health <= 0)) {
        setState((byte)11);
      }
      break;
    // Jump states show frame 0 on the first paint, then advance one frame per paint and hold the
    // last; nothing here leaves the state.
    case 1: 
    case 14: 
      stepCount += 1;
      if (stepCount < 2)
      {
        frameIndex = 0;
      }
      else if (frameIndex < currentFrames.length - 1)
      {
        frameIndex += 1;
      }
      break;
    case 3: 
      // Walking steps every second paint, picking a sequence entry by stepCount modulo the sheet
      // length; with four frames the player's walk runs 0, 1, 2, 3 and repeats.
      if (tickCount % 2L == 0L) {
        stepCount += 1;
      }
      if (type != 0) {
        frameIndex = idleFrameSeq[(stepCount % currentFrames.length)];
      } else {
        frameIndex = wanderFrameSeq[(stepCount % currentFrames.length)];
      }
      dropX = screenX;
      dropY = screenY;
      // A walker with no health goes straight to the state 12 blink.
      if (health <= 0)
      {
        setState((byte)12);
      }
      break;
    case 2: 
      if ((bouncing) && 
        (frameIndex < dodgeFrames.length))
      {
        if (dodgeFrames != null) {
          currentFrames = dodgeFrames;
        }
        // The hit box side follows the player's facing, not this actor's.
        if (MainCanvas.player.facing == 4) {
          MainCanvas.attackAt(screenX + 25, screenY + 26, 10, 21);
        } else {
          MainCanvas.attackAt(screenX + 5, screenY + 28, 10, 21);
        }
      }
      else
      {
        bouncing = false;
        frameIndex = 0;
        if (dodgeFrames != null) {
          currentFrames = deadFrames;
        }
      }
      // A boss with no health passes to state 12 once screenY drops by less than four steps
      // between paints. With stepSize 2, a move from 100 to 108 continues and one from 100 to 107
      // ends it.
      if ((species == 2) && (health <= 0))
      {
        if (bounceY >= screenY - stepSize * 4 + 1)
        {
          setState((byte)12);
          break;
        }
        bounceY = screenY;
      }
      break;
    // The player's knockback makes three 10 px sideways moves on even paints: it rises 10 on the
    // first and falls 10 on the other two. The last move comes after the switch to state 2.
    case 9: 
      if (tickCount % 2L == 0L) {
        if (id == 0)
        {
          if (frameIndex++ >= phaseFrames[2]) {
            setState((byte)2);
          }
          if (movingRight) {
            this.posX += 10;
          } else {
            this.posX -= 10;
          }
          if (frameIndex == 1) {
            this.posY -= 10;
          } else {
            this.posY += 10;
          }
        }
        else
        {
          // phaseFrames[0] is 0, so other actors end on their first even paint. Non-bosses make a
          // single 10 px move in the player's facing direction and fall 10 px.
          if ((frameIndex == 0) && ((type == 1) || (type == 5)))
          {
            effectY = (screenY + 10);
            effectX = (screenX + 30);
          }
          if (frameIndex++ >= phaseFrames[0]) {
            setState((byte)2);
          }
          if (species != 2)
          {
            if (MainCanvas.player.facing == 4) {
              this.posX += 10;
            } else {
              this.posX -= 10;
            }
            if (frameIndex == 1) {
              this.posY -= 10;
            } else {
              this.posY += 10;
            }
          }
        }
      }
      MainCanvas.frameLock = 0;
      break;
    case 10: 
      // On every third paint, the player goes to state 2 at once. Species 1 and 2 enemies return
      // to idle on their first check, and species 1 is also pushed 5 through moveActor in the
      // player's facing direction.
      if (tickCount % 3L == 0L) {
        if (id == 0) {
          setState((byte)2);
        } else {
          if (species == 2)
          {
            if (frameIndex++ >= phaseFrames[0]) {
              setState((byte)0);
            }
          }
          else if (species == 1)
          {
            if (frameIndex++ >= phaseFrames[0]) {
              setState((byte)0);
            }
            int direction;
            if (MainCanvas.player.facing == 4) {
              direction = 4;
            } else {
              direction = 2;
            }
            GameMidlet.ui.moveActor(this, direction, 5);
          }
        }
      }
      break;
    case 11: 
      // State 11 enters at frame 1. The first paint slides 5 px in the player's facing direction,
      // and the second, at frame 2, passes to state 12.
      if (frameIndex++ >= phaseFrames[2]) {
        setState((byte)12);
      } else if (MainCanvas.player.facing == 4) {
        this.posX += 5;
      } else if (MainCanvas.player.facing == 2) {
        this.posX -= 5;
      }
      MainCanvas.frameLock = 0;
      break;
    case 12: 
      // Type 8 holds frame 2 for the whole blink.
      if (type == 8) {
        frameIndex = 2;
      }
      // flashOn toggles on every paint until blinkTimer runs out.
      if (blinkTimer > 0)
      {
        flashOn = (!flashOn);
        blinkTimer -= 1;
      }
      else
      {
        if (id == 0)
        {
          // killCount is static, so it is shared by all actors, and only the player decrements it.
          // At zero the actor stays in state 12 and only gameState changes.
          killCount -= 1;
          health = maxHealth;
          blinkTimer = 9;
          if (killCount <= 0)
          {
            MainCanvas.gameState = 102;
            break;
          }
          MainCanvas.restartFlag = true;
          setState((byte)0);
        }
        else if (type == 9)
        {
          frameIndex = 0;
          // Type 9 is not removed: blinkTimer stays 0, so each paint keeps it at frame 0 in state
          // 12 and sets gameState 103 again.
          MainCanvas.gameState = 103;
        }
        else
        {
          // Enemies other than type 9 are removed by their id.
          MainCanvas.removeActor(id);
        }
      }
      break;
    case 15: 
      // States 15 and 16 act on two of every three paints.
      if (tickCount % 3L != 0L) {
        if (type == 9)
        {
          // Type 9 launches its projectile 63 px left or 54 px right of its corner and hit-tests
          // the 62 by 54 box at once.
          if ((frameIndex == 0) && (!finished))
          {
            projectileActive = true;
            if (this.facing == 2) {
              projX = (screenX - 63);
            } else {
              projX = (screenX + 54);
            }
            projY = posY;
            moveStep = 7;
            MainCanvas.hitTest(projX, projY + MainCanvas.mapOffsetY, 62, 54, power + bonus);
          }
        }
        else if ((type == 8) && (!projectileActive))
        {
          // Types 8 and 7 advance a frame on each acting paint while no projectile flies. They
          // launch on the second such paint, when frameIndex is 1 before its increment, and then
          // return to idle.
          if ((frameIndex++ == 1) && (!finished))
          {
            projectileActive = true;
            if (this.facing == 2) {
              projX = (screenX - 36);
            } else {
              projX = (screenX + 63);
            }
            projY = (posY + 15);
            moveStep = 7;
            setState((byte)0);
          }
        }
        else if ((type == 7) && (!projectileActive))
        {
          if ((frameIndex++ == 1) && (!finished))
          {
            projectileActive = true;
            if (this.facing == 2) {
              projX = (screenX - 24);
            } else {
              projX = (screenX + 47);
            }
            projY = (posY - 5);
            moveStep = 7;
            setState((byte)0);
          }
        }
        // Once the projectile is gone and finished is set, the attack state ends.
        if ((!projectileActive) && (finished)) {
          setState((byte)0);
        }
      }
      break;
    case 16: 
      if (tickCount % 3L != 0L)
      {
        // Type 9's second attack launches 57 px left or 30 px right of its corner. Any actor
        // returns to idle on an acting paint with no projectile flying.
        if ((type == 9) && (!finished) && (frameIndex == 0))
        {
          projectileActive = true;
          if (this.facing == 2) {
            projX = (screenX - 57);
          } else {
            projX = (screenX + 30);
          }
          projY = posY;
          moveStep = 7;
        }
        if (!projectileActive) {
          setState((byte)0);
        }
      }
      break;
    case 4: 
      // The player's melee acts on even paints. Its 17-wide boxes sit 28 px right of the corner
      // when the player faces 4, and 8 px right when it faces 2.
      if (tickCount % 2L == 0L)
      {
        if ((id == 0) && (frameIndex++ >= attackDurations[attackType])) {
          setState((byte)0);
        }
        if ((id == 0) && (MainCanvas.player.facing == 4)) {
          switch (attackType)
          {
          case 0: 
            if (frameIndex == 1) {
              MainCanvas.attackAt(screenX + 28, screenY + 12, 17, 10);
            }
            break;
          case 1: 
            MainCanvas.attackAt(screenX + 28, screenY + 12, 17, 11);
            break;
          case 2: 
            if (frameIndex == 2) {
              MainCanvas.attackAt(screenX + 28, screenY + 12, 17, 10);
            } else if (frameIndex == 3) {
              MainCanvas.attackAt(screenX + 28, screenY + 12, 17, 11);
            }
            break;
          }
        } else if ((id == 0) && (MainCanvas.player.facing == 2)) {
          switch (attackType)
          {
          case 0: 
            if (frameIndex == 1) {
              MainCanvas.attackAt(screenX + 8, screenY + 12, 17, 10);
            }
            break;
          case 1: 
            MainCanvas.attackAt(screenX + 8, screenY + 12, 17, 11);
            break;
          case 2: 
            if (frameIndex == 2) {
              MainCanvas.attackAt(screenX + 8, screenY + 12, 17, 10);
            } else if (frameIndex == 3) {
              MainCanvas.attackAt(screenX + 8, screenY + 12, 17, 11);
            }
            break;
          }
        }
      }
      break;
    case 5: 
      // Enemy attacks act on every third paint.
      if (tickCount % 3L == 0L)
      {
        if ((type == 5) && (frameIndex == 0))
        {
          projectileActive = true;
          if (this.facing == 2) {
            projX = (screenX - 10);
          } else {
            projX = (screenX + 39);
          }
          projY = (posY + 15);
        }
        // Types 2 and 6 throw from 12 px right of the corner at frame 2 and set moveStep to a
        // tenth of the horizontal distance to the player: projX 100 and player screenX 40 give 6
        // px per paint.
        if (((type == 2) || (type == 6)) && (frameIndex == 2))
        {
          projectileActive = true;
          if (this.facing == 2) {
            projX = (screenX + 12);
          } else {
            projX = (screenX + 12);
          }
          projY = posY;
          moveStep = (Math.abs(projX - MainCanvas.player.screenX) / 10);
        }
        // Types below 7 return to idle after their last frame. Types 7 and up hold at frame 1
        // until their projectile is gone.
        if ((id != 0) && (type < 7) && (frameIndex++ >= currentFrames.length - 1)) {
          setState((byte)0);
        }
        if ((type >= 7) && (frameIndex++ >= currentFrames.length - 1)) {
          if (!projectileActive) {
            setState((byte)0);
          } else {
            frameIndex = 1;
          }
        }
        // Types 1 and 4 strike a 31 by 48 box at frame 1, offset 2 px or 28 px by facing. Types 7
        // and up strike a 26 by 51 box on even frames.
        if (((type == 1) || (type == 4)) && (this.facing == 2))
        {
          if (frameIndex == 1) {
            MainCanvas.hitTest(screenX + 2, screenY + 3, 31, 48, power + bonus);
          }
        }
        else if (((type == 1) || (type == 4)) && (this.facing == 4))
        {
          if (frameIndex == 1) {
            MainCanvas.hitTest(screenX + 28, screenY + 3, 31, 48, power + bonus);
          }
        }
        else if ((type >= 7) && (this.facing == 4))
        {
          if (frameIndex % 2 == 0) {
            MainCanvas.hitTest(screenX + 32, screenY, 26, 51, power + bonus);
          }
        }
        else if ((type >= 7) && (this.facing == 2))
        {
          if (frameIndex % 2 == 0) {
            MainCanvas.hitTest(screenX + 6, screenY, 26, 51, power + bonus);
          }
        }
      }
      break;
    case 6: 
      // The throw completes in one paint: a 28 by 7 hit, pose saved, the knife launched at the
      // corner when facing 2 or 45 px right otherwise, then idle.
      if (MainCanvas.player.facing == 4) {
        MainCanvas.attackAt(screenX + 28, screenY, 28, 7);
      } else {
        MainCanvas.attackAt(screenX, screenY, 28, 7);
      }
      frameIndex = 1;
      pose = this.facing;
      if (this.facing == 2) {
        projX = screenX;
      } else {
        projX = (screenX + 45);
      }
      projY = (posY + 10);
      projectileActive = true;
      setState((byte)0);
      break;
    case 7: 
      // Every second paint cycles frames 0 to 3 and hits an 18 by 34 box placed 20 px or 2 px
      // right of the corner, by facing.
      if (tickCount % 2L == 0L)
      {
        frameIndex += 1;
        if (frameIndex >= 4) {
          frameIndex = 0;
        }
        if (this.facing == 4) {
          MainCanvas.attackAt(screenX + 20, screenY + 2, 18, 34);
        } else {
          MainCanvas.attackAt(screenX + 2, screenY + 2, 18, 34);
        }
      }
      spawnCount = 0;
      break;
    case 8: 
      // seq is a fresh local, so the cast effect shows frame 1 on paints where tickCount % 3 is 0
      // and frame 0 otherwise. Calling setState(8) on every paint keeps the counters at 0.
      frameIndex = 0;
      int frameCount = 2;
      int seq = 0;
      if (tickCount % 3L == 0L) {
        seq++;
      }
      MainCanvas.drawImage(graphics, castEffects[(seq % frameCount)], cx - 7, cy);
      setState((byte)8);
      break;
    }
    lastX = posX;
    lastY = posY;
  }
  
  /**
   * Moves one stepSize per call while the running total stays inside the bound for direction i. It
   * can pass the bound by less than one step: moveX 8 with step 5 and limit 10 becomes 13.
   */
  public void stepMove(int i, int i1, int i2, int i3, int i4)
  {
    // Direction 1 moves up while moveY is above i2, 2 right while moveX is below i3, 3 down while
    // moveY is below i4, and 4 left while moveX is above i1. Any other value does nothing.
    switch (i)
    {
    case 1: 
      if (moveY > i2)
      {
        moveY -= stepSize;
        advance(i);
      }
      break;
    case 2: 
      if (moveX < i3)
      {
        moveX += stepSize;
        advance(i);
      }
      break;
    case 3: 
      if (moveY < i4)
      {
        moveY += stepSize;
        advance(i);
      }
      break;
    case 4: 
      if (moveX > i1)
      {
        moveX -= stepSize;
        advance(i);
      }
      break;
    }
  }
  
  public void advance(int i)
  {
    // animFrame steps on even ticks and is wrapped against the current sheet on every call, so a
    // shorter sheet cannot leave it out of range.
    if (tickCount % 2L == 0L) {
      animFrame += 1;
    }
    if (animFrame >= currentFrames.length) {
      animFrame = 0;
    }
    // Direction 1 lowers posY, 2 raises posX, 3 raises posY and 4 lowers posX, each by stepSize.
    switch (i)
    {
    case 1: 
      posY -= stepSize;
      break;
    case 2: 
      posX += stepSize;
      break;
    case 3: 
      posY += stepSize;
      break;
    case 4: 
      posX -= stepSize;
      break;
    }
  }
  
  public void setOrientation(int i)
  {
    // Values outside 1 to 4 leave orientation unchanged.
    switch (i)
    {
    case 1: 
      orientation = 1;
      break;
    case 2: 
      orientation = 2;
      break;
    case 3: 
      orientation = 3;
      break;
    case 4: 
      orientation = 4;
      break;
    }
  }
  
  public void setDirection(int i)
  {
    // Stores the opposite direction: 1 and 3 swap, as do 2 and 4.
    switch (i)
    {
    case 1: 
      setOrientation(3);
      break;
    case 2: 
      setOrientation(4);
      break;
    case 3: 
      setOrientation(1);
      break;
    case 4: 
      setOrientation(2);
      break;
    }
  }
}
