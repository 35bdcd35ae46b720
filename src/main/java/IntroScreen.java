/*
 * Plays the start-up sequence. When more than one resource path exists, a logo is revealed cell by
 * cell in random order over a 4x4 grid. After a two-second pause a sprite animation plays on
 * black, and after another two-second pause the saved key bindings are loaded and the cover is
 * shown. The constructor loads both images and calls shuffleGrid to number the cells. paint is
 * then called once per frame and moves the shared step counter, which also serves as the phase:
 * 1–16 reveal cells, 97–98 run the animation, and 99–100 hold the final pause and hand-off.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen {
    private Image logo;
    private short logoX;
    private short logoY;
    private boolean showGrid;
    private boolean pendingPause;
    private byte[][] grid;
    private byte step;
    private byte cellWidth;
    private byte cellHeight;
    private AnimPlayer animation;
    private byte frameCounter = 0;

    /**
     * 初始场景
     */
    public IntroScreen() {


        // The logo phase needs a second resource: path 0 becomes the logo and path 1 the animation
        // below; with one path, path 0 serves the animation alone.
        if (GameData.resourcePaths.length > 1) {
            logo = RectUtil.loadImage(GameData.resourcePaths[0]);
            logoX = (short) (GameData.screenWidth - logo.getWidth() >> 1);
            logoY = (short) (GameData.screenHeight - logo.getHeight() >> 1);
            // Each cell is a quarter of the logo per side, so 16 cells cover it; e.g. a 96x64 logo
            // gives 24x16 cells, with integer division dropping any remainder.
            cellWidth = (byte) (logo.getWidth() / 4);
            cellHeight = (byte) (logo.getHeight() / 4);
            showGrid = true;
        } else {
            showGrid = false;
        }
        pendingPause = false;
        // Called after showGrid is decided, and shuffleGrid sets the starting step from the same
        // resource-path count.
        shuffleGrid();


        //精灵图片
        SpLib spLib = new SpLib();
        if (this.animation == null) {
            this.animation = new AnimPlayer();
        }
        if (GameData.resourcePaths.length > 1) {
            spLib.load(GameData.resourcePaths[1]);
        } else {
            spLib.load(GameData.resourcePaths[0]);
        }
        spLib.loadImages("/sys/");
        if (GameMIDlet.self.cutSpLibImg) {
            spLib.cutAll();
        }
        this.animation.sprite = spLib;
        this.animation.action = 0;
        this.animation.x = (short) (GameData.screenWidth >> 1);
        this.animation.y = (short) (GameData.screenHeight >> 1);
        this.animation.collisionKind = 1;
        this.animation.resetFrame(0);
        this.animation.visible = true;
    }

    /**
     * 计算视图区域自动分割
     */
    private void shuffleGrid() {
        // Cells are numbered from 1, which is the first value step reaches in paint.
        step = 1;

        if (grid == null) {
            grid = new byte[4][4];
        }

        for (byte row = 0; row < grid.length; row++) {
            for (byte col = 0; col < grid[row].length; col++) {
                // -1 marks a cell that has no number yet.
                grid[row][col] = -1;
            }
        }
        // Keeps drawing random cells and numbers only free ones, so later numbers need more draws
        // as free cells run out.
        while (true) {
            byte row = (byte) RectUtil.randomInt(0, 3);
            byte col = (byte) RectUtil.randomInt(0, 3);

            if (grid[row][col] == -1) {
                grid[row][col] = step++;
                // After number 16 the start step is chosen: -1 makes paint clear the area once
                // before revealing, while 98 jumps straight to the animation.
                if (step > 16) {
                    if (GameData.resourcePaths.length > 1) {
                        step = -1;
                    } else {
                        step = 98;
                    }
                    break;

                }
            }
        }
    }

    /**
     * 渲染视图
     */
    public void paint(Graphics graphics) {
        // Set when the reveal finishes: holds the finished logo for two seconds, then sets 97 so
        // the increment below lands on 98 in this same call.
        if (pendingPause) {
            pendingPause = false;
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
            step = 97;
        } else if (step == 99) {
            step = 100;
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
        }

        // Runs once, before cell 1: clears a 220-pixel-high band to white, and the two increments
        // leave step at 1 for this call.
        if (step == -1) {
            graphics.setColor(0xffffff);
            graphics.setClip(0, 0, GameScreen.instance.canvasWidth, 220);
            graphics.fillRect(0, 0, GameScreen.instance.canvasWidth, 220);
            graphics.setClip(0, 0, GameData.screenWidth, 220);
            step++;
        }
        // Below 98 the counter moves every call, so one cell is drawn per call; from 98 up only
        // the explicit assignments change it.
        if (step < 98) {
            step++;
        }

        if (showGrid) {
            for (byte i = 0; i < grid.length; i++) {
                for (byte j = 0; j < grid[i].length; j++) {
                    // Only the cell whose number equals step is drawn, by clipping to that cell
                    // and painting the whole logo.
                    if (grid[i][j] == step) {
                        graphics.setClip(logoX + i * cellWidth, logoY + j
                                * cellHeight, cellWidth, cellHeight);
                        if (logo != null) {
                            graphics.drawImage(logo, logoX, logoY,
                                    Graphics.TOP | Graphics.LEFT);
                        }

                        // Leaves only the inner column loop; the outer loop keeps scanning.
                        break;
                    }
                }
            }
            // After cell 16 the grid is retired: shuffleGrid's start value is overwritten with 0,
            // and pendingPause carries the next call to 98.
            if (step > 16) {
                shuffleGrid();
                step = 0;
                pendingPause = true;
                showGrid = false;
            }
        }
        // Hand-off: the key setup screen is created on first use, saved bindings are applied, then
        // the cover is shown.
        if (step == 100) {
            // step=100,动画结束
            if (GameMIDlet.self.gameScreen.keySetupScreen == null) {
                GameMIDlet.self.gameScreen.keySetupScreen = new KeySetupScreen();
            }
            KeySetupScreen.loadKeySet();
            GameMIDlet.self.showCover();
            return;
        } else if (step == 98) {
            // 游戏logo
            graphics.setColor(0x000000);
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);

            frameCounter++;
            // Advances the animation every second call; frameCounter is a byte, and its wrap from
            // 127 to -128 keeps the even/odd alternation.
            if (frameCounter % 2 == 0) {
                if (animation.currentFrame < animation.frameCountOf(animation.action) - 1) {
                    animation.currentFrame++;
                } else {
                    // Stays on the last frame; 99 starts the final pause on the next call.
                    step = 99;
                }
            }

            animation.paint(graphics);
        }
    }
}
