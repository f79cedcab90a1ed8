/*
 * Runs the game's non-play screens as one state machine: boot loading, splash logos, the main
 * menu, per-chapter text, level loading, the level map, a long scrolling text and a menu overlay
 * (state 127). A switch is requested by writing pendingState, through changeState, refreshState,
 * showScreen or beginTransition. update applies that request at the start of its next call, spawns
 * the sprites the new state paints, and then runs one tick of that state. paint and handleInput
 * branch on the same state ids. Sprites flagged as needing a reload are released after the next
 * paint; changeState releases unflagged ones at once.
 */
import javax.microedition.lcdui.Graphics;

public final class GameFlow {

    /**
     * State whose tick, paint and input run now. 127 means a Menu screen is open over
     * previousState.
     */
    public static byte currentState = 0;
    /**
     * State that was current before the last applied switch. State 127 paints it under the menu,
     * and changeState restores it when the menu closes.
     */
    public static byte previousState = 0;
    /**
     * Requested next state, where 0 means none. update consumes it on its next call, so a request
     * made during a tick takes effect one tick later.
     */
    public static byte pendingState = 0;
    public static Sprite primarySprite = null;
    public static Sprite secondarySprite = null;
    /**
     * When set, paint releases primarySprite after drawing, so the outgoing screen still gets one
     * more frame with its art.
     */
    public static boolean primaryNeedsReload = false;
    public static boolean secondaryNeedsReload = false;
    /**
     * Ticks counted in states 7, 8 and 9. In state 8 it moves the map marker from one tile to the
     * next over 30 ticks.
     */
    public static int frameCounter = 0;
    /**
     * Boot progress in state 1. Each tick runs one loading step, and paint shows the bar frame
     * menuStep - 1.
     */
    public static int menuStep = 0;

    /**
     * Text drawn by the scrolling screens 7 and 9. titleTextId is the heading of state 7.
     */
    public static int scrollTextId = -1;
    public static int titleTextId = -1;
    /**
     * Index of the first text line drawn. scrollY is that line's pixel y, and lines are 17 px
     * apart.
     */
    public static int scrollIndex = 0;
    public static int scrollMax = 0;
    /**
     * Pixel y of line scrollIndex, moved by scrollVelocity each tick and kept within one 17 px
     * line of the window top while scrolling up.
     */
    public static int scrollY = GameCanvas.screenHeight;
    /**
     * Pixels per tick, where negative scrolls the text up. handleInput sets 6 or -6 while a scroll
     * key is down in state 7.
     */
    public static int scrollVelocity = -1;
    /**
     * Arrows drawn in state 7 above and below the text window while more text lies that way.
     */
    public static boolean showTopHint = false;
    public static boolean showBottomHint = false;
    /**
     * True until the player scrolls by hand in state 7. After that, auto-scroll stops because the
     * velocity falls back to 0 instead of -1.
     */
    public static boolean scrollAtStart = true;
    /**
     * Picks the main-menu layout. While false and the overlay is open over the main menu, the
     * title layout is drawn and effects are spawned each tick.
     */
    public static boolean introSkipped = false;
    /**
     * When set, entering the main menu opens menu screen 0 at once, the title layout is used, and
     * soft label 183 is not shown.
     */
    public static boolean demoMode = false;
    /**
     * Makes one main-menu paint a no-op. It is set when a menu choice leaves the main menu, before
     * the queued state has been applied.
     */
    public static boolean skipNextPaint = false;

    /**
     * Applies a queued switch first, resetting GameCanvas.frameCount, the soft-key labels and the
     * state's sprites, and then runs the current state's per-tick logic.
     */
    public static final void update() {
        if (pendingState != 0) {
            previousState = currentState;
            currentState = pendingState;
            pendingState = 0;
            GameCanvas.frameCount = 0;

            // Practice mode reads levelCounter and always loads with mode 0. Otherwise levelIndex
            // and stateFlag choose the level.
            int levelId = LevelScene.practiceMode ? LevelScene.levelCounter : LevelScene.levelIndex;
            byte levelMode = LevelScene.practiceMode ? 0 : LevelScene.stateFlag;

            // handleInput in state 7 only confirms when selectLabel is 172.
            if (currentState == 7 || currentState == 8) {
                Menu.selectLabel = 172;
            } else {
                Menu.selectLabel = -1;
            }

            // Label 183 lets key 8192 on the main menu open screen 15. Label 177 enables the 8192
            // key actions of states 8 and 9.
            if (currentState == 5 && !demoMode) {
                Menu.softLabel = 183;
            } else if (currentState == 9 || currentState == 8) {
                Menu.softLabel = 177;
            } else {
                Menu.softLabel = -1;
            }

            switch (currentState) {
                // Boot loads the shared audio, images, font and text. Sprites 9 and 10 become the
                // logo and the progress bar paint uses.
                case 1:
                    menuStep = 0;
                    GameUtils.loadAudio();
                    Sprite.loadImageTable();
                    Sprite.loadViews();
                    GameUtils.loadFontImage();
                    GameUtils.initText();
                    primarySprite = Sprite.spawn(9);
                    secondarySprite = Sprite.spawn(10);
                    break;
                // Splash: the sprite plays animation 1 here and 0 in state 3, and the tick holds
                // it for 23 ticks.
                case 2:
                    primarySprite = Sprite.spawn(20);
                    if (primarySprite != null) {
                        primarySprite.start(1);
                    }
                    break;
                case 3:
                    primarySprite = Sprite.spawn(20);
                    if (primarySprite != null) {
                        primarySprite.start(0);
                    }
                    break;
                case 4:
                    // Returns before the tick below, so state 4's own tick is skipped. The queued
                    // overlay becomes current on the next update.
                    showScreen(18);
                    return;
                case 5:
                    // The main menu marks the intro as skipped on entry, so the corner-art layout
                    // is drawn. In demoMode menu screen 0 opens straight away.
                    primarySprite = Sprite.spawn(30);
                    secondarySprite = Sprite.spawn(9);
                    introSkipped = true;
                    if (demoMode) {
                        showScreen(0);
                    }
                    break;
                case 6:
                    primarySprite = Sprite.spawn(9);
                    secondarySprite = Sprite.spawn(10);
                    // Starts a staged level load that the tick advances through LevelScene.tick
                    // until loadStep reaches 6.
                    LevelScene.setLevel(levelMode, levelId);
                    EffectSystem.clearAll();
                    break;
                case 7: {
                    GameCanvas.keyState = 0;
                    // A new game sets levelIndex to -1, which falls back to entry 0. Column 4 of
                    // levelTable is the chapter, which offsets the sprite and text ids.
                    byte chapter = levelId < 0 ? 0 : LevelScene.levelTable[levelId][4];
                    primarySprite = Sprite.spawn(34 + chapter);
                    if (primarySprite != null) {
                        primarySprite.start(0);
                    }
                    GameCanvas.frameCount = 0;
                    secondarySprite = Sprite.spawn(16);

                    // The text ids share the chapter offset with the sprite, e.g. chapter 2 gives
                    // text 334 and title 324.
                    scrollTextId = 332 + chapter;
                    titleTextId = 322 + chapter;
                    scrollIndex = 0;
                    // Line count uses the same wrap width, screenWidth - 40, that paintHintScreen
                    // passes to drawTextBox, so scrollMax matches what is drawn.
                    scrollMax = GameUtils.countLines(scrollTextId, GameCanvas.screenWidth - 40);
                    // 283 is the bottom of the state 7 text window (225..283) used by the tick, so
                    // the text starts below the window and scrolls up into it.
                    scrollY = 283;
                    scrollVelocity = -1;
                    scrollAtStart = true;
                    frameCounter = 0;
                    break;
                }
                case 8:
                    // Levels from index 18 on (levelId + 1 >= 19) use the second map sprite 14,
                    // e.g. levelId 18 gives sprite 14 and levelId 17 gives sprite 13.
                    primarySprite = levelId + 1 >= 19 ? Sprite.spawn(14) : Sprite.spawn(13);
                    secondarySprite = Sprite.spawn(16);
                    if (primarySprite != null) {
                        primarySprite.start(0);
                    }
                    frameCounter = 0;
                    EffectSystem.clearAll();
                    break;
                case 9:
                    primarySprite = Sprite.spawn(9);
                    if (primarySprite != null) {
                        primarySprite.start(0);
                    }
                    GameCanvas.frameCount = 0;

                    scrollTextId = 343;
                    scrollIndex = 0;
                    scrollMax = GameUtils.countLines(scrollTextId, GameCanvas.screenWidth - 40);
                    // State 9 starts its text one line above the bottom edge and scrolls it over
                    // the whole screen.
                    scrollY = GameCanvas.screenHeight - 17;
                    scrollAtStart = true;
                    break;
                case 10:
                    primarySprite = Sprite.spawn(9);
                    secondarySprite = Sprite.spawn(10);
                    // Loads LevelScene mode 3 with variant 2 past index 18, otherwise variant 1.
                    // The tick then treats it like state 6 until loadStep reaches 6.
                    LevelScene.setLevel(3, levelId + 1 >= 19 ? 2 : 1);
                    EffectSystem.clearAll();
                    break;
            }
        }

        switch (currentState) {
            case 1:
                // Boot spreads its work over ticks so paint can redraw the bar between steps. At
                // step 5 refreshState queues state 3, and menuStep keeps counting after that.
                if (menuStep == 0) {
                    SpriteAnchor.yieldThread();
                    Actor.yieldThread();
                    GameObject.yieldThread();
                    RaceView.yieldThread();
                    GameCanvas.yieldThread();
                } else if (menuStep == 1) {
                    LevelScene.init();
                    Menu.init();
                } else if (menuStep == 2) {
                    GameUtils.yieldThread();
                    GameUtils.initDisplay();
                } else if (menuStep == 3) {
                    GameUtils.loadGame(true);
                } else if (menuStep == 4) {
                    GameUtils.musicEnabled = true;
                    GameUtils.sfxEnabled = true;
                } else if (menuStep == 5) {
                    refreshState();
                }
                menuStep++;
                return;

            case 2:
                // frameCount was reset on entry, so the splash stays for frameCount 0..22 before
                // moving on.
                if (GameCanvas.frameCount > 22) {
                    refreshState();
                    return;
                }
                break;

            case 3:
                if (GameCanvas.frameCount > 22) {
                    refreshState();
                    return;
                }
                break;

            case 4:
                refreshState();
                return;

            case 5:
                // The main menu has no per-tick logic, and only handleInput leaves it.
                return;

            case 6:
            case 10:
                LevelScene.tick();
                // When loading reaches step 6, state 10 queues the map. State 6 flags its sprites
                // and switches GameCanvas to input mode 3 without queuing a state.
                if (LevelScene.loadStep >= 6) {
                    refreshState();
                    return;
                }
                break;

            case 7:
            case 9: {
                frameCounter++;
                // Window limits: state 7 spans 225..283, so visibleLines = 58 / 17 = 3. State 9
                // spans -17..screenHeight, e.g. 337 / 17 = 19 for a 320 px screen.
                int topLimit = currentState == 7 ? 225 : -17;
                int bottomLimit = currentState == 7 ? 283 : GameCanvas.screenHeight;
                int visibleLines = (bottomLimit - topLimit) / 17;

                if (currentState == 9) {
                    // State 9 always scrolls up, whatever handleInput set.
                    scrollVelocity = -1;
                }

                scrollY += scrollVelocity;
                // Both arrows start on each tick and are cleared below when the text sits at its
                // start or end.
                showBottomHint = true;
                showTopHint = true;

                // The last page is reached at index scrollMax - visibleLines - 2 (e.g. 10 - 3 - 2
                // = 5), or at once if the text fits. The down arrow hides only after scrollY has
                // also passed a line above the top.
                if ((scrollIndex == scrollMax - visibleLines - 2 || scrollMax <= visibleLines) 
                    && scrollY <= topLimit - 17) {
                    showBottomHint = false;
                }
                // The up arrow hides while no line has been dropped and the text has not risen
                // above y 283.
                if (scrollY >= 283 && scrollIndex <= 0) {
                    showTopHint = false;
                }

                // Scrolling up: once a whole 17 px line has passed above the top, that line is
                // dropped by advancing scrollIndex and moving scrollY down 17. On state 7's last
                // page scrollY is clamped there instead.
                if (scrollVelocity < 0 && scrollY < topLimit - 17) {
                    if ((scrollIndex == scrollMax - visibleLines - 2 || scrollMax <= visibleLines) 
                        && currentState != 9) {
                        scrollY = topLimit - 17;
                        return;
                    }
                    scrollY += 17;
                    scrollIndex++;
                }

                // Scrolling down reverses this by bringing back a dropped line. At index 0,
                // scrollY is clamped to the window bottom.
                if (scrollVelocity > 0 && scrollY > topLimit) {
                    if (scrollIndex <= 0) {
                        if (scrollY > bottomLimit) {
                            scrollY = bottomLimit;
                            return;
                        }
                    } else {
                        scrollY -= 17;
                        scrollIndex--;
                    }
                }

                // State 9 ends when every line has scrolled off, and refreshState returns to the
                // main menu.
                if (currentState == 9 && scrollIndex >= scrollMax) {
                    refreshState();
                    return;
                }
                break;
            }

            case 8:
                // The map has no automatic exit. The tick only runs effects and the 30-tick marker
                // motion, and handleInput's confirm key moves on.
                EffectSystem.updateEffects();
                frameCounter++;
                return;

            case 127:
                // Effects keep animating under the menu. Over the main menu, before introSkipped
                // is set, two effects spawn each tick at x 20 and x screenWidth - 20 in 8.8 fixed
                // point (5120 = 20 << 8, 35840 = 140 << 8).
                EffectSystem.updateEffects();
                Menu.update();
                if (previousState == 5 && !introSkipped) {
                    EffectSystem.spawnEffectAt(70, 1, 5120, 35840);
                    EffectSystem.spawnEffectAt(70, 1, (GameCanvas.screenWidth - 20) << 8, 35840);
                }
                break;

            default:
                break;
        }
    }

    /**
     * renderState is normally currentState. State 127 calls back with previousState to draw the
     * screen under the menu. The deferred sprite releases run after drawing, on each call.
     */
    public static final void paint(int renderState, Graphics g) {
        switch (renderState) {
            case 1:
            case 6:
            case 10: {
                GameCanvas.beginFrame(g);
                g.setColor(13089414);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                // The bar frame is progress - 1, so boot step 1 shows frame 0. During level loads
                // LevelScene.loadStep drives it.
                int loadProgress = currentState == 1 ? menuStep : LevelScene.loadStep;
                
                int logoY = 0;
                if (primarySprite != null) {
                    // The logo sits two thirds of its height above centre, e.g. height 60 and
                    // centerY 160 give y 120. Label 163 goes at 195, and the bar 15 px lower at
                    // 210.
                    logoY = GameCanvas.centerY - primarySprite.getHeight() * 2 / 3;
                } else {
                    logoY = GameCanvas.centerY;
                }

                if (primarySprite != null) {
                    primarySprite.paint(GameCanvas.centerX - primarySprite.getWidth2() / 2, logoY, g);
                }

                int textY = logoY + (primarySprite != null ? primarySprite.getHeight() + 15 : 0);
                GameUtils.drawStringAt(g, 163, GameCanvas.centerX, textY, Graphics.HCENTER);

                if (secondarySprite != null) {
                    secondarySprite.start(loadProgress - 1);
                }
                if (secondarySprite != null) {
                    secondarySprite.paint(GameCanvas.centerX - secondarySprite.getWidth2() / 2, textY + 15, g);
                }
                break;
            }

            case 2:
                GameCanvas.beginFrame(g);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (primarySprite != null) {
                    primarySprite.paint(GameCanvas.centerX - primarySprite.getWidth2() / 2, 
                                      GameCanvas.centerY - primarySprite.getHeight() / 2, g);
                }
                break;

            case 3:
                GameCanvas.beginFrame(g);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (primarySprite != null) {
                    primarySprite.paint(GameCanvas.centerX - primarySprite.getWidth2() / 2, 
                                      GameCanvas.centerY - primarySprite.getHeight() / 2 - 4, g);
                }
                break;

            case 4:
                GameCanvas.beginFrame(g);
                g.setColor(13089414);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                break;

            case 5:
                // Consumes the one-shot flag set by changeState when leaving the main menu, so the
                // menu is not drawn again before the queued state applies.
                if (skipNextPaint) {
                    skipNextPaint = false;
                    break;
                }
                paintMainMenu(g);
                break;

            case 7:
                paintHintScreen(g);
                break;

            case 8:
                paintMapScreen(g);
                EffectSystem.renderEffects(g, 1);
                break;

            case 9:
                paintScrollLevel(g);
                break;

            case 127:
                // In phase 1 of a nested menu (openCount > 1) nothing is drawn this frame, except
                // for menu screens 5 and 10.
                if (Menu.openCount > 1 && Menu.phase == 1
                    && Menu.screenIds[Menu.current] != 5 && Menu.screenIds[Menu.current] != 10) {
                    break;
                }
                // The underlying screen is drawn first so the menu appears over it. Menu screen 5
                // also gets the effects layer.
                paint(previousState, g);
                if (Menu.current >= 0 && Menu.screenIds[Menu.current] == 5) {
                    EffectSystem.renderEffects(g, 1);
                }
                Menu.paint(g);
                Menu.paintSoftKeys(g);
                break;

            default:
                break;
        }

        // Deferred release flagged by changeState, so the old screen's sprite survives exactly one
        // more paint. The field takes Sprite.release's return value.
        if (secondaryNeedsReload && secondarySprite != null) {
            secondarySprite = Sprite.release(secondarySprite);
            secondaryNeedsReload = false;
        }
        if (primaryNeedsReload && primarySprite != null) {
            primarySprite = Sprite.release(primarySprite);
            primaryNeedsReload = false;
        }
    }

    /**
     * State 9 screen: background and centred picture, then text from line scrollIndex at scrollY.
     * The bottom row is painted over afterwards for the soft keys.
     */
    private static void paintScrollLevel(Graphics g) {
        GameCanvas.beginFrame(g);
        g.setColor(13089414);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        if (primarySprite != null) {
            primarySprite.paint(GameCanvas.centerX - primarySprite.getWidth2() / 2, 
                              GameCanvas.centerY - primarySprite.getHeight() / 2, g);
        }

        GameUtils.drawTextBox(g, scrollTextId, scrollIndex, 
            GameCanvas.centerX, scrollY, GameCanvas.screenWidth - 40, GameCanvas.screenHeight + 34, Graphics.HCENTER);

        GameCanvas.beginFrame(g);
        g.setColor(13089414);
        // Covers the bottom 17 px so the scrolling text never shows under the soft-key labels.
        g.fillRect(0, GameCanvas.screenHeight - 15 - 2, GameCanvas.screenWidth, GameCanvas.screenHeight);

        Menu.paintSoftKeys(g);
    }

    /**
     * State 7 screen: the text is drawn first, and black bands then mask it outside its window.
     * The picture at y 30, the title at y 10 and the scroll arrows are drawn on top.
     */
    private static void paintHintScreen(Graphics g) {
        GameCanvas.beginFrame(g);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        GameUtils.drawTextBox(g, scrollTextId, scrollIndex, 
            20, scrollY, GameCanvas.screenWidth - 40, 109, Graphics.LEFT);

        GameCanvas.beginFrame(g);
        g.setColor(0);
        // Bands over 208..225 and from y 300 down hide lines that have scrolled outside the
        // window.
        g.fillRect(0, 208, GameCanvas.screenWidth, 17);
        g.fillRect(0, 300, GameCanvas.screenWidth, GameCanvas.screenHeight);

        if (primarySprite != null) {
            primarySprite.paint(GameCanvas.centerX - primarySprite.getWidth2() / 2, 30, g);
        }

        GameUtils.drawStringAt(g, titleTextId, GameCanvas.centerX, 10, Graphics.HCENTER);

        if (showTopHint) {
            if (secondarySprite != null) {
                // Frame 31 is the up arrow, placed 5 px above the window top at 225. Frame 32
                // below is drawn at y 305.
                secondarySprite.start(31);
            }
            if (secondarySprite != null) {
                secondarySprite.paint(GameCanvas.centerX - secondarySprite.getWidth2() / 2, 
                                    225 - secondarySprite.getHeight() - 5, g);
            }
        }
        if (showBottomHint) {
            if (secondarySprite != null) {
                secondarySprite.start(32);
            }
            if (secondarySprite != null) {
                secondarySprite.paint(GameCanvas.centerX - secondarySprite.getWidth2() / 2, 305, g);
            }
        }

        Menu.paintSoftKeys(g);
    }

    /**
     * State 8 screen: map background, one tile per level, a marker moving from the current tile to
     * the next, and the next level's name beside the marker.
     */
    private static void paintMapScreen(Graphics g) {
        GameCanvas.beginFrame(g);
        g.setColor(4946574);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        LevelScene.paintBackground(g, 29, 0);

        // Levels from 19 on belong to the second map
        int levelId = (LevelScene.practiceMode ? LevelScene.levelCounter : LevelScene.levelIndex);
        int currentLevel = (levelId + 1 >= 19) ? levelId - 19 : levelId;
        int totalLevels = (levelId + 1 >= 19) ? 92 : 19;
        // The first map is drawn 50 px higher. The second map reuses tiles from index 0, with its
        // levels counted from 19.
        int levelOffset = (levelId + 1 >= 19) ? 0 : -50;

        // currentLevel is -1 for a new game, or for levelId 18 on the second map, so it is clamped
        // to tile 0 here.
        int startPointX = LevelScene.tiles[currentLevel < 0 ? 0 : currentLevel].offsetX + 0;
        int startPointY = LevelScene.tiles[currentLevel < 0 ? 0 : currentLevel].offsetY;

        int scrollOffset = 0;
        // Scrolls the map so the current tile stays at least 68 px above the bottom, e.g.
        // screenHeight 320 and tile y 300 give offset 48, so the tile draws at 252.
        if (startPointY > GameCanvas.screenHeight - 68) {
            scrollOffset = startPointY - (GameCanvas.screenHeight - 68);
        }

        int mapY = levelOffset - scrollOffset;
        startPointY -= scrollOffset;

        if (primarySprite != null) {
            primarySprite.paint(0, mapY, g);
        }

        for (int i = 0; i < totalLevels; i++) {
            // Tiles are indexed per map from 0, while levelTable rows for the second map start at
            // 19.
            int mapIndex = (levelId + 1 >= 19) ? 19 + i : i;
            // A level has a bonus stage when column 3 of its levelTable entry is not -1. The tile
            // frame also depends on whether the level lies beyond the current one.
            boolean hasBonusStage = LevelScene.levelTable[mapIndex][3] != -1;

            if (hasBonusStage) {
                if (secondarySprite != null) {
                    secondarySprite.start(currentLevel < i ? 36 : 40);
                }
            } else {
                if (secondarySprite != null) {
                    secondarySprite.start(currentLevel < i ? 38 : 39);
                }
            }

            if (secondarySprite != null) {
                secondarySprite.paint(LevelScene.tiles[i].offsetX + 0, 
                                    LevelScene.tiles[i].offsetY - scrollOffset + 0, g);
            }
        }

        // Angle from the current tile to the next in screen space. scrollOffset is re-added
        // because startPointY already had it subtracted while the next tile's y did not.
        int direction = GameUtils.atan2Deg(startPointY - LevelScene.tiles[currentLevel + 1].offsetY + scrollOffset, 
                                            -(startPointX - LevelScene.tiles[currentLevel + 1].offsetX));

        int spriteFrame = 37;
        int spriteOffsetY = 0;
        int spriteOffsetX = 0;

        // The angle is binned into sectors that pick the marker frame. Angles below 30 or from 330
        // on keep frame 37, as 150..210 does.
        if (direction >= 30 && direction < 60) {
            spriteFrame = 42;
        } else if (direction >= 60 && direction < 120) {
            spriteFrame = 41;
        } else if (direction >= 120 && direction < 150) {
            spriteFrame = 43;
        } else if (direction >= 150 && direction < 210) {
            spriteFrame = 37;
        } else if (direction >= 210 && direction < 240) {
            spriteFrame = 42;
        } else if (direction >= 240 && direction < 300) {
            spriteFrame = 44;
        } else if (direction >= 300 && direction < 330) {
            spriteFrame = 43;
        }

        // Each frame gets its own offset, which places the marker sprite and the start of its
        // trailing line relative to the moving point.
        if (spriteFrame == 41) {
            spriteOffsetX = -20;
        } else if (spriteFrame == 43) {
            spriteOffsetX = -15;
            spriteOffsetY = 15;
        } else if (spriteFrame == 37) {
            spriteOffsetY = 20;
        } else if (spriteFrame == 42) {
            spriteOffsetX = 15;
            spriteOffsetY = 15;
        } else if (spriteFrame == 44) {
            spriteOffsetX = 20;
        }

        int targetX, targetY;
        // The marker moves linearly over 30 ticks and then rests on the next tile, e.g. start x
        // 40, next x 100 and frameCounter 15 give x 40 + 15 * 60 / 30 = 70.
        if (frameCounter >= 30) {
            targetX = LevelScene.tiles[currentLevel + 1].offsetX;
            targetY = LevelScene.tiles[currentLevel + 1].offsetY - scrollOffset;
        } else {
            targetX = startPointX + frameCounter * (LevelScene.tiles[currentLevel + 1].offsetX - startPointX) / 30;
            targetY = startPointY + frameCounter * (LevelScene.tiles[currentLevel + 1].offsetY - scrollOffset - startPointY) / 30;
        }

        int labelX = targetX + 0;
        int labelY = targetY + 40 + 0;

        // The centred label is kept at least 80 px from either edge. It flips above the marker
        // when a 34 px block below would leave the screen.
        if (labelX - 80 < 0) {
            labelX = 80;
        } else if (labelX + 80 > GameCanvas.screenWidth) {
            labelX = GameCanvas.screenWidth - 80;
        }

        if (labelY + 34 > GameCanvas.screenHeight) {
            labelY = targetY - 34 - 10;
        }

        GameCanvas.beginFrame(g);
        // Two lines, one pixel apart, take consecutive entries of RaceView.lineColors that shift
        // with frameCount, so the trail cycles colour.
        g.setColor(RaceView.lineColors[GameCanvas.frameCount % RaceView.lineColors.length]);
        g.drawLine(targetX + spriteOffsetX + 0 - 1, targetY + spriteOffsetY + 0 - 1, 
                    targetX + 0 - 1, targetY + 0 - 1);
        g.drawLine(targetX + spriteOffsetX + 0 - 1, targetY + spriteOffsetY + 0, 
                    targetX + 0 - 1, targetY + 0);

        g.setColor(RaceView.lineColors[(GameCanvas.frameCount + 1) % RaceView.lineColors.length]);
        g.drawLine(targetX + 0 + spriteOffsetX, targetY + 0 + spriteOffsetY, 
                    targetX + 0, targetY + 0);

        if (secondarySprite != null) {
            secondarySprite.start(spriteFrame);
        }
        if (secondarySprite != null) {
            secondarySprite.paint(targetX + 0 + spriteOffsetX, targetY + 0 + spriteOffsetY, g);
        }
        
        // An effect is spawned at the marker on each paint, in 8.8 fixed point.
        EffectSystem.spawnEffectWithParam(60, 1, 
            (targetX + 0) << 8, (targetY + 0) << 8, 1);

        // Names the next level, e.g. levelId 4 shows text 216.
        GameUtils.drawStringAt(g, 211 + levelId + 1, labelX, labelY, Graphics.HCENTER);
        Menu.paintSoftKeys(g);
    }

    /**
     * State 5 screen: background, then border tiles along the bottom (frame 30) and top (frame
     * 29). One of two layouts follows.
     */
    private static void paintMainMenu(Graphics g) {
        GameCanvas.yieldThread();
        GameCanvas.beginFrame(g);
        g.setColor(13089414);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        LevelScene.paintBackground(g, 28, 0);

        int tileX = 0;
        int tileW = 0;
        int tileH = 0;

        Menu.borderSprite.start(30);
        tileW = Menu.borderSprite.getWidth2();
        // tileH after this block is the top row's height, which the corner art below uses as its
        // vertical inset.
        tileH = Menu.borderSprite.getHeight();
        while (tileX < GameCanvas.screenWidth) {
            Menu.borderSprite.paint(tileX, GameCanvas.screenHeight - tileH, g);
            tileX += tileW;
        }

        Menu.borderSprite.start(29);
        tileW = Menu.borderSprite.getWidth2();
        tileH = Menu.borderSprite.getHeight();
        tileX = 0;
        while (tileX < GameCanvas.screenWidth) {
            Menu.borderSprite.paint(tileX, 0, g);
            tileX += tileW;
        }

        // Title layout, used while the menu overlay opened before the intro was skipped, or in
        // demoMode.
        if ((currentState == 127 && !introSkipped) || demoMode) {
            if (primarySprite != null) {
                primarySprite.start(1);
            }
            if (primarySprite != null) {
                primarySprite.paint(0, 0, g);
            }
            if (secondarySprite != null) {
                secondarySprite.start(0);
            }
            if (secondarySprite != null) {
                secondarySprite.paint(GameCanvas.centerX - secondarySprite.getWidth2() / 2, 8, g);
            }
        } else {
            // Full layout: corner frames 5, 4, 3 and 2 inside the border rows, the title at a
            // third of the height and frame 1 at the bottom.
            if (primarySprite != null) {
                primarySprite.start(5);
            }
            if (primarySprite != null) {
                primarySprite.paint(0, tileH, g);
            }
            if (primarySprite != null) {
                primarySprite.start(4);
            }
            if (primarySprite != null) {
                primarySprite.paint(GameCanvas.screenWidth - primarySprite.getWidth2(), tileH, g);
            }
            if (primarySprite != null) {
                primarySprite.start(3);
            }
            if (primarySprite != null) {
                primarySprite.paint(0, GameCanvas.screenHeight - tileH - primarySprite.getHeight(), g);
            }
            if (primarySprite != null) {
                primarySprite.start(2);
            }
            if (primarySprite != null) {
                primarySprite.paint(GameCanvas.screenWidth - primarySprite.getWidth2(), 
                                  GameCanvas.screenHeight - tileH - primarySprite.getHeight(), g);
            }

            if (secondarySprite != null) {
                secondarySprite.start(0);
            }
            if (secondarySprite != null) {
                secondarySprite.paint(GameCanvas.centerX - secondarySprite.getWidth2() / 2, 
                                    GameCanvas.screenHeight / 3 - secondarySprite.getHeight() / 2, g);
            }
            if (secondarySprite != null) {
                secondarySprite.start(1);
            }
            if (secondarySprite != null) {
                secondarySprite.paint(GameCanvas.centerX - secondarySprite.getWidth2() / 2, 
                                    GameCanvas.screenHeight - secondarySprite.getHeight() - 4, g);
            }

            // After 22 ticks, text 1 blinks, shown 6 of every 8 frames.
            if (GameCanvas.frameCount > 22 && GameCanvas.frameCount % 8 < 6) {
                GameUtils.drawStringAt(g, 1, GameCanvas.centerX, 
                                         GameCanvas.screenHeight - 140, Graphics.HCENTER);
            }
        }
        Menu.paintSoftKeys(g);
    }

    /**
     * Maps GameCanvas.keyState bits to actions for the current state. In states 5, 7, 8 and 9,
     * bits 0x400 and 0x800 open menu screens 13 and 14 with return states 4 and 5.
     */
    public static final void handleInput() {
        switch (currentState) {
            case 1:
                return;

            case 5:
                if (GameCanvas.inputBlocked) {
                    return;
                }

                if ((GameCanvas.keyState & 0x400) > 0) {
                    Menu.setReturnState(4);
                    showScreen(13);
                    return;
                }
                if ((GameCanvas.keyState & 0x800) > 0) {
                    Menu.setReturnState(5);
                    showScreen(14);
                    return;
                }
                if ((GameCanvas.keyState & 8192) > 0) {
                    if (Menu.softLabel == 183) {
                        showScreen(15);
                        return;
                    }
                    break;
                }
                // Any other fresh press, not held or repeating, opens menu screen 0 and clears
                // introSkipped, so the title layout shows under the menu.
                if (GameCanvas.keyState != 0 && !GameCanvas.keyHeld && !GameCanvas.keyRepeat) {
                    introSkipped = false;
                    showScreen(0);
                    return;
                }
                break;

            case 7:
                // Velocity is reset on each call, so manual scrolling lasts only while bit 2
                // (down, +6) or bit 8 (up, -6) is set. Auto-scroll stays only until the first
                // manual scroll.
                scrollVelocity = scrollAtStart ? -1 : 0;

                if ((GameCanvas.keyState & 2) > 0) {
                    scrollVelocity = 6;
                    scrollAtStart = false;
                    return;
                }
                if ((GameCanvas.keyState & 8) > 0) {
                    scrollVelocity = -6;
                    scrollAtStart = false;
                    return;
                }
                if ((GameCanvas.keyState & 1) > 0 
                    || (GameCanvas.keyState & 0x1000) > 0) {
                    if (Menu.selectLabel == 172) {
                        refreshState();
                        return;
                    }
                    break;
                }
                if ((GameCanvas.keyState & 0x400) > 0) {
                    Menu.setReturnState(4);
                    showScreen(13);
                    return;
                }
                if ((GameCanvas.keyState & 0x800) > 0) {
                    Menu.setReturnState(5);
                    showScreen(14);
                    return;
                }
                break;

            case 8:
                if (GameCanvas.inputBlocked) {
                    return;
                }
                if ((GameCanvas.keyState & 1) > 0 
                    || (GameCanvas.keyState & 0x1000) > 0) {
                    Menu.showOverlay = false;
                    refreshState();
                    return;
                }
                if ((GameCanvas.keyState & 8192) > 0) {
                    if (Menu.softLabel == 177) {
                        showScreen(22);
                        return;
                    }
                    break;
                }
                if ((GameCanvas.keyState & 0x400) > 0) {
                    Menu.setReturnState(4);
                    showScreen(13);
                    return;
                }
                if ((GameCanvas.keyState & 0x800) > 0) {
                    Menu.setReturnState(5);
                    showScreen(14);
                    return;
                }
                break;

            case 9:
                if (GameCanvas.inputBlocked) {
                    return;
                }
                if ((GameCanvas.keyState & 8192) > 0) {
                    if (Menu.softLabel == 177) {
                        // Opens menu screen 9 through Menu.prepare with the cursor reset, instead
                        // of going through showScreen.
                        Menu.cursor = 0;
                        pendingState = 127;
                        Menu.prepare(9);
                        return;
                    }
                    break;
                }
                if ((GameCanvas.keyState & 0x400) > 0) {
                    Menu.setReturnState(4);
                    showScreen(13);
                    return;
                }
                if ((GameCanvas.keyState & 0x800) > 0) {
                    Menu.setReturnState(5);
                    showScreen(14);
                    return;
                }
                break;

            case 127:
                Menu.handleInput();
                break;

            default:
                break;
        }
    }

    /**
     * Follows the current state's default route, with the state id passed as the action. The
     * action only matters in state 127.
     */
    public static final void refreshState() {
        changeState(currentState);
    }

    /**
     * Picks the next state from currentState. The route is 0→1→3→4→5, 7→9 at levelId 110 else 10,
     * 10→8, 8→6 after advancing and saving, and 9→5. For 127, action is the chosen menu item.
     */
    public static final void changeState(int action) {
        boolean skipReload = false;

        switch (currentState) {
            case 0:
                pendingState = 1;
                break;

            case 1:
                primaryNeedsReload = true;
                secondaryNeedsReload = true;
                pendingState = 3;
                break;

            case 2:
                primaryNeedsReload = true;
                pendingState = 3;
                break;

            case 3:
                primaryNeedsReload = true;
                pendingState = 4;
                break;

            case 4:
                pendingState = 5;
                break;

            case 6:
                secondaryNeedsReload = true;
                primaryNeedsReload = true;
                GameCanvas.setInputMode(3);
                break;

            case 7: {
                int levelId = LevelScene.practiceMode ? LevelScene.levelCounter : LevelScene.levelIndex;
                if (levelId == 110) {
                    pendingState = 9;
                } else {
                    pendingState = 10;
                }
                break;
            }

            case 8:
                LevelScene.advanceLevel();
                GameUtils.saveGame();
                beginTransition();
                break;

            case 9:
                pendingState = 5;
                primaryNeedsReload = true;
                Menu.showOverlay = false;
                GameUtils.playTrack(0);
                break;

            case 10:
                secondaryNeedsReload = true;
                primaryNeedsReload = true;
                pendingState = 8;
                break;

            case 127: {
                // Closing the menu resumes the screen under it. The action then may queue a new
                // state on top of that.
                currentState = previousState;

                switch (action) {
                    case 0:
                        // Resume: re-applies the labels that update would set on entry and keeps
                        // the current sprites through skipReload.
                        if (currentState == 7 || currentState == 8) {
                            Menu.selectLabel = 172;
                        } else {
                            Menu.selectLabel = -1;
                        }

                        if (currentState == 5) {
                            Menu.softLabel = 183;
                            introSkipped = true;
                        } else if (currentState == 9 || currentState == 8) {
                            Menu.softLabel = 177;
                        } else {
                            Menu.softLabel = -1;
                        }
                        skipReload = true;
                        break;

                    case 1:
                        LevelScene.practiceMode = false;
                        secondaryNeedsReload = true;
                        primaryNeedsReload = true;
                        GameUtils.deleteSaveData();
                        // New game: index -1 makes state 7 show chapter 0 and the map start from
                        // tile 0.
                        LevelScene.levelIndex = -1;
                        GameCanvas.setInputMode(2);
                        pendingState = 7;
                        skipNextPaint = true;
                        break;

                    case 2:
                        secondaryNeedsReload = true;
                        primaryNeedsReload = true;
                        LevelScene.practiceMode = false;
                        GameUtils.loadGame(true);
                        beginTransition();
                        skipNextPaint = true;
                        break;

                    case 4:
                        pendingState = 5;
                        // Back to the main menu: map and ending sprites get a deferred release.
                        // Sprites of other screens are released at once below.
                        if (previousState == 8) {
                            secondaryNeedsReload = true;
                            primaryNeedsReload = true;
                        }
                        if (previousState == 9) {
                            primaryNeedsReload = true;
                        }
                        break;

                    case 5:
                        // Starts level 0 with stateFlag 1, through the level-loading state.
                        LevelScene.levelIndex = 0;
                        LevelScene.stateFlag = 1;
                        beginTransition();
                        break;

                    case 6:
                        secondaryNeedsReload = true;
                        primaryNeedsReload = true;
                        LevelScene.practiceMode = true;
                        LevelScene.stateFlag = 0;
                        beginTransition();
                        skipNextPaint = true;
                        break;
                }
                break;
            }
        }

        // Sprites not flagged for release after the next paint are released right away
        if (!secondaryNeedsReload && secondarySprite != null && !skipReload) {
            secondarySprite = Sprite.release(secondarySprite);
            secondaryNeedsReload = false;
        }
        if (!primaryNeedsReload && primarySprite != null && !skipReload) {
            primarySprite = Sprite.release(primarySprite);
            primaryNeedsReload = false;
        }
        // Clears the keys so the press that caused this change is not handled again by the next
        // state.
        GameCanvas.keyState = 0;
    }

    /**
     * The overlay becomes current on the next update, and the present state becomes previousState
     * to be drawn underneath.
     */
    private static void showScreen(int menuId) {
        pendingState = 127;
        Menu.open(menuId);
    }

    /**
     * Queues level loading and switches GameCanvas to input mode 2 for it.
     */
    public static final void beginTransition() {
        pendingState = 6;
        GameCanvas.setInputMode(2);
    }
}
