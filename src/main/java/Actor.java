/*
 * Defines an on-screen game object whose behaviour is chosen by a numeric type code. The
 * constructor stores a pixel position as 24.8 fixed point and then calls configure, which picks
 * the sprite, animation, speed and draw layer for that type. Each frame the owner calls update,
 * which moves the object, converts it to screen coordinates and reports when it can be removed,
 * and then calls render for each layer. Type 7 adds a small particle burst, and type 11 runs a
 * state machine that launch and the start methods drive from outside. The shared static level and
 * engine references must be set by attach before any object is built.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
    /**
     * Shared by every Actor and set only by attach. configure, update and render all read it, so
     * building an Actor before attach fails on a null reference.
     */
    private static LevelScreen game = null;
    private static GameEngine engine = null;
    Sprite body = null;
    Animation animator = null;
    /**
     * Dividing by 256 (>> 8) gives pixels. For example, a value of 25600 is pixel 100.
     */
    private int xFixed;    // 24.8 fixed point x
    private int screenX;
    private int yFixed;    // 24.8 fixed point y
    private int screenY;
    private int type;
    private int variant;
    private int frameIndex = 0;
    private static int rightBound;
    private static int bottomBound;
    /**
     * update and render compare this with the layer argument, so the object is drawn only during
     * the render pass for this layer.
     */
    private int renderLayer = 0;
    private int speed = 0;
    /**
     * When true, the screen position is the level position unchanged, with no scroll offset
     * subtracted.
     */
    private boolean fixedPosition = false;
    /**
     * Set to 1 by the first accepted boost and never cleared in this class, so each actor takes
     * only one boost.
     */
    private int boosted;
    /**
     * Stationary actors stop moving whenever the level's scrollSpeed is 0.
     */
    private boolean stationary = false;
    private int state = 0;
    /**
     * Starts at -1 so that the first updateDive call sees a state change and runs the setup for
     * state 0.
     */
    private int lastState = -1;
    private int accel;
    private int bodyWidth;
    private int angle;
    private long timer;
    private int baseY;
    public boolean active = false;
    /**
     * Wreck position in 24.8 fixed point. Y is stored in level space, with the vertical scroll
     * added, so render can subtract the current scroll later.
     */
    private int impactX;
    private int impactY;
    private int targetX;
    private int targetY;
    private int hitIndex;
    private int hitDist;
    private boolean stuck;
    private Sprite wreck = null;
    Animation wreckAnimator = null;
    private short[] spinFrames = {16384, 200, 0, 1, 2, 3, 4, 5, 16386, 16385};
    private short[] hoverFrames = {16384, 200, 0, 1, 2, 3, 4, 5, 16386, 16385};
    private short[] boostFrames = {16384, 50, 6, 7, 8, 9, 10, 11, 12, 13, 16385};
    private short[] flyFrames = {16384, 100, 0, 1, 16386, 16385};
    private short[] fallFrames = {16384, 200, 0, 1, 2, 3, 16386, 16385};
    private short[] diveFrames = {16384, 200, 4, 5, 6, 7, 8, 9, 10, 11, 16385};
    private short[] landFrames = {16384, 200, 12, 13, 16386, 16385};
    private short[] crashFrames = {16384, 200, 14, 15, 16, 17, 18, 19, 20, 21, 16385};
    private short[] wreckFrames = {16384, 200, 0, 16386, 16385};
    private short[] settleFrames = {16384, 200, 1, 2, 3, 4, 5, 16385};
    private short[] moveRightFrames = {16384, 100, 0, 1, 2, 3, 16386, 16385};
    private short[] moveRightAltFrames = {16384, 100, 4, 5, 6, 7, 16386, 16385};
    private short[] moveLeftFrames = {16384, 100, 8, 9, 10, 11, 16386, 16385};
    private short[] moveLeftAltFrames = {16384, 100, 12, 13, 14, 15, 16386, 16385};
    private short[] singleFrame16 = {16384, 100, 16, 16386, 16385};
    private short[] singleFrame17 = {16384, 100, 17, 16386, 16385};
    private short[] singleFrame18 = {16384, 100, 18, 16386, 16385};
    private short[] singleFrame19 = {16384, 100, 19, 16386, 16385};
    private short[] singleFrame20 = {16384, 100, 20, 16386, 16385};
    private short[][] directionFrames = {moveRightFrames, moveRightAltFrames, moveLeftFrames, moveLeftAltFrames, singleFrame16, singleFrame17, singleFrame18, singleFrame19, singleFrame20};
    // horizontal speed for each entry of directionFrames
    private int[] directionSpeeds = {20, 20, -20, -20, 0, 0, 0, 0, 0};
    private short[] bounceFrames = {16384, 50, 0, 1, 16386, 16385};
    private short[] shotFrames = {16384, 60, 2, 3, 16386, 16385};
    private short[] smokeFrames = {16384, 70, 4, 5, 16386, 16385};
    /**
     * Up to five particles, used only by type 7. Velocities and accelerations are in 1/256-pixel
     * units, and positions are whole-pixel offsets from the actor.
     */
    private Animation[] parts = new Animation[5];
    private int[] partX = new int[5];
    private int[] partY = new int[5];
    private int[] partVelX = new int[5];
    private int[] partVelY = new int[5];
    private int[] partAccelX = new int[5];
    private int[] partAccelY = new int[5];
    private int partCount;
    /**
     * Starting motion for the five particles of variant 0. Entry i of each Start array belongs to
     * particle i.
     */
    private int[] partVelXStart = {256, 256, 16, 32, 64};
    private int[] partVelYStart = {-768, -512, -256, -224, -704};
    private int[] partAccelXStart = {-16, 8, 6, 2, -3};
    private int[] partAccelYStart = {16, 32, 48, 64, 80};
    private short[][] partFrameSets = {bounceFrames, shotFrames, smokeFrames, shotFrames, bounceFrames};
    /**
     * Starting motion for the three particles of variant 1.
     */
    private int[] partVelXStartAlt = {-256, 0, 256};
    private int[] partVelYStartAlt = {-768, -1024, -512};
    private int[] partAccelXStartAlt = {-16, 8, 6};
    private int[] partAccelYStartAlt = {-80, 112, 96};
    private short[][] partFrameSetsAlt = {bounceFrames, shotFrames, smokeFrames};

    Actor(int type, int x, int y, int variant) {
        this.xFixed = x << 8;
        this.yFixed = y << 8;
        this.type = type;
        this.variant = variant;
        this.frameIndex = 0;
        this.speed = 0;
        // -1 makes the particle loops in update and render skip, unless configure sets a count for
        // type 7 with variant 0 or 1.
        this.partCount = -1;
        configure();
    }

    public static void attach(LevelScreen level, GameEngine gameEngine) {
        game = level;
        engine = gameEngine;
        // The bounds are copied once here, so later changes to the level's screen size are not
        // seen until attach is called again.
        rightBound = game.screenWidth;
        bottomBound = game.screenHeight;
    }

    public void clearSprites() {
        this.body = null;
        this.animator = null;
    }

    /**
     * Each case fills in the sprite and motion settings for one type code. Unknown type codes
     * leave the object with no body sprite.
     */
    public void configure() {
        switch (this.type) {
            case 0:
                SpriteSheet sheet = engine.sprites[10];
                this.body = new Sprite(sheet, LevelScreen.sheetA[0]);
                LevelScreen.setupSprite(10, this.body);
                this.renderLayer = 1;
                this.stationary = true;
                return;
            case 1:
                SpriteSheet[] sheets = new SpriteSheet[]{engine.sprites[engine.sprites.length - 6], engine.sprites[engine.sprites.length - 5]};
                this.body = new Sprite(sheets, LevelScreen.sheetE);
                LevelScreen.setupSprite(engine.sprites.length - 6, this.body);
                this.animator = new Animation(flyFrames);
                // Java's % keeps the sign of nextInt, so the offset ranges from -19 to 19 and the
                // speed ranges from 101 to 139.
                this.speed = 120 + (game.random.nextInt() % 20);
                this.renderLayer = 1;
                return;
            case 2:
                SpriteSheet[] sheets2 = new SpriteSheet[]{engine.sprites[engine.sprites.length - 8], engine.sprites[engine.sprites.length - 7]};
                this.body = new Sprite(sheets2, LevelScreen.sheetD);
                LevelScreen.setupSprite(engine.sprites.length - 8, this.body);
                this.animator = new Animation(flyFrames);
                // The same signed offset gives a speed from 131 to 169.
                this.speed = 150 + (game.random.nextInt() % 20);
                this.renderLayer = 1;
                return;
            case 3:
                this.animator = new Animation(spinFrames);
                sheet = engine.sprites[28];
                this.body = new Sprite(sheet, LevelScreen.frameSeqs[15]);
                LevelScreen.setupSprite(28, this.body);
                this.speed = 100;
                return;
            case 4:
                this.animator = new Animation(hoverFrames);
                sheet = engine.sprites[29];
                this.body = new Sprite(sheet, LevelScreen.frameSeqs[16]);
                LevelScreen.setupSprite(29, this.body);
                this.speed = 120;
                this.boosted = 0;
                return;
            case 5:
                this.body = new Sprite(engine.sprites[11], 7);
                LevelScreen.setupSprite(11, this.body);
                // There is no animator, so update never changes the frame, and the variant acts as
                // a fixed frame index.
                this.frameIndex = this.variant;
                this.speed = 50;
                this.stationary = true;
                return;
            case 6:
                this.animator = new Animation(flyFrames);
                sheets = new SpriteSheet[]{engine.sprites[engine.sprites.length - 4], engine.sprites[engine.sprites.length - 3]};
                this.body = new Sprite(sheets, LevelScreen.sheetF);
                LevelScreen.setupSprite(engine.sprites.length - 4, this.body);
                this.renderLayer = 1;
                this.speed = -20;
                return;
            case 7:
                // The speed comes from the level's scroll speed, keeping only its bits above the
                // low 16.
                this.speed = game.scrollSpeed >> 16;
                switch (this.variant) {
                    case 0:
                        this.partCount = 5;
                        // Each particle starts at a random offset from -19 to 19 pixels on each
                        // axis.
                        for (int i = 0; i < this.partCount; i++) {
                            this.partX[i] = game.random.nextInt() % 20;
                            this.partY[i] = game.random.nextInt() % 20;
                            this.partVelX[i] = this.partVelXStart[i];
                            this.partVelY[i] = this.partVelYStart[i];
                            this.partAccelX[i] = this.partAccelXStart[i];
                            this.partAccelY[i] = this.partAccelYStart[i];
                            this.parts[i] = new Animation(this.partFrameSets[i]);
                        }
                        return;
                    case 1:
                        this.partCount = 3;
                        for (int i = 0; i < this.partCount; i++) {
                            this.partX[i] = game.random.nextInt() % 20;
                            this.partY[i] = game.random.nextInt() % 20;
                            this.partVelX[i] = this.partVelXStartAlt[i];
                            this.partVelY[i] = this.partVelYStartAlt[i];
                            this.partAccelX[i] = this.partAccelXStartAlt[i];
                            this.partAccelY[i] = this.partAccelYStartAlt[i];
                            this.parts[i] = new Animation(this.partFrameSetsAlt[i]);
                        }
                        return;
                    // For other variants partCount stays -1, so the object has no particles.
                    default:
                        return;
                }
            case 8:
                sheet = engine.sprites[6];
                this.body = new Sprite(sheet, LevelScreen.seq5);
                LevelScreen.setupSprite(6, this.body);
                // The variant indexes both direction tables, so it must be from 0 to 8.
                this.animator = new Animation(directionFrames[this.variant]);
                this.speed = directionSpeeds[this.variant];
                return;
            case 9:
                sheet = engine.sprites[engine.sprites.length - 2];
                this.body = new Sprite(sheet, LevelScreen.sheetB[0]);
                LevelScreen.setupSprite(engine.sprites.length - 2, this.body);
                this.renderLayer = 1;
                this.stationary = true;
                return;
            case 10:
                sheet = engine.sprites[engine.sprites.length - 1];
                this.body = new Sprite(sheet, LevelScreen.sheetC[0]);
                LevelScreen.setupSprite(engine.sprites.length - 1, this.body);
                this.renderLayer = 1;
                this.speed = -30;
                this.stationary = true;
                return;
            case 11:
                sheet = engine.sprites[30];
                this.body = new Sprite(sheet, LevelScreen.seq12);
                LevelScreen.setupSprite(30, this.body);
                this.animator = new Animation(fallFrames);
                // Type 11 is positioned directly in screen pixels and moved only by updateDive,
                // because its speed is 0.
                this.fixedPosition = true;
                this.speed = 0;
                this.bodyWidth = this.body.getWidth();
                // This is the vertical centre that the bobbing motion in updateDive swings around.
                this.baseY = this.yFixed >> 8;
                this.state = 0;
                this.angle = 0;
                this.renderLayer = 1;
                this.active = true;
                // Variant 0 starts moving left and variant 1 starts moving right, toward the stop
                // column worked out in state 0.
                this.accel = this.variant == 0 ? -25 : 100;
                SpriteSheet sheet2 = engine.sprites[5];
                // The wreck sprite starts hidden and is shown only when state 2 begins.
                this.wreck = new Sprite(sheet2, LevelScreen.seq1);
                this.wreck.hide();
                this.wreckAnimator = new Animation(wreckFrames);
                return;
            default:
                return;
        }
    }

    /**
     * Returns true when the owner can discard the object. The animation must advance before the
     * position updates so that render draws the current frame.
     */
    public boolean update() {
        boolean cleanup = false;
        if (this.animator != null) {
            this.frameIndex = this.animator.advance();
        }
        applyVelocity();
        if (this.fixedPosition) {
            this.screenX = this.xFixed >> 8;
            this.screenY = this.yFixed >> 8;
        } else {
            // A negative vertical scroll is treated as 0 here, while the scroll is not clamped
            // when the wreck is drawn in render.
            int yOffset = game.getScrollY();
            if (yOffset < 0) {
                yOffset = 0;
            }
            this.screenX = (this.xFixed >> 8) - game.getScrollPixelX();
            this.screenY = (this.yFixed >> 8) - yOffset;
        }
        // Type 7 has no body sprite, so it is off screen once the first particle is more than 100
        // pixels past the left edge. Type 11 is off once it falls below the bottom bound.
        if (this.type == 7) {
            if (this.screenX + this.partX[0] < -100) {
                cleanup = true;
            }
        } else if (this.type == 11) {
            if ((this.yFixed >> 8) > bottomBound) {
                cleanup = true;
            }
        } else if (this.screenX < -this.body.getWidth()) {
            cleanup = true;
        }
        switch (this.type) {
            case 4:
                // After a boost, the speed drops by 15 per update and stops at 0. Example: 120 +
                // 200 = 320 needs 22 updates to reach 0.
                if (this.boosted == 1) {
                    this.speed -= 15;
                    if (this.speed < 0) {
                        this.speed = 0;
                        break;
                    }
                }
                break;
            case 7:
                // Simple physics with 8 fraction bits. Acceleration is added to velocity, then
                // velocity / 256 is added to the pixel offset, so any velocity part below 256 is
                // dropped on each step.
                for (int i = 0; i < this.partCount; i++) {
                    this.parts[i].advance();
                    this.partVelX[i] += this.partAccelX[i];
                    this.partX[i] += this.partVelX[i] >> 8;
                    this.partVelY[i] += this.partAccelY[i];
                    this.partY[i] += this.partVelY[i] >> 8;
                }
                break;
            case 11:
                // The OR keeps a removal signal that was already raised by the off-screen test.
                cleanup |= updateDive();
                break;
        }
        return cleanup;
    }

    public void render(Graphics g, int layer) {
        if (layer == this.renderLayer) {
            if (this.body != null) {
                this.body.setPosition(this.screenX, this.screenY);
                this.body.setFrame(this.frameIndex);
                this.body.draw(g);
            }
            // The particles share the level's flagSprite, which is moved and redrawn once for each
            // particle.
            if (this.type == 7) {
                for (int i = 0; i < this.partCount; i++) {
                    game.flagSprite.setPosition(this.screenX + this.partX[i], this.screenY + this.partY[i]);
                    game.flagSprite.setFrame(this.parts[i].getFrame());
                    game.flagSprite.draw(g);
                }
            }
            if (this.type == 11) {
                // The wreck's X is used as stored, while the current vertical scroll is subtracted
                // from its Y.
                this.wreck.setPosition(this.impactX >> 8, (this.impactY >> 8) - game.getScrollY());
                this.wreck.setFrame(this.wreckAnimator.getFrame());
                this.wreck.draw(g);
            }
        }
    }

    private void applyVelocity() {
        boolean allowMove = true;
        if (this.stationary && game.scrollSpeed == 0) {
            allowMove = false;
        }
        if (this.speed != 0 && allowMove) {
            // The move is frameDelta * 65 * speed / 256 in fixed-point units. Example: frameDelta
            // 16 and speed 120 give 1040 * 120 >> 8 = 487, about 1.9 pixels.
            this.xFixed += ((((int) game.frameDelta) * 65) * this.speed) >> 8;
        }
    }

    /**
     * Applies the same frame-time scaling as applyVelocity to any per-frame rate.
     */
    private int scaleByRate(int value) {
        return ((int) game.frameDelta * 65) * value >> 8;
    }

    /**
     * Returns false if a boost was already used. Only actors built with an animator can take this
     * call.
     */
    public boolean boost() {
        boolean accepted = false;
        if (this.boosted != 1) {
            this.boosted = 1;
            this.animator.setSequence(boostFrames);
            this.speed += 200;
            accepted = true;
        }
        return accepted;
    }

    /**
     * Advances the type 11 state machine once per update and returns true only when the object has
     * left the screen sideways in state 3 or state 4.
     */
    private boolean updateDive() {
        int pos;
        boolean finished = false;
        boolean initState = this.state != this.lastState;
        this.lastState = this.state;
        switch (this.state) {
            case 0:
                if (initState) {
                    this.animator.setSequence(fallFrames);
                }
                this.xFixed += scaleByRate(this.accel);
                // The stop column is 25 pixels past the point where the body's right edge meets
                // the screen edge. Example: rightBound 240 and width 40 give 225.
                pos = (rightBound - this.bodyWidth) + 25;
                int px = this.xFixed >> 8;
                // Variant 0 moves left and is clamped so it cannot pass the stop column. Variant 1
                // is clamped from the other side, so both stop exactly at the column.
                if (this.variant == 0) {
                    if (px < pos) {
                        px = pos;
                    }
                } else if (px > pos) {
                    px = pos;
                }
                if (px == pos) {
                    this.xFixed = pos << 8;
                    this.state = 1;
                    engine.playSound(1);
                }
                break;
            case 1:
                if (initState) {
                    this.animator.setSequence(fallFrames);
                    // Records a moment 2000 after the engine's current frameTime. Nothing in this
                    // class changes state on its own after entering state 1.
                    this.timer = GameEngine.frameTime + 2000;
                }
                break;
            case 2:
                if (initState) {
                    engine.playSound(1);
                    this.animator.setSequence(diveFrames);
                    this.impactX = this.xFixed;
                    // Adding the scroll converts the impact point to level space, so the wreck
                    // stays fixed to the level while the view scrolls.
                    this.impactY = this.yFixed + (game.getScrollY() << 8);
                    this.wreck.show();
                    this.wreckAnimator.setSequence(wreckFrames);
                    this.stuck = true;
                    // The wreck drifts toward the target point given to launch. hitIndex holds the
                    // direction and hitDist sets the speed.
                    this.hitIndex = LevelScreen.angle(this.impactX >> 8, this.impactY >> 8, this.targetX, this.targetY);
                    this.hitDist = LevelScreen.distance((this.impactX >> 8) - this.targetX, (this.impactY >> 8) - this.targetY);
                }
                // When the dive animation finishes, the actor goes back to waiting in state 1.
                if (this.animator.isFinished()) {
                    this.state = 1;
                    break;
                }
                break;
            case 3:
                if (initState) {
                    this.accel = 25;
                    this.animator.setSequence(fallFrames);
                }
                this.xFixed += scaleByRate(this.accel);
                if ((this.xFixed >> 8) > rightBound) {
                    finished = true;
                    break;
                }
                break;
            case 4:
                if (initState) {
                    this.accel = -100;
                    this.animator.setSequence(fallFrames);
                }
                this.xFixed += scaleByRate(this.accel);
                if ((this.xFixed >> 8) < -this.bodyWidth) {
                    finished = true;
                    break;
                }
                break;
            case 5:
                if (initState) {
                    this.animator.setSequence(crashFrames);
                }
                // The crash drifts left and down at a fixed rate. Bobbing is skipped in this
                // state, so the actor keeps falling until update removes it below the bottom
                // bound.
                this.xFixed += scaleByRate(-25);
                this.yFixed += scaleByRate(75);
                break;
            case 6:
                if (initState) {
                    this.accel = -50;
                    this.animator.setSequence(fallFrames);
                }
                this.xFixed += scaleByRate(this.accel);
                if (this.accel != 0) {
                    // The actor stops and plays the landing animation once it reaches 30 pixels
                    // right of the screen centre.
                    pos = (rightBound / 2) + 30;
                    if ((this.xFixed >> 8) <= pos) {
                        this.xFixed = pos << 8;
                        this.accel = 0;
                        this.animator.setSequence(landFrames);
                    }
                }
                this.yFixed += scaleByRate(this.yFixed > game.scrollY ? -25 : 25);
                break;
        }
        // The wreck keeps animating even after the actor changes state. It hides when its sequence
        // finishes, which is after detach has switched it to settleFrames.
        if (this.wreck.isVisible()) {
            this.wreckAnimator.advance();
            if (this.wreckAnimator.isFinished()) {
                this.wreck.hide();
            }
            if (this.stuck) {
                // The step uses the same frame scaling as scaleByRate. The X step comes from the
                // sine table entry at hitIndex, and the Y step from the entry a quarter turn (90
                // entries) further on.
                int step = (this.hitDist * ((int) game.frameDelta)) * 65 >> 8;
                this.impactX += (game.sinTable[this.hitIndex] * step) >> 16;
                this.impactY -= (game.sinTable[this.hitIndex + 90] * step) >> 16;
            }
        }
        if (this.state != 5) {
            // Adding 5 per update with wrap at 360 gives one full bob every 72 updates. The table
            // value / 16 is added to the 24.8 base Y.
            this.angle += 5;
            if (this.angle > 359) {
                this.angle -= 360;
            }
            this.yFixed = (this.baseY << 8) + (game.sinTable[this.angle] >> 4);
        }
        return finished;
    }

    /**
     * Stores the target in pixels and starts the dive. The state 2 setup runs on the next update.
     */
    public void launch(int x, int y) {
        this.targetX = x;
        this.targetY = y;
        this.state = 2;
    }

    public void startLanding() {
        this.state = 6;
    }

    public void startLeavingLeft() {
        this.state = 4;
    }

    public void startLeavingRight() {
        this.state = 3;
    }

    /**
     * Stops the wreck's drift and plays the settle animation, after which the wreck hides itself.
     */
    public void detach() {
        this.stuck = false;
        this.wreckAnimator.setSequence(settleFrames);
    }

    /**
     * Clears active and starts the crash fall, which ends with removal once the actor drops below
     * the bottom bound.
     */
    public void startExit() {
        this.active = false;
        this.state = 5;
    }

    public int getType() {
        return this.type;
    }

    public int getScreenX() {
        return this.screenX;
    }

    public int getScreenY() {
        return this.screenY;
    }

    public int getSpeed() {
        return this.speed;
    }

    /**
     * Takes whole pixels and stores them as 24.8 fixed point, throwing away any fractional
     * position.
     */
    public void setXPixels(int x) {
        this.xFixed = x << 8;
    }

}
