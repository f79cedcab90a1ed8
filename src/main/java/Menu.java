/*
 * Runs one menu for whichever owner the input mode names, all through static state shared by every
 * method. update does once-per-open work, such as releasing audio on pause or recording a best
 * score. handleInput turns a fresh key into a cursor move, a scroll or a call to choose. choose
 * pushes a sub-screen, flips a setting, buys an upgrade or closes the menu with an action code for
 * the owner. paint redraws the panel, the screen's body and its item lines, reading the same
 * items() list that handleInput indexes with cursor.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The menu screens. An owner (GameFlow in mode 2, LevelScene in mode 3) opens a screen by id and
 * enters its state 127; the menu then draws over the owner's screen and hands the player's choice
 * back through the owner's changeState(action). Screens are kept on a stack: the menu's own
 * sub-screens (options, help, about, practice) are pushed on top and popped by the back key.
 */
public final class Menu {

    // Text ids of the menu's strings in the text file "e".
    private static final int T_CONTINUE = 2, T_NEW_GAME = 3, T_PRACTICE = 4, T_OPTIONS = 5, T_HELP = 6,
            T_ABOUT = 7, T_TITLE = 8, T_YES = 9, T_NO = 10, T_OK = 11, T_SELECT = 12, T_BACK = 13,
            T_SOUND_QUESTION = 14, T_QUIT_QUESTION = 15, T_RESUME = 16, T_RESTART = 17, T_MAIN_MENU = 18,
            T_REPLAY = 19, T_RETRY = 20, T_PAUSED = 21, T_LEVEL_COMPLETE = 22, T_STATUS = 23,
            T_LEVEL_LOST = 24, T_SHOP = 25, T_SFX = 26, T_MUSIC = 27, T_VIBRATION = 28, T_SOUND = 29,
            T_ON = 30, T_OFF = 31, T_SCORE = 32, T_BEST_SCORE = 33, T_CHAIN = 34, T_STREAK = 35,
            T_SPLITS = 36, T_BONUSES = 37, T_COINS = 38, T_SHOT_SPEED = 39, T_AIM_LINE = 40,
            T_MAGNET = 41, T_BRAKE = 42, T_CHARGE = 43, T_COST = 44, T_MAXED = 45, T_LEVEL = 46,
            T_LEVEL_GOAL = 47, T_BONUS_STAGE = 48, T_BONUS_GOAL = 49, T_HELP_TEXT = 50,
            T_PRACTICE_HINT = 51, T_MENU = 52, T_ABOUT_TEXT = 343;

    // The menu's own screens, pushed over the screens the owners open.
    private static final int OPTIONS = 30, HELP = 31, ABOUT = 32, PRACTICE = 33;

    /**
     * Marks a line with no number after its label; the minimum int is never a shown score or
     * count.
     */
    private static final int NONE = Integer.MIN_VALUE;
    private static final int PANEL_X = 16;
    /**
     * 240 - 2 * 16 = 208 pixels, so the panel is centred on the 240-pixel screen.
     */
    private static final int PANEL_WIDTH = GameCanvas.screenWidth - 2 * PANEL_X;
    private static final int PANEL_BOTTOM = GameCanvas.screenHeight - 24;
    /**
     * The most text lines a help or about page shows at once, at 17 pixels each.
     */
    private static final int PAGE_LINES = 12;

    public static int selectLabel = -1;
    public static int softLabel = -1;
    /**
     * Slot 0 holds the owner's screen and higher slots the pushed sub-screens; current indexes the
     * top and is -1 while no menu is open.
     */
    public static final int[] screenIds = new int[4];
    public static int current = -1;
    public static int openCount = 0;
    public static int phase = 0;
    public static boolean showOverlay = false;
    public static int cursor = 0;
    public static Sprite borderSprite = null;

    /**
     * A text id that turns screen 9 into a message with only OK; -1 gives it Continue and Main
     * menu instead.
     */
    private static int menuParam = -1;
    private static int returnState = 0;
    /**
     * Set by update so its one-time work runs once per open or prepare, not on every tick.
     */
    private static boolean entered = false;
    // First line of a text page, or the level chosen on the practice screen.
    private static int scroll = 0;

    public static final void init() {
        borderSprite = Sprite.spawn(16);
    }

    /** Replaces the stack with the given screen; it becomes active when its owner enters 127. */
    public static final void open(int screenId) {
        screenIds[0] = screenId;
        openCount = 1;
        current = 0;
        cursor = 0;
        scroll = 0;
        entered = false;
    }

    /** Opens a screen that asks rather than shows a message, keeping the caller's cursor. */
    public static final void prepare(int screenId) {
        // Keeps the cursor across the reset, so the caller's selection survives the new screen.
        int keep = cursor;
        open(screenId);
        cursor = keep;
        menuParam = -1;
    }

    public static final void setMenuParam(int textId) {
        menuParam = textId;
    }

    /** 4 from the '*' key (the sound toggle), 5 from the '#' key (the vibration toggle). */
    public static final void setReturnState(int state) {
        returnState = state;
    }

    private static int top() {
        return screenIds[current];
    }

    private static void push(int screenId) {
        // With only the owner's screen open (openCount 1), the pushed screen lands in slot 1 and
        // openCount becomes 2.
        current = openCount++;
        screenIds[current] = screenId;
        cursor = 0;
        // The practice screen starts at the furthest level reached, and scrolling can only lower
        // it.
        scroll = screenId == PRACTICE ? LevelScene.levelIndex : 0;
    }

    private static void close(int action) {
        // The stack is cleared before the owner's changeState runs, so a screen that changeState
        // opens is not wiped afterwards.
        openCount = 0;
        current = -1;
        if (GameCanvas.getInputMode() == 3) {
            LevelScene.changeState(action);
        } else {
            GameFlow.changeState(action);
        }
    }

    public static final void update() {
        // Runs again only after open or prepare resets entered.
        if (current < 0 || entered) return;
        entered = true;
        switch (top()) {
            case 3:
                // The pause stops the music; resuming restarts GameCanvas.pendingTrack.
                GameUtils.releaseAudio();
                break;
            // Both the result screen and the lost-level screen keep a new best score together with
            // the level and stage it was reached in.
            case 5:
            case 19:
                if (LevelScene.score > LevelScene.bestScore) {
                    LevelScene.bestScore = LevelScene.score;
                    LevelScene.bestLevel = LevelScene.levelIndex;
                    LevelScene.bestStage = LevelScene.stateFlag;
                }
                break;
        }
    }

    private static int[] items() {
        switch (top()) {
            case 0:
                // With save data the list starts with Continue, so the same cursor index names a
                // different item depending on the save.
                return GameUtils.hasSaveData()
                        ? new int[] { T_CONTINUE, T_NEW_GAME, T_PRACTICE, T_OPTIONS, T_HELP, T_ABOUT, T_TITLE }
                        : new int[] { T_NEW_GAME, T_PRACTICE, T_OPTIONS, T_HELP, T_ABOUT, T_TITLE };
            case 3:
                return new int[] { T_RESUME, T_RESTART, T_OPTIONS, T_HELP, T_MAIN_MENU };
            case 5:
                // A finished level offers continue, replay or leave; any other status screen only
                // resumes.
                return LevelScene.previousState == 7 ? new int[] { T_CONTINUE, T_REPLAY, T_MAIN_MENU }
                        : new int[] { T_RESUME };
            case 9:
                return menuParam >= 0 ? new int[] { T_OK } : new int[] { T_CONTINUE, T_MAIN_MENU };
            case 12:
                return new int[] { T_SHOT_SPEED, T_AIM_LINE, T_MAGNET, T_BRAKE, T_CHARGE, T_CONTINUE };
            case 13:
            case 14:
                // A returnState of 5 makes the toggle the vibration setting; any other value makes
                // it the combined sound setting.
                return new int[] { returnState == 5 ? T_VIBRATION : T_SOUND, T_OK };
            case 15:
            case 18:
                return new int[] { T_YES, T_NO };
            case 19:
                return new int[] { T_RETRY, T_MAIN_MENU };
            case 22:
                return new int[] { T_CONTINUE, T_MAIN_MENU };
            case OPTIONS:
                return new int[] { T_SFX, T_MUSIC, T_VIBRATION, T_BACK };
            case PRACTICE:
                return new int[] { T_PRACTICE };
            case HELP:
            case ABOUT:
                // Text pages have no items, so handleInput scrolls on up and down, and fire leaves
                // through back().
                return new int[0];
            default:
                return new int[] { T_OK };
        }
    }

    public static final void handleInput() {
        // inputBlocked is true unless a key was newly pressed this tick, so a held key acts only
        // once.
        if (current < 0 || GameCanvas.inputBlocked) return;
        int keys = GameCanvas.keyState;
        int[] items = items();
        int screen = top();
        // Up and left step back, down and right forward.
        int step = (keys & (2 | 16)) != 0 ? -1 : 1;
        if ((keys & (2 | 4 | 8 | 16)) != 0 && screen == PRACTICE) {
            // Any direction moves the practice level, kept between 0 and the furthest level. For
            // example, with levelIndex 3 and scroll 3, right gives clamp(4, 0, 3) = 3.
            scroll = GameUtils.clamp(scroll + step, 0, LevelScene.levelIndex);
        } else if ((keys & (2 | 8)) != 0) {
            if (screen == HELP || screen == ABOUT) {
                // The last first line still fills a page. For example, 20 wrapped lines give 20 -
                // 12 = 8, and a text shorter than a page pins scroll at 0.
                int last = GameUtils.countLines(screen == HELP ? T_HELP_TEXT : T_ABOUT_TEXT, PANEL_WIDTH - 16) - PAGE_LINES;
                scroll = GameUtils.clamp(scroll + step, 0, last < 0 ? 0 : last);
            } else if (items.length > 0) {
                // Adding items.length keeps the sum non-negative, so up from the first of 6 items
                // gives (0 - 1 + 6) % 6 = 5, the last.
                cursor = (cursor + step + items.length) % items.length;
            }
        } else if ((keys & (4 | 16)) != 0) {
            // Left and right only flip toggles; on other items they do nothing.
            if (items.length > 0 && isToggle(items[cursor])) choose(items[cursor]);
        } else if ((keys & (1 | 0x1000)) != 0) {
            if (items.length == 0) back();
            else choose(items[cursor]);
        } else if ((keys & 0x2000) != 0) {
            back();
        }
        // Clearing the bits stops a held key from acting again until it is pressed anew.
        GameCanvas.keyState = 0;
    }

    private static void back() {
        if (openCount > 1) {
            // Popping from openCount 2 leaves openCount 1 and current 0, the owner's screen, with
            // the cursor back on its first item.
            current = --openCount - 1;
            cursor = 0;
            scroll = 0;
        } else if (top() == 3) {
            choose(T_RESUME);
        } else if (top() == 18) {
            choose(T_NO);
        } else if (top() != 19) {
            // Screen 19 has no way back: the lost level is retried or left for the title.
            close(0);
        }
    }

    private static boolean isToggle(int item) {
        return item == T_SFX || item == T_MUSIC || item == T_VIBRATION || item == T_SOUND;
    }

    private static void choose(int item) {
        switch (item) {
            // Yes on the quit question ends the MIDlet; on the sound question it turns sound and
            // music on and starts track 0.
            case T_YES:
                if (top() == 15) {
                    Atlantis.sInstance.destroyApp(true);
                    Atlantis.sInstance.notifyDestroyed();
                    return;
                }
                GameUtils.sfxEnabled = true;
                GameUtils.musicEnabled = true;
                GameUtils.playTrack(0);
                close(0);
                return;
            case T_NO:
                if (top() == 18) {
                    GameUtils.sfxEnabled = false;
                    GameUtils.musicEnabled = false;
                    GameUtils.releaseAudio();
                }
                close(0);
                return;
            case T_CONTINUE:
                // Only Continue on the title menu sends action 2, which loads the saved game;
                // elsewhere it just closes with 0.
                close(top() == 0 ? 2 : 0);
                return;
            case T_NEW_GAME:
                close(1);
                return;
            case T_PRACTICE:
                // The first choice opens the practice screen; choosing again on it stores the
                // shown level and closes with action 6.
                if (top() == PRACTICE) {
                    LevelScene.levelCounter = scroll;
                    close(6);
                } else {
                    push(PRACTICE);
                }
                return;
            case T_OPTIONS:
                push(OPTIONS);
                return;
            case T_HELP:
                push(HELP);
                return;
            case T_ABOUT:
                push(ABOUT);
                return;
            case T_MAIN_MENU:
                // Clearing pendingTrack stops a later resume from restarting the level's music.
                GameCanvas.pendingTrack = -1;
                GameUtils.playTrack(0);
                close(4);
                return;
            case T_RESUME:
                // Only the pause screen restarts the music that its update released.
                if (top() == 3) GameCanvas.resumeMusic();
                close(0);
                return;
            case T_RESTART:
            case T_REPLAY:
            case T_RETRY:
                // Restart, replay and retry all close with action 3, dropping the music that was
                // waiting to resume.
                GameCanvas.pendingTrack = -1;
                close(3);
                return;
            case T_SFX:
                GameUtils.sfxEnabled = !GameUtils.sfxEnabled;
                return;
            case T_MUSIC:
                setMusic(!GameUtils.musicEnabled);
                return;
            case T_SOUND:
                // The combined setting turns both on when both are off, and otherwise turns both
                // off. For example, sound effects off and music on leaves both off.
                GameUtils.sfxEnabled = !(GameUtils.sfxEnabled || GameUtils.musicEnabled);
                setMusic(GameUtils.sfxEnabled);
                return;
            case T_VIBRATION:
                // Vibration is saved at once, unlike the sound and music flags, which this code
                // does not save.
                GameUtils.vibrationEnabled = !GameUtils.vibrationEnabled;
                GameUtils.saveGame();
                return;
            case T_SHOT_SPEED:
            case T_AIM_LINE:
            case T_MAGNET:
            case T_BRAKE:
            case T_CHARGE:
                buy(item);
                return;
            case T_BACK:
                back();
                return;
            default:
                close(0);
        }
    }

    private static void setMusic(boolean on) {
        GameUtils.musicEnabled = on;
        if (!on) {
            // Audio is released only when a music track is the current one, so a playing sound
            // effect is left alone.
            if (GameUtils.isMusicTrack(GameUtils.currentTrack)) GameUtils.releaseAudio();
            return;
        }
        // Track 0 is used outside a level, 3 in a bonus stage (stateFlag 1) and 1 in a normal
        // level.
        GameCanvas.pendingTrack = GameCanvas.getInputMode() != 3 ? 0 : LevelScene.stateFlag == 1 ? 3 : 1;
        // Under the pause menu the music waits for Resume.
        if (screenIds[0] != 3) GameCanvas.resumeMusic();
    }

    /** Upgrade levels run from 0 to 5; the next level costs its number in coins. */
    private static int upgradeLevel(int item) {
        RaceView p = LevelScene.player;
        switch (item) {
            case T_SHOT_SPEED: return p.powerLevel;
            case T_AIM_LINE: return p.aimLineLevel;
            case T_MAGNET: return p.magnetLevel;
            case T_BRAKE: return p.brakeLevel;
            default: return p.chargeMaxLevel;
        }
    }

    /**
     * A level that is maxed or cannot be paid for leaves everything unchanged. For example, at
     * level 2 with 5 coins, 3 coins are paid, leaving 2, and the level becomes 3.
     */
    private static void buy(int item) {
        RaceView p = LevelScene.player;
        int level = upgradeLevel(item);
        if (level >= 5 || p.bonusCount < level + 1) return;
        p.bonusCount -= level + 1;
        level++;
        switch (item) {
            case T_SHOT_SPEED: p.powerLevel = level; break;
            case T_AIM_LINE: p.aimLineLevel = level; break;
            case T_MAGNET: p.magnetLevel = level; break;
            case T_BRAKE: p.brakeLevel = level; break;
            default: p.chargeMaxLevel = level; break;
        }
    }

    public static final void paint(Graphics g) {
        if (current < 0) return;
        int screen = top();
        // The title's panel starts at 126, lower than the 24 used elsewhere, and every panel ends
        // at PANEL_BOTTOM, 296.
        int y = screen == 0 ? 126 : 24;
        GameCanvas.beginFrame(g);
        g.setColor(0x1E2A44);
        g.fillRect(PANEL_X, y, PANEL_WIDTH, PANEL_BOTTOM - y);
        // Frame 29 tiles the top edge just above the panel and frame 30 the bottom edge at
        // PANEL_BOTTOM, repeated across the panel's width.
        for (int frame = 29; frame <= 30; frame++) {
            borderSprite.start(frame);
            int edge = frame == 29 ? y - borderSprite.getFrameHeight() : PANEL_BOTTOM;
            for (int x = PANEL_X; x < PANEL_X + PANEL_WIDTH; x += borderSprite.getFrameWidth()) {
                borderSprite.paint(x, edge, g);
            }
        }
        y += 8;
        y = paintBody(g, screen, y);
        int[] items = items();
        for (int i = 0; i < items.length; i++) {
            if (i == cursor) {
                // The clip is reset first because the sprite's paint left it on one part of the
                // screen. The bar is drawn before the label, so the text stays on top.
                GameCanvas.beginFrame(g);
                g.setColor(0x4A6FA5);
                g.fillRect(PANEL_X + 4, y - 1, PANEL_WIDTH - 8, 17);
            }
            itemLine(g, items[i], y);
            y += 17;
        }
    }

    /**
     * Draws the screen's heading and values from y and returns the y where the item lines start.
     */
    private static int paintBody(Graphics g, int screen, int y) {
        switch (screen) {
            case 3: return line(g, T_PAUSED, NONE, y);
            case 5: {
                y = line(g, LevelScene.previousState == 7 ? T_LEVEL_COMPLETE : T_STATUS, NONE, y);
                y = line(g, T_SCORE, LevelScene.score, y);
                y = line(g, T_BEST_SCORE, LevelScene.bestScore, y);
                y = line(g, T_CHAIN, LevelScene.maxCombo, y);
                y = line(g, T_STREAK, LevelScene.bestStreak, y);
                y = line(g, T_SPLITS, LevelScene.splits, y);
                y = line(g, T_BONUSES, LevelScene.bonuses, y);
                // The extra 8 pixels separate the statistics from the items.
                return line(g, T_COINS, LevelScene.player.bonusCount, y) + 8;
            }
            case 7:
                if (LevelScene.stateFlag == 1) {
                    y = line(g, T_BONUS_STAGE, NONE, y);
                    return text(g, T_BONUS_GOAL, 0, y);
                }
                y = line(g, T_LEVEL, LevelScene.levelIndexCurrent + 1, y);
                // One text per level, starting at id 211 and indexed by the current level.
                y = line(g, 211 + LevelScene.levelIndexCurrent, NONE, y);
                return text(g, T_LEVEL_GOAL, 0, y);
            case 9: return menuParam >= 0 ? text(g, menuParam, 0, y) : line(g, T_MENU, NONE, y);
            case 12:
                y = line(g, T_SHOP, NONE, y);
                return line(g, T_COINS, LevelScene.player.bonusCount, y);
            case 15: return line(g, T_QUIT_QUESTION, NONE, y);
            case 18: return line(g, T_SOUND_QUESTION, NONE, y);
            case 19: return line(g, T_LEVEL_LOST, NONE, y);
            case 22: return line(g, T_MENU, NONE, y);
            case OPTIONS: return line(g, T_OPTIONS, NONE, y);
            case HELP: return text(g, T_HELP_TEXT, scroll, y);
            case ABOUT: return text(g, T_ABOUT_TEXT, scroll, y);
            case PRACTICE:
                y = line(g, T_PRACTICE_HINT, NONE, y);
                y = line(g, T_LEVEL, scroll + 1, y);
                return line(g, 211 + scroll, NONE, y);
        }
        return y;
    }

    /** A multi-line text from the given line on; returns the y below it. */
    private static int text(Graphics g, int textId, int firstLine, int y) {
        int lines = GameUtils.countLines(textId, PANEL_WIDTH - 16) - firstLine;
        if (lines > PAGE_LINES) lines = PAGE_LINES;
        GameUtils.drawTextBox(g, textId, firstLine, GameCanvas.centerX, y, PANEL_WIDTH - 16, lines * 17,
                Graphics.HCENTER);
        return y + lines * 17 + 8;
    }

    /** One item line, with the item's setting, level or price after its label. */
    private static void itemLine(Graphics g, int item, int y) {
        GameUtils.resetOutBuffer();
        GameUtils.appendString(item);
        if (isToggle(item)) {
            // The combined sound item reads as on when either sound effects or music is on.
            boolean on = item == T_SFX ? GameUtils.sfxEnabled : item == T_MUSIC ? GameUtils.musicEnabled
                    : item == T_VIBRATION ? GameUtils.vibrationEnabled : GameUtils.sfxEnabled || GameUtils.musicEnabled;
            GameUtils.appendString(on ? T_ON : T_OFF);
        } else if (top() == 12 && item != T_CONTINUE) {
            int level = upgradeLevel(item);
            GameUtils.appendInt(level);
            GameUtils.appendString(level >= 5 ? T_MAXED : T_COST);
            if (level < 5) GameUtils.appendInt(level + 1);
        }
        GameUtils.drawBufferLines(g, GameCanvas.centerX, y, PANEL_WIDTH - 8, Graphics.HCENTER);
    }

    /** One line of text, followed by a number unless the number is NONE; returns the next y. */
    private static int line(Graphics g, int textId, int number, int y) {
        GameUtils.resetOutBuffer();
        GameUtils.appendString(textId);
        if (number != NONE) GameUtils.appendInt(number);
        GameUtils.drawBufferLines(g, GameCanvas.centerX, y, PANEL_WIDTH - 8, Graphics.HCENTER);
        return y + 17;
    }

    /** With no menu open the owners' labels; an open menu shows its own. */
    public static final void paintSoftKeys(Graphics g) {
        // An open menu overrides the owner's labels. Text pages lose the select label, and screen
        // 19 loses back, since back() does not leave it.
        int left = selectLabel;
        int right = softLabel;
        if (current >= 0) {
            int screen = top();
            left = screen == HELP || screen == ABOUT ? -1 : T_SELECT;
            right = screen == 19 ? -1 : T_BACK;
        }
        GameUtils.drawStringAt(g, left, 2, GameCanvas.screenHeight - 16, Graphics.LEFT);
        GameUtils.drawStringAt(g, right, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 16, Graphics.RIGHT);
    }
}
