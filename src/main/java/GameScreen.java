/*
 * Runs one session of a hopping board game on a 128×149 screen. The board is a 5 by 6 grid, and
 * each cell's tile index rises as the player lands on it until it equals the level number. update
 * reads keys into a hop, steps the player along an offset path while pauseTicks blocks input, and
 * resolves the landing through hitCell and checkBubble. It then rebuilds a depth-sorted sprite
 * list that draw paints, together with scrolling background layers, clouds and a status bar.
 * nextLevel must run before initLevel, because initLevel indexes levelObstacles by level - 1 and
 * initGame leaves level at 0 for a new game. Loop counters such as loopI, loopJ, row, col and
 * index are shared fields, so a method called inside a loop over the same counter would overwrite
 * it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    public GameCanvas game;
    /**
     * While true, update returns right after the key handling, so the board, timers and clouds
     * freeze; draw then adds the soft-key labels.
     */
    public boolean menuOpen;
    /**
     * Ticks during which the menu key is ignored in update. The intro reuses it as a countdown,
     * and a running message holds it at 666.
     */
    public short delay;
    /**
     * One-cell hop requested this tick, -1, 0 or 1 per axis; update clears both at the start of
     * every tick that is not in the menu.
     */
    public int moveX, moveY;
    /**
     * Set when a digit key asks for a two-cell hop; the direction is then in dirX and dirY.
     */
    public boolean doubleHop;
    public Image background;
    public Image[] objectImages = new Image[1];
    public Image numberImage;
    public TextRenderer numberFont = new TextRenderer();
    public SpriteAnimation player;
    /**
     * False after fall(); draw then paints the player beneath the tiles instead of through the
     * sorted sprite list.
     */
    public boolean onBoard;
    /**
     * Score at which addScore grants an extra life; it rises by 15000 each time, giving 15000,
     * 30000, 45000 and so on.
     */
    public int nextLifeScore;
    public int score;
    public byte lives;
    /**
     * Counts down once per update, and no new input is read while it is above zero. Hops and
     * messages set it to 666, so input stays blocked until a landing or updateMenu sets it back to
     * 0.
     */
    public short pauseTicks;
    /**
     * Grid column (0 to 4) and row (0 to 5) the player stands on; targetX and targetY hold the
     * cell where a running hop ends.
     */
    public short cursorX, cursorY;
    public short targetX, targetY;
    public byte pathLength;
    /**
     * Offset table of the running hop, one {dx, dy} pair per tick, scaled by stepX and stepY;
     * pathIndex walks it by pathStep, which is +1 or -1.
     */
    public short[][] path;
    public short pathIndex;
    public short pathStep;
    public int stepX, stepY;
    /**
     * Frame index of the hop just finished, 98 for one cell or 99 for two; checkBubble gives the
     * larger reward for 99.
     */
    public short jumpKind;
    public int dirX, dirY;
    public SpriteAnimation partner;
    public SpriteAnimation bubble;
    /**
     * 0 normally, and 1 while the partner from a caught bubble travels with the player. It selects
     * the second table of each path set and doubles points in addScore.
     */
    public byte mode;
    public boolean flip;
    public boolean bubbleActive;
    public byte targetCol, targetRow;
    /**
     * One countdown shared by three phases: ticks until the bubble appears, ticks it stays, and
     * ticks mode 1 lasts. -1 means expired.
     */
    public short bubbleTimer;
    //每格: 图块, x, y, 重复踩踏次数, 标记
    public short[][][] grid = new short[5][6][5];
    /**
     * Indexed by tile value 0 to 16; value 16 is drawn for blocked cells.
     */
    public Image[] tileImages = new Image[17];
    /**
     * Signed number of cells in the last hop, for example -2 for a two-cell hop left or up; its
     * absolute value multiplies landing points.
     */
    public int moveDelta;
    /**
     * Screen shake after a fall: shakeDir and shakeX are the x and y nudges applied to every cell,
     * shakeY lowers the status bar, and shakeCount counts the remaining flips.
     */
    public boolean shaking;
    public int shakeDir, shakeX, shakeY;
    public short shakeTimer;
    public byte shakeCount;
    public Image levelImage;
    public Image titleImage;
    public SpriteAnimation messageSprite;
    /**
     * Number of loops messageSprite must play before updateMenu ends the message; startMenu sets
     * 10 for every action.
     */
    public byte stateTarget;
    public Image[] menuImages = new Image[1];
    /**
     * -1 when no message is running; 0, 1 or 2 selects what updateMenu does when the message
     * finishes.
     */
    public byte pendingAction;
    public short menuState;
    public short menuTicks;
    public byte pendingSound;
    /**
     * Half-open range of background layers drawn this level, plus bgStart, the offset of the first
     * chosen layer's six values in animParams.
     */
    public byte firstBg, lastBg;
    public byte bgStart;
    public boolean canMove;
    /**
     * Cells still to finish; a cell counts as finished when its tile equals the level. Reaching 0
     * in hitCell starts the level-clear message.
     */
    public byte remaining;
    /**
     * Horizontal scroll of each background layer; update keeps it between -127 and 127.
     */
    public short[] bgOffsetX = new short[3];
    public short[] bgTimer = new short[3];
    /**
     * Sort keys of the entries in sprites, in descending order, with -1 for empty slots. draw
     * paints from the last filled index down to 0, so larger keys are painted later, on top.
     */
    public short[] spriteDepth = new short[9];
    /**
     * Used as a loop counter by clearSprites, addSprite and draw. Between nextLevel and the
     * intro's end it holds the intro's text line count (0, 2 or 3) instead, so play and intro
     * ticks cannot interleave.
     */
    public int index;
    /**
     * Index of the last filled slot in sprites, -1 when the list is empty.
     */
    public short spriteCount;
    /**
     * When not -1, draw paints board.items[selected] below the tiles.
     */
    public byte selected;
    /**
     * Cleared during a message, a pause or a respawn, and update sets both again once pauseTicks
     * reaches 0. ready gates the board's movement; canMove gates the bubble and partner timers.
     */
    public boolean ready;
    public SpriteManager board;
    public Image[] cellImages = new Image[1];
    public SpriteAnimation[] panelSprites = new SpriteAnimation[2];
    /**
     * Counts intro ticks; the two panel sprites move once every 5.
     */
    public byte panelTick;
    public Image boardImage;
    public Image[] tileSheet = new Image[1];
    //2个云
    public SpriteAnimation[] clouds = new SpriteAnimation[2];
    public boolean[] cloudActive = new boolean[2];
    /**
     * Ticks until an inactive cloud enters. It starts at 0, so both clouds appear on the first
     * update. After that resetCloudDelay sets (12000 + r) / 40 for a random r, which is 300 ticks
     * when r is 0.
     */
    public short[] cloudDelay = new short[2];
    public short[] cloudFrame = new short[2];
    public short[] cloudTick = new short[2];
    public int loopI, loopJ;
    public int col, row;
    public int tempX, tempY;
    public int textY;
    /**
     * Set when gameAction 8 is held during a hop. It ends after 15 unpaused ticks, or on a landing
     * without a held key.
     */
    public boolean bonusMode;
    public short bonusTicks;
    //每层6个值: 间隔, 步长, 裁剪y, 裁剪高, 重复宽度, 绘制y
    public short[] animParams = {3, -1, 26, 60, 128, 0, 1, 1, 0, 26, -128, 0, 2, 1, 119, 30, -128, 33};
    public boolean menuDrawn;
    public int menuBase;
    public int panelY;
    public byte slideMode;
    public byte slideOffset;
    public byte slideCount;
    public short slideTimer;
    public short slideInterval;
    public short panelX, spriteFrame;
    public short spriteTick;
    public short[][] pathCells;
    public short[] panelTable = {0, 1, 0, 0};
    public short[] panelFrames = {32, 0, 40, 16};
    /**
     * Animation entries addressed by index through setFrame: the player uses 0 to 4, 7 and 8, the
     * partner 5 and 6, and the bubble 7.
     */
    public short[] moveTable = {0, 1, 0, 0, 1, 1, 0, 0, 2, 1, 0, 0, 3, 1, 0, 0, 4, 1, 0, 0, 5, 2, 1, 250, 7, 2, 1, 250, 9, 3, 1, 200, 12, 2, 1, 350};
    public short[] objectFrames = {78, 32, 16, 16, 78, 48, 16, 16, 94, 32, 16, 16, 94, 48, 16, 16, 56, 32, 21, 26, 0, 60, 16, 10, 16, 60, 16, 10, 78, 64, 16, 10, 94, 64, 16, 10, 78, 75, 8, 7, 86, 75, 8, 7, 94, 75, 8, 7, 78, 48, 16, 16, 94, 48, 16, 16};
    /**
     * Per-tick offsets of a one-cell sideways hop, one table per mode. Each sums to (18, 0),
     * exactly one column: 1+2+2+4+4+2+2+1 = 18 and the y values cancel. The mode 1 table covers
     * the same distance in 5 ticks instead of 8.
     */
    public short[][][] sidePaths = {
        {{1, -3}, {2, -2}, {2, -1}, {4, -1}, {4, 1}, {2, 1}, {2, 2}, {1, 3}},
        {{2, -4}, {4, -3}, {6, 0}, {4, 3}, {2, 4}}
    };
    /**
     * Two-cell versions that sum to (36, 0), for example 1+2+3+2+3+4+6+4+3+2+3+2+1 = 36 with y
     * cancelling.
     */
    public short[][][] sideDoublePaths = {
        {{1, -3}, {2, -2}, {3, -2}, {2, -1}, {3, -1}, {4, -1}, {6, 0}, {4, 1}, {3, 1}, {2, 1}, {3, 2}, {2, 2}, {1, 3}},
        {{2, -4}, {3, -3}, {5, -2}, {5, -1}, {6, 0}, {5, 1}, {5, 2}, {3, 3}, {2, 4}}
    };
    /**
     * Downward one-row hops that sum to (-5, 15), matching layoutGrid, where each row is 15 px
     * lower and starts 5 px further left. Upward hops play these tables backwards with both signs
     * flipped.
     */
    public short[][][] vertPaths = {
        {{-1, -2}, {-2, 1}, {-1, 2}, {0, 2}, {-1, 2}, {0, 3}, {0, 3}, {0, 4}},
        {{-1, -2}, {-2, 2}, {-1, 4}, {-1, 5}, {0, 6}}
    };
    /**
     * Two-row versions that sum to (-10, 30).
     */
    public short[][][] vertDoublePaths = {
        {{-1, -1}, {-2, 0}, {-1, 1}, {-1, 2}, {-1, 2}, {-1, 2}, {-1, 3}, {-1, 4}, {0, 3}, {-1, 4}, {0, 3}, {0, 3}, {0, 4}},
        {{-2, -1}, {-2, 1}, {-2, 3}, {-1, 4}, {-1, 4}, {-1, 4}, {-1, 4}, {0, 5}, {0, 6}}
    };
    /**
     * Blocked cells per level as {col, row}, indexed by level - 1. Negative values count from the
     * far edge, so {-2, 0} is column 3, row 0. A first entry of length 1, such as {-1}, means the
     * level has no obstacles.
     */
    public byte[][][] levelObstacles = {
        {{-2, 0}, {-1, 0}, {-2, 1}, {-1, 1}, {0, -2}, {1, -2}, {0, -1}, {1, -1}},//1
        {{-1, 0}, {-1, 1}, {0, -2}, {0, -1}},//2
        {{-1, 0}, {0, -1}},//3
        {{-1}},//4
        {{-1}},//5
        {{-1}},//6
        {{2, 1}, {2, -2}},//7
        {{-1}},//8
        {{-1, 2}, {0, -3}},//9
        {{-1}},//10
        {{2, 0}, {2, 1}, {2, -2}},//11
        {{-1}},//12
        {{-1, 2}, {-2, 2}, {0, 3}, {1, 3}},//13
        {{0, 0}, {1, 1}},//14
        {{-2, 0}, {0, 1}, {1, 1}, {-2, -2}}//15
    };
    public short[] menuTable = {0, 3, 2, 150, 3, 3, 2, 150, 6, 3, 2, 150};
    public short[] cloudTable = {0, 7, 2, 300, 7, 7, 2, 300};
    public short[] menuFrames = {0, 0, 78, 16, 0, 54, 70, 14, 0, 42, 62, 12, 64, 30, 78, 16, 72, 16, 70, 14, 78, 0, 60, 12, 70, 46, 80, 16, 0, 16, 72, 14, 0, 30, 64, 12};
    public short[] cloudFrames = {0, 0, 12, 9, 0, 0, 12, 9, 0, 0, 12, 9, 0, 9, 12, 9, 0, 18, 12, 9, 0, 18, 12, 9, 0, 18, 12, 9, 12, 0, 12, 9, 12, 0, 12, 9, 12, 0, 12, 9, 12, 9, 12, 9, 12, 18, 12, 9, 12, 18, 12, 9, 12, 18, 12, 9};
    /**
     * Depth-sorted draw list, rebuilt each update. It has nine slots, and an insert into a full
     * list drops the entry in slot 8.
     */
    public SpriteAnimation[] sprites = new SpriteAnimation[9];

    public GameScreen(GameCanvas game) {
        this.game = game;
        try {
            objectImages[0] = Image.createImage("/gobj.png");
            background = Image.createImage("/gbg.png");
            for (loopI = 0; loopI < 17; ++loopI) {
                tileImages[loopI] = Image.createImage("/t" + loopI + ".png");
            }
            levelImage = Image.createImage("/lv.png");
            menuImages[0] = Image.createImage("/gm.png");
            cellImages[0] = Image.createImage("/e0.png");
            for (loopI = 0; loopI < 2; ++loopI) {
                panelSprites[loopI] = new SpriteAnimation(cellImages, (short) 2);
            }
            tileSheet[0] = Image.createImage("/gxtr.png");
            boardImage = Image.createImage(128, 149);
            Graphics g = boardImage.getGraphics();
            //用图块铺满底图
            for (row = 0; row < 149; row = row + 32) {
                for (col = 0; col < 128; col = col + 32) {
                    g.setClip(col, row, 32, 32);
                    // Each 32×32 clip shows the sheet shifted 24 px left, so the sheet's strip
                    // from x 24 to 56 fills every cell of the 128×149 backdrop.
                    g.drawImage(tileSheet[0], col - 24, row, 20);
                }
            }
            numberImage = Image.createImage("/fnum.png");
            numberFont.load(numberImage, "/fnum.bin");
            player = new SpriteAnimation(objectImages, (short) 2);
            partner = new SpriteAnimation(objectImages, (short) 2);
            partner.setFrameData(0, objectFrames);
            bubble = new SpriteAnimation(objectImages, (short) 2);
            bubble.setFrameData(0, objectFrames);
            bubble.setFrame(7, moveTable);
            messageSprite = new SpriteAnimation(menuImages, (short) 2);
            messageSprite.setFrameData(0, menuFrames);
            for (loopI = 0; loopI < 2; ++loopI) {
                clouds[loopI] = new SpriteAnimation(tileSheet, (short) 2);
                clouds[loopI].setFrameData(0, cloudFrames);
            }
            board = new SpriteManager(this);
        } catch (Exception e) {
        }
    }

    /**
     * Resumes saved progress or starts fresh with level 0, score 0 and five lives, and clears
     * background scrolling. A resume stores one below the saved level because nextLevel increments
     * the level before it is set up; a fresh start's level 0 becomes 1 the same way.
     */
    public void initGame(int resumeMode) {
        try {
            titleImage = Image.createImage("/cto" + GameCanvas.language + ".png");
        } catch (Exception e) {
        }
        if (resumeMode == 0 && GameCanvas.savedLevel != -1) { //继续游戏
            GameCanvas.level = (byte) (GameCanvas.savedLevel - 1);
            score = GameCanvas.savedScore;
            lives = GameCanvas.savedLives;
            nextLifeScore = GameCanvas.savedNextLife;
        } else {
            GameCanvas.level = 0;
            score = 0;
            lives = 5;
            nextLifeScore = 15000; //加1命的分数
        }
        for (loopI = 0; loopI < 3; ++loopI) {
            bgOffsetX[loopI] = 0;
            bgTimer[loopI] = 0;
        }
        titleImage.getWidth();
        menuOpen = false;
    }

    public void finishGame() {
        GameCanvas.audio.screen = null;
        GameCanvas.finalScore = score;
        // The level reaches 16 only when nextLevel passes level 15. It is set back to 15 so the
        // last real level is kept.
        if (GameCanvas.level == 16) {
            GameCanvas.gameFinished = true;
            --GameCanvas.level;
        } else {
            GameCanvas.gameFinished = false;
        }
    }

    /**
     * One game tick, in this order: menu key, input unless paused, advancing a running hop or
     * landing, falling, bubble and partner timers, starting a new hop, and pinning an idle player
     * to its cell. It then moves the board, rebuilds the draw list, runs the pending message,
     * scrolls the background and moves the clouds. With menuOpen it stops after the key handling.
     */
    public void update() {
        if (delay > 0) {
            --delay;
        } else {
            // The first press of key code -22 opens the in-game menu, and a second press while it
            // is open hands control to the canvas through showingMessage and pendingAction 0.
            // delay = 5 stops one held press from doing both.
            if (game.keyHeld == 1 && game.keyCode == -22) {
                delay = 5;
                if (!menuOpen) {
                    menuOpen = true;
                } else {
                    game.showingMessage = true;
                    game.pendingAction = 0;
                }
            }
            if (menuOpen && game.keyHeld == 1 && game.keyCode == -21) {
                menuOpen = false;
            }
        }
        if (menuOpen) {
            return;
        }
        moveY = 0;
        moveX = 0;
        doubleHop = false;
        if (pauseTicks > 0) {
            --pauseTicks;
        } else {
            ready = true;
            canMove = true;
            if (bonusMode) {
                ++bonusTicks;
                if (bonusTicks >= 15) {
                    bonusMode = false;
                }
            }
            if (game.keyHeld == 1) {
                if (game.keyCode == '#') {
                    game.dialogType = 3;
                    game.scrollPage = 0;
                }
                // Input moves the player only while GameCanvas.bonus is 0, and a digit key takes
                // precedence over the direction keys.
                if (GameCanvas.bonus == 0) {
                    //数字键: 跳两格
                    switch (game.keyCode) {
                        case '4':
                            if (game.keyCode != -21) {
                                doubleHop = true;
                                dirX = -1;
                                dirY = 0;
                            }
                            break;
                        case '6':
                            doubleHop = true;
                            dirX = 1;
                            dirY = 0;
                            break;
                        case '8':
                            doubleHop = true;
                            dirX = 0;
                            dirY = 1;
                            break;
                        case '2':
                            doubleHop = true;
                            dirX = 0;
                            dirY = -1;
                            break;
                    }
                    //方向键: 跳一格
                    if (!doubleHop) {
                        switch (game.gameAction) {
                            case 2: //LEFT
                                if (game.keyCode != -21) {
                                    moveX = -1;
                                }
                                break;
                            case 5:
                                moveX = 1;
                                break;
                            case 1: //UP
                                moveY = -1;
                                break;
                            case 6:
                                moveY = 1;
                                break;
                        }
                    }
                }
            }
        }
        // While hopping, player.width and player.height hold the player's position: each tick adds
        // the next path offset to them, and they are copied to x and y further down.
        if (player.frameIndex >= 98) { //98,99: 正沿路径跳跃
            if (!bonusMode && game.gameAction == 8 && game.keyHeld == 1) {
                bonusMode = true;
                bonusTicks = 0;
            }
            // pathIndex moves before the bounds check, so a forward path uses indices 0 to length
            // - 1 and a reversed one uses length - 1 down to 0.
            pathIndex += pathStep;
            if (pathStep == 1 && pathIndex < pathLength || pathStep == -1 && pathIndex > -1) {
                player.width += path[pathIndex][0] * stepX;
                player.height += path[pathIndex][1] * stepY;
            } else {
                // Path finished. The player lands on the target cell, or falls when the target is
                // off the grid or blocked with tile 16.
                cursorX = targetX;
                cursorY = targetY;
                if (cursorX >= 0 && cursorX < 5 && cursorY >= 0 && cursorY < 6 && grid[cursorX][cursorY][0] != 16) { //有效格子区域
                    if (game.keyHeld != 1) {
                        bonusMode = false;
                    }
                    moveY = 0;
                    moveX = 0;
                    pauseTicks = 0;
                    // jumpKind must be recorded and frameIndex set to -1 before checkBubble, which
                    // accepts only an idle player and reads jumpKind for the reward.
                    jumpKind = (short) player.frameIndex;
                    player.frameIndex = -1;
                    checkBubble();
                    if (player.flags == -1) {
                        player.setFrame(0, moveTable);
                    } else {
                        player.setFrame(1, moveTable);
                    }
                    player.frameIndex = -1;
                    // Lowers the landed cell by 2 px; the start of the next hop lifts it again.
                    grid[cursorX][cursorY][2] += 2;
                    hitCell(cursorX, cursorY);
                } else { //掉出格子
                    fall();
                }
            }
        }
        // A falling player drops 6 px per tick down to y 137. The shake then starts once, and
        // shaking keeps it from restarting.
        if (player.frameIndex == 4) {
            moveX = 0;
            moveY = 0;
            player.tick();
            if (player.height < 137) {
                player.height += 6;
            }
            if (!shaking && player.height >= 137) {
                player.height = 137;
                startShake();
            }
            if (shaking) {
                updateShake();
            }
        }
        // The bubble logic runs only in mode 0. In mode 1 the partner period ends once its
        // countdown has reached -1 and the player is idle; resetTimer then returns to mode 0 and
        // restarts the spawn countdown.
        if (canMove) {
            if (mode == 0) {
                updateBubble();
            }
            if (mode == 1 && bubbleTimer == -1 && player.frameIndex == -1) {
                resetTimer(false);
            }
        }
        // A new hop needs an idle player, and a two-cell hop wins over a one-cell one. Digit keys
        // set both dirX and dirY with one of them 0, so only one of the two calls runs.
        if (player.frameIndex == -1) {
            if (doubleHop) {
                moveX = 0;
                moveY = 0;
                if (dirX != 0) {
                    startHorizontalMove(sideDoublePaths[mode], dirX, 2);
                }
                if (dirY != 0) {
                    startVerticalMove(vertDoublePaths[mode], dirY, 2);
                }
            } else if (moveX != 0) {
                dirY = 0;
                startHorizontalMove(sidePaths[mode], moveX, 1);
            } else if (moveY != 0) {
                dirX = 0;
                startVerticalMove(vertPaths[mode], moveY, 1);
            }
        }
        // An idle player is pinned to its cell at x = cell x + 1 and y = 17 + cursorY * 15 - 8,
        // which is 84 for row 5.
        if (player.frameIndex == -1) {
            player.width = grid[cursorX][cursorY][1] + 1;
            player.height = 17 + cursorY * 15 - 8;
        }
        player.x = player.width;
        player.y = player.height;
        // In mode 1 the countdown runs only while canMove. Below 62 remaining ticks, flip toggles
        // every second tick, which adds and removes the partner in the draw list. The partner sits
        // 1 px right when flags is -1 and 1 px left otherwise, 3 px below the player while hopping
        // and 5 px when standing.
        if (mode == 1) {
            if (canMove && bubbleTimer > -1) {
                --bubbleTimer;
                if (bubbleTimer < 62 && bubbleTimer % 2 == 0) {
                    flip = !flip;
                }
            }
            partner.tick();
            if (player.flags == -1) {
                partner.x = player.x + 1;
            } else {
                partner.x = player.x - 1;
            }
            if (player.frameIndex >= 98) {
                partner.y = player.y + 3;
            } else {
                partner.y = player.y + 5;
            }
        }
        // The board moves only while the player is not falling, no pause is running (ready) and no
        // message is pending. A collision makes the player fall.
        if (player.frameIndex != 4 && ready && pendingAction == -1) {
            board.move();
            board.refresh();
            if (board.collides()) {
                fall();
            }
        }
        // The draw list is rebuilt every tick. Only a player still on the board goes
        // into it and is drawn over the tiles. A falling player is painted by draw() under the
        // tiles.
        clearSprites();
        if (onBoard) {
            // The player sorts at y + 16. The partner's key works out to partner.y + 16 +
            // (partner.y - player.y), which is 10 more than the player's when standing 5 px below,
            // so the partner is painted over the player.
            addSprite(player, 16);
            if (flip) {
                addSprite(partner, 16 - (player.y - partner.y));
            }
        }
        board.queueSprites();
        if (bubbleActive) {
            addSprite(bubble, 8);
        }
        if (pendingAction != -1) {
            updateMenu();
        }
        //滚动背景层
        for (loopJ = 0, loopI = 0; loopI < 3; loopJ += 6, ++loopI) {
            // A layer steps when its timer exceeds its interval, so an interval of 3 moves it
            // every 4 ticks. Wrapping by 128 matches the distance between the two drawn copies.
            if (++bgTimer[loopI] > animParams[loopJ]) {
                bgTimer[loopI] = 0;
                bgOffsetX[loopI] += animParams[loopJ + 1];
                if (bgOffsetX[loopI] >= 128) {
                    bgOffsetX[loopI] -= 128;
                } else if (bgOffsetX[loopI] <= -128) {
                    bgOffsetX[loopI] += 128;
                }
            }
        }
        updateClouds();
    }

    /**
     * Paints back to front: tiled backdrop, scrolling layers, clouds, and a fallen player and
     * selected item under the board. Next come the 30 tiles from the bottom-right cell to the
     * top-left, the sorted sprites, and the status bar lowered by shakeY. Anchor 20 is
     * Graphics.TOP | Graphics.LEFT.
     */
    public void draw(Graphics g) {
        g.drawImage(boardImage, 0, 0, 20);
        drawBackground(g);
        if (cloudActive[0]) {
            clouds[0].draw(g);
        }
        if (cloudActive[1]) {
            clouds[1].draw(g);
        }
        if (!onBoard) {
            player.draw(g);
        }
        if (selected != -1) {
            board.items[selected].draw(g);
        }

        // drawBackground leaves a narrow clip band; this restores the full screen before the
        // tiles.
        g.setClip(0, 0, 128, 149);
        for (row = 5; row >= 0; --row) {
            for (col = 4; col >= 0; --col) {
                g.drawImage(tileImages[grid[col][row][0]], grid[col][row][1], grid[col][row][2], 20);
            }
        }
        for (index = spriteCount; index >= 0; --index) {
            sprites[index].draw(g);
        }
        g.setClip(0, 0, 128, 149);
        g.drawImage(levelImage, 2, shakeY, 20);
        numberFont.drawNumber(lives, 17, 1 + shakeY, g);
        numberFont.drawNumber(score, 46, 1 + shakeY, g);
        numberFont.drawNumber(GameCanvas.level, 111, 1 + shakeY, g);
        // Two fixed labels, then the goal tile: tileImages[level] is what a finished cell shows,
        // since a cell is done when its index equals the level.
        game.textRenderer.drawText("\u83dc\u5355", 88, 132, g);
        game.textRenderer.drawText("\u6539\u53d8\u6210", 3, 132, g);
        g.drawImage(tileImages[GameCanvas.level], 56, 132, 20);
        // menuState 1 means a message is playing, and its frame is centred; a frame 78 px wide
        // gets x = (128 - 78) >> 1 = 25.
        if (menuState == 1) {
            messageSprite.x = (128 - messageSprite.getFrameWidth()) >> 1;
            messageSprite.y = (149 - messageSprite.getFrameHeight()) >> 1;
            messageSprite.draw(g);
        }
        if (menuOpen) {
            game.drawSoftKeys(game.messages[1], game.messages[2], g);
        }

    }

    /**
     * Empties the draw list. Depth -1 in every slot lets the first addSprite with a non-negative
     * key land in slot 0.
     */
    private void clearSprites() {
        spriteCount = -1;
        for (index = 8; index >= 0; --index) {
            sprites[index] = null;
            spriteDepth[index] = -1;
        }
    }

    //按y坐标排序插入绘制列表
    public void addSprite(SpriteAnimation spe, int boardY) {
        // Finds the first slot with a smaller key, shifts slots start to 7 down by one (losing
        // slot 8) and inserts there. A key equal to an existing one goes after it. For example,
        // with keys 100 and 48, adding 60 stops at slot 1 and gives 100, 60, 48. If all nine slots
        // hold larger or equal keys, the sprite is not added.
        for (index = 0; index < 9; ++index) {
            if (spe.y + boardY > spriteDepth[index]) {
                int start = index;
                for (loopJ = 7; loopJ >= start; --loopJ) {
                    sprites[loopJ + 1] = sprites[loopJ];
                    spriteDepth[loopJ + 1] = spriteDepth[loopJ];
                }
                sprites[start] = spe;
                spriteDepth[start] = (short) (spe.y + boardY);
                ++spriteCount;
                return;
            }
        }
    }

    /**
     * Puts the player idle on the bottom-right cell (column 4, row 5) with flags -1 and blocks
     * input for 6 ticks. resetTimer(false) leaves mode 1, and it restarts the bubble countdown
     * only if the countdown had expired or mode was 1.
     */
    public void resetPlayer() {
        player.setFrameData(0, objectFrames);
        player.setFrame(0, moveTable);
        player.flags = -1;
        player.frameIndex = -1;
        cursorY = 5;
        cursorX = 4;
        onBoard = true;
        pauseTicks = 6;
        ready = false;
        canMove = false;
        bonusMode = false;
        dirY = 0;
        dirX = 0;
        resetTimer(false);
    }

    /**
     * Ends mode 1, switches to the falling frame and takes the player out of the sorted list.
     * update then drops the player to y 137 and starts the shake, whose end calls loseLife.
     */
    private void fall() {
        resetTimer(false);

        player.setFrame(4, moveTable);
        player.x -= 2;
        onBoard = false;
        GameCanvas.audio.requestTrack(0);
    }

    /**
     * With lives left, it restores the player, cell positions and board for the same level and
     * plays message 0. Tile progress in grid[..][0] is kept, since layoutGrid resets only
     * positions. At zero lives it plays message 2, whose end sets the canvas dialogType to 2.
     */
    private void loseLife() {
        --lives;
        if (lives > 0) {
            resetPlayer();
            layoutGrid();
            board.setStage(GameCanvas.level);
            board.refresh();
            startMenu(0, 4);
        } else {
            startMenu(2, 7);
        }
    }

    /**
     * Points double in mode 1. Crossing nextLifeScore gives a life up to 9, or 5000 extra points
     * at 9 lives, moves the threshold on by 15000 and pauses play for 37 ticks. Only one threshold
     * is passed per call, so an award that crosses two is caught up on a later call.
     */
    private void addScore(int points) {
        if (mode == 1) {
            points = points << 1;
        }
        score += points;
        if (score >= nextLifeScore) {
            if (lives < 9) {
                ++lives;
            } else {
                score += 5000;
            }
            nextLifeScore += 15000;
            pauseTicks = 37;
            ready = false;
            canMove = false;
            GameCanvas.audio.requestTrack(3);
        }
    }

    /**
     * Places cells on a slanted grid: rows 15 px apart from y 17 and columns 18 px apart, with
     * each row starting 5 px further left. Cell (0,0) sits at (32,17) and cell (4,5) at (79,92).
     * The player's cell is then lowered 2 px, and the shake is cleared.
     */
    public void layoutGrid() {
        tempY = 17;
        for (row = 0; row < 6; ++row) {
            tempX = 32 + row * -5;
            for (col = 0; col < 5; ++col) {
                grid[col][row][1] = (short) tempX;
                grid[col][row][2] = (short) tempY;
                grid[col][row][4] = -1;
                tempX += 18;
            }
            tempY += 15;
        }
        grid[cursorX][cursorY][2] += 2;
        shaking = false;
        shakeY = 0;
    }

    /**
     * Sets up the current level, which must be 1 to 15. It forces the bubble countdown to restart,
     * places the player, clears every tile and stomp count, and blocks obstacle cells with tile
     * 16. It then prepares the board and picks background layers. resetPlayer must come before
     * layoutGrid, which lowers the cell at the cursor it sets. remaining starts at 30 minus one
     * per obstacle, which is 22 on level 1.
     */
    public void initLevel() {
        //共30块区格子
        resetTimer(true);
        resetPlayer();
        layoutGrid();
        remaining = 30;
        for (row = 0; row < 6; ++row) {
            for (col = 0; col < 5; ++col) {
                grid[col][row][0] = 0;
                grid[col][row][3] = 0;
            }
        }
        // Only the first entry's length is checked; {-1} has length 1 and means no obstacles.
        if (levelObstacles[GameCanvas.level - 1][0].length > 1) {
            for (loopI = 0; loopI < levelObstacles[GameCanvas.level - 1].length; ++loopI) {
                tempX = levelObstacles[GameCanvas.level - 1][loopI][0];
                tempY = levelObstacles[GameCanvas.level - 1][loopI][1];
                //负数从末尾算起
                if (tempX < 0) {
                    tempX += 5;
                }
                if (tempY < 0) {
                    tempY += 6;
                }
                grid[tempX][tempY][0] = 16;
                --remaining;
            }
        }
        board.reset();
        board.loadImages(GameCanvas.level, objectImages);
        board.setStage(GameCanvas.level);
        board.refresh();
        pickPattern();
        delay = 0;
    }

    /**
     * An unfinished cell goes up one tile and scores tile × 10 × hop length; on level 3, a
     * two-cell hop raising a tile to 2 gives 2 × 10 × 2 = 40, or 80 in mode 1. A finished cell
     * gives 5 per cell hopped. From level 13, the third such landing shrinks the cell once, and
     * [3] = -1 then stops further counting on it.
     */
    private void hitCell(int col, int row) {
        if (grid[col][row][0] < GameCanvas.level) {
            ++grid[col][row][0];
            addScore(grid[col][row][0] * 10 * Math.abs(moveDelta));
            if (grid[col][row][0] == GameCanvas.level) {
                --remaining;
                if (remaining == 0) {
                    startMenu(1, 6);
                }
            }
        } else {
            addScore(5 * Math.abs(moveDelta));
            if (GameCanvas.level >= 13) {
                if (grid[col][row][3] != -1 && ++grid[col][row][3] == 3) {
                    grid[col][row][3] = -1;
                    shrinkCell(col, row);
                }
            }
        }
    }

    /**
     * Lowers a tile by 3 plus a random amount, clamped at 0. If the cell was finished, it counts
     * as remaining again.
     */
    public void shrinkCell(int col, int row) {
        if (grid[col][row][0] > 0) {
            if (grid[col][row][0] == GameCanvas.level) {
                ++remaining;
            }
            grid[col][row][0] -= 3 + TheMIDlet.randomInt(4);
            if (grid[col][row][0] < 0) {
                grid[col][row][0] = 0;
            }
        }
    }

    /**
     * From level 4, it counts down to a spawn and then picks a random cell. A blocked cell leaves
     * the timer below zero, so the next tick tries again. A spawned bubble lasts (8000 + (level -
     * 1) × 500) / 40 ticks, 237 at level 4, and checkBubble runs at once in case the player
     * already stands there. When that count reaches -1, resetTimer removes the bubble and restarts
     * the spawn countdown.
     */
    private void updateBubble() {
        if (GameCanvas.level >= 4) {
            if (!bubbleActive) {
                if (--bubbleTimer <= -1) {
                    targetCol = (byte) TheMIDlet.randomInt(5);
                    targetRow = (byte) TheMIDlet.randomInt(6);
                    if (grid[targetCol][targetRow][0] != 16) {
                        bubbleActive = true;
                        bubbleTimer = (short) ((8000 + (GameCanvas.level - 1) * 500) / 40);
                        bubble.x = grid[targetCol][targetRow][1] + 5;
                        bubble.y = grid[targetCol][targetRow][2] - 1;
                        GameCanvas.audio.requestTrack(9);
                        checkBubble();
                    }
                }
            }
            if (bubbleActive) {
                bubble.tick();
                if (--bubbleTimer == -1) {
                    resetTimer(false);
                }
            }
        }
    }

    /**
     * Always returns to mode 0. The spawn countdown restarts when forced, when leaving mode 1, or
     * when it has run out; otherwise a running countdown continues. It is (30000 - 0) / 40 = 750
     * ticks at level 1 and (30000 - 11998) / 40 = 450 at level 15.
     */
    private void resetTimer(boolean force) {
        if (mode == 1) {
            force = true;
        }
        mode = 0;
        flip = false;
        if (force || bubbleTimer == -1) {
            bubbleActive = false;
            bubbleTimer = (short) ((30000 - (GameCanvas.level - 1) * 857) / 40);
        }
    }

    /**
     * Catches the bubble when an idle player stands on its cell: 2000 points after a two-cell hop,
     * otherwise 1000. addScore runs before mode is set to 1, so the reward is not doubled. Mode 1
     * then lasts (10000 + (level - 1) × 714) / 40 ticks, 303 at level 4, and play pauses for 37
     * ticks.
     */
    private void checkBubble() {
        if (bubbleActive && player.frameIndex == -1 && cursorX == targetCol && cursorY == targetRow) {
            GameCanvas.audio.requestTrack(2);
            if (jumpKind == 99) {
                addScore(2000);
            } else {
                addScore(1000);
            }
            mode = 1;
            flip = true;
            bubbleActive = false;
            bubbleTimer = (short) ((10000 + (GameCanvas.level - 1) * 714) / 40);
            if (player.flags == -1) {
                partner.setFrame(5, moveTable);
            } else {
                partner.setFrame(6, moveTable);
            }
            pauseTicks = 37;
            ready = false;
            canMove = false;
        }
    }

    /**
     * Starts a sideways hop of moveLength cells in direction dir (-1 or 1). stepX mirrors the x
     * offsets while y is kept, frameIndex 98 or 99 marks the hop, and the target is cursorX +
     * moveDelta. The target is not range-checked here; the landing code in update turns an
     * off-grid or blocked target into a fall.
     */
    private void startHorizontalMove(short[][] aPath, int dir, int moveLength) {
        path = aPath;
        pathLength = (byte) path.length;
        pathIndex = -1;
        pathStep = 1;
        player.flags = (byte) dir;
        stepX = dir;
        stepY = 1;
        if (dir == -1) {    //左移
                player.setFrame(2, moveTable);
        } else {            //右移
                player.setFrame(3, moveTable);
        }
        if (mode == 1) {
            if (dir == -1) {
                partner.setFrame(5, moveTable);
            } else {
                partner.setFrame(6, moveTable);
            }
        }
        if (moveLength == 1) {
            player.frameIndex = 98;
        }
        if (moveLength == 2) {
            player.frameIndex = 99;
        }
        dirX = dir;
        moveDelta = moveLength * dir;
        targetX = (short) (cursorX + moveDelta);
      
        targetY = cursorY;
        grid[cursorX][cursorY][2] -= 2;
        pauseTicks = 666;
    }

    /**
     * Down (dir 1) plays the path forward. Up (dir -1) starts past the end with step -1 and both
     * signs negated, retracing the arc in reverse so the hop ends 15 px higher and 5 px further
     * right per row. Up uses frame 3 and flags 1, and down uses frame 2 and flags -1.
     */
    private void startVerticalMove(short[][] aPath, int dir, int moveLength) {
        path = aPath;
        pathLength = (byte) aPath.length;
        if (dir == -1) {    //路径倒序播放
            player.setFrame(3, moveTable);
            player.flags = 1;
            pathIndex = (short) (pathLength);
            pathStep = -1;
            stepX = -1;
            stepY = -1;        
        } else {
            	player.setFrame(2, moveTable);
            player.flags = -1;
            pathIndex = -1;
            pathStep = 1;
            stepX = 1;
            stepY = 1;
        }
        if (mode == 1) {
            if (dir == -1) {
                partner.setFrame(6, moveTable);
            } else {
                partner.setFrame(5, moveTable);
            }
      
        }
      
        if (moveLength == 1) {
            player.frameIndex = 98;
        }
      
        if (moveLength == 2) {
         
            player.frameIndex = 99;
        }
      
        this.dirY = dir;
        moveDelta = moveLength * dir;
        targetX = cursorX;
        targetY = (short) (cursorY + moveDelta);
      
        grid[cursorX][cursorY][2] -= 2;
 
        pauseTicks = 666;
    }

    /**
     * Starts message action 0, 1 or 2, which is also its messageSprite entry, with a sound. It
     * stops the board and bubble logic until updateMenu ends the message after stateTarget loops.
     */
    public void startMenu(int action, int sound) {
        pendingAction = (byte) action;
        menuState = 0;
        menuTicks = 0;
        pendingSound = (byte) sound;

        ready = false;
        canMove = false;
        messageSprite.setFrame(action, menuTable);
        if (pendingAction == 0) {
            stateTarget = 10;
        }
        if (pendingAction == 1) {
            stateTarget = 10;
        }
        if (pendingAction == 2) {
            stateTarget = 10;
        }
    }

    /**
     * Runs each tick while pendingAction is not -1, holding delay and pauseTicks at 666. The sound
     * is requested on the first tick, when menuTicks is 0. Once the sprite has looped stateTarget
     * times, action 0 rechecks the bubble, action 1 sets the canvas pendingAction to 2, and action
     * 2 sets dialogType 2; then play resumes.
     */
    private void updateMenu() {
        delay = 666;
        pauseTicks = 666;
        if (pendingSound != -1 && menuTicks % 25 == 0) {
            GameCanvas.audio.requestTrack(pendingSound);
            pendingSound = -1;
        }
        messageSprite.tick();
        menuTicks++;
        menuState = 1;
        if (messageSprite.loopCount == stateTarget) {
            if (pendingAction == 0) {
                checkBubble();
            }
            if (pendingAction == 1) {
                game.pendingAction = 2;
            }
            if (pendingAction == 2) {
                game.dialogType = 2;
                game.scrollPage = 0;
            }
            pendingAction = -1;
            menuState = 0;
            delay = 0;
            pauseTicks = 0;
            canMove = true;
            ready = true;
        }
    }

    /**
     * Runs once per fall, when the player reaches y 137. The starting values are negated before
     * first use, so the first nudge moves the cells by (-1, -2).
     */
    private void startShake() {
    	//震动功能实现
        TheMIDlet.vibrate(500);
        shaking = true;
        shakeDir = 1;
        shakeX = 2;
        shakeY = 2;
        shakeTimer = 0;
        shakeCount = 7;
    }

    /**
     * shakeTimer goes back to 0 after each flip, so the test passes every tick and the screen
     * flips every tick. Cells move by (-1,-2), (+1,+2) and so on, seven times, ending 1 px left
     * and 2 px up, while shakeY toggles 0, 2, 0 and ends at 0. When lives remain, loseLife's
     * layoutGrid restores the positions.
     */
    private void updateShake() {
        if (shakeCount > 0 && --shakeTimer < 0) {
            shakeTimer = 0;
            shakeDir = -shakeDir;
            shakeX = -shakeX;
            shakeY = 2 - shakeY;
            for (row = 0; row < 6; ++row) {
                for (col = 0; col < 5; ++col) {
                    grid[col][row][1] += shakeDir;
                    grid[col][row][2] += shakeX;
                }
            }
            --shakeCount;
            if (shakeCount == 0) {
                loseLife();
            }
        }
    }

    /**
     * Chooses which background layers scroll. Pattern 0 is layer 0 only, pattern 1 is layers 1 and
     * 2 (bgStart 6 is layer 1's offset in animParams), and pattern 2 is all three. Levels up to 2
     * pass 2 to randomInt, later levels 3.
     */
    private void pickPattern() {
        //随机选择背景层
        GameCanvas.fastDevice = true;
        if (GameCanvas.fastDevice) {
            if (GameCanvas.level <= 2) {
                loopJ = 2;
            } else {
                loopJ = 3;
            }
            switch (TheMIDlet.randomInt(loopJ)) {
                case 0:
                    firstBg = 0;
                    lastBg = 1;
                    bgStart = 0;
                    break;
                case 1:
                    firstBg = 1;
                    lastBg = 3;
                    bgStart = 6;
                    break;
                case 2:
                    firstBg = 0;
                    lastBg = 3;
                    bgStart = 0;
                    break;
            }
            return;
        }
        if (TheMIDlet.randomInt(2) == 0) {

            firstBg = 0;
            lastBg = 1;
            bgStart = 0;
        } else {
            firstBg = 1;
            lastBg = 3;
            bgStart = 6;
        }
    }

    /**
     * Draws each chosen layer twice inside its clip band, at its offset and one repeat width away,
     * so a scrolled layer leaves no gap. The clip stays set to the last band.
     */
    private void drawBackground(Graphics g) {
        loopI = firstBg;
        loopJ = bgStart;
        while (loopI < lastBg) {
            g.setClip(0, animParams[loopJ + 2], 128, animParams[loopJ + 3]);
            g.drawImage(background, bgOffsetX[loopI], animParams[loopJ + 5], 20);
            g.drawImage(background, bgOffsetX[loopI] + animParams[loopJ + 4], animParams[loopJ + 5], 20);
            ++loopI;
            loopJ += 6;
        }
    }

    private void resetCloudDelay(int cloud) {
        cloudDelay[cloud] = (short) ((12000 + TheMIDlet.randomInt(10000)) / 40);
    }

    /**
     * Each inactive cloud counts down, then enters from a random side at a random y, re-rolled
     * until it is at least 20 px from the other active cloud. It moves speedX every tick
     * (cloudFrame wraps at 1) and speedY every 12 ticks. speedY is forced to 1 when y < 30 and to
     * -1 when y > 88. A cloud is retired once fully off screen.
     */
    private void updateClouds() {
        for (loopI = 1; loopI >= 0; --loopI) {
            if (!cloudActive[loopI]) {
                if (--cloudDelay[loopI] == -1) {
                    cloudActive[loopI] = true;
                    cloudFrame[loopI] = 0;
                    cloudTick[loopI] = 0;
                    loopJ = TheMIDlet.randomInt(2);
                    clouds[loopI].setFrame(loopJ, cloudTable);
                    if (loopJ == 0) { //从左边进入
                        // A cloud entering from the left starts at minus its width and moves
                        // right; otherwise it starts at x 128 and speedX is negated below.
                        clouds[loopI].x = -clouds[loopI].getFrameWidth();
                    } else {
                        clouds[loopI].x = 128;
                    }
                    do {
                        clouds[loopI].y = 20 + TheMIDlet.randomInt(78);
                    } while (cloudActive[1 - loopI] && Math.abs(clouds[loopI].y - clouds[1 - loopI].y) < 20);

                    clouds[loopI].speedX = 1 + TheMIDlet.randomInt(2);
                    if (loopJ == 1) {
                        clouds[loopI].speedX *= -1;
                    }
                    clouds[loopI].speedY = TheMIDlet.randomInt(2);
                    if (clouds[loopI].speedY == 0) {
                        clouds[loopI].speedY = -1;
                    }
                    if (clouds[loopI].y < 30) {
                        clouds[loopI].speedY = 1;
                    }
                    if (clouds[loopI].y > 88) {
                        clouds[loopI].speedY = -1;
                    }
                }
            } else {
                clouds[loopI].tick();
                if (++cloudTick[loopI] == 12) {
                    clouds[loopI].y += clouds[loopI].speedY;
                    cloudTick[loopI] = 0;
                }
                if (++cloudFrame[loopI] == 1) {
                    clouds[loopI].x += clouds[loopI].speedX;
                    cloudFrame[loopI] = 0;
                }
                if (clouds[loopI].x >= 128 || clouds[loopI].x <= -clouds[loopI].getFrameWidth()) {
                    cloudActive[loopI] = false;
                    resetCloudDelay(loopI);
                }
            }
        }
    }

    //进入下一个等级
    public boolean nextLevel() {
        // Advances the level and prepares its intro, returning false with no setup once past level
        // 15. Messages from index 44 hold three lines per level, so level 2 starts at 47. "<null>"
        // as the first line selects a plain title card, "<free>" as the third a two-line text, and
        // anything else three lines.
        ++GameCanvas.level;
        if (GameCanvas.level == 16) {
            return false;
        }
        try {
            cellImages[0] = Image.createImage("/e0.png");
            for (loopI = 0; loopI < 2; ++loopI) {
                panelSprites[loopI] = new SpriteAnimation(cellImages, (short) 2);
            }
        } catch (Exception e) {
        }
        //关卡说明的行数
        index = 3;
        menuBase = 44 + (GameCanvas.level - 1) * 3;
        if (game.messages[menuBase].compareTo("<null>") == 0) {
            index = 0;
        } else if (game.messages[menuBase + 2].compareTo("<free>") == 0) {
            index = 2;
        }
        if (index == 0) {
            // On the plain card the text is centred vertically, and panelX = 18 counts ticks in
            // updateIntro before timing starts. delay is overwritten with 12 at the end in both
            // branches.
            tempX = tempY = (149 - game.textRenderer.lineHeight) / 2;
            panelX = 18;
            delay = 0;
        } else {
            // The two panel sprites start at x 4 and 74 and drift right by 3 and 2 px per step.
            for (loopI = 0; loopI < 2; ++loopI) {
                panelSprites[loopI].setFrameData(0, panelFrames);
                panelSprites[loopI].setFrame(0, panelTable);
                panelSprites[loopI].x = 4 + loopI * 70;
                panelSprites[loopI].speedX = 3 + loopI * -1;
            }
            if (index == 2) {
                textY = 24;
            }
            if (index == 3) {
                textY = 18;
            }
            // Scene setup. loopI picks a board item frame for the player (-1 keeps the object
            // frames). slideMode 0 centres the player plus slideOffset, and slideMode 1 starts it
            // off the left edge. panelX is a tile index drawn at tempX, tempY, and slideCount sets
            // the lower panel's y below the player.
            loopI = -1;
            panelX = -1;
            tempX = -1;
            tempY = -1;
            slideMode = -1;
            slideOffset = 0;
            slideCount = -1;
            switch (GameCanvas.level) {
                case 1:
                case 15:
                    player.setFrameData(0, objectFrames);
                    player.setFrame(8, moveTable);
                    player.y = 68;
                    slideOffset = -1;
                    slideCount = 6;
                    break;
                case 2:
                case 7:
                case 13: {
                    player.setFrameData(0, objectFrames);
                    player.setFrame(8, moveTable);
                    // The player starts one tile width (levels 2 and 7) or half a tile (level 13)
                    // left of centre. Tiles are drawn from tempX = player.x at player.y + 8.
                    if (GameCanvas.level == 2 || GameCanvas.level == 7) {
                        pathCells = sideDoublePaths[0];
                        player.x = (128 - player.getFrameWidth()) / 2 - tileImages[0].getWidth() / 2 - tileImages[0].getWidth() / 2;
                    }
                    if (GameCanvas.level == 13) {
                        pathCells = sidePaths[0];
                        player.x = (128 - player.getFrameWidth()) / 2 - tileImages[0].getWidth() / 2;
                    }
                    player.y = 72;
                    panelX = (short) GameCanvas.level;
                    spriteFrame = panelX;
                    tempX = player.x;
                    tempY = player.y + 8;
                    spriteTick = 0;
                    pathIndex = -1;
                    moveX = 1;
                }
                break;
                case 3: {
                    loopI = 20;
                    player.y = 70;
                    slideOffset = 1;
                    slideCount = 2;
                }
                break;
                case 4: {
                    player.setFrameData(0, objectFrames);
                    player.setFrame(7, moveTable);
                    slideMode = 0;
                    player.y = 70;
                    slideCount = 4;
                    tempY = player.y + 2;
                    panelX = (short) GameCanvas.level;
                }
                break;
                case 5: {
                    loopI = 21;
                    slideMode = 1;
                    player.y = 70;
                    panelX = 7;
                    slideCount = 4;
                    slideInterval = 3;
                }
                break;
                case 6: {
                    loopI = 18;
                    slideMode = 0;
                    player.y = 66;
                    panelX = 4;
                    slideOffset = 0;
                    slideCount = 4;
                }
                break;
                case 8: {
                    loopI = 10;
                    slideMode = 0;
                    player.y = 68;
                    panelX = 2;
                }
                break;
                case 11: {
                    loopI = 14;
                    slideMode = 0;
                    player.y = 68;
                    panelX = 3;
                }
                break;
            }
            if (loopI != -1) {
                player.setFrameData(0, board.itemFrames);
                player.setFrame(loopI, board.itemTable);
            }
            if (slideMode == 0) {
                player.x = (128 - player.getFrameWidth()) / 2 + slideOffset;
            }
            if (slideMode == 1) {
                player.x = -player.getFrameWidth();
            }
            // When panelX is set but tempY is not, the tile y comes from board.offsets[panelX].
            // panelX is then replaced by the level, so the level's finished tile is shown; level 6
            // uses board.offsets[4] and shows tileImages[6].
            if (panelX != -1 && tempY == -1) {
                tempY = player.y - board.offsets[panelX][1];
                panelX = (short) GameCanvas.level;
            }
            if (panelX != -1 && tempX == -1) {
                // Centres the tile horizontally.
                tempX = (128 - tileImages[panelX].getWidth()) / 2;
            }
            slideTimer = slideInterval;

            loopI = -1;
            loopJ = -1;
            // The upper panel sits at y 2, and the lower one slideCount px below the player, or 2
            // px when slideCount is -1.
            panelSprites[0].y = 2;
            if (slideCount == -1) {
                panelSprites[1].y = player.y + 2;
            } else {
                panelSprites[1].y = player.y + slideCount;
            }
            panelTick = 0;
        }
        delay = 12;
        menuDrawn = false;
        return true;
    }

    /**
     * Per-tick intro logic. A plain card waits while panelX counts from 18 down to -1, then raises
     * delay from 12 to 100, 88 ticks, before setting the canvas pendingAction to 0. dialogType and
     * scrollPage are cleared on every tick of that phase. A scene moves the panels every 5 ticks
     * and animates the player per level.
     */
    public void updateIntro() {
        if (index == 0) {
            if (panelX > -1) {
                --panelX;
                return;
            }
            if (++delay >= 100) {
                game.pendingAction = 0;
            }
            game.dialogType = 0;
            game.scrollPage = 0;
            return;
        }
        if (++panelTick >= 5) {
            panelTick = 0;
            for (loopI = 0; loopI < 2; ++loopI) {
                panelSprites[loopI].x += panelSprites[loopI].speedX;
                if (panelSprites[loopI].x >= 128) {
                    panelSprites[loopI].x = -(panelSprites[loopI].getFrameWidth() + 10);
                }
            }
        }
        panelY = player.y;
        switch (GameCanvas.level) {
            case 1:
            case 3:
            case 15:
                // Levels 1, 3 and 15 keep the player centred on the lower panel, offset by
                // slideOffset.
                player.x = panelSprites[1].x + (panelSprites[1].getFrameWidth() - player.getFrameWidth()) / 2 + slideOffset;
                break;
            case 2:
            case 7:
            case 13:
                // Levels 2, 7 and 13 replay the hop path, mirroring x on each pass by flipping
                // moveX. On level 13, every third finished rightward pass advances spriteFrame,
                // and the next leftward pass advances panelX and clears the count. Both tiles
                // therefore step once per three round trips, wrapping at 16.
                if (++pathIndex < (byte) pathCells.length) {
                    player.x += pathCells[pathIndex][0] * moveX;
                    player.y += pathCells[pathIndex][1];
                } else {
                    if (GameCanvas.level == 13) {
             
                        if (moveX == 1 && ++spriteTick == 3) {
                            ++spriteFrame;
                            if (spriteFrame >= 16) {
                                spriteFrame = 0;
                            }
                        }
                        if (moveX == -1 && spriteTick == 3) {
                            spriteTick = 0;
                            ++panelX;
                            if (panelX >= 16) {
                                panelX = 0;
                            }
                        }
                    }
                    pathIndex = -1;
                    moveX = -moveX;
                }
                break;
            case 5:
                // Level 5 walks the player right 1 px every slideInterval (3) ticks and wraps it
                // to 20 px past its width off the left edge. The first time its right edge reaches
                // x 64 on each pass, panelX cycles through 0 to level - 1.
                if (--slideTimer <= 0) {
                    slideTimer = slideInterval;
                    if (++player.x >= 128) {
                        player.x = -player.getFrameWidth() - 20;
                        loopJ = -1;
                    }
                }
                if (loopJ == -1 && player.x + player.getFrameWidth() >= 64) {
                    if (++panelX >= GameCanvas.level) {
                        panelX = 0;
                    }
                    loopJ = 0;
                }
                break;
        }
        // A held key ends the intro only after delay reaches 0, so the first 12 ticks of a scene
        // ignore keys.
        if (delay > 0) {
            --delay;
        } else if (game.keyHeld == 1) {
            game.pendingAction = 0;
            game.dialogType = 0;
            game.scrollPage = 0;
        }
    }

    /**
     * The plain card shows the centred level title on blue while delay is under 75. For a scene,
     * the sky, tiled ground, green line, level text and footer are painted once, or again after
     * game.resumed. After that each tick repaints only the sky above textY and between panelY and
     * the ground, then draws panels, title, tiles and player over it.
     */
    public void drawIntro(Graphics g) {
        if (index == 0) {
            g.setColor(0, 0, 128);
            g.fillRect(0, 0, 128, 149);
            tempX = game.textRenderer.centerX("- " + game.messages[3] + "  " + GameCanvas.level + " -", 128, panelX);
            if (delay < 75) {
                game.textRenderer.drawCenteredText("- " + game.messages[3] + "  " + GameCanvas.level + " -", tempY, g);
            }
        } else {
            if (!menuDrawn || game.resumed) {
                g.setColor(0x3030A5);
                g.fillRect(0, 0, 128, 100);
                // Ground from y 100 is tiled in 32 px blocks; the block rows at 100 and 132 cover
                // the strip down to 149.
                for (col = 0; col < 128; col = col + 32) {
                    for (row = 100; row < 149; row = row + 32) {
                        g.setClip(col, row, 32, 32);
                        g.drawImage(cellImages[0], col, row, 20);
                    }
                }
                g.setColor(0x008000);
                g.setClip(0, 0, 128, 149);
                g.fillRect(0, 100, 128, 2);
                for (loopI = 0; loopI < index; ++loopI) {
                    game.textRenderer.drawCenteredText(game.messages[menuBase + loopI], textY + (game.textRenderer.lineHeight + 1) * loopI, g);
                }
                game.textRenderer.drawCenteredText(game.messages[4], 101, g);
                menuDrawn = true;
                game.resumed = false;
            }
            g.setColor(0x3030A5);
            g.fillRect(0, 0, 128, textY);
            g.fillRect(0, panelY, 128, 100 - panelY);
            for (loopI = 0; loopI < 2; ++loopI) {
                panelSprites[loopI].draw(g);
            }
            game.textRenderer.drawCenteredText("- " + game.messages[3] + " " + GameCanvas.level + " -", 1, g);
            if (panelX != -1) {
                g.drawImage(tileImages[panelX], tempX, tempY, 20);
            }
            // Level 2 falls through and adds tiles 18 and 36 px right of tempX, level 7 adds only
            // the one 36 px right, and level 13 draws spriteFrame's tile beside panelX's.
            switch (GameCanvas.level) {
                case 2:
                    g.drawImage(tileImages[panelX], tempX + 18, tempY, 20);
                case 7:
                    g.drawImage(tileImages[panelX], tempX + 18 + 18, tempY, 20);
                    break;
                case 13:
                    g.drawImage(tileImages[spriteFrame], tempX + 18, tempY, 20);
            }
            // The player is ticked here rather than in updateIntro, so its animation advances once
            // per drawn frame.
            player.tick();
            player.draw(g);
        }
    }

    /**
     * Releases the intro images and saves level, score, lives and next-life score, but only from
     * level 2 on. It then stops audio and queues message 0 with sound 4.
     */
    public void leaveGame() {
        cellImages[0] = null;
        for (loopI = 0; loopI < 2; ++loopI) {
            panelSprites[loopI] = null;
        }
        if (GameCanvas.level >= 2) {
            GameCanvas.savedLevel = GameCanvas.level;
            GameCanvas.savedScore = score;
            GameCanvas.savedLives = lives;
            GameCanvas.savedNextLife = nextLifeScore;
        }
        GameCanvas.audio.stop();
        delay = 666;
        startMenu(0, 4);
    }
}
