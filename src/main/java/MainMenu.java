/*
 * Drives the title sequence as a state machine. begin creates a LoaderTask for this menu and
 * enters the logo state, whose sword reveal tracks slideTarget; loadResources raises slideTarget
 * in steps up to 120 as it loads animations, images, wrapped texts and save flags. Each paint call
 * first updates scrolling, animation and state timers, then clears the canvas and draws the
 * current state. onKeyPressed and onKeyReleased record action bits, which consumeKeys hands out
 * per poll, and act on the selected entry. That leads to help, about, settings, the story crawl,
 * or a hand-off to scene 4 through a Preloader held by GameScreen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public final class MainMenu {
    // 主菜单角色精灵
    private AnimPlayer menu;
    // 封面图片
    private Image coverImage;
    /**
     * Current screen, one of the STATE_ constants; paint and onKeyPressed branch on it, and a
     * state change made in paint's update block already shows in that same call's drawing block.
     */
    private byte state;
    /**
     * Flow runs LOGO, MENU, PREP; HELP, ABOUT and SETTINGS return to PREP, STORY ends in END, FADE
     * dispatches by continueMode, and INIT is where the menu sits after handing off to scene 4.
     */
    private static byte STATE_INIT = 0;
    private static byte STATE_LOGO = 1;
    private static byte STATE_MENU = 2;
    private static byte STATE_PREP = 3;
    private static byte STATE_HELP = 4;
    private static byte STATE_SETTINGS = 5;
    private static byte STATE_FADE = 6;
    private static byte STATE_STORY = 7;
    private static byte STATE_END = 8;
    private static byte STATE_ABOUT = 9;
    // LOGO 阶段是否完成
    boolean slideFinished = false;
    // LOGO 阶段滑动到的目标 y 偏移
    private byte slideTarget;
    // LOGO 当前滑动偏移量
    private byte slideOffset;

    // 剑图片
    Image swordImage = RectUtil.loadImage("/sys/sword.ps");
    // 当前选中的主菜单项索引
    private byte selectedIndex;
    /**
     * Items used without a win save; when the QQ entry is present it sits at index 5, just before
     * 退出游戏.
     */
    private String[] mainItems;
    // 有胜利存档时的菜单项，含"时光旅行"
    private String[] allItems;
    /**
     * List shown and navigated in PREP, set by loadResources to allItems or mainItems; every
     * variant keeps 继续旅程 at index 1, which the skip in the up/down handling relies on.
     */
    private String[] currentItems;
    // 箭头图片
    private Image arrowImage;
    /**
     * Arrows cut once when cutImg is set: index 2 is the ROT90 arrow drawn right of the label,
     * index 3 the ROT270 arrow drawn left of it.
     */
    private Image[] arrowFrames;

    // 帮助文本
    private String helpText;
    /**
     * Help text wrapped to screenWidth - 10 pixels; read by paint and by the scroll limit in
     * updateScroll.
     */
    private String[] helpLines;
    // 设置菜单项列表
    private String[] settingsItems;
    // 选中的设置项索引
    private byte settingsIndex;
    // 故事文本
    private String storyText;
    /**
     * Story crawl lines; their count fixes scrollEnd and so how long the crawl runs.
     */
    private String[] storyLines;
    // 是否有存档
    private boolean hasSavedGame;
    // 是否有胜利存档
    private boolean hasWinSave;
    // 帮助页面滚动偏移
    private short helpScroll;
    // 关于页面滚动偏移
    private short aboutScroll;

    /**
     * Only a staging value inside loadResources; cleared as soon as aboutLines is built.
     */
    private String aboutText;

    /**
     * About page lines, scrolled by aboutScroll under the same limits as help.
     */
    private String[] aboutLines;
    // 箭头动画偏移
    private byte arrowOffset;
    // key logic
    private int keysHeld;

    /**
     * Action bits released since the last consumeKeys; they leave keysHeld only on the next
     * consume, so a press and release between two polls is still reported once.
     */
    private int keysReleased;
    // 继续游戏模式（1=新游戏,2=继续,3=时光旅行）
    private byte continueMode;
    // 故事文本当前 y 位置
    private short scrollY;
    // 故事文本 x 位置
    private short textX;

    /**
     * Pixels the story moves up per paint: 1 normally, 20 while action 8 or 6 is held.
     */
    private byte scrollSpeed;
    // 故事文本滚动结束 y 位置
    private short scrollEnd;
    // 淡出过渡图片（游戏截屏）
    private Image transitionImage;
    // 淡出过渡总帧数
    private byte transitionSize;
    // 淡出过渡帧计数
    private byte transitionTimer;
    // 水波过渡效果
    private WaveEffect waveEffect;
    // 是否正在加载资源
    private boolean loading;

    /**
     * The "QQ游戏中心" slot in the main items is replaced by GameData.qqCenterLabel. The PREP handler
     * matches that entry by comparing against the same label. allItems, which adds "时光旅行", is
     * the list shown once a win save exists.
     */
    public MainMenu() {
        this.allItems = new String[]{"开始旅程", "继续旅程", "时光旅行", "游戏帮助", "游戏设置", "关于我们", "退出游戏"};
        // The fade counts transitionTimer down from transitionSize (50) to 0, one step per paint.
        this.transitionSize = 50;
        this.transitionTimer = this.transitionSize;
        if (!GameData.qqCenterLabel.equals("")) {
            this.mainItems = new String[]{"开始旅程", "继续旅程", "游戏帮助", "游戏设置", "关于我们", "QQ游戏中心", "退出游戏"};
            this.mainItems[5] = GameData.qqCenterLabel;
        } else {
            this.mainItems = new String[]{"开始旅程", "继续旅程", "游戏帮助", "游戏设置", "关于我们", "退出游戏"};
        }

        // Without music support 音乐开关 is left out and the other settings shift up one index; the
        // handlers match entries by text, so they are unaffected.
        if (GameMIDlet.self.allowMusic) {
            this.settingsItems = new String[]{"音乐开关", "按键设置", "返回"};
        } else {
            this.settingsItems = new String[]{"按键设置", "返回"};
        }

    }

    /**
     * Starts the loader and enters the logo state, where onKeyPressed only records key bits.
     */
    public final void begin() {
        new LoaderTask(this);
        this.state = STATE_LOGO;
    }

    /**
     * Polls key bits through consumeKeys and turns them into story speed or help/about scroll; it
     * does nothing while loading is set.
     */
    private void updateScroll() {
        if (this.loading) {
            return;
        }
        if (this.state == STATE_STORY) {
            // Each bit is 1 << action, so 0x100 is action 8 and 0x40 is action 6.
            if((this.consumeKeys() & 0x100) == 0 &&
                    (consumeKeys() & 0x40) == 0) {
                scrollSpeed = 1;
            } else {
                scrollSpeed = 20;
            }
        } else if (this.state == STATE_HELP) {
            // Bit 2 is action 1: content moves down by 4 until helpScroll is back at 0, the top.
            if ((consumeKeys() & 2) != 0) {
                if (this.helpScroll < 0) {
                    this.helpScroll = (short)(this.helpScroll + 4);
                }
            } else if ((consumeKeys() & 0x40) != 0) {
                // Scrolling stops once the text bottom (title line, 5 px gap, all lines) no longer
                // passes the screen bottom. Example: font 16, 30 lines, screen 320 gives 501 +
                // helpScroll > 320, so helpScroll falls in steps of 4 to -184 and stops.
                if (RectUtil.font.getHeight() + 5 + RectUtil.font.getHeight() * this.helpLines.length + this.helpScroll > GameData.screenHeight) {
                    this.helpScroll = (short)(this.helpScroll - 4);
                }
            }
        } else if (this.state == STATE_ABOUT) {
            // Same rules as help, applied to aboutScroll and aboutLines.
            if ((consumeKeys() & 2) != 0) {
                if (this.aboutScroll < 0) {
                    this.aboutScroll = (short)(this.aboutScroll + 4);
                }
            } else if ((consumeKeys() & 0x40) != 0) {
                if (RectUtil.font.getHeight() + 5 + RectUtil.font.getHeight() * this.aboutLines.length + this.aboutScroll > GameData.screenHeight) {
                    this.aboutScroll = (short)(this.aboutScroll - 4);
                }
            }
        }
    }

    /**
     * Maps the key to an action number, acts on it for the current state, then records the action
     * bit for updateScroll; all input is dropped while loading is set.
     */
    protected final void onKeyPressed(int keyCode) {
        if (this.loading) {
            return;
        }

        int action = KeyAction.mapKeyCode(keyCode);
        if (this.state == STATE_MENU) {
            switch (action) {
                // Action 8 in MENU switches the animation to action 1 from frame 0 and opens the
                // item selector.
                case 8:
                    if (this.menu != null) {
                        this.menu.action = 1;
                        this.menu.resetFrame(0);
                    }

                    this.state = STATE_PREP;
                default:
                    break;
            }
        } else if (this.state == STATE_PREP) {
            switch (action) {
                // Action 2 steps back, wrapping from 0 to the last entry; without a save index 1
                // is skipped, so from 2 it goes straight to 0.
                case 2:
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                        if (this.selectedIndex == 1 && !this.hasSavedGame) {
                            --this.selectedIndex;
                        }
                    } else {
                        this.selectedIndex = (byte)(this.currentItems.length - 1);
                    }
                    break;
                case 5:
                    // Action 5 steps forward, wrapping from the last entry to 0; without a save, 0
                    // goes straight to 2.
                    if (this.selectedIndex < this.currentItems.length - 1) {
                        ++this.selectedIndex;
                        if (this.selectedIndex == 1 && !this.hasSavedGame) {
                            ++this.selectedIndex;
                        }
                    } else {
                        this.selectedIndex = 0;
                    }
                    break;
                case 8:
                    // Entries are matched by label text, so the same code serves mainItems and
                    // allItems whatever their order.
                    if (this.currentItems[this.selectedIndex].equals("开始旅程")) {
                        GameData.continueGame = false;
                        this.loading = true;
                        // The current back buffer is snapshotted for the wave transition before
                        // the state changes.
                        this.transitionImage = Image.createImage(GameScreen.instance.backBuffer);
                        this.waveEffect = new WaveEffect();
                        continueMode = 1;
                        this.scrollSpeed = 1;

                        this.textX = 5;
                        this.scrollY = GameData.screenHeight;
                        // scrollEnd puts every line above the top: 20 lines of height 16 give
                        // -320, reached after 640 paints at speed 1 from a 320-pixel screen.
                        this.scrollEnd = (short)(-(this.storyLines.length * RectUtil.font.getHeight()));

                        this.state = STATE_STORY;

                        this.loading = false;
                    } else if (this.currentItems[this.selectedIndex].equals("继续旅程")) {
                        // continueGame is set even without a save; the hand-off below runs only
                        // when one exists.
                        GameData.continueGame = true;
                        if (this.hasSavedGame) {
                            loading = true;
                            this.transitionImage = Image.createImage(GameScreen.instance.backBuffer);
                            this.waveEffect = new WaveEffect();
                            continueMode = 2;
                            // Hands off to scene 4. The world scene is created only if one does
                            // not exist yet, so an existing scene is reused.
                            this.state = STATE_INIT;

                            GameScreen.scene = 4;
                            if (GameScreen.instance.worldScene == null) {
                                System.out.println("CONTINUE");
                                GameScreen.instance.worldScene = new Preloader();
                            }

                            GameScreen.instance.worldScene.startContinue();
                        }
                    } else if (this.currentItems[this.selectedIndex].equals("时光旅行")) {
                        // Same hand-off as 继续旅程, with mode 3 and startTimeTrial.
                        GameData.continueGame = true;
                        if (this.hasWinSave) {
                            loading = true;
                            this.transitionImage = Image.createImage(GameScreen.instance.backBuffer);
                            this.waveEffect = new WaveEffect();
                            continueMode = 3;
                            this.state = STATE_INIT;
                            GameScreen.scene = 4;
                            if (GameScreen.instance.worldScene == null) {
                                GameScreen.instance.worldScene = new Preloader();
                            }
                            GameScreen.instance.worldScene.startTimeTrial();
                        }
                    } else if (this.currentItems[this.selectedIndex].equals("游戏帮助")) {
                        this.state = STATE_HELP;
                    } else if (this.currentItems[this.selectedIndex].equals("关于我们")) {
                        this.state = STATE_ABOUT;
                    } else if (this.currentItems[this.selectedIndex].equals("游戏设置")) {
                        this.state = STATE_SETTINGS;
                    } else if (this.currentItems[this.selectedIndex].equals(GameData.qqCenterLabel)) {
                        // Sound is stopped and this thread waits 2 s before viewwap opens the
                        // page.
                        GameMIDlet.self.soundManager.stopAll();

                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        GameMIDlet.self.viewwap();

                    } else if (this.currentItems[this.selectedIndex].equals("退出游戏")) {
                        try {
                            GameMIDlet.self.destroyApp(true);
                        } catch (MIDletStateChangeException e) {
                            e.printStackTrace();
                        }
                    }
                default:
                    break;
            }
        } else if (this.state == STATE_HELP) {
            // Only the right soft key leaves help; other actions just feed the scroll bits.
            if (action == KeyAction.softRightKey) {
                this.state = STATE_PREP;
            }
        } else if (this.state == STATE_ABOUT) {
            if (action == KeyAction.softRightKey) {
                this.state = STATE_PREP;
            }
        } else if (this.state == STATE_SETTINGS) {
            // Action 8 activates the highlighted entry; actions 1 and 6 move the highlight and
            // stop at the ends instead of wrapping as PREP does.
            if (action == 8) {
                if (this.settingsItems[this.settingsIndex].equals("音乐开关")) {
                    GameMIDlet.self.playMusic = !GameMIDlet.self.playMusic;
                } else if (this.settingsItems[this.settingsIndex].equals("按键设置")) {
                    // Scene 0 is held while the key setup screen is built, and scene 2 is entered
                    // only after init and returnTo are set.
                    GameScreen.scene = 0;
                    GameScreen.instance.keySetupScreen = new KeySetupScreen();
                    GameScreen.instance.keySetupScreen.init();
                    GameScreen.instance.keySetupScreen.returnTo = 0;
                    GameScreen.scene = 2;
                } else if (this.settingsItems[this.settingsIndex].equals("返回")) {
                    this.state = STATE_PREP;
                }
            } else if (action == KeyAction.softRightKey) {
                this.state = STATE_PREP;
            } else if (action == 1) {
                if (this.settingsIndex > 0) {
                    --this.settingsIndex;
                }
            } else if (action == 6) {
                if (this.settingsIndex < this.settingsItems.length - 1) {
                    ++this.settingsIndex;
                }
            }
        } else if (this.state == STATE_END) {
            // Any key in END leaves the menu: images are released and, only if no world scene
            // exists yet, a Preloader is made, menuScene dropped, GameData prepared and a new game
            // started from its preload list.
            this.loading = true;
            this.menu = null;
            this.coverImage = null;
            if (GameMIDlet.self.debug) {
                System.out.println("准备载入新游戏");
            }

            GameScreen.scene = 4;
            if (GameScreen.instance.worldScene == null) {
                GameScreen.instance.worldScene = new Preloader();
                GameScreen.instance.menuScene = null;
                GameData.prepare();
                GameScreen.instance.worldScene.startNewGame(GameData.preloadList);
            }
        }

        // Action 0 counts as unmapped and is never recorded. Setting the held bit and clearing its
        // release lets a repeated press cancel a pending release.
        if (action != 0) {
            int bit = 1 << action;
            this.keysHeld |= bit;
            this.keysReleased &= ~bit;
            // Removes bits already released and resets keysReleased; the returned value is not
            // needed here.
            this.consumeKeys();
        }

    }

    /**
     * Only marks the bit released; consumeKeys drops it from keysHeld on its next call.
     */
    protected final void onKeyReleased(int keyCode) {
        int action;
        if ((action = KeyAction.mapKeyCode(keyCode)) != 0) {
            this.keysReleased |= 1 << action;
        }

    }

    /**
     * Returns the held bits as they were before this call, then removes released ones. Example:
     * pressing action 6 sets 0x40, releasing marks it; the next call still returns 0x40, the
     * following one 0.
     */
    private int consumeKeys() {
        int keys = this.keysHeld;
        this.keysHeld &= ~this.keysReleased;
        this.keysReleased = 0;
        return keys;
    }

    public final void paint(Graphics g) {
        this.updateScroll();
        // Every third frame the arrow offset flips between 0 and 5 pixels, so the selector arrows
        // bounce.
        if (GameScreen.instance.frameCounter % 3 == 0) {
            if (this.arrowOffset == 0) {
                this.arrowOffset = 5;
            } else {
                this.arrowOffset = 0;
            }
        }

        if (this.state == STATE_MENU || this.state == STATE_PREP) {
            if (this.menu != null) {
                // Until its last frame the current action steps every third frame; at the end
                // action 0 chains to action 1, which keeps stepping, and the menu settles in PREP.
                if (this.menu.currentFrame < this.menu.frameCountOf(this.menu.action) - 1) {
                    if (GameScreen.instance.frameCounter % 3 == 0) {
                        this.menu.advanceFrame();
                    }
                } else {
                    if (this.menu.action == 0) {
                        ++this.menu.action;
                        this.menu.resetFrame(0);
                    }

                    if (GameScreen.instance.frameCounter % 3 == 0) {
                        this.menu.advanceFrame();
                    }

                    this.state = STATE_PREP;
                }
            }
        } else if (this.state == STATE_FADE) {
            if (this.transitionImage != null && this.waveEffect != null) {
                // Counts the wave down to 0, then runs the branch matching continueMode.
                if (this.transitionTimer > 0) {
                    --this.transitionTimer;
                } else if (this.continueMode == 1) {
                    this.scrollSpeed = 1;
                    this.textX = 5;
                    this.scrollY = GameData.screenHeight;
                    this.scrollEnd = (short)(-(this.storyLines.length * RectUtil.font.getHeight()));
                    this.state = STATE_STORY;
                    this.loading = false;

                } else if (this.continueMode == 2) {
                    this.state = STATE_INIT;
                    GameScreen.scene = 4;
                    if (GameScreen.instance.worldScene == null) {
                        System.out.println("CONTINUE");
                        GameScreen.instance.worldScene = new Preloader();
                    }

                    GameScreen.instance.worldScene.startContinue();
                } else if (this.continueMode == 3) {
                    this.state = STATE_INIT;
                    GameScreen.scene = 4;
                    if (GameScreen.instance.worldScene == null) {
                        GameScreen.instance.worldScene = new Preloader();
                    }

                    GameScreen.instance.worldScene.startTimeTrial();
                }
            }
        } else if (this.state == STATE_STORY) {
            // Moves the crawl up by scrollSpeed per paint; END starts once scrollY reaches
            // scrollEnd.
            this.scrollY -= this.scrollSpeed;
            if (this.scrollY <= this.scrollEnd) {
                this.state = STATE_END;
            }
        }

        g.setColor(0);
        // Clears the full physical area (canvasWidth × canvasHeight) before narrowing the clip
        // to the game area.
        g.setClip(0, 0, GameScreen.instance.canvasWidth, GameScreen.instance.canvasHeight);
        g.fillRect(0, 0, GameScreen.instance.canvasWidth, GameScreen.instance.canvasHeight);
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        if (this.state == STATE_LOGO) {
            if (this.swordImage != null) {
                // Reveals the sword upward: the first clip shows the bottom slideOffset rows of
                // the sword drawn at coverY, and the second draws the image top in a 10-row clip
                // at the moving edge. Example: slideOffset 30 shows rows 90 to 119 plus the
                // image's top 10 rows at coverY + 90.
                g.setClip(GameData.coverX, GameData.coverY + 120 - this.slideOffset, 20, this.slideOffset);
                g.drawImage(this.swordImage, GameData.coverX, GameData.coverY, Graphics.TOP | Graphics.LEFT);

                g.setClip(GameData.coverX, GameData.coverY + 120 - this.slideOffset, 20, 10);
                g.drawImage(this.swordImage, GameData.coverX, GameData.coverY + 120 - this.slideOffset, Graphics.TOP | Graphics.LEFT);
            }

            // Advances 10 px per paint toward slideTarget without passing it; loadResources raises
            // the target as loading proceeds.
            if (this.slideOffset < this.slideTarget) {
                this.slideOffset += 10;
                if (this.slideOffset > this.slideTarget) {
                    this.slideOffset = this.slideTarget;
                }
            }

            // The logo ends only when slideFinished is set and the reveal reached 120; the sword
            // image is released here.
            if (this.slideFinished && this.slideOffset >= 120) {
                this.slideTarget = 0;
                this.slideOffset = 0;
                this.swordImage = null;
                this.state = STATE_MENU;
            }
        }

        if (this.state == STATE_MENU || this.state == STATE_PREP) {
            // Animation and cover share a fixed 240×320 clip, and the cover is drawn after the
            // animation, over it.
            g.setClip(0, 0, 240, 320);
            if (this.menu != null) {
                (this.menu).x = (short)(GameData.screenWidth / 2 - 1);
                this.menu.y = (short)(GameData.screenHeight / 2 + 9);
                this.menu.paint(g);
                g.drawImage(this.coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (this.state == STATE_PREP) {
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            int fontHeight;
            fontHeight = RectUtil.font.getHeight();
            if (GameMIDlet.self.cutImg) {
                // Arrows sit three '字' widths either side of centre, pushed outward by
                // arrowOffset; with cutImg the pre-rotated frames are used, otherwise drawRegion
                // rotates the 11×7 cell on each draw.
                g.drawImage(this.arrowFrames[3], GameData.screenWidth / 2 - RectUtil.font.stringWidth("字") * 3 - this.arrowOffset, GameData.screenHeight - 10 - fontHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(this.arrowFrames[2], GameData.screenWidth / 2 + RectUtil.font.stringWidth("字") * 3 + this.arrowOffset, GameData.screenHeight - 10 - fontHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawRegion(this.arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT270, GameData.screenWidth / 2 - RectUtil.font.stringWidth("字") * 3 - this.arrowOffset, GameData.screenHeight - 10 - fontHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
                g.drawRegion(this.arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT90, GameData.screenWidth / 2 + RectUtil.font.stringWidth("字") * 3 + this.arrowOffset, GameData.screenHeight - 10 - fontHeight / 2, Graphics.VCENTER | Graphics.LEFT);
            }

            g.setColor(16776960);
            // The label's bottom is 10 px above the screen bottom; the arrows above are centred on
            // its middle, fontHeight / 2 higher.
            RectUtil.drawText(g, this.currentItems[this.selectedIndex], GameData.screenWidth / 2, GameData.screenHeight - 10, 0, 16777215, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (this.state == STATE_HELP) {
            this.updateScroll();
            g.setColor(0);
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.setColor(16776960);
            g.drawString("游戏帮助", GameData.screenWidth / 2, 3 + this.helpScroll, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16777215);
            int height = RectUtil.font.getHeight();

            // Each line goes below the title line plus a 5 px gap, shifted by helpScroll.
            for(int i = 0; this.helpLines != null && i < this.helpLines.length; ++i) {
                g.drawString(this.helpLines[i], 5, height + 5 + height * i + this.helpScroll, Graphics.TOP | Graphics.LEFT);
            }
        } else if (this.state == STATE_ABOUT) {
            this.updateScroll();
            g.setColor(0);
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.setColor(16776960);
            g.drawString("关于我们", GameData.screenWidth / 2, 3 + this.aboutScroll, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16777215);
            int height = RectUtil.font.getHeight();

            for(int i = 0; this.aboutLines != null && i < this.aboutLines.length; ++i) {
                g.drawString(this.aboutLines[i], 5, height + 5 + height * i + this.aboutScroll, Graphics.TOP | Graphics.LEFT);
            }
        } else if (this.state == STATE_SETTINGS) {
            g.setColor(0);
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.setColor(16776960);
            g.drawString("游戏设置", GameData.screenWidth / 2, 3, Graphics.TOP | Graphics.HCENTER);

            for(int i = 0; this.settingsItems != null && i < this.settingsItems.length; ++i) {
                if (this.settingsIndex == i) {
                    g.setColor(16776960);
                } else {
                    g.setColor(16777215);
                }

                // Items are spaced by lineHeight, starting two lines above the vertical centre.
                g.drawString(this.settingsItems[i], GameData.screenWidth / 2, GameData.screenHeight / 2 - (RectUtil.lineHeight << 1) + RectUtil.lineHeight * i, Graphics.BOTTOM | Graphics.HCENTER);
                if (GameMIDlet.self.allowMusic) {
                    g.setColor(16777215);
                    // The on/off marker sits on the first row, where 音乐开关 is listed when music is
                    // allowed.
                    g.drawString(GameMIDlet.self.playMusic ? "开" : "关", GameData.screenWidth / 2 + RectUtil.font.stringWidth("声音开关"), GameData.screenHeight / 2 - (RectUtil.lineHeight << 1), Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        } else if (this.state == STATE_FADE) {
            if (this.transitionImage != null && this.waveEffect != null) {
                // The remaining timer is passed as the step, so the slice narrows and the wave
                // widens as the timer falls to 0.
                WaveEffect.drawWave(g, this.transitionTimer, this.transitionSize, 0, this.transitionImage, 0, 0, 2, 1, 10, 0);
            }
        } else if (this.state == STATE_STORY) {
            this.updateScroll();
            g.setColor(0);
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);

            int height;
            height = RectUtil.font.getHeight();

            g.setColor(16777215);

            for(int i = 0; this.storyLines != null && i < this.storyLines.length; ++i) {
                g.drawString(this.storyLines[i], this.textX, this.scrollY + height * i, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else if (this.state == STATE_END) {
            g.setColor(16776960);
            g.drawString("share.example破解分享", GameData.screenWidth / 2, GameData.screenHeight - RectUtil.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Loads everything the menu needs and raises slideTarget at each stage (30, 70, 90, 100, 120)
     * so the logo reveal follows progress; 120 is the offset the logo state waits for, set just
     * before a 1 s pause.
     */
    static void loadResources(MainMenu mainMenu) {
        mainMenu.slideTarget = 0;
        SpLib spLib = new SpLib();
        spLib.load("/sys/start.ani");
        mainMenu.slideTarget = 30;
        spLib.loadImages("/sys/");
        if (GameMIDlet.self.cutSpLibImg) {
            spLib.cutAll();
        }

        mainMenu.slideTarget = 70;
        mainMenu.coverImage = RectUtil.loadImage("/sys/cover3.ps");
        mainMenu.menu = new AnimPlayer();
        mainMenu.menu.sprite = spLib;
        mainMenu.menu.x = (short)(GameData.screenWidth / 2 - 1);
        mainMenu.menu.y = (short)(GameData.screenHeight / 2);
        mainMenu.arrowImage = RectUtil.loadImage("/sys/arrow.ps");
        if (GameMIDlet.self.cutImg) {
            mainMenu.arrowFrames = new Image[4];

            for(int i = 0; i < 2; ++i) {
                // The loop fills frames 0 and 1 from adjacent 11-px cells. Frames 2 and 3 are cell
                // 0 turned by TRANS_ROT90 and TRANS_ROT270, the same rotations drawRegion uses
                // when cutImg is off.
                mainMenu.arrowFrames[i] = Image.createImage(mainMenu.arrowImage, i * 11, 0, 11, 7, Sprite.TRANS_NONE);
            }

            mainMenu.arrowFrames[2] = Image.createImage(mainMenu.arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT90);
            mainMenu.arrowFrames[3] = Image.createImage(mainMenu.arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT270);
            // Once cut, the source image is dropped; with cutImg set, paint uses only arrowFrames.
            mainMenu.arrowImage = null;
        }

        mainMenu.slideTarget = 90;
        String text = RectUtil.readText("/txt/story.txt");
        mainMenu.storyText = RectUtil.sectionText(text, "startStory:", "startStoryEnd");
        // The width is screenWidth - 10 to match the 5 px left margin used when drawing, leaving 5
        // px on the right.
        mainMenu.storyLines = RectUtil.wrapText(mainMenu.storyText, "\r\n", GameData.screenWidth - 10);
        // Raw section text is dropped once wrapped; only the line arrays are kept.
        mainMenu.storyText = null;
        mainMenu.helpText = RectUtil.sectionText(text, "help:", "helpEnd");
        mainMenu.helpLines = RectUtil.wrapText(mainMenu.helpText, "\r\n", GameData.screenWidth - 10);
        mainMenu.helpText = null;
        mainMenu.aboutText = GameData.aboutSource;
        mainMenu.aboutLines = RectUtil.wrapText(mainMenu.aboutText, "\r\n", GameData.screenWidth - 10);
        mainMenu.aboutText = null;
        mainMenu.slideTarget = 100;
        mainMenu.hasSavedGame = false;
        mainMenu.hasWinSave = false;
        // Saves are found only by record store name: game2 enables 继续旅程, gamewin2 selects the list
        // containing 时光旅行.
        String[] stores = RecordStore.listRecordStores();

        for(int i = 0; stores != null && i < stores.length; ++i) {
            if (stores[i].equals("game2")) {
                mainMenu.hasSavedGame = true;
            }

            if (stores[i].equals("gamewin2")) {
                mainMenu.hasWinSave = true;
            }
        }

        mainMenu.currentItems = mainMenu.hasWinSave ? mainMenu.allItems : mainMenu.mainItems;
        mainMenu.slideTarget = 120;
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
