/*
 * Models a movable map character drawn from a sprite sheet cut into equal cells, with one row of
 * frames per facing direction. Each frame a caller sets direction and isMoving, either directly,
 * from a wandering placer through updateWandering, or toward a set point through updateTarget.
 * updateMovement then builds nextBox, a strip one speed thick ahead of the bounds, tests it with
 * isBlocked, and moves straight, side-steps or stops. When the first entry of GameData.roles
 * moves, it also shifts pathPoints, the trail that saveTrail and restoreTrail build, and counts
 * down to a random battle. mount and dismount swap that first role's sprite library, speed, box
 * and list membership.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Role extends Sprite {
   /**
    * 0 moves down (y grows), 1 up, 2 left and 3 right, as updateMovement and getMoveBox show. The
    * value also picks the row of frameTable.
    */
   public byte direction; //方向
   public byte moveMode;
   public byte speed;  //移动速度
   private short frameCounter;
   private short frameTimer;
   protected short mapWidth;  //地图的宽度
   protected short mapHeight;  //地图的高度
   protected boolean canWander;
   protected boolean isDisabled;
   protected long wanderDelay;
   protected long wanderPeriod;
   public boolean autoMove; //如果不移动了,是否总是显示运动的图形
   public boolean isMoving;
   public String name;
   /**
    * Offsets from x,y plus a size. When it is null, getBounds uses a 14 by 14 box standing on the
    * anchor point.
    */
   public Rect attackBox;
   private boolean blocked; //本轮移动的时候遇到障碍物了
   public Rect nextBox; //本轮移动意图到达的位置,判断出碰到障碍物后,再决定是否移动
   public boolean isMounted;
   public byte stepFrames;
   public int frameCount;
   public int score;
   public boolean isSelected;
   public int[] stats;
   public byte[] animIndices;
   public byte[] pathData;
   public byte[] tileData;
   public byte[] spriteData;
   public String label;
   public Image iconImage;
   private RandomPlacer wanderer;
   public Image image;
   /**
    * Position within the current direction's frameTable row, not the sheet cell number.
    */
   private byte frameIndex;
   public short cellHeight;
   public short cellWidth;
   /**
    * Sheet grid size, from image size divided by cell size. col and row name the cell that paint
    * draws.
    */
   private byte columns;
   private byte rows;
   private byte col;
   private byte row;
   /**
    * frameTable[direction][frameIndex] holds a sheet cell number n, read as col = n % columns and
    * row = n / columns.
    */
   private byte[][] frameTable;
   /**
    * Each entry is {x, y, direction}. Entry 0 is the newest position.
    */
   public short[][] pathPoints;
   public String animName;
   public short ammo;
   public byte[] sfxData;
   public byte[] skillIds; //技能
   public byte[] equipIds; //五个装备栏穿戴的装备
   public byte[] allowedTypes; //能穿戴的装备类型,null表示全部
   public byte level;
   public byte hp;
   public byte maxHp;
   public AnimPlayer stateMachine;
   public boolean hasTarget;
   public boolean isRespawning;
   public boolean isHit;
   public boolean isPaused;
   public boolean isChasing;
   public byte moveInterval;
   /**
    * -1 means no count has been drawn yet.
    */
   int encounterSteps = -1; //距离下一次随机遇敌判定还剩的移动步数
   /**
    * Destination for updateTarget, set by setTarget. On arrival a targetDirection of 0 to 3 is
    * applied to every role; any other value leaves their facing alone.
    */
   short targetX;
   short targetY;
   byte targetDirection;
   /**
    * Destination recorded by setPatrol.
    */
   short patrolX;
   short patrolY;

   /**
    * Example: a 96 by 128 sheet with 32 by 32 cells gives 3 columns and 4 rows. The image must be
    * at least one cell wide, or the modulo by a zero column count throws.
    */
   public Role(Image image, int frameWidth, int frameHeight) {
      this.image = image;
      this.cellWidth = (short)frameWidth;
      this.cellHeight = (short)frameHeight;
      this.columns = (byte)(this.image.getWidth() / frameWidth);
      this.rows = (byte)(this.image.getHeight() / frameHeight);
      // Cell 0, the top-left one, is shown first.
      this.col = (byte)(0 % this.columns);
      this.row = (byte)(0 / this.columns);
      this.frameIndex = 0;
      // The sprite size equals the cell size, and paint uses it as the source-region size.
      this.width = this.cellWidth;
      this.height = this.cellHeight;
      this.resetState();
   }

   /**
    * Sets no image or grid, and cellWidth and cellHeight stay zero.
    */
   public Role(int frameWidth, int frameHeight) {
      this.cellWidth = 0;
      this.cellHeight = 0;
   }

   /**
    * -1 marks an unset timer, which startWandering then leaves at the placer's own value.
    * moveInterval 3 means the animation advances every third game frame.
    */
   protected final void resetState() {
      this.speed = 3;
      this.direction = 0;
      this.frameCounter = 0;
      this.frameTimer = 0;
      this.wanderPeriod = -1L;
      this.wanderDelay = -1L;
      this.moveInterval = 3;
      this.isDisabled = false;
   }

   /**
    * Values are cut to short. getBounds adds the offsets to x,y; setDefaultBox passes -7, -14, 14,
    * 14, the same box getBounds uses when attackBox is null.
    */
   public final void setAttackBox(int boxX, int boxY, int boxWidth, int boxHeight) {
      this.attackBox = new Rect();
      this.attackBox.x = (short)boxX;
      this.attackBox.y = (short)boxY;
      this.attackBox.width = (short)boxWidth;
      this.attackBox.height = (short)boxHeight;
   }

   /**
    * Always returns to index 0 of the current direction's row, then recomputes the cell.
    */
   public void resetFrame(int frame) {
      this.frameIndex = 0;
      this.updateFrameCoords();
   }

   /**
    * Steps through the current row. Past its end it wraps to index 1, or to 0 for a one-frame row,
    * so frame 0 comes back only through a reset. Example: a row of 4 runs 0,1,2,3,1,2,3. A
    * direction beyond the last sheet row uses row 0's length. frameTable must exist first, as
    * initAnimation builds it.
    */
   public void advanceFrame() {
      byte previousFrame = this.frameIndex;
      ++this.frameIndex;
      if(this.frameIndex >= (this.direction <= this.rows - 1?this.frameTable[this.direction].length:this.frameTable[0].length)) {
         if(this.frameIndex >= 2) {
            this.frameIndex = 1;
         } else {
            this.frameIndex = 0;
         }
      }

      // The cell is recomputed only when the index changed; a one-frame row stays at 0 and skips
      // it.
      if(previousFrame != this.frameIndex) {
         this.updateFrameCoords();
      }

   }

   /**
    * Maps the current direction and frameIndex to a sheet cell. With no frameTable row, frameIndex
    * itself is the cell number. Example with 3 columns: cell 7 gives col 1, row 2. A direction
    * past the last sheet row leaves col and row unchanged.
    */
   private void updateFrameCoords() {
      if(this.direction <= this.rows - 1) {
         byte frame;
         byte newCol = (byte)((frame = this.frameTable != null && this.frameTable[this.direction] != null?this.frameTable[this.direction][this.frameIndex]:this.frameIndex) % this.columns);
         byte newRow = (byte)(frame / this.columns);
         this.col = newCol;
         this.row = newRow;
      }

   }

   /**
    * The source region starts at col*width, row*height in the sheet and is drawn with no transform
    * (0).
    */
   public void paint(Graphics graphics) {
      if(this.visible) {
         short drawX = this.x;
         short drawY = this.y;
         // The anchor puts x,y at the bottom centre of the frame.
         graphics.drawRegion(this.image, this.col * this.width, this.row * this.height, this.width, this.height, 0, drawX, drawY, Graphics.BOTTOM | Graphics.HCENTER);
      }

   }

   /**
    * Returns a new Rect on each call. Example: at x 100, y 50 with no attackBox the box is at
    * 93,36 and is 14 by 14, so its bottom edge sits on the feet at y 50.
    */
   public final Rect getBounds() {
      return this.attackBox != null?new Rect(this.x + this.attackBox.x, this.y + this.attackBox.y, this.attackBox.width, this.attackBox.height):new Rect(this.x - 7, this.y - 14, 14, 14);
   }

   /**
    * Returns a zero-size point on the edge of the attack box the role faces. Facing 2 gives the
    * middle of the left edge, 3 the middle of the right edge, 1 the top edge at x, and 0 the
    * anchor itself. Cases 1 to 3 read attackBox, so it must be set; any other direction gives
    * null.
    */
   public final Rect getFacingBox() {
      switch(this.direction) {
      case 0:
         return new Rect(this.x, this.y, 0, 0);
      case 1:
         return new Rect(this.x, this.y + this.attackBox.y, 0, 0);
      case 2:
         return new Rect(this.x + this.attackBox.x, this.y + this.attackBox.y + this.attackBox.height / 2, 0, 0);
      case 3:
         return new Rect(this.x + this.attackBox.x + this.attackBox.width, this.y + this.attackBox.y + this.attackBox.height / 2, 0, 0);
      default:
         return null;
      }
   }

   public void setDefaultBox(boolean flag) {
      this.setAttackBox(-7, -14, 14, 14);
   }

   /**
    * Returns a box the size of the bounds, placed one full box ahead in the facing direction, or
    * null for a direction outside 0 to 3. Example: bounds 93,36,14,14 facing right give
    * 107,36,14,14.
    */
   public final Rect getMoveBox() {
      Rect moveBox = null;
      Rect bounds = this.getBounds();
      switch(this.direction) {
      case 0:
         moveBox = new Rect(bounds.x, bounds.y + bounds.height, bounds.width, bounds.height);
         break;
      case 1:
         moveBox = new Rect(bounds.x, bounds.y - bounds.height, bounds.width, bounds.height);
         break;
      case 2:
         moveBox = new Rect(bounds.x - bounds.width, bounds.y, bounds.width, bounds.height);
         break;
      case 3:
         moveBox = new Rect(bounds.x + bounds.width, bounds.y, bounds.width, bounds.height);
      }

      return moveBox;
   }

   /**
    * Does nothing unless isMoving. It first builds nextBox unless the map edge is reached and
    * ignoreBounds is off. The role then moves straight when the way is free or it is mounted,
    * tries a 9-pixel side shift when blocked, and otherwise stands or animates in place.
    */
   public final void updateMovement() {
      if(this.isMoving) {
         Rect bounds = this.getBounds();
         this.nextBox = null;
         switch(this.direction) {
         case 0:
            // Down: stops once y is within speed of mapHeight. With mapHeight 240 and speed 3, a
            // role at y 236 may still step to 239, but one at 237 may not.
            if(this.y < this.mapHeight - this.speed || GameScreen.instance.worldScene.ignoreBounds) {
               this.nextBox = new Rect(bounds.x, bounds.y + bounds.height, bounds.width, this.speed);
            }
            break;
         case 1:
            // Up: y is the foot line, so the whole bounds height must stay below y 0.
            if(this.y > 0 + bounds.height || GameScreen.instance.worldScene.ignoreBounds) {
               this.nextBox = new Rect(bounds.x, bounds.y - this.speed, bounds.width, this.speed);
            }
            break;
         case 2:
            // The left and right limits keep half the sprite width inside the map.
            if(this.x - this.width / 2 > 0 || GameScreen.instance.worldScene.ignoreBounds) {
               this.nextBox = new Rect(bounds.x - this.speed, bounds.y, this.speed, bounds.height);
            }
            break;
         case 3:
            if(this.x < this.mapWidth - this.width / 2 || GameScreen.instance.worldScene.ignoreBounds) {
               this.nextBox = new Rect(bounds.x + bounds.width, bounds.y, this.speed, bounds.height);
            }
         }

         // At the map edge the walk cycle keeps playing in place only for autoMove roles; other
         // roles show the standing frame.
         if(this.nextBox == null) {
            if(this.autoMove) {
               if(GameScreen.instance.frameCounter % this.moveInterval == 0) {
                  this.advanceFrame();
               }
            } else {
               this.resetFrame(0);
            }

            return;
         }

         boolean moveStraight = false;
         // A mounted role skips all collision tests and moves straight.
         if(!this.isMounted) {
            boolean hit;
            if(!this.isMoving) {
               hit = false;
            } else {
               Rect probe = null;
               if(this.attackBox != null) {
                  probe = this.nextBox;
               }

               hit = this.isBlocked(probe);
            }

            this.blocked = hit;
            if(this.blocked) {
               ShortPoint sideStep;
               // When blocked while moving vertically, the same strip is tried shifted 9 right,
               // then 9 left. When moving horizontally it is tried 9 down, then 9 up. The first
               // free shift picks a sideways step.
               if(this.direction != 2 && this.direction != 3) {
                  if(this.direction == 1 || this.direction == 0) {
                     Rect box = this.nextBox;
                     Rect shiftedRight = new Rect(box.x + 9, box.y, box.width, box.height);
                     Rect shiftedLeft = new Rect(box.x - 9, box.y, box.width, box.height);
                     if(!this.isBlocked(shiftedRight)) {
                        sideStep = new ShortPoint(1, 0);
                     } else if(!this.isBlocked(shiftedLeft)) {
                        sideStep = new ShortPoint(-1, 0);
                     } else {
                        sideStep = null;
                     }
                  } else {
                     sideStep = null;
                  }
               } else {
                  Rect box = this.nextBox;
                  Rect shiftedDown = new Rect(box.x, box.y + 9, box.width, box.height);
                  Rect shiftedUp = new Rect(box.x, box.y - 9, box.width, box.height);
                  if(!this.isBlocked(shiftedDown)) {
                     sideStep = new ShortPoint(0, 1);
                  } else if(!this.isBlocked(shiftedUp)) {
                     sideStep = new ShortPoint(0, -1);
                  } else {
                     sideStep = null;
                  }
               }

               // A side step moves speed pixels along that axis only, in place of the blocked
               // forward step. It is taken only if the new point stays inside the map (half a
               // width from the sides, the bounds height from the top) or ignoreBounds is on.
               if(sideStep != null) {
                  if(this.y + this.speed * sideStep.y > 0 + bounds.height && this.y + this.speed * sideStep.y < this.mapHeight && this.x + this.speed * sideStep.x > 0 + this.width / 2 && this.x + this.speed * sideStep.x < this.mapWidth - this.width / 2 || GameScreen.instance.worldScene.ignoreBounds) {
                     // Only the first role records a trail, and only for a step of nonzero length.
                     if((this.speed * sideStep.x != 0 || this.speed * sideStep.y != 0) && this == GameData.roles[0]) {
                        this.shiftTrail();
                     }

                     this.move(this.speed * sideStep.x, this.speed * sideStep.y);
                     if(GameScreen.instance.frameCounter % this.moveInterval == 0) {
                        this.advanceFrame();
                     }

                     // Returning here skips the straight move and the encounter countdown.
                     return;
                  }
               } else if(this.isChasing) {
                  this.isChasing = false;
                  this.hasTarget = false;
                  GameScreen.instance.worldScene.movingToTarget = false;
                  this.resetFrame(0);
                  return;
               }

               // Blocked with no way round, which includes a side step that would leave the map:
               // autoMove roles animate in place, and others show the standing frame.
               if(this.autoMove) {
                  if(GameScreen.instance.frameCounter % this.moveInterval == 0) {
                     this.advanceFrame();
                  }
               } else {
                  this.resetFrame(0);
               }

               moveStraight = false;
            } else {
               moveStraight = true;
            }
         } else {
            moveStraight = true;
         }

         // The trail is shifted before the move, so its entry 0 holds the position just left.
         if(moveStraight) {
            if(this == GameData.roles[0]) {
               this.shiftTrail();
            }

            switch(this.direction) {
            case 0:
               this.move(0, this.speed);
               break;
            case 1:
               this.move(0, -this.speed);
               break;
            case 2:
               this.move(-this.speed, 0);
               break;
            case 3:
               this.move(this.speed, 0);
            }

            if(GameScreen.instance.frameCounter % this.moveInterval == 0) {
               this.advanceFrame();
            }

            if(this == GameData.roles[0]) {
               // The encounter countdown runs only for the first role, only with gold above zero,
               // map bounds in force and isHit clear. The first straight step after a reset draws
               // a new count, and each later one subtracts one. At zero the count returns to -1
               // and a battle may start.
               if(GameData.gold > 0 && !GameScreen.instance.worldScene.ignoreBounds && !this.isHit) {
                  if(this.encounterSteps == -1) {
                     Random random = new Random();
                     random.setSeed(System.currentTimeMillis());
                     // Example: a draw of 858993440 gives 858993440 / 42949672 = 20, so 120 steps.
                     this.encounterSteps = Math.abs(random.nextInt()) / 42949672 + 100;
                  } else if(this.encounterSteps > 0) {
                     --this.encounterSteps;
                  } else {
                     this.encounterSteps = -1;
                     // A battle starts only in encounterState 2 with no target being chased. On
                     // stage 11 it is skipped until trainingDone is set.
                     if(GameScreen.instance.worldScene.encounterState == 2 && !GameScreen.instance.worldScene.ignoreBounds && !this.hasTarget && !this.isChasing) {
                        if(GameData.stageId == 11 && !GameData.trainingDone) {
                           if(GameMIDlet.self.debug) {
                              System.out.println("武练洞窟没付钱不能遇敌");
                           }
                        } else {
                           GameScreen.instance.worldScene.startBattle(null);
                        }
                     }
                  }
               }
            }
         }

      }
   }

   /**
    * Checks in this order: static hit boxes, then sprites of collision kind 2, then kind 3, then
    * kind 5 only while on frame 0. Roles of kind 1 are checked last, and only when
    * collisionBetweenRoles is on. A missing sprite list counts as free.
    */
   private boolean isBlocked(Rect box) {
      // Static hit boxes are tested even when no sprite list exists. Each later check returns at
      // the first overlap it finds.
      if(HitBoxList.intersects(box)) {
         return true;
      } else {
         int index;
         Rect other;
         for(index = 0; GameScreen.instance.worldScene.sprites != null && GameScreen.instance.worldScene.sprites.items != null && index < GameScreen.instance.worldScene.sprites.items.length; ++index) {
            if(GameScreen.instance.worldScene.sprites.items[index].collisionKind == 2) {
               other = GameScreen.instance.worldScene.sprites.items[index].getBounds();
               if(RectUtil.intersects(other, box)) {
                  return true;
               }
            }
         }

         for(index = 0; GameScreen.instance.worldScene.sprites != null && GameScreen.instance.worldScene.sprites.items != null && index < GameScreen.instance.worldScene.sprites.items.length; ++index) {
            if(GameScreen.instance.worldScene.sprites.items[index].collisionKind == 3) {
               other = GameScreen.instance.worldScene.sprites.items[index].getBounds();
               if(RectUtil.intersects(other, box)) {
                  return true;
               }
            }
         }

         for(index = 0; GameScreen.instance.worldScene.sprites != null && GameScreen.instance.worldScene.sprites.items != null && index < GameScreen.instance.worldScene.sprites.items.length; ++index) {
            // Items of collision kind 5 must be Sprite2, or the cast throws.
            if(GameScreen.instance.worldScene.sprites.items[index].collisionKind == 5 && ((Sprite2)GameScreen.instance.worldScene.sprites.items[index]).frame == 0) {
               other = GameScreen.instance.worldScene.sprites.items[index].getBounds();
               if(RectUtil.intersects(other, box)) {
                  return true;
               }
            }
         }

         if(GameMIDlet.self.collisionBetweenRoles) {
            for(index = 0; GameScreen.instance.worldScene.sprites != null && GameScreen.instance.worldScene.sprites.items != null && index < GameScreen.instance.worldScene.sprites.items.length; ++index) {
               // Another role blocks unless isPartyMember is true for both of the pair.
               if(GameScreen.instance.worldScene.sprites.items[index] != this && GameScreen.instance.worldScene.sprites.items[index].collisionKind == 1 && (!GameData.isPartyMember(this) || !GameData.isPartyMember(GameScreen.instance.worldScene.sprites.items[index]))) {
                  other = GameScreen.instance.worldScene.sprites.items[index].getBounds();
                  if(RectUtil.intersects(other, box)) {
                     return true;
                  }
               }
            }
         }

         return false;
      }
   }

   /**
    * Only runs for a role that can wander and is not disabled. Any running placer is stopped
    * first so that only one drives this role.
    */
   public final void startWandering() {
      if(this.canWander && !this.isDisabled) {
         // The placer is bounded by the whole map and starts from the current position.
         Rect area = new Rect(0, 0, this.mapWidth, this.mapHeight);
         ShortPoint origin = new ShortPoint(this.x, this.y);
         if(this.wanderer != null) {
            this.wanderer.stop();
            this.wanderer = null;
         }

         this.wanderer = new RandomPlacer(area, origin);
         // Gives the placer a reference to this role.
         this.wanderer.target = this;
         if(this.wanderDelay != -1L) {
            this.wanderer.delay = this.wanderDelay;
         }

         if(this.wanderPeriod != -1L) {
            this.wanderer.period = this.wanderPeriod;
         }

         this.wanderer.start();
      }
   }

   /**
    * Also re-enables the role, so startWandering can start a placer again.
    */
   public final void stopWandering() {
      this.isDisabled = false;
      if(this.wanderer != null) {
         this.wanderer.stop();
      }

      this.wanderer = null;
   }

   /**
    * Runs only while a placer exists and the role's box overlaps the camera view, which is the
    * screen size placed at cameraX, cameraY. The role steers toward the placer's current position,
    * horizontal first, with speed as a dead zone. Example: x 100, speed 3 and a target at x 104
    * turn it right; a target at x 102 falls inside the zone, so the vertical gap is checked next.
    * Within speed on both axes it stops.
    */
   public final void updateWandering() {
      if(this.wanderer != null && this.x + this.width / 2 > GameScreen.instance.worldScene.cameraX && this.y > GameScreen.instance.worldScene.cameraY && this.x - this.width / 2 < GameScreen.instance.worldScene.cameraX + GameScreen.instance.getWidth() && this.y - this.height < GameScreen.instance.worldScene.cameraY + GameScreen.instance.getHeight()) {
         ShortPoint target;
         if((target = this.wanderer.position).x - this.x < -this.speed) {
            this.setDirection(2);
            this.isMoving = true;
         } else if(target.x - this.x > this.speed) {
            this.setDirection(3);
            this.isMoving = true;
         } else if(target.y - this.y < -this.speed) {
            this.setDirection(1);
            this.isMoving = true;
         } else if(target.y - this.y > this.speed) {
            this.setDirection(0);
            this.isMoving = true;
         } else {
            this.isMoving = false;
         }

         this.updateMovement();
      }
   }

   /**
    * The cell is recomputed only on a real change, so repeated calls keep the current frame index.
    */
   public void setDirection(int dir) {
      if(this.direction != dir) {
         this.direction = (byte)dir;
         this.updateFrameCoords();
      }

      this.direction = (byte)dir;
   }

   /**
    * Builds the default frameTable, where each direction's row lists the cells of the same sheet
    * row in order; with 4 columns, row 2 is 8,9,10,11. A dir past the last sheet row is clamped to
    * it. This must run before advanceFrame, which reads frameTable.
    */
   public void initAnimation(int dir) {
      if(dir > this.rows - 1) {
         dir = this.rows - 1;
      }

      this.direction = (byte)dir;
      this.frameTable = new byte[this.rows][];

      for(int rowIndex = 0; rowIndex < this.rows; ++rowIndex) {
         this.frameTable[rowIndex] = new byte[this.columns];

         for(int colIndex = 0; colIndex < this.columns; ++colIndex) {
            this.frameTable[rowIndex][colIndex] = (byte)(rowIndex * this.columns + colIndex);
         }
      }

      this.updateFrameCoords();
   }

   /**
    * Builds a straight trail behind the role. GameData.setStep(speed) is called before
    * stepsPerTile is read, and the trail holds (roles.length - 1) * stepsPerTile + 1 points. Entry
    * 0 is the current x, y and direction; each later point lies speed further back against the
    * facing. Example: 3 roles, stepsPerTile 4 and speed 3, facing down at y 100, give 9 points at
    * y 100, 97 and so on down to 76.
    */
   public final void saveTrail() {
      this.pathPoints = null;
      GameData.setStep(this.speed);
      this.pathPoints = new short[(GameData.roles.length - 1) * GameData.stepsPerTile + 1][3];
      this.pathPoints[0][0] = this.x;
      this.pathPoints[0][1] = this.y;
      this.pathPoints[0][2] = this.direction;

      for(int index = 1; index < this.pathPoints.length; ++index) {
         this.pathPoints[index][0] = this.pathPoints[index - 1][0];
         this.pathPoints[index][1] = this.pathPoints[index - 1][1];
         this.pathPoints[index][2] = this.pathPoints[index - 1][2];
         switch(this.direction) {
         case 0:
            this.pathPoints[index][1] = (short)(this.pathPoints[index - 1][1] - this.speed);
            break;
         case 1:
            this.pathPoints[index][1] = (short)(this.pathPoints[index - 1][1] + this.speed);
            break;
         case 2:
            this.pathPoints[index][0] = (short)(this.pathPoints[index - 1][0] + this.speed);
            break;
         case 3:
            this.pathPoints[index][0] = (short)(this.pathPoints[index - 1][0] - this.speed);
         }
      }

   }

   /**
    * Rebuilds the trail at the current length. Entry 0 keeps the head of the existing pathPoints,
    * which must already exist. Each later entry takes the role's current x, y and direction, with
    * one axis stepped speed back from the previous entry against the facing.
    */
   public final void restoreTrail() {
      GameData.setStep(this.speed);
      short[][] trail = new short[(GameData.roles.length - 1) * GameData.stepsPerTile + 1][3];
      trail[0][0] = this.pathPoints[0][0];
      trail[0][1] = this.pathPoints[0][1];
      trail[0][2] = this.pathPoints[0][2];

      for(int index = 1; index < trail.length; ++index) {
         trail[index][0] = this.x;
         trail[index][1] = this.y;
         trail[index][2] = this.direction;
         switch(this.direction) {
         case 0:
            trail[index][1] = (short)(trail[index - 1][1] - this.speed);
            break;
         case 1:
            trail[index][1] = (short)(trail[index - 1][1] + this.speed);
            break;
         case 2:
            trail[index][0] = (short)(trail[index - 1][0] + this.speed);
            break;
         case 3:
            trail[index][0] = (short)(trail[index - 1][0] - this.speed);
         }
      }

      this.pathPoints = null;
      this.pathPoints = trail;
   }

   /**
    * Pushes every point one slot back, dropping the oldest, then stores the position before the
    * move in slot 0 and calls GameData.refreshTrail. Without a trail it does nothing.
    */
   private void shiftTrail() {
      if(this.pathPoints != null) {
         for(int index = this.pathPoints.length - 1; index > 0; --index) {
            this.pathPoints[index][0] = this.pathPoints[index - 1][0];
            this.pathPoints[index][1] = this.pathPoints[index - 1][1];
            this.pathPoints[index][2] = this.pathPoints[index - 1][2];
         }

         this.pathPoints[0][0] = this.x;
         this.pathPoints[0][1] = this.y;
         this.pathPoints[0][2] = this.direction;
         GameData.refreshTrail();
      }
   }

   /**
    * Each stat getter adds two stats slots five apart, from 7 + 12 up to 11 + 16, so stats needs
    * at least 17 entries.
    */
   public final int getAttackPower() {
      return this.stats[7] + this.stats[12];
   }

   public final int getDefense() {
      return this.stats[8] + this.stats[13];
   }

   public final int getSpeedStat() {
      return this.stats[9] + this.stats[14];
   }

   public final int getLuckStat() {
      return this.stats[10] + this.stats[15];
   }

   public final int getMagicStat() {
      return this.stats[11] + this.stats[16];
   }

   /**
    * Runs only while chasing, and steers toward targetX, targetY the same way updateWandering
    * does, horizontal first. On arrival within speed on both axes it ends the chase and turns
    * every role to targetDirection when that is 0 to 3. updateMovement still runs afterward but
    * does nothing, since isMoving is now false.
    */
   public final void updateTarget() {
      if(this.isChasing) {
         if(this.targetX - this.x < -this.speed) {
            this.setDirection(2);
            this.isMoving = true;
         } else if(this.targetX - this.x > this.speed) {
            this.setDirection(3);
            this.isMoving = true;
         } else if(this.targetY - this.y < -this.speed) {
            this.setDirection(1);
            this.isMoving = true;
         } else if(this.targetY - this.y > this.speed) {
            this.setDirection(0);
            this.isMoving = true;
         } else {
            this.isMoving = false;
            this.resetFrame(0);
            this.isChasing = false;
            this.hasTarget = false;
            GameScreen.instance.worldScene.movingToTarget = false;
            if(this.targetDirection >= 0 && this.targetDirection <= 3) {
               for(int index = 0; index < GameData.roles.length; ++index) {
                  GameData.roles[index].setDirection(this.targetDirection);
               }
            }
         }

         this.updateMovement();
      }
   }

   /**
    * Starts a chase that updateTarget drives each frame. updateMovement drops it early when the
    * way is blocked with no side step.
    */
   public final void setTarget(int destX, int destY, int facing) {
      this.targetX = (short)destX;
      this.targetY = (short)destY;
      this.targetDirection = (byte)facing;
      this.hasTarget = true;
      this.isChasing = true;
   }

   /**
    * Sets a patrol point at the map edge ahead: mapBottom going down, cellHeight going up so the
    * sprite stays inside, and half a cell in from the edge going left or right. Any other
    * direction sets nothing.
    */
   public final void moveToEdge() {
      switch(this.direction) {
      case 0:
         this.setPatrol(this.x, GameScreen.instance.worldScene.mapBottom);
         break;
      case 1:
         this.setPatrol(this.x, this.cellHeight);
         break;
      case 2:
         this.setPatrol(this.cellWidth / 2, this.y);
         break;
      case 3:
         this.setPatrol(GameScreen.instance.worldScene.mapRight - this.cellWidth / 2, this.y);
      }

   }

   /**
    * Setting isHit also halts the encounter countdown until dismount clears it.
    */
   public final void setPatrol(int destX, int destY) {
      this.patrolX = (short)destX;
      this.patrolY = (short)destY;
      this.isHit = true;
   }

   /**
    * Needs item 28 in stock. Mounted means collisions are ignored. The first role leaves sprites
    * for hazards and the other roles are hidden.
    */
   public final void mount() {
      // Acts only while interaction is allowed and the world scene is active and unlocked.
      if(GameData.canInteract && !GameScreen.instance.worldScene.locked && GameScreen.instance.worldScene.active) {
         if(GameData.getItemCount(28) <= 0) {
            return;
         }

         this.isMounted = true;
         this.isRespawning = true;
            SpLib lib;
         if(GameData.stageId == 1) {
            // Stage 1 uses its own ride library at speed 2; other stages ride at speed 5.
            lib = SpLibRegistry.getOrCreateSpLib(GameData.stage1RideLib[0], GameData.stage1RideLib[1]);
            GameData.roles[0].speed = 2;
         } else {
            lib = SpLibRegistry.getOrCreateSpLib(GameData.rideLib[0], GameData.rideLib[1]);
            GameData.roles[0].speed = 5;
         }

         GameData.roles[0].resetFrame(0);
         ((AnimPlayer)GameData.roles[0]).sprite = lib;
         GameData.roles[0].setDefaultBox(true);

         for(int index = 0; index < GameData.roles.length; ++index) {
            if(index != 0) {
               GameData.roles[index].visible = false;
            }
         }

         // Moves the first role from the sprite list to hazards, so the sprite loops in isBlocked
         // no longer find it.
         if(GameScreen.instance.worldScene.sprites != null) {
            GameScreen.instance.worldScene.sprites.remove(GameData.roles[0]);
         }

         if(GameScreen.instance.worldScene.sprites != null) {
            GameScreen.instance.worldScene.hazards.add(GameData.roles[0]);
         }

         TouchControls.setMode(0);
         System.gc();

         // After switching, the calling thread pauses for 300 ms; an interrupt is only printed.
         try {
            Thread.sleep(300L);
         } catch (InterruptedException ex) {
            ex.printStackTrace();
         }
      }

   }

   /**
    * Refused while the current box is blocked. Outside stage 1, libIndex must be at least 1 to
    * index roleLibs.
    */
   public final void dismount() {
      if(GameData.canInteract && !GameScreen.instance.worldScene.locked && GameScreen.instance.worldScene.active) {
         if(this.isBlocked(this.getBounds())) {
            return;
         }

         this.isMounted = false;
         this.isRespawning = false;
         this.isHit = false;
            SpLib lib;
         // Stage 1 walks at speed 1 with its own library. Elsewhere the speed is 3, the library is
         // picked by libIndex, and the other roles reappear on the first role's position.
         if(GameData.stageId == 1) {
            lib = SpLibRegistry.getOrCreateSpLib(GameData.stage1WalkLib[0], GameData.stage1WalkLib[1]);
            GameData.roles[0].speed = 1;
         } else {
            lib = SpLibRegistry.getOrCreateSpLib(GameData.roleLibs[this.libIndex - 1][0], GameData.roleLibs[this.libIndex - 1][1]);
            GameData.roles[0].speed = 3;

            for(int index = 0; index < GameData.roles.length; ++index) {
               if(index != 0) {
                  GameData.roles[index].setPosition(GameData.roles[0].x, GameData.roles[0].y);
                  GameData.roles[index].visible = true;
               }
            }
         }

         GameData.roles[0].resetFrame(0);
         ((AnimPlayer)GameData.roles[0]).sprite = lib;
         GameData.roles[0].setDefaultBox(true);
         // Reverses mount: the first role leaves hazards and goes back into the sprite list.
         if(GameScreen.instance.worldScene.hazards != null) {
            GameScreen.instance.worldScene.hazards.remove(GameData.roles[0]);
         }

         if(GameScreen.instance.worldScene.sprites != null) {
            GameScreen.instance.worldScene.sprites.add(GameData.roles[0]);
         }

         TouchControls.setMode(1);
         System.gc();

         try {
            Thread.sleep(300L);
         } catch (InterruptedException ex) {
            ex.printStackTrace();
         }
      }

   }
}
