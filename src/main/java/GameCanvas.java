/*
 * GameCanvas is the game's screen and state machine. run() loads resources behind a splash with a
 * count-down progress bar, restores saved progress from a record store and builds the main menu.
 * It then enters state 0. Keys are routed by the integer state: in state 10 they go to the running
 * GameLoop, otherwise to the active Menu, and handleButton turns chosen items into state changes.
 * The stage's outcome comes back through showResult, which updates turn and score and picks the
 * result or name-entry page. A static image cache maps resource paths to indices that the draw
 * helpers take.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so the loading sequence in run() can execute on its own thread; keyPressed
 * ignores every key while splash is non-null, and run() clears it only at its very end.
 */
public class GameCanvas extends Canvas implements Runnable {
    private GMIDlet midlet;
    public Display display;
    public SoundSettings soundSettings;
    private MenuItem newGameButton;
    private MenuItem continueButton;
    private MenuItem exitButton;
    private MenuItem restartButton;
    private MenuItem helpButton;
    private MenuItem aboutButton;
    private MenuItem highScoresButton;
    private MenuItem quitButton;
    private MenuItem soundButton;
    /**
     * Used twice: as the record store name suffix ("s_l") and as the prefix of each stage resource
     * path, for example "/l0".
     */
    private String saveSlot = "l";
    /**
     * Overwritten from the saved record in run(); when turn reaches this value after a cleared
     * stage, the game is over.
     */
    protected byte maxTurns = 9;
    /**
     * Index of the next stage to play; it is advanced only when a stage is cleared, so continue
     * and restart both replay a failed stage.
     */
    private byte turn;
    /**
     * Saved as two bytes, so only the low 16 bits survive a save and reload; for example 70000
     * comes back as 4464.
     */
    private int score;
    private Ledger ledger;
    private GameLoop stage;
    private Menu mainMenu;
    private Menu activeMenu;
    private Menu statusMenu;
    private String hint;
    private String subtitle;
    private Image splash;
    private String[] texts;
    /**
     * -1 splash and loading, 0 main menu, 1 pause menu, 2 sound settings, 3 help or about text, 4
     * result page, 5 name entry, 6 high score table, 7 new-game confirmation, 9 stage loading, 10
     * playing.
     */
    private int state = -1;
    /**
     * Index into the image cache; stays -1 until run() loads it.
     */
    protected int backgroundIndex = -1;
    /**
     * Counts down from 100 to 0 during run(); paint draws the bar only while the value is strictly
     * between 0 and 100.
     */
    private int loadProgress = 100;
    private boolean splashVisible;
    /**
     * Background image is drawn only when this is set, then cleared, so it is repainted after the
     * splash, showNotify or a result page.
     */
    private boolean needsRedraw;
    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Font loadingFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int bgColor = 0;
    private int hintColor = 16776960;
    public int backgroundHeight;
    private int bottomBarHeight;
    /**
     * Stays -1 until loaded; paint skips the scroll arrows while it is negative.
     */
    private int arrowIndex = -1;
    // Resource paths and the images loaded from them, at matching indices.
    private static Vector imageNames = new Vector(30);
    private static Vector images = new Vector(30);

    public GameCanvas(GMIDlet midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(this.midlet);
        // One pixel taller than the small font so hint and subtitle text fit in the bottom bar.
        this.bottomBarHeight = this.smallFont.getHeight() + 1;
        // Static margins, so they apply to every Menu, including those built by Ledger and
        // SoundSettings.
        Menu.marginX = 2;
        Menu.marginY = 2;
        this.soundSettings = new SoundSettings();
    }

    public void paint(Graphics g) {
        // Translation is cumulative, so it is reset first; every later translate subtracts the
        // current translation to place the origin absolutely.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        if (this.state == 10) {
            this.stage.paint(g);
        } else if (this.state != -1) {
            if (this.needsRedraw) {
                // Drawn at most once per needsRedraw flag; menu content is drawn below it.
                GameCanvas.drawImage(g, this.backgroundIndex, 0, 0, Graphics.LEFT | Graphics.TOP);
                this.needsRedraw = false;
            }
            // Origin moves to the top of the content area, which is getHeight() - backgroundHeight
            // pixels tall.
            g.translate(-g.getTranslateX(), this.backgroundHeight - g.getTranslateY());
            g.setColor(this.bgColor);
            // In stage loading the area is cleared only while splashVisible; the 10-pixel shift
            // matches the getWidth() - 20 menu width, giving equal side margins.
            if (this.state != 9 || this.splashVisible) {
                g.fillRect(0, 0, this.getWidth(), this.getHeight()
                        - this.backgroundHeight);
                g.translate(10 - g.getTranslateX(), 0);
            }
            if (this.state == 9) {
                g.setColor(16777215);
                g.setFont(this.loadingFont);
                // The stage's idle ticks drive the bar; a value below -1 switches to state 10 so
                // later paints go to the stage, and this frame draws a full bar.
                int ticks = this.stage.getIdleTicks();
                if (ticks < -1) {
                    this.state = 10;
                    ticks = 0;
                }
                int top = (this.getHeight() - this.backgroundHeight >> 1) - 30;
                int barWidth = this.getWidth() - 20;
                // x is relative to the 10-pixel origin, so barWidth/2 lands on the screen centre.
                g.drawString(this.texts[10], barWidth >> 1, top, Graphics.HCENTER | Graphics.TOP);
                g.setColor(16777215);
                g.drawRoundRect((barWidth >> 2) - 2, top + 30, (barWidth >> 1) + 4, 11, 4, 4);
                g.setColor(10066329);
                // Fill width is (barWidth/2) * (100 - ticks) / 100; on a 176-pixel screen barWidth
                // is 156, and 40 ticks gives 78 * 60 / 100 = 46 pixels.
                g.fillRoundRect(barWidth >> 2, top + 32, (barWidth >> 1) * (100 - ticks) / 100, 7, 4, 4);
            } else if (this.activeMenu != null) {
                this.activeMenu.paint(g);
                // Hint is drawn left-aligned and subtitle right-aligned in the bottom bar.
                if (this.hint != null || this.subtitle != null) {
                    g.translate(-g.getTranslateX(), this.getHeight() - g.getTranslateY() - this.bottomBarHeight);
                    g.setFont(this.smallFont);
                    g.setColor(this.hintColor);
                    if (this.hint != null) {
                        g.drawString(this.hint, 1, 0, Graphics.LEFT | Graphics.TOP);
                    }
                    if (this.subtitle != null) {
                        g.drawString(this.subtitle, this.getWidth() - 1, 0, Graphics.RIGHT | Graphics.TOP);
                    }
                }
                // Origin moves to the horizontal centre, just above the bottom bar, where the
                // scroll arrows go.
                g.translate((this.getWidth() >> 1) - g.getTranslateX(), this.getHeight() - g.getTranslateY() - this.bottomBarHeight - 2);
                if (this.arrowIndex >= 0) {
                    int halfArrowWidth = GameCanvas.getImageWidth(this.arrowIndex) >> 1;
                    if (this.activeMenu.canScrollUp()) {
                        // The arrow image holds two frames stacked vertically: row 0 is drawn for
                        // up, row 1 half an image height plus one pixel lower for down.
                        GameCanvas.drawSpriteFrame(g, this.arrowIndex, -halfArrowWidth, 0, 1, 2, 0, 0);
                    }
                    if (this.activeMenu.canScrollDown()) {
                        GameCanvas.drawSpriteFrame(g, this.arrowIndex, -halfArrowWidth, (GameCanvas.getImageHeight(this.arrowIndex) >> 1) + 1, 1, 2, 0, 1);
                    }
                }
            }
        } else {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            if (this.splashVisible) {
                g.setColor(this.bgColor);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                if (this.splash != null) {
                    g.drawImage(this.splash, this.getWidth() / 2, this.getHeight() / 2 - 7, Graphics.HCENTER | Graphics.VCENTER);
                }
                // Set while the splash shows so the first menu paint draws the background over it.
                this.needsRedraw = true;
                // The outline is drawn only with the splash, but the fill below is drawn on every
                // loading repaint so it tracks loadProgress.
                if (this.loadProgress > 0 && this.loadProgress < 100) {
                    int width = this.getWidth();
                    g.setColor(16777215);
                    g.drawRoundRect((width >> 2) - 2, this.getHeight() - 14, (width >> 1) + 3, 10, 4, 4);
                }
            }
            if (this.loadProgress > 0 && this.loadProgress < 100) {
                int width = this.getWidth();
                g.setColor(10066329);
                // For a 128-pixel screen at progress 70 the fill is 64 * 30 / 100 = 19 pixels.
                g.fillRoundRect(width >> 2, this.getHeight() - 12, (width >> 1) * (100 - this.loadProgress) / 100, 6, 4, 4);
            }
        }
    }

    public void showNotify() {
        // The background is redrawn on return, since the screen content may have been replaced
        // while hidden.
        this.needsRedraw = true;
        // When shown again, a running stage gets resume() here, and hideNotify calls pause().
        // These two calls are paired and must stay together.
        if (this.state == 10) {
            this.stage.resume();
        }
        this.soundSettings.lightOn();
    }

    public void hideNotify() {
        if (this.state == 10) {
            this.stage.pause();
        }
    }

    /**
     * Reads a resource holding a short count and then that many UTF strings, each added as one
     * item of a scrolling text Menu. State and menu are switched before reading, so if reading
     * fails the swallowed exception leaves the page showing whatever items were read.
     */
    private void loadText(String file) {
        try {
            DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/" + file));
            this.state = 3;
            this.activeMenu = new Menu(this.getWidth() - 20, this.getHeight() - this.backgroundHeight - this.bottomBarHeight, 1);
            this.activeMenu.scrollStep = 20;
            this.activeMenu.align = 1;
            short count = dataInputStream.readShort();
            for (int i = 0; i < count; ++i) {
                this.activeMenu.addItem(2, dataInputStream.readUTF());
            }
            dataInputStream.close();
            this.subtitle = this.texts[20];
            this.hint = null;
            this.repaint();
            Thread.yield();
        } catch (Exception ignored) {
        }
    }

    /**
     * Record layout: byte 0 sound flags, 1 turn, 2 maxTurns, 3 and 4 score high byte first, then
     * the Ledger data from offset 5. run() reads the same layout. The store keeps a single record:
     * the first save adds it and later saves overwrite record 1. A store error is ignored after
     * closing the store.
     */
    public void saveGame() {
        byte[] data = new byte[5 + Ledger.dataSize()];
        data[0] = this.soundSettings.flags;
        data[1] = this.turn;
        data[2] = this.maxTurns;
        // High byte first; 1000 is stored as 3 and 232.
        data[3] = (byte) (this.score >>> 8 & 255);
        data[4] = (byte) (this.score >>> 0 & 255);
        this.ledger.write(data, 5);
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("s_" + this.saveSlot, true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException ignored) {
            }
        }
        this.soundSettings.lightOff();
    }

    /**
     * The shown total always includes this stage's points, but they are kept only if the stage was
     * cleared; with 500 saved and 120 earned on a failed stage, the page shows 620 and the score
     * stays 500.
     */
    public void showResult(boolean stageCleared, int score, int possiblePoints, int actorsDefeated, int elapsedSeconds) {
        int totalScore;
        this.needsRedraw = true;
        totalScore = score + this.score;
        if (stageCleared) {
            this.score = totalScore;
        }
        this.statusMenu = new Menu(this.getWidth() - 20, this.getHeight() - this.backgroundHeight - this.bottomBarHeight, 1);
        // Shows the turn before it is advanced below.
        this.statusMenu.addItem(1, this.texts[11] + " " + this.turn);
        this.statusMenu.addItem(1, stageCleared ? this.texts[12] : this.texts[13]);
        this.statusMenu.addItem(1, this.texts[14] + ": " + totalScore);
        this.statusMenu.addItem(1, this.texts[21] + ": " + possiblePoints);
        // elapsedSeconds is shown as minutes and seconds. For example, 125 becomes
        // "2:05".
        int seconds = elapsedSeconds % 60;
        this.statusMenu.addItem(1, this.texts[22] + ": " + elapsedSeconds / 60 + ":" + (seconds < 10 ? "0" : "") + seconds);
        if (stageCleared) {
            ++this.turn;
        }
        // The finished stage is dropped, so key -4 handling and the setState choice see no game in
        // progress. It is dropped before the state leaves play, so a key on the result page that
        // starts the next stage keeps that one.
        this.stage = null;
        // Game over or the final stage cleared: check for a high score entry.
        if (!stageCleared || this.turn == this.maxTurns) {
            // A non-null menu means the total earns a name entry (state 5), which keyPressed
            // completes with key -1.
            this.activeMenu = this.ledger.createEntryMenu(totalScore);
            if (this.activeMenu != null) {
                this.state = 5;
                this.hint = this.texts[0];
                this.subtitle = null;
            } else {
                this.state = 4;
                this.activeMenu = this.statusMenu;
                this.subtitle = this.texts[2];
                // The hint's identity matters: keyPressed in state 4 compares it by reference with
                // texts[5] to choose restart over continue. When all turns are done, turn and
                // score are reset so the main menu hides Continue.
                if (this.turn < this.maxTurns) {
                    this.hint = this.texts[5];
                } else {
                    this.hint = null;
                    this.turn = 0;
                    this.score = 0;
                }
            }
        } else {
            this.state = 4;
            this.activeMenu = this.statusMenu;
            this.subtitle = this.texts[2];
            // With texts[6] as hint, key -1 on this page continues to the next stage.
            this.hint = this.texts[6];
        }
        if (stageCleared) {
            this.soundSettings.playMelody(1);
        } else {
            this.soundSettings.playMelody(2);
        }
        this.repaint();
    }

    /**
     * Loads every resource in a fixed order while the splash shows, lowering loadProgress between
     * steps so paint can draw the bar.
     */
    public void run() {
        this.splashVisible = true;
        this.repaint();
        Thread.yield();
        try {
            // Image resources hold a width short, a height short and width*height bytes, turned
            // into an Image by the Siemens createRGBImage call; loadImage reads the same layout.
            DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/sp"));
            short w = dataInputStream.readShort();
            short h = dataInputStream.readShort();
            byte[] pixels = new byte[h * w];
            dataInputStream.readFully(pixels);
            dataInputStream.close();
            this.splash = com.siemens.mp.ui.Image.createRGBImage(pixels, w, h, 5);
        } catch (IOException ignored) {
        }
        this.repaint();
        Thread.yield();
        // The text table is read before anything indexes texts, which paint and every menu do.
        this.texts = GMIDlet.readStrings(this.getClass().getResourceAsStream("/sgc"));
        Image splash2 = null;
        try {
            DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/sp2"));
            short w = dataInputStream.readShort();
            short h = dataInputStream.readShort();
            byte[] pixels = new byte[h * w];
            dataInputStream.readFully(pixels);
            dataInputStream.close();
            splash2 = com.siemens.mp.ui.Image.createRGBImage(pixels, w, h, 5);
        } catch (Exception ignored) {
        }
        // The second splash, if present, replaces the first after two seconds.
        if (splash2 != null) {
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException ignored) {
            }
            this.splash = splash2;
            splash2 = null;
            this.splashVisible = true;
            this.repaint();
            Thread.yield();
        }
        // Deadline three seconds from here; after loading, run() sleeps the remaining time, so the
        // splash stays at least that long even if loading is fast.
        long t = System.currentTimeMillis() + 3000L;
        this.soundSettings.lightOn();
        // The background is loaded first because its height sizes every menu built later.
        this.backgroundIndex = GameCanvas.loadImage(this.getClass(), "/cd");
        this.backgroundHeight = GameCanvas.getImageHeight(this.backgroundIndex);
        int charPicIndex = GameCanvas.loadImage(this.getClass(), "/cr");
        GameCanvas.getImageWidth(charPicIndex);
        this.arrowIndex = GameCanvas.loadImage(this.getClass(), "/ar");
        // Progress falls 70, 50, 40, up to 20 more across the sprite loop, then 10, 6, 3 and 0.
        this.loadProgress = 70;
        this.repaint();
        Thread.yield();
        // The tile buffer is sized to the whole screen.
        TileLayer.createBuffer(this.getWidth(), this.getHeight());
        TileLayer.tileImage = GameCanvas.getImage(GameCanvas.loadImage(this.getClass(), "/t0"));
        this.loadProgress = 50;
        this.repaint();
        Thread.yield();
        this.stage = new GameLoop(this);
        this.stage = null;
        GameCanvas.loadImage(this.getClass(), "/no");
        this.loadProgress = 40;
        this.repaint();
        Thread.yield();
        DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/spr"));
        try {
            short numSprites = dataInputStream.readShort();
            Body.initTemplates(numSprites);
            // Integer division spreads 20 progress points over the sprites; 6 sprites take 3 each,
            // 18 in all, and more than 20 sprites take 0 each.
            int progressStep = 20 / numSprites;
            for (int i = 0; i < numSprites; ++i) {
                Body.loadTemplate(dataInputStream);
                this.loadProgress -= progressStep;
                this.repaint();
                Thread.yield();
            }
            dataInputStream.close();
        } catch (IOException ignored) {
        }
        // Set to 10 whatever the sprite loop reached.
        this.loadProgress = 10;
        this.soundSettings.menuWidth = this.getWidth() - 20;
        this.soundSettings.menuHeight = this.getHeight() - this.backgroundHeight - this.bottomBarHeight;
        RecordStore recordStore = null;
        try {
            // Opened without create, so a store never saved makes openRecordStore throw, and the
            // catch starts an empty Ledger.
            recordStore = RecordStore.openRecordStore("s_" + this.saveSlot, false);
            byte[] record = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            if (record != null) {
                this.soundSettings.flags = record[0];
                this.turn = record[1];
                this.maxTurns = record[2];
                // Each byte is masked with 255 to undo sign extension; bytes 3 and 232 give 1000.
                this.score = (record[3] & 255) << 8 | (record[4] & 255) << 0;
                this.ledger = new Ledger(record, 5);
            }
        } catch (RecordStoreException e) {
            this.ledger = new Ledger(null, 0);
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException ignored) {
            }
        }
        // The ledger's menus are sized to the content area.
        this.ledger.width = this.getWidth() - 20;
        this.ledger.height = this.getHeight() - this.backgroundHeight - this.bottomBarHeight;
        this.loadProgress = 6;
        this.repaint();
        Thread.yield();
        // One menu serves as both main menu and pause menu; setState shows or hides items to
        // switch between them.
        this.mainMenu = new Menu(this.getWidth() - 20, this.getHeight() - this.backgroundHeight - this.bottomBarHeight, 0);
        this.continueButton = this.mainMenu.addItem(0, this.texts[6]);
        this.restartButton = this.mainMenu.addItem(0, this.texts[5]);
        this.newGameButton = this.mainMenu.addItem(0, this.texts[4]);
        this.highScoresButton = this.mainMenu.addItem(0, this.texts[9]);
        this.soundButton = this.mainMenu.addItem(0, this.texts[3]);
        this.helpButton = this.mainMenu.addItem(0, this.texts[7]);
        this.aboutButton = this.mainMenu.addItem(0, this.texts[8]);
        this.exitButton = this.mainMenu.addItem(0, this.texts[1]);
        this.quitButton = this.mainMenu.addItem(0, this.texts[19]);
        this.soundSettings.run();
        this.loadProgress = 3;
        this.repaint();
        Thread.yield();
        this.loadProgress = 0;
        this.repaint();
        Thread.yield();
        // Sleeps only if loading finished before the three-second deadline.
        long remaining = t - System.currentTimeMillis();
        if (remaining > 0L) {
            try {
                Thread.sleep(remaining);
            } catch (InterruptedException ignored) {
            }
        }
        // Clearing the splash re-enables keyPressed.
        this.splash = null;
        this.setState(0);
        this.repaint();
        Thread.yield();
    }

    /**
     * Only 0 selects the main-menu layout; any other value shows the pause layout, with Restart
     * and Quit instead of New Game, High Scores, About and Exit. Sound and Help show in both. The
     * menu selection is reset on each call.
     */
    private void setState(int state) {
        boolean isMainMenu = state == 0;
        // "Continue" appears only in the main menu, and only once a turn has been reached.
        this.continueButton.setVisible(isMainMenu && this.turn > 0);
        this.restartButton.setVisible(!isMainMenu);
        this.newGameButton.setVisible(isMainMenu);
        this.highScoresButton.setVisible(isMainMenu);
        this.aboutButton.setVisible(isMainMenu);
        this.exitButton.setVisible(isMainMenu);
        this.quitButton.setVisible(!isMainMenu);
        if (!isMainMenu) {
            this.subtitle = this.texts[20];
        } else {
            this.subtitle = null;
        }
        this.hint = this.texts[27];
        this.activeMenu = this.mainMenu;
        this.mainMenu.reset();
        this.state = state;
    }

    public void keyPressed(int keyCode) {
        int ticks;
        // Keys are ignored until run() finishes loading.
        if (this.splash != null) {
            return;
        }
        if (this.state == 10) {
            // Key -1 during play pauses the stage and opens the pause menu instead of reaching the
            // stage.
            if (keyCode == -1) {
                this.stage.pause();
                this.needsRedraw = true;
                this.setState(1);
                // Polls every 10 ms until the stage's idle ticks change.
                ticks = this.stage.getIdleTicks();
                // Wait until the game loop has reacted before repainting.
                while (ticks == this.stage.getIdleTicks()) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException ignored) {
                    }
                }
                this.repaint();
                return;
            }
            // All other keys during play are queued for the stage; this path does not repaint.
            this.stage.queueKey(keyCode);
        } else {
            // Key -4 leaves any secondary page for the pause menu if a stage exists, otherwise for
            // the main menu.
            if (keyCode == -4 && (this.state == 3 || this.state == 6 || this.state == 2 || this.state == 4 || this.state == 7)) {
                this.setState(this.stage == null ? 0 : 1);
            } else {
                switch (this.state) {
                    case 0:
                    case 1: {
                        // Key -4 in a menu resumes a stage in progress; in the main menu with no
                        // stage it does nothing.
                        if (keyCode == -4) {
                            if (this.stage != null) {
                                this.activeMenu = null;
                                this.state = 10;
                                this.stage.resume();
                            }
                            break;
                        }
                        // The menu returns the item activated, or null.
                        this.handleButton(this.mainMenu.handleKey(keyCode, this.mapKey(keyCode)));
                        // handleButton may have left the menu states, in which case the hint set
                        // there is kept.
                        if (this.state != 0 && this.state != 1) break;
                        if (this.mainMenu.isOptionSelected()) {
                            this.hint = this.texts[28];
                            break;
                        }
                        if (this.mainMenu.isActionSelected()) {
                            this.hint = this.texts[27];
                            break;
                        }
                        this.hint = null;
                        break;
                    }
                    case 3:
                    case 6: {
                        this.activeMenu.handleKey(keyCode, this.mapKey(keyCode));
                        break;
                    }
                    case 2: {
                        // Each changed sound item is passed on so the setting takes effect at
                        // once.
                        this.soundSettings.onMenuItemChanged(this.activeMenu.handleKey(keyCode, this.mapKey(keyCode)));
                        break;
                    }
                    case 4: {
                        // Key -1 acts on the hint chosen in showResult; with no hint (game
                        // finished) it falls through to the menu.
                        if (keyCode == -1 && this.hint != null) {
                            if (this.hint == this.texts[5]) {
                                this.handleButton(this.restartButton);
                            } else {
                                this.handleButton(this.continueButton);
                            }
                            this.hint = null;
                            this.subtitle = null;
                            break;
                        }
                        this.activeMenu.handleKey(keyCode, this.getGameAction(keyCode));
                        break;
                    }
                    case 5: {
                        if (keyCode == -1) {
                            // Stores the entered name, then sets up the same result page
                            // showResult builds when no entry is needed.
                            this.ledger.addEntry(this.activeMenu.getText());
                            this.activeMenu = this.statusMenu;
                            this.subtitle = this.texts[2];
                            this.state = 4;
                            if (this.turn < this.maxTurns) {
                                this.hint = this.texts[5];
                            } else {
                                this.hint = null;
                                this.turn = 0;
                                this.score = 0;
                            }
                        } else {
                            this.activeMenu.handleKey(keyCode, this.getGameAction(keyCode));
                        }
                        break;
                    }
                    case 7: {
                        // Key -1 confirms: handleButton runs again while state is 7, which resets
                        // turn and score and starts the new game.
                        if (keyCode != -1) break;
                        this.handleButton(this.newGameButton);
                        this.hint = null;
                        this.subtitle = null;
                    }
                }
            }
            // serviceRepaints makes the change draw before this handler returns.
            this.repaint();
            this.serviceRepaints();
        }
    }

    public void handleButton(MenuItem button) {
        if (button == null) {
            return;
        }
        if (button == this.newGameButton || button == this.continueButton || button == this.restartButton) {
            // A stage in progress is stopped before any new one starts.
            if (this.stage != null) {
                this.stage.stopThread();
                this.stage = null;
            }
            // Ask for confirmation before discarding a game in progress.
            if (button == this.newGameButton && (this.turn > 0 || this.score > 0)) {
                // The first press only opens the confirmation page; the press from state 7 falls
                // through to the reset.
                if (this.state != 7) {
                    this.state = 7;
                    this.activeMenu = new Menu(this.getWidth() - 20, this.getHeight() - this.backgroundHeight - this.bottomBarHeight, 1);
                    this.activeMenu.addItem(2, this.texts[26]);
                    this.hint = this.texts[24];
                    this.subtitle = this.texts[23];
                    this.repaint();
                    return;
                }
                this.turn = 0;
                this.score = 0;
            }
            // Continue and restart use the same path: the stage at the current turn loads from "/"
            // + saveSlot + turn, for example "/l3" after three cleared stages.
            this.stage = new GameLoop(this);
            this.activeMenu = null;
            // State 9 shows the loading bar until the stage's idle ticks drop below -1.
            this.state = 9;
            this.splashVisible = true;
            this.stage.feedback = this.soundSettings;
            StringBuffer sb = new StringBuffer("/");
            sb.append(this.saveSlot);
            sb.append(this.turn);
            this.stage.start(sb.toString());
            this.repaint();
        } else if (button == this.aboutButton) {
            this.loadText("ab");
        } else if (button == this.helpButton) {
            this.loadText("he");
        } else if (button == this.highScoresButton) {
            this.state = 6;
            this.activeMenu = this.ledger.createTableMenu();
            this.subtitle = this.texts[20];
            this.hint = null;
        } else if (button == this.exitButton) {
            this.midlet.exit();
            this.state = -1;
            this.repaint();
        } else if (button == this.quitButton) {
            // Quit stops the stage and returns to the main menu, discarding the paused play.
            this.stage.stopThread();
            this.stage = null;
            this.setState(0);
            this.repaint();
        } else if (button == this.soundButton) {
            this.state = 2;
            this.activeMenu = this.soundSettings.createMenu();
            this.subtitle = this.texts[20];
            this.hint = this.texts[28];
        }
    }

    /**
     * Number keys 2, 4, 5, 6 and 8 map to up, left, fire, right and down; keys -11, -4 and -1 also
     * map to fire; anything else falls back to getGameAction.
     */
    public int mapKey(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM2: {
                return Canvas.UP;
            }
            case Canvas.KEY_NUM5: {
                return Canvas.FIRE;
            }
            case Canvas.KEY_NUM6: {
                return Canvas.RIGHT;
            }
            case Canvas.KEY_NUM4: {
                return Canvas.LEFT;
            }
            case Canvas.KEY_NUM8: {
                return Canvas.DOWN;
            }
            case -11:
            case -4:
            case -1: {
                return Canvas.FIRE;
            }
        }
        return this.getGameAction(keyCode);
    }

    /**
     * Indices come from loadImage; a -1 index makes Vector.elementAt throw
     * ArrayIndexOutOfBoundsException.
     */
    public static int getImageWidth(int index) {
        return ((Image) images.elementAt(index)).getWidth();
    }

    public static int getImageHeight(int index) {
        return ((Image) images.elementAt(index)).getHeight();
    }

    public static Image getImage(int index) {
        return (Image) images.elementAt(index);
    }

    /**
     * Cached by path: a path already loaded returns its existing index without reading. If reading
     * the resource fails, -1 is returned and nothing is cached, so a later call tries again.
     */
    public static int loadImage(Class cls, String path) {
        DataInputStream dataInputStream;
        int index = imageNames.indexOf(path);
        if (index < 0) {
            try {
                dataInputStream = new DataInputStream(cls.getResourceAsStream(path));
                short w = dataInputStream.readShort();
                short h = dataInputStream.readShort();
                byte[] pixels = new byte[h * w];
                dataInputStream.readFully(pixels);
                dataInputStream.close();
                // The index is taken before appending, so it equals the new element's position;
                // both vectors are appended together to keep path and image at the same index.
                index = images.size();
                images.addElement(com.siemens.mp.ui.Image.createRGBImage(pixels, w, h, 5));
                imageNames.addElement(path);
            } catch (Exception ignored) {
            }
        }
        return index;
    }

    public static void drawImage(Graphics g, int index, int x, int y, int anchor) {
        g.drawImage((Image) images.elementAt(index), x, y, anchor);
    }

    /**
     * Treats the image as a grid of stripCols by stripRows frames, clips to one frame at x, y and
     * offsets the image so the chosen frame lands there. setClip replaces rather than intersects
     * the clip, so the frame can draw outside the caller's clip; the caller's clip is restored
     * afterwards. For a 10x16 image with 2 rows, frame row 1 is drawn from y - 8.
     */
    public static void drawSpriteFrame(Graphics graphics, int imageIndex, int x, int y, int stripCols, int stripRows, int frameCol, int frameRow) {
        Image img = (Image) images.elementAt(imageIndex);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        int frameW = img.getWidth() / stripCols;
        int frameH = img.getHeight() / stripRows;
        graphics.setClip(x, y, frameW, frameH);
        graphics.drawImage(img, x - frameCol * frameW, y - frameRow * frameH, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * rightX is the right edge of the number; the first digit starts one digit width left of it.
     */
    public static void drawDigits(Graphics g, int digitPicIndex, int value, int numDigits, int rightX, int y, int paddingPx, boolean showLeadingZeros) {
        // The digit strip holds 11 frames: 0-9 and a blank.
        int digitW = GameCanvas.getImageWidth(digitPicIndex) / 11;
        int cursorX = rightX - digitW;
        int digitsLeft = numDigits;
        int v = value;
        // Digits are drawn right to left, least significant first, each one step further left. For
        // value 42 with 4 digits and no leading zeros, the frames drawn are 2, 4, blank and blank,
        // so the row reads blank, blank, 4, 2. The units digit is always drawn, so 0 reads 0.
        for (; digitsLeft-- > 0; v /= 10) {
            int frame = 10;
            if (showLeadingZeros || v > 0 || digitsLeft == numDigits - 1) {
                frame = v % 10;
            }
            GameCanvas.drawSpriteFrame(g, digitPicIndex, cursorX, y, 11, 1, frame, 0);
            // Each digit steps left by its width plus paddingPx.
            cursorX -= digitW + paddingPx;
        }
    }
}
