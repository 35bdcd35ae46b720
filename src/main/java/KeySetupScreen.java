/*
 * Runs a wizard that captures seven key bindings and saves them in the "keyset" record store. init
 * empties the store and clears every binding. recordKey then takes keys in the order up, down,
 * left, right, fire, left soft, right soft, writing one byte per key to a buffer. At step 7,
 * pressing the new fire key stores those seven bytes as one record. loadKeySet reads the first
 * record back into KeyAction in the same order, and paint shows the intro text, the current prompt
 * and the code just captured.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class KeySetupScreen {
    /**
     * Eight entries: indexes 0–6 prompt for one key each and 7 asks for the save; paint relies on
     * step < prompts.length.
     */
    private String[] prompts;
    /**
     * -1 shows the intro page, 0–6 is the key being captured, and 7 is waiting for the save
     * confirmation.
     */
    private byte step;
    private RecordStore store;
    /**
     * Receives the captured bytes in capture order, the same order loadKeySet reads them.
     */
    private ByteArrayOutputStream buffer;
    private DataOutputStream output;
    private String messageText = "本游戏支持自定义按键设置,您可以根据您的喜好进行设置。";
    private String[] lines;
    /**
     * 0 shows the intro page first; after saving, 4 returns to scene 4 and any other value goes to
     * the cover.
     */
    byte returnTo;
    private short scrollOffset;

    /**
     * Opens without creating, so a missing store is caught and false is returned with the bindings
     * untouched. A record shorter than seven bytes ends in an IOException after the earlier keys
     * are already replaced, and false is returned.
     */
    public static boolean loadKeySet() {

        boolean result = false;

        RecordStore store = null;

        RecordEnumeration enumer;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore("keyset", false);
            enumer = store.enumerateRecords(null, null, false);
            if (enumer.hasNextElement()) {
                // Only the first enumerated record is read.
                data = store.getRecord(enumer.nextRecordId());
            }
            if (null != data) {
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(input);

                KeyAction.upKey = in.readByte();
                KeyAction.downKey = in.readByte();
                KeyAction.leftKey = in.readByte();
                KeyAction.rightKey = in.readByte();
                KeyAction.fireKey = in.readByte();
                KeyAction.softLeftKey = in.readByte();
                KeyAction.softRightKey = in.readByte();
                result = true;
                in.close();
                input.close();
            }
            store.closeRecordStore();
        } catch (RecordStoreFullException e) {

            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {

            e.printStackTrace();
        } catch (RecordStoreException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }

        return result;
    }

    public void init() {

        prompts = new String[]{"请按上键", "请按下键", "请按左键", "请按右键", "请按确定键", "请按左软键", "请按右软键",
                "按确定键保存设置"};
        // The wrap width leaves a 10-pixel margin either side, matching the x of 10 used in paint.
        lines = RectUtil.wrapText(messageText, "\r\n", GameData.screenWidth - 20);

        try {
            // Opening with create, closing and deleting, then creating again leaves an empty store
            // whether or not one existed, so the record added on save is the only one loadKeySet
            // can find.
            store = RecordStore.openRecordStore("keyset", true);
            store.closeRecordStore();
            RecordStore.deleteRecordStore("keyset");
            store = RecordStore.openRecordStore("keyset", true);
        } catch (RecordStoreFullException e) {

            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {

            e.printStackTrace();
        } catch (RecordStoreException e) {

            e.printStackTrace();
        }

        resetRecording();

        // Overrides the 0 that resetRecording set, so the intro page appears only when returnTo is
        // 0.
        if (returnTo == 0) {
            step = -1;
        } else {
            step = 0;
        }
    }

    /**
     * A new buffer discards bytes written so far. Zeroing every binding stops old bindings from
     * blocking keys in isUnusedKey.
     */
    private void resetRecording() {
        step = 0;
        buffer = new ByteArrayOutputStream();
        output = new DataOutputStream(buffer);

        KeyAction.upKey = 0;
        KeyAction.downKey = 0;
        KeyAction.leftKey = 0;
        KeyAction.rightKey = 0;
        KeyAction.fireKey = 0;
        KeyAction.softLeftKey = 0;
        KeyAction.softRightKey = 0;
    }

    /**
     * At step 5 or 6 it binds the pending soft key to -128, so the record still gets its seventh
     * byte. The return at step 5 keeps one call from skipping both soft keys.
     */
    protected void unbindSoftKey() {
        try {
            if (step == 5) {
                KeyAction.softLeftKey = -128;
                output.writeByte(KeyAction.softLeftKey);
                step++;
                return;
            } else if (step == 6) {
                KeyAction.softRightKey = -128;
                output.writeByte(KeyAction.softRightKey);
                step++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Step 0 accepts any key. Steps 1–6 ignore a key already bound, leaving step unchanged. Step 7
     * saves only on the fire key just captured; any other key starts capture again at step 0
     * without the intro page.
     */
    protected void recordKey(int keyCode) {
        try {
            // The first key after the intro page only dismisses it and is not recorded.
            if (step == -1) {
                step++;
                return;
            } else if (step == 0) {
                KeyAction.upKey = (byte) keyCode;
                output.writeByte(KeyAction.upKey);
                step++;
                return;
            } else if (step == 1) {
                if (isUnusedKey(keyCode)) {
                    KeyAction.downKey = (byte) keyCode;
                    output.writeByte(KeyAction.downKey);
                    step++;
                    return;
                }
            } else if (step == 2) {
                if (isUnusedKey(keyCode)) {
                    KeyAction.leftKey = (byte) keyCode;
                    output.writeByte(KeyAction.leftKey);
                    step++;
                    return;
                }
            } else if (step == 3) {
                if (isUnusedKey(keyCode)) {
                    KeyAction.rightKey = (byte) keyCode;
                    output.writeByte(KeyAction.rightKey);
                    step++;
                    return;
                }
            } else if (step == 4) {
                if (isUnusedKey(keyCode)) {
                    KeyAction.fireKey = (byte) keyCode;
                    output.writeByte(KeyAction.fireKey);
                    step++;
                    return;
                }
            } else if (step == 5) {
                if (isUnusedKey(keyCode)) {
                    KeyAction.softLeftKey = (byte) keyCode;
                    output.writeByte(KeyAction.softLeftKey);
                    step++;
                    return;
                }
            } else if (step == 6) {
                if (isUnusedKey(keyCode)) {
                    KeyAction.softRightKey = (byte) keyCode;
                    output.writeByte(KeyAction.softRightKey);
                    step++;
                    return;
                }
            } else if (step == 7) {
                // Compared with the fire key captured at step 4, not the default.
                if (keyCode == KeyAction.fireKey) {
                    byte[] data = buffer.toByteArray();
                    store.addRecord(data, 0, data.length);
                    store.closeRecordStore();
                    store = null;
                    // returnTo 4 refreshes the active menu's navigation table for the new keys and
                    // switches to scene 4; any other value shows the cover.
                    if (returnTo != 4) {
                        GameMIDlet.self.showCover();
                    } else {

                        if (GameScreen.instance != null) {
                            if (GameScreen.instance.worldScene.activeMenu != null) {
                                GameScreen.instance.worldScene.activeMenu.initNavTable();
                            }
                        }
                        GameScreen.scene = 4;
                    }
                } else {
                    resetRecording();
                }
            } else {
                return;
            }


        } catch (IOException e) {

            e.printStackTrace();
        } catch (RecordStoreNotOpenException e) {

            e.printStackTrace();
        } catch (RecordStoreFullException e) {

            e.printStackTrace();
        } catch (RecordStoreException e) {

            e.printStackTrace();
        }
    }

    /**
     * Returns false if the code equals any of the seven bindings; e.g. after up is captured as -1,
     * pressing -1 at step 1 is ignored.
     */
    private static boolean isUnusedKey(int keyCode) {
        if (keyCode == KeyAction.upKey || keyCode == KeyAction.downKey
                || keyCode == KeyAction.leftKey
                || keyCode == KeyAction.rightKey
                || keyCode == KeyAction.fireKey
                || keyCode == KeyAction.softLeftKey
                || keyCode == KeyAction.softRightKey) {
            return false;
        }
        return true;
    }

    public void paint(Graphics gl) {

        // The whole screen is cleared to white on every call, then text is drawn in black.
        gl.setColor(0xffffff);
        gl.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        gl.setColor(0x000000);
        int lineHeight;


        if (step == -1) {
            lineHeight = RectUtil.font.getHeight() + 2;


            gl.setFont(RectUtil.font);
            for (int i = 0; lines != null && i < lines.length; i++) {
                // Lines sit at x 10 with a bottom anchor, and the block is vertically centred from
                // the line count.
                gl
                        .drawString(lines[i], 10,
                                (GameData.screenHeight - lines.length
                                        * RectUtil.lineHeight) / 2
                                        + i
                                        * lineHeight, Graphics.LEFT
                                | Graphics.BOTTOM);
            }
            gl.drawString("按任意键继续", GameData.screenWidth / 2,
                    GameData.screenHeight - 3, Graphics.HCENTER
                    | Graphics.BOTTOM);
        } else if (step < prompts.length) {
            lineHeight = RectUtil.font.getHeight() + 2;
            // Equals (1 - step) * lineHeight, so key row k lands at screenHeight/2 + (k + 1 -
            // step) * lineHeight. With the clip band below, only row k = step shows. Example: at
            // step 3 with lineHeight 14, the left key row is at screenHeight/2 + 14, the code
            // captured at step 2.
            scrollOffset = (short) (step * -lineHeight + lineHeight);
            gl.setFont(RectUtil.font);
            gl.drawString(prompts[step], GameData.screenWidth / 2,
                    GameData.screenHeight / 2, Graphics.HCENTER
                    | Graphics.BOTTOM);
            // Only steps 1–6 show a captured code; step 7 shows only the save prompt.
            if (step >= 1 && step <= 6) {

                // A one-line band just below the prompt, so only the row scrolled into it is
                // visible.
                gl.setClip(0, GameData.screenHeight / 2, GameData.screenWidth,
                        lineHeight);
                gl.drawString("上键码：" + KeyAction.upKey, GameData.screenWidth / 2,
                        GameData.screenHeight / 2 + lineHeight + scrollOffset,
                        Graphics.HCENTER | Graphics.BOTTOM);
                gl
                        .drawString("下键码：" + KeyAction.downKey,
                                GameData.screenWidth / 2,
                                GameData.screenHeight / 2 + lineHeight * 2
                                        + scrollOffset, Graphics.HCENTER
                                | Graphics.BOTTOM);
                gl
                        .drawString("左键码：" + KeyAction.leftKey,
                                GameData.screenWidth / 2,
                                GameData.screenHeight / 2 + lineHeight * 3
                                        + scrollOffset, Graphics.HCENTER
                                | Graphics.BOTTOM);
                gl
                        .drawString("右键码：" + KeyAction.rightKey,
                                GameData.screenWidth / 2,
                                GameData.screenHeight / 2 + lineHeight * 4
                                        + scrollOffset, Graphics.HCENTER
                                | Graphics.BOTTOM);
                gl.drawString("确认键码：" + KeyAction.fireKey,
                        GameData.screenWidth / 2,
                        GameData.screenHeight / 2 + lineHeight * 5
                                + scrollOffset, Graphics.HCENTER
                        | Graphics.BOTTOM);
                gl.drawString("左软键码：" + KeyAction.softLeftKey,
                        GameData.screenWidth / 2,
                        GameData.screenHeight / 2 + lineHeight * 6
                                + scrollOffset, Graphics.HCENTER
                        | Graphics.BOTTOM);
                gl.drawString("右软键码：" + KeyAction.softRightKey,
                        GameData.screenWidth / 2,
                        GameData.screenHeight / 2 + lineHeight * 7
                                + scrollOffset, Graphics.HCENTER
                        | Graphics.BOTTOM);
                // Restores the full-screen clip for later drawing.
                gl.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            }
        }
    }

}
