/**
 * 菜单界面的按键与触屏输入处理。
 */
public final class KeyInputHandler {

    /**
     * 处理菜单界面中的按键输入，
     * 按当前菜单类型更新光标或执行选中项。
     *
     * @param keyCode 按键码
     */
    public static void handleKey(int keyCode) {
        // The raw key code is turned into an action value once, and every branch below compares
        // against this value and not against keyCode. KeyAction.softRightKey and
        // KeyAction.softLeftKey are matched against the same mapped value, so a new binding only
        // has to change the mapping in KeyAction.
        int action = KeyAction.mapKeyCode(keyCode);

        // Keys are handled only while worldScene.phase is 2 and worldScene.mode is 3. In any other
        // state the key is dropped with no change to any field, and handlePointerClick uses the
        // same guard, so touch and keys are accepted in the same states.
        if (GameScreen.instance.worldScene.phase != 2 || GameScreen.instance.worldScene.mode != 3) {
            return;
        }

        // Mode 3 with no activeMenu is treated as inconsistent. Mode falls back to 1 and this key
        // is dropped, so later keys stay out of this handler until something sets mode 3 again
        // together with a menu.
        if (GameScreen.instance.worldScene.activeMenu == null) {
            GameScreen.instance.worldScene.mode = 1;
            return;
        }

        // pageType chooses which menu logic runs, and each case reads and writes only that menu's
        // cursor and state fields on activeMenu. A pageType outside 1 to 13 reaches default and
        // the key is ignored.
        switch (GameScreen.instance.worldScene.activeMenu.pageType) {
            case 1:
                if (action == KeyAction.softRightKey) {
                    // releaseImages has to run before closeMenu, because closeMenu sets activeMenu
                    // to null and any later call made through that field would throw a
                    // NullPointerException. inputLocked is cleared afterwards, because closeMenu
                    // itself leaves it alone.
                    GameScreen.instance.worldScene.activeMenu.releaseImages();
                    closeMenu();
                    GameScreen.instance.worldScene.inputLocked = false;
                } else if (action == 2) {
                    // slideState makes the tab switch a one-shot action. It is set before the
                    // switch, and only the value 0 lets a key through here, so repeated presses do
                    // nothing until the lock is cleared again.
                    if (GameScreen.instance.worldScene.activeMenu.slideState == 0) {
                        GameScreen.instance.worldScene.activeMenu.slideState = 1;
                        // The home animation plays its left or right action before the tab
                        // changes.
                        if (GameScreen.instance.worldScene.activeMenu.homeAnim != null) {
                            GameScreen.instance.worldScene.activeMenu.playHomeAnimLeft();
                        }
                        GameScreen.instance.worldScene.activeMenu.prevTab();
                    }
                } else if (action == 5) {
                    // Same one-shot guard as the action 2 branch, mirrored: the right-hand home
                    // animation plays and nextTab is called instead of prevTab.
                    if (GameScreen.instance.worldScene.activeMenu.slideState == 0) {
                        GameScreen.instance.worldScene.activeMenu.slideState = 1;
                        if (GameScreen.instance.worldScene.activeMenu.homeAnim != null) {
                            GameScreen.instance.worldScene.activeMenu.playHomeAnimRight();
                        }
                        GameScreen.instance.worldScene.activeMenu.nextTab();
                    }
                } else if (action == 8) {
                    // Confirm opens the highlighted tab with no slideState check, so it is
                    // accepted even while a tab slide is still locked.
                    GameScreen.instance.worldScene.activeMenu.openSelectedTab();
                }
                break;

            case 2:
                // Only viewMode 1 accepts keys. Action 6 is ignored explicitly, and moving the
                // selection resets listCursor.
                if (GameScreen.instance.worldScene.activeMenu.viewMode == 1) {
                    // Confirm and cancel are handed to confirmItem and cancelItem. Those two calls
                    // decide what the next page is, and this case only moves roleIndex.
                    if (action == 8) {
                        GameScreen.instance.worldScene.activeMenu.confirmItem();
                    } else if (action == KeyAction.softRightKey) {
                        GameScreen.instance.worldScene.activeMenu.cancelItem();
                    } else if (action != 6) {
                        if (action == 2) {
                            // roleIndex is kept between 0 and roles.length − 1 with no
                            // wrap-around. At either end the key is ignored and listCursor keeps
                            // its value.
                            if (GameScreen.instance.worldScene.activeMenu.roleIndex > 0) {
                                GameScreen.instance.worldScene.activeMenu.roleIndex--;
                                GameScreen.instance.worldScene.activeMenu.listCursor = 0;
                            }
                        } else if (action == 5) {
                            // For example, with 4 roles and roleIndex 3 the test 3 < 3 fails, so
                            // the index stays at 3.
                            if (GameScreen.instance.worldScene.activeMenu.roleIndex < GameScreen.instance.worldScene.activeMenu.roles.length - 1) {
                                GameScreen.instance.worldScene.activeMenu.roleIndex++;
                                GameScreen.instance.worldScene.activeMenu.listCursor = 0;
                            }
                        }
                    }
                }
                break;

            case 3:
                if (action == 8) {
                    // Confirm is accepted only when the selected role's stats[3] is greater than
                    // zero. A value of zero or below makes the key do nothing, and the page stays
                    // open for another choice.
                    if (GameScreen.instance.worldScene.activeMenu.roles[GameScreen.instance.worldScene.activeMenu.roleIndex].stats[3] > 0) {
                        GameScreen.instance.worldScene.activeMenu.confirmItem();
                    }
                } else if (action == KeyAction.softRightKey) {
                    GameScreen.instance.worldScene.activeMenu.cancelItem();
                } else if (action == 1) {
                    // Unlike page type 2, this page wraps both ways. With 4 roles, action 1 from
                    // index 0 jumps to 3, and action 6 from index 3 jumps back to 0.
                    if (GameScreen.instance.worldScene.activeMenu.roleIndex > 0) {
                        GameScreen.instance.worldScene.activeMenu.roleIndex--;
                    } else {
                        // The cast is required because roleIndex cannot take the int result of the
                        // subtraction without it.
                        GameScreen.instance.worldScene.activeMenu.roleIndex = (byte) (GameScreen.instance.worldScene.activeMenu.roles.length - 1);
                    }
                } else if (action == 6) {
                    if (GameScreen.instance.worldScene.activeMenu.roleIndex < GameScreen.instance.worldScene.activeMenu.roles.length - 1) {
                        GameScreen.instance.worldScene.activeMenu.roleIndex++;
                    } else {
                        GameScreen.instance.worldScene.activeMenu.roleIndex = 0;
                    }
                }
                break;

            case 4:
            {
                // With roleSkillIds null, confirm skips the whole block and reaches the break with
                // no effect, so a role with no skills cannot confirm here.
                if (action == 8) {
                    if (GameScreen.instance.worldScene.activeMenu.roleSkillIds != null) {
                        boolean canCast;
                        // roleSkillIds holds 1-based indexes into skillMP and skillTypes. Casting
                        // needs the caster's MP (stats[5]) at or above the skill's MP, and a skill
                        // of type 1.
                        if (GameScreen.instance.worldScene.activeMenu.roles[GameScreen.instance.worldScene.activeMenu.roleIndex].stats[5] >= GameScreen.instance.worldScene.activeMenu.skillMP[GameScreen.instance.worldScene.activeMenu.roleSkillIds[GameScreen.instance.worldScene.activeMenu.listCursor] - 1] && GameScreen.instance.worldScene.activeMenu.skillTypes[GameScreen.instance.worldScene.activeMenu.roleSkillIds[GameScreen.instance.worldScene.activeMenu.listCursor] - 1] == 1) {
                            canCast = true;
                        } else {
                            canCast = false;
                        }
                        // Both outcomes return at once, so when roleSkillIds is present a confirm
                        // never reaches the break at the end of this case.
                        if (canCast) {
                            GameScreen.instance.worldScene.activeMenu.confirmItem();
                            return;
                        } else {
                            return;
                        }
                    }
                } else {
                    // Cancel is checked before any roleSkillIds test, so it still works for a role
                    // with no skills.
                    if (action == KeyAction.softRightKey) {
                        GameScreen.instance.worldScene.activeMenu.cancelItem();
                        return;
                    }
                    if (action == 1) {
                        if (GameScreen.instance.worldScene.activeMenu.roleSkillIds != null) {
                            // action 1 moves back by one row of skillCols entries, clamped at 0.
                            // With skillCols 3, cursor 5 becomes 2, and cursor 2 becomes 0 because
                            // 2 − 3 is negative.
                            if (GameScreen.instance.worldScene.activeMenu.listCursor - GameScreen.instance.worldScene.activeMenu.skillCols < 0) {
                                GameScreen.instance.worldScene.activeMenu.listCursor = 0;
                            } else {
                                GameScreen.instance.worldScene.activeMenu.listCursor -= GameScreen.instance.worldScene.activeMenu.skillCols;
                            }
                        } else {
                            return;
                        }
                    } else if (action == 6) {
                        if (GameScreen.instance.worldScene.activeMenu.roleSkillIds != null) {
                            // A page jump down stops at the last entry of roleSkillIds.
                            if (GameScreen.instance.worldScene.activeMenu.listCursor + GameScreen.instance.worldScene.activeMenu.skillCols > GameScreen.instance.worldScene.activeMenu.roleSkillIds.length - 1) {
                                GameScreen.instance.worldScene.activeMenu.listCursor = (byte) (GameScreen.instance.worldScene.activeMenu.roleSkillIds.length - 1);
                            } else {
                                GameScreen.instance.worldScene.activeMenu.listCursor += GameScreen.instance.worldScene.activeMenu.skillCols;
                            }
                        } else {
                            return;
                        }
                    } else if (action == 2) {
                        if (GameScreen.instance.worldScene.activeMenu.roleSkillIds != null) {
                            // Single steps wrap around at both ends of roleSkillIds.
                            if (GameScreen.instance.worldScene.activeMenu.listCursor <= 0) {
                                GameScreen.instance.worldScene.activeMenu.listCursor = (byte) (GameScreen.instance.worldScene.activeMenu.roleSkillIds.length - 1);
                            } else {
                                GameScreen.instance.worldScene.activeMenu.listCursor--;
                            }
                        } else {
                            return;
                        }
                    } else if (action == 5) {
                        if (GameScreen.instance.worldScene.activeMenu.roleSkillIds != null) {
                            // With 7 skills, cursor 6 wraps to 0 on action 5, and from the action
                            // 2 branch above, cursor 0 wraps to 6.
                            if (GameScreen.instance.worldScene.activeMenu.listCursor >= GameScreen.instance.worldScene.activeMenu.roleSkillIds.length - 1) {
                                GameScreen.instance.worldScene.activeMenu.listCursor = 0;
                            } else {
                                GameScreen.instance.worldScene.activeMenu.listCursor++;
                            }
                        }
                    }
                }
                break;
            }

            case 5:
                if (action == 8) {
                    // useSkill receives the skill id stored in roleSkillIds at listCursor, the
                    // same value that page type 4 treats as a 1-based index into skillMP and
                    // skillTypes.
                    GameScreen.instance.worldScene.activeMenu.useSkill(GameScreen.instance.worldScene.activeMenu.roleSkillIds[GameScreen.instance.worldScene.activeMenu.listCursor]);
                    // useSkill can close the menu and leave activeMenu null, so confirmItem
                    // runs only if a menu is still open afterwards.
                    if (GameScreen.instance.worldScene.activeMenu != null) {
                        GameScreen.instance.worldScene.activeMenu.confirmItem();
                    }
                } else if (action == KeyAction.softRightKey) {
                    GameScreen.instance.worldScene.activeMenu.cancelItem();
                } else if (action == 1) {
                    // targetRole is clamped to 0 through roles.length − 1 with no wrap. The same
                    // rule applies to the target picker on page type 7.
                    if (GameScreen.instance.worldScene.activeMenu.targetRole > 0) {
                        GameScreen.instance.worldScene.activeMenu.targetRole--;
                    }
                } else if (action == 6) {
                    if (GameScreen.instance.worldScene.activeMenu.targetRole < GameScreen.instance.worldScene.activeMenu.roles.length - 1) {
                        GameScreen.instance.worldScene.activeMenu.targetRole++;
                    }
                }
                break;

            case 6:
                if (action == 8) {
                    // Each itemBag row stores a 1-based item id in [0] and a count in [1].
                    // Confirm needs a positive count, an item id no greater than
                    // itemNames.length, and that item's type (at index id minus 1) equal to 1
                    // or 2.
                    if (GameData.itemBag != null && GameData.itemBag[GameScreen.instance.worldScene.activeMenu.itemCursor][1] > 0 && GameData.itemBag[GameScreen.instance.worldScene.activeMenu.itemCursor][0] <= GameScreen.instance.worldScene.activeMenu.itemNames.length && (GameScreen.instance.worldScene.activeMenu.itemTypes[GameData.itemBag[GameScreen.instance.worldScene.activeMenu.itemCursor][0] - 1] == 1 || GameScreen.instance.worldScene.activeMenu.itemTypes[GameData.itemBag[GameScreen.instance.worldScene.activeMenu.itemCursor][0] - 1] == 2)) {
                        GameScreen.instance.worldScene.activeMenu.confirmItem();
                    }
                } else if (action == KeyAction.softRightKey) {
                    GameScreen.instance.worldScene.activeMenu.cancelItem();
                } else if (action == 2) {
                    // Single steps move by one within itemBag without wrapping. With 10 rows,
                    // cursor 9 ignores action 5 and cursor 0 ignores action 2.
                    if (GameData.itemBag != null && GameScreen.instance.worldScene.activeMenu.itemCursor > 0) {
                        GameScreen.instance.worldScene.activeMenu.itemCursor--;
                    }
                } else if (action == 5) {
                    if (GameData.itemBag != null && GameScreen.instance.worldScene.activeMenu.itemCursor < GameData.itemBag.length - 1) {
                        GameScreen.instance.worldScene.activeMenu.itemCursor++;
                    }
                } else if (action == 1) {
                    if (GameData.itemBag != null) {
                        // A jump by itemCols is clamped to the range of itemBag, and every move
                        // needs itemBag to be loaded.
                        if (GameScreen.instance.worldScene.activeMenu.itemCursor - GameScreen.instance.worldScene.activeMenu.itemCols < 0) {
                            GameScreen.instance.worldScene.activeMenu.itemCursor = 0;
                        } else {
                            GameScreen.instance.worldScene.activeMenu.itemCursor -= GameScreen.instance.worldScene.activeMenu.itemCols;
                        }
                    }
                } else if (action == 6 && GameData.itemBag != null) {
                    // With itemCols 4 and 10 rows, cursor 7 would move to 11, which is past index
                    // 9, so it is clamped to 9. From cursor 3, action 1 gives 3 − 4 < 0, so the
                    // cursor goes to 0.
                    if (GameScreen.instance.worldScene.activeMenu.itemCursor + GameScreen.instance.worldScene.activeMenu.itemCols > GameData.itemBag.length - 1) {
                        GameScreen.instance.worldScene.activeMenu.itemCursor = (byte) (GameData.itemBag.length - 1);
                    } else {
                        GameScreen.instance.worldScene.activeMenu.itemCursor += GameScreen.instance.worldScene.activeMenu.itemCols;
                    }
                }
                break;

            case 7:
                if (action == 8) {
                    // With itemBag null, confirm does nothing. Otherwise the item is used and
                    // confirmItem runs, with no further count or type check on this page.
                    if (GameData.itemBag != null) {
                        // The chosen item, the id in column 0 of the selected itemBag row, is used
                        // on the target role.
                        GameScreen.instance.worldScene.activeMenu.useItemOn(GameScreen.instance.worldScene.activeMenu.roles[GameScreen.instance.worldScene.activeMenu.targetRole], GameData.itemBag[GameScreen.instance.worldScene.activeMenu.itemCursor][0]);
                        GameScreen.instance.worldScene.activeMenu.confirmItem();
                    }
                } else if (action == KeyAction.softRightKey) {
                    GameScreen.instance.worldScene.activeMenu.cancelItem();
                } else if (action == 1) {
                    // Target selection follows the same clamped rule as page type 5: no wrap, and
                    // keys at either end are ignored.
                    if (GameScreen.instance.worldScene.activeMenu.targetRole > 0) {
                        GameScreen.instance.worldScene.activeMenu.targetRole--;
                    }
                } else if (action == 6) {
                    if (GameScreen.instance.worldScene.activeMenu.targetRole < GameScreen.instance.worldScene.activeMenu.roles.length - 1) {
                        GameScreen.instance.worldScene.activeMenu.targetRole++;
                    }
                }
                break;

            case 8:
                // viewMode 6 browses roles and equipment slots; viewMode 7 picks from the
                // options of the chosen slot.
                if (GameScreen.instance.worldScene.activeMenu.viewMode == 6) {
                    if (action == 8) {
                        // Confirm in viewMode 6 only opens option picking for the current slot. No
                        // equipment changes until confirm is pressed again in viewMode 7.
                        GameScreen.instance.worldScene.activeMenu.viewMode = 7;
                    } else if (action == KeyAction.softRightKey) {
                        GameScreen.instance.worldScene.activeMenu.cancelItem();
                    } else if (action == 1) {
                        // Slot moves need the role to have equipIds.
                        if (GameScreen.instance.worldScene.activeMenu.roles[GameScreen.instance.worldScene.activeMenu.roleIndex].equipIds != null && GameScreen.instance.worldScene.activeMenu.slotCursor > 0) {
                            GameScreen.instance.worldScene.activeMenu.slotCursor--;
                        }
                    } else if (action == 6) {
                        if (GameScreen.instance.worldScene.activeMenu.roles[GameScreen.instance.worldScene.activeMenu.roleIndex].equipIds != null && GameScreen.instance.worldScene.activeMenu.slotCursor < GameScreen.instance.worldScene.activeMenu.roles[GameScreen.instance.worldScene.activeMenu.roleIndex].equipIds.length - 1) {
                            GameScreen.instance.worldScene.activeMenu.slotCursor++;
                        }
                    } else if (action == 2) {
                        // Changing the role calls buildEquipSlots after the index changes, so the
                        // rebuilt options belong to the newly selected role. At either end of
                        // roles the key is ignored and nothing is rebuilt.
                        if (GameScreen.instance.worldScene.activeMenu.roleIndex > 0) {
                            GameScreen.instance.worldScene.activeMenu.roleIndex--;
                            // Changing the role rebuilds its equipment options.
                            GameScreen.instance.worldScene.activeMenu.buildEquipSlots();
                        }
                    } else if (action == 5 && GameScreen.instance.worldScene.activeMenu.roleIndex < GameScreen.instance.worldScene.activeMenu.roles.length - 1) {
                        GameScreen.instance.worldScene.activeMenu.roleIndex++;
                        GameScreen.instance.worldScene.activeMenu.buildEquipSlots();
                    }
                } else if (GameScreen.instance.worldScene.activeMenu.viewMode == 7) {
                    if (action == 8) {
                        // applyEquipChange runs while viewMode is still 7 and slotCursor and
                        // optionCursor still point at the choice, and only after that does the
                        // page go back to browsing.
                        GameScreen.instance.worldScene.activeMenu.applyEquipChange();
                        GameScreen.instance.worldScene.activeMenu.viewMode = 6;
                    } else if (action == KeyAction.softRightKey) {
                        // Cancel returns to slot browsing without applying anything and puts
                        // optionCursor back to 0, so the next time the page opens, picking starts
                        // from the top.
                        GameScreen.instance.worldScene.activeMenu.viewMode = 6;
                        GameScreen.instance.worldScene.activeMenu.optionCursor = 0;
                    } else if (action == 1) {
                        // Option moves are allowed only when the current slot has an options row.
                        // roleEquipOptions is indexed by slotCursor, so it has to match the slots
                        // of the role that buildEquipSlots last built.
                        if (GameScreen.instance.worldScene.activeMenu.roleEquipOptions[GameScreen.instance.worldScene.activeMenu.slotCursor] != null && GameScreen.instance.worldScene.activeMenu.optionCursor > 0) {
                            GameScreen.instance.worldScene.activeMenu.optionCursor--;
                        }
                    } else if (action == 6) {
                        // The bound allows optionCursor to reach roleEquipOptions length, one step past the
                        // last row index.
                        if (GameScreen.instance.worldScene.activeMenu.roleEquipOptions[GameScreen.instance.worldScene.activeMenu.slotCursor] != null && GameScreen.instance.worldScene.activeMenu.optionCursor < GameScreen.instance.worldScene.activeMenu.roleEquipOptions[GameScreen.instance.worldScene.activeMenu.slotCursor].length) {
                            GameScreen.instance.worldScene.activeMenu.optionCursor++;
                        }
                    }
                }
                break;

            case 9: // 设置选项菜单
                if (action == 8) {
                    // Options are identified by their display text, so renaming a label in
                    // menuItems disconnects its action.
                    if (GameScreen.instance.worldScene.activeMenu.menuItems[GameScreen.instance.worldScene.activeMenu.settingsCursor].equals("储存进度")) {
                        GameData.saveProgress();
                        // Progress is saved before the default preset is applied, and saveTimer 8
                        // is requested.
                        GameData.applySettings(GameData.DEFAULT_PRESET);
                        GameScreen.instance.worldScene.activeMenu.saveTimer = 8;
                        GameScreen.instance.worldScene.activeMenu.saveOk = true;
                    } else if (GameScreen.instance.worldScene.activeMenu.menuItems[GameScreen.instance.worldScene.activeMenu.settingsCursor].equals("音乐开关")) {
                        // The music flag is flipped first, and its new value decides whether music
                        // is started or stopped, so each confirm on this entry toggles the current
                        // state.
                        GameMIDlet.self.playMusic = !GameMIDlet.self.playMusic;
                        if (GameMIDlet.self.playMusic) {
                            GameScreen.instance.worldScene.startMusic();
                        } else {
                            GameScreen.instance.worldScene.stopMusic();
                        }
                    } else if (GameScreen.instance.worldScene.activeMenu.menuItems[GameScreen.instance.worldScene.activeMenu.settingsCursor].equals("设置按键")) {
                        // The scene is set to 0 while the key setup screen is built and switched to
                        // 2 only once init and the page are set.
                        GameScreen.scene = 0;
                        GameScreen.instance.keySetupScreen = new KeySetupScreen();
                        GameScreen.instance.keySetupScreen.init();
                        // returnTo is assigned after init(), so whatever init leaves in that field
                        // is replaced by 4.
                        GameScreen.instance.keySetupScreen.returnTo = 4;
                        GameScreen.scene = 2;
                    } else if (GameScreen.instance.worldScene.activeMenu.menuItems[GameScreen.instance.worldScene.activeMenu.settingsCursor].equals("制作人员")) {
                        GameScreen.instance.worldScene.activeMenu.pageMode = 1;
                    } else if (GameScreen.instance.worldScene.activeMenu.menuItems[GameScreen.instance.worldScene.activeMenu.settingsCursor].equals("版本说明")) {
                        GameScreen.instance.worldScene.activeMenu.pageMode = 2;
                    } else if (GameScreen.instance.worldScene.activeMenu.menuItems[GameScreen.instance.worldScene.activeMenu.settingsCursor].equals("离开游戏")) {
                        // Leaving the game sets mode 0 and drops the menu before the pause, so the
                        // scene no longer runs menu logic. Then soundPlayer is stopped if one
                        // exists, the cover is shown and game data is reset, in that order.
                        GameScreen.instance.worldScene.mode = 0;
                        GameScreen.instance.worldScene.activeMenu = null;
                        System.gc();
                        try {
                            Thread.sleep(300L);
                        } catch (InterruptedException e) {
                            // An interrupted sleep only prints the stack trace, and the remaining
                            // exit steps still run.
                            e.printStackTrace();
                        }
                        if (GameScreen.instance.worldScene.soundPlayer != null) {
                            GameScreen.instance.worldScene.soundPlayer.stop();
                        }
                        GameMIDlet.self.showCover();
                        GameData.resetGame();
                    }
                } else if (action == KeyAction.softRightKey) {
                    // Cancel works in two levels. While a text page (pageMode 1 or 2) is shown,
                    // the first press only returns to the option list, and a second press then
                    // calls cancelItem.
                    if (GameScreen.instance.worldScene.activeMenu.pageMode == 1 || GameScreen.instance.worldScene.activeMenu.pageMode == 2) {
                        GameScreen.instance.worldScene.activeMenu.pageMode = 0;
                    } else {
                        GameScreen.instance.worldScene.activeMenu.cancelItem();
                    }
                } else if (action == 1) {
                    // settingsCursor stays between 0 and menuItems.length − 1 with no wrap.
                    if (GameScreen.instance.worldScene.activeMenu.settingsCursor > 0) {
                        GameScreen.instance.worldScene.activeMenu.settingsCursor--;
                    }
                } else if (action == 6 && GameScreen.instance.worldScene.activeMenu.settingsCursor < GameScreen.instance.worldScene.activeMenu.menuItems.length - 1) {
                    GameScreen.instance.worldScene.activeMenu.settingsCursor++;
                }
                break;

            case 10: // 金币交易菜单
                // The shop works in two stages. In confirmState 0 the entry and count are chosen,
                // and in confirmState 1 a yes/no choice is made before the trade is applied.
                if (GameScreen.instance.worldScene.activeMenu.confirmState == 0) {
                    if (action == 8) {
                        if (GameScreen.instance.worldScene.activeMenu.shopEntries == null) {
                            return;
                        }
                        // Column 1 of a shopEntries row is the unit price. Confirm moves to the
                        // yes/no stage only when buyCount × price is positive, so a count of 0 or
                        // a price of 0 keeps the page in stage 0.
                        if (GameScreen.instance.worldScene.activeMenu.buyCount * GameScreen.instance.worldScene.activeMenu.shopEntries[GameScreen.instance.worldScene.activeMenu.shopCursor][1] > 0) {
                            GameScreen.instance.worldScene.activeMenu.confirmState = 1;
                        }
                    } else if (action == KeyAction.softRightKey) {
                        // Cancel in stage 0 closes the whole shop through closeMenu and unlocks
                        // input, unlike cancel in stage 1, which only goes back one stage.
                        closeMenu();
                        GameScreen.instance.worldScene.inputLocked = false;
                    } else if (action == 1) {
                        if (GameScreen.instance.worldScene.activeMenu.shopEntries == null) {
                            return;
                        }
                        // Moving to another entry resets buyCount to 0, so a count chosen for one
                        // price is never carried over to an entry with a different price or stock.
                        if (GameScreen.instance.worldScene.activeMenu.shopCursor > 0) {
                            GameScreen.instance.worldScene.activeMenu.shopCursor--;
                            GameScreen.instance.worldScene.activeMenu.buyCount = 0;
                        }
                    } else if (action == 6) {
                        if (GameScreen.instance.worldScene.activeMenu.shopEntries == null) {
                            return;
                        }
                        if (GameScreen.instance.worldScene.activeMenu.shopCursor < GameScreen.instance.worldScene.activeMenu.shopEntries.length - 1) {
                            GameScreen.instance.worldScene.activeMenu.shopCursor++;
                            GameScreen.instance.worldScene.activeMenu.buyCount = 0;
                        }
                    } else if (action == 2) {
                        if (GameScreen.instance.worldScene.activeMenu.shopEntries == null) {
                            return;
                        }
                        // buyCount never drops below 0. It is a byte-sized count that goes up from
                        // 0 and, through the branches below, at most to 9.
                        if (GameScreen.instance.worldScene.activeMenu.buyCount > 0) {
                            GameScreen.instance.worldScene.activeMenu.buyCount--;
                        }
                    } else if (action == 5) {
                        if (GameScreen.instance.worldScene.activeMenu.shopEntries == null) {
                            return;
                        }
                        if (GameScreen.instance.worldScene.activeMenu.shopMode == 1) {
                            // Raising the count needs both conditions. First, the new total cost
                            // (buyCount + 1) × unit price must fit in GameData.gold. Second,
                            // buyCount must be at most 8 before the increment, which caps the
                            // count at 9. For example, with price 30 and gold 100, going from 2 to
                            // 3 costs 90 and is allowed, but going from 3 to 4 costs 120 and is
                            // refused.
                            if ((GameScreen.instance.worldScene.activeMenu.buyCount + 1) * GameScreen.instance.worldScene.activeMenu.shopEntries[GameScreen.instance.worldScene.activeMenu.shopCursor][1] <= GameData.gold && GameScreen.instance.worldScene.activeMenu.buyCount <= 8) {
                                GameScreen.instance.worldScene.activeMenu.buyCount++;
                            }
                        } else if (GameScreen.instance.worldScene.activeMenu.shopMode == 3) {
                            // shopMode 3 follows the same gold and count limits as shopMode 1.
                            if ((GameScreen.instance.worldScene.activeMenu.buyCount + 1) * GameScreen.instance.worldScene.activeMenu.shopEntries[GameScreen.instance.worldScene.activeMenu.shopCursor][1] <= GameData.gold && GameScreen.instance.worldScene.activeMenu.buyCount <= 8) {
                                GameScreen.instance.worldScene.activeMenu.buyCount++;
                            }
                        } else if ((GameScreen.instance.worldScene.activeMenu.shopMode == 2 || GameScreen.instance.worldScene.activeMenu.shopMode == 4) && GameScreen.instance.worldScene.activeMenu.buyCount < GameScreen.instance.worldScene.activeMenu.ownedCounts[GameScreen.instance.worldScene.activeMenu.shopCursor] && GameScreen.instance.worldScene.activeMenu.buyCount <= 8) {
                            GameScreen.instance.worldScene.activeMenu.buyCount++;
                        }
                    }
                } else if (GameScreen.instance.worldScene.activeMenu.confirmState == 1) {
                    // The confirmation stage also needs shopEntries. If it is null, every key
                    // returns and the page stays in confirmState 1.
                    if (GameScreen.instance.worldScene.activeMenu.shopEntries == null) {
                        return;
                    }
                    if (action == 8) {
                        // confirmCursor 1 means the "yes" choice, set by action 2 and cleared by
                        // action 5. Either way the flow returns to confirmState 0, and confirmCursor is
                        // reset only after the purchase is applied.
                        if (GameScreen.instance.worldScene.activeMenu.confirmCursor == 1) {
                            // shopModes 1 and 3 buy and shopModes 2 and 4 sell. For any other
                            // shopMode, confirm with "yes" still goes back to stage 0 and resets
                            // confirmCursor, but nothing is traded.
                            if (GameScreen.instance.worldScene.activeMenu.shopMode == 1 || GameScreen.instance.worldScene.activeMenu.shopMode == 3) {
                                GameScreen.instance.worldScene.activeMenu.buySelected();
                            } else if (GameScreen.instance.worldScene.activeMenu.shopMode == 2 || GameScreen.instance.worldScene.activeMenu.shopMode == 4) {
                                GameScreen.instance.worldScene.activeMenu.sellSelected();
                            }
                            GameScreen.instance.worldScene.activeMenu.confirmState = 0;
                            GameScreen.instance.worldScene.activeMenu.confirmCursor = 0;
                        } else {
                            GameScreen.instance.worldScene.activeMenu.confirmState = 0;
                        }
                    } else if (action == KeyAction.softRightKey) {
                        // Cancel in the yes/no stage only goes back to stage 0. buyCount and
                        // confirmCursor keep their values, so confirming again shows the last
                        // choice.
                        GameScreen.instance.worldScene.activeMenu.confirmState = 0;
                    } else if (action == 2) {
                        GameScreen.instance.worldScene.activeMenu.confirmCursor = 1;
                    } else if (action == 5) {
                        GameScreen.instance.worldScene.activeMenu.confirmCursor = 0;
                    }
                }
                break;

            case 11: // 招降/解散菜单
                if (action == 8) {
                    // With no member list loaded, confirm is ignored whatever memberListMode is.
                    if (GameScreen.instance.worldScene.activeMenu.memberTypeIds == null) {
                        return;
                    }
                    if (GameScreen.instance.worldScene.activeMenu.memberListMode == 1) {
                        // Recruiting costs 100 gold, and exactly 100 is enough, leaving 0. With
                        // less, only a message is shown, and activeMenu stays set while mode
                        // becomes 5.
                        if (GameData.gold >= 100) {
                            byte targetTypeId = GameScreen.instance.worldScene.activeMenu.memberTypeIds[GameScreen.instance.worldScene.activeMenu.memberCursor];
                            boolean found = false;
                            String unitName = null;
                            // A party member of the target type with dismissed == 1 is reused:
                            // recruited, registered and refreshed. Only the first match is used.
                            for (int m = 0; m < GameScreen.instance.worldScene.party.members.length; m++) {
                                if (GameScreen.instance.worldScene.party.members[m].typeId == targetTypeId && GameScreen.instance.worldScene.party.members[m].dismissed == 1) {
                                    GameData.recruit(GameScreen.instance.worldScene.party.members[m]);
                                    GameData.register(GameScreen.instance.worldScene.party.members[m]);
                                    GameScreen.instance.worldScene.party.members[m].refresh();
                                    unitName = GameScreen.instance.worldScene.party.members[m].name;
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                // When no dismissed member of this type is found, a fresh unit is
                                // created from the type id, registered and added to the party, so
                                // the party grows by one.
                                Unit newUnit = GameData.createUnit(targetTypeId);
                                GameData.register(newUnit);
                                GameScreen.instance.worldScene.party.add(newUnit);
                                unitName = newUnit.name;
                            }
                            // closeMenu runs before the gold deduction and the messages, so
                            // the messages are set on a scene whose menu is already closed. Mode 5
                            // then overrides the mode 1 that closeMenu set.
                            closeMenu();
                            GameData.gold -= 100;
                            // The two messages are shown from index 0 in mode 5. The second uses
                            // the name taken from the reused member or the new unit, whichever
                            // path ran.
                            GameScreen.instance.worldScene.messages = new String[]{
                                    "减少100元钱",
                                    unitName + "加入队伍"};
                            GameScreen.instance.worldScene.messageIndex = 0;
                            GameScreen.instance.worldScene.mode = 5;
                        } else {
                            GameScreen.instance.worldScene.messages = new String[]{"你的钱不够"};
                            GameScreen.instance.worldScene.messageIndex = 0;
                            GameScreen.instance.worldScene.mode = 5;
                        }
                    } else if (GameScreen.instance.worldScene.activeMenu.memberListMode == 2) {
                        // Dismissing marks every unit in GameData.units of this type as removed,
                        // not only the first one. Then removeUnitType and resetParty rebuild the
                        // party before the menu closes.
                        byte targetTypeId = GameScreen.instance.worldScene.activeMenu.memberTypeIds[GameScreen.instance.worldScene.activeMenu.memberCursor];
                        for (int m = 0; m < GameData.units.length; m++) {
                            if (GameData.units[m].typeId == targetTypeId) {
                                GameData.units[m].removed = true;
                            }
                        }
                        // roleNames is indexed by typeId minus 1. The name is read before
                        // removeUnitType runs and before the party is reset.
                        String unitName = GameData.roleNames[targetTypeId - 1];
                        GameData.removeUnitType(targetTypeId);
                        GameScreen.instance.worldScene.resetParty();
                        closeMenu();
                        GameScreen.instance.worldScene.messages = new String[]{
                                unitName + "离开队伍"};
                        GameScreen.instance.worldScene.messageIndex = 0;
                        GameScreen.instance.worldScene.mode = 5;
                    }
                } else if (action == KeyAction.softRightKey) {
                    closeMenu();
                    GameScreen.instance.worldScene.inputLocked = false;
                } else if (action == 1) {
                    // updateRoleScroll is called only after a successful move, so at the first or
                    // last row the key changes nothing, the scroll position included.
                    if (GameScreen.instance.worldScene.activeMenu.memberCursor > 0) {
                        GameScreen.instance.worldScene.activeMenu.memberCursor--;
                        GameScreen.instance.worldScene.activeMenu.updateRoleScroll();
                    }
                } else if (action == 6) {
                    // memberCursor stays below memberTypeIds.length, and this step is skipped
                    // while the list is null.
                    if (GameScreen.instance.worldScene.activeMenu.memberTypeIds != null && GameScreen.instance.worldScene.activeMenu.memberCursor < GameScreen.instance.worldScene.activeMenu.memberTypeIds.length - 1) {
                        GameScreen.instance.worldScene.activeMenu.memberCursor++;
                        GameScreen.instance.worldScene.activeMenu.updateRoleScroll();
                    }
                }
                break;

            case 12: // 合成/交换菜单
                if (action == 8) {
                    // Phase 1 records the first pick, and its item id is taken from column 0 of
                    // the row under the cursor. Phase 2 records the second pick.
                    if (GameScreen.instance.worldScene.activeMenu.compoundStage == 1) {
                        GameScreen.instance.worldScene.activeMenu.compoundSlotA = GameScreen.instance.worldScene.activeMenu.compoundCursor;
                        GameScreen.instance.worldScene.activeMenu.compoundItemA = (byte) GameScreen.instance.worldScene.activeMenu.compoundSlots[GameScreen.instance.worldScene.activeMenu.compoundCursor][0];
                        GameScreen.instance.worldScene.activeMenu.compoundStage = 2;
                    } else if (GameScreen.instance.worldScene.activeMenu.compoundStage == 2) {
                        GameScreen.instance.worldScene.activeMenu.compoundSlotB = GameScreen.instance.worldScene.activeMenu.compoundCursor;
                        GameScreen.instance.worldScene.activeMenu.compoundItemB = (byte) GameScreen.instance.worldScene.activeMenu.compoundSlots[GameScreen.instance.worldScene.activeMenu.compoundCursor][0];
                        boolean foundPair = false;
                        // The null test is part of the loop condition, so a missing table simply
                        // gives no match. A row [x, y, r] matches the two picks in either order:
                        // choosing 7 then 3 matches the row {3, 7, 12} and gives result 12. The
                        // loop does not stop at the first match, so every matching row is
                        // processed.
                        for (int m = 0; GameScreen.instance.worldScene.activeMenu.compoundItems != null && m < GameScreen.instance.worldScene.activeMenu.compoundItems.length; m++) {
                            if (GameScreen.instance.worldScene.activeMenu.compoundItemA == GameScreen.instance.worldScene.activeMenu.compoundItems[m][0] && GameScreen.instance.worldScene.activeMenu.compoundItemB == GameScreen.instance.worldScene.activeMenu.compoundItems[m][1] || GameScreen.instance.worldScene.activeMenu.compoundItemB == GameScreen.instance.worldScene.activeMenu.compoundItems[m][0] && GameScreen.instance.worldScene.activeMenu.compoundItemA == GameScreen.instance.worldScene.activeMenu.compoundItems[m][1]) {
                                GameScreen.instance.worldScene.activeMenu.compoundResultItem = GameScreen.instance.worldScene.activeMenu.compoundItems[m][2];
                                foundPair = true;
                                // A successful merge uses up one of each material and adds the
                                // resulting item, then rebuilds the material rows.
                                GameData.consumeMaterial(GameScreen.instance.worldScene.activeMenu.compoundItemA, 1);
                                GameData.consumeMaterial(GameScreen.instance.worldScene.activeMenu.compoundItemB, 1);
                                GameData.addCompoundItem(GameScreen.instance.worldScene.activeMenu.compoundResultItem, 1);
                                GameScreen.instance.worldScene.activeMenu.buildCompoundSlots();
                                // buildCompoundSlots can shorten compoundSlots, so the cursor is clamped
                                // to the new last row, or to 0 when compoundSlots is null.
                                if (GameScreen.instance.worldScene.activeMenu.compoundCursor > (GameScreen.instance.worldScene.activeMenu.compoundSlots != null ? GameScreen.instance.worldScene.activeMenu.compoundSlots.length - 1 : 0)) {
                                    // For example, with the cursor on row 4 and only 3 rows left
                                    // after the rebuild, the cursor moves to row 2.
                                    GameScreen.instance.worldScene.activeMenu.compoundCursor = (byte) (GameScreen.instance.worldScene.activeMenu.compoundSlots != null ? GameScreen.instance.worldScene.activeMenu.compoundSlots.length - 1 : 0);
                                }
                            }
                        }
                        // The second table is checked only when the first one gave no match. Its
                        // result is a piece of equipment, added through addCompoundEquip.
                        if (!foundPair) {
                            // Pairs are matched here in the same order-free way as in the first
                            // table, and each match consumes one of each material before
                            // buildCompoundSlots and the cursor clamp run again.
                            for (int m = 0; GameScreen.instance.worldScene.activeMenu.compoundEquips != null && m < GameScreen.instance.worldScene.activeMenu.compoundEquips.length; m++) {
                                if (GameScreen.instance.worldScene.activeMenu.compoundItemA == GameScreen.instance.worldScene.activeMenu.compoundEquips[m][0] && GameScreen.instance.worldScene.activeMenu.compoundItemB == GameScreen.instance.worldScene.activeMenu.compoundEquips[m][1] || GameScreen.instance.worldScene.activeMenu.compoundItemB == GameScreen.instance.worldScene.activeMenu.compoundEquips[m][0] && GameScreen.instance.worldScene.activeMenu.compoundItemA == GameScreen.instance.worldScene.activeMenu.compoundEquips[m][1]) {
                                    GameScreen.instance.worldScene.activeMenu.compoundResultEquip = GameScreen.instance.worldScene.activeMenu.compoundEquips[m][2];
                                    GameData.consumeMaterial(GameScreen.instance.worldScene.activeMenu.compoundItemA, 1);
                                    GameData.consumeMaterial(GameScreen.instance.worldScene.activeMenu.compoundItemB, 1);
                                    GameData.addCompoundEquip(GameScreen.instance.worldScene.activeMenu.compoundResultEquip);
                                    GameScreen.instance.worldScene.activeMenu.buildCompoundSlots();
                                    if (GameScreen.instance.worldScene.activeMenu.compoundCursor > (GameScreen.instance.worldScene.activeMenu.compoundSlots != null ? GameScreen.instance.worldScene.activeMenu.compoundSlots.length - 1 : 0)) {
                                        GameScreen.instance.worldScene.activeMenu.compoundCursor = (byte) (GameScreen.instance.worldScene.activeMenu.compoundSlots != null ? GameScreen.instance.worldScene.activeMenu.compoundSlots.length - 1 : 0);
                                    }
                                }
                            }
                        }
                        // Stage 3 is reached whether or not a pair matched. A failed pair leaves
                        // both result fields at 0 and consumes nothing.
                        GameScreen.instance.worldScene.activeMenu.compoundStage = 3;
                    } else if (GameScreen.instance.worldScene.activeMenu.compoundStage == 3) {
                        // Confirm in stage 3 clears both results and both chosen slots, so the
                        // next confirm starts a new pick from stage 1. The slot fields use −1 to
                        // mean no row chosen.
                        GameScreen.instance.worldScene.activeMenu.compoundResultItem = 0;
                        GameScreen.instance.worldScene.activeMenu.compoundResultEquip = 0;
                        GameScreen.instance.worldScene.activeMenu.compoundStage = 1;
                        GameScreen.instance.worldScene.activeMenu.compoundSlotA = -1;
                        GameScreen.instance.worldScene.activeMenu.compoundSlotB = -1;
                    }
                } else if (action == KeyAction.softRightKey) {
                    // Cancel closes the merge menu at any stage, including after the first pick,
                    // and that pick is not kept.
                    closeMenu();
                    GameScreen.instance.worldScene.inputLocked = false;
                } else if (action == 1) {
                    // In stages 1 and 2, moving only changes the cursor. In stage 3 it also starts
                    // a new round with the same reset as a confirm in stage 3.
                    if (GameScreen.instance.worldScene.activeMenu.compoundCursor > 0) {
                        GameScreen.instance.worldScene.activeMenu.compoundCursor--;
                    }
                    if (GameScreen.instance.worldScene.activeMenu.compoundStage == 3) {
                        GameScreen.instance.worldScene.activeMenu.compoundStage = 1;
                        GameScreen.instance.worldScene.activeMenu.compoundResultItem = 0;
                        GameScreen.instance.worldScene.activeMenu.compoundResultEquip = 0;
                        GameScreen.instance.worldScene.activeMenu.compoundSlotA = -1;
                        GameScreen.instance.worldScene.activeMenu.compoundSlotB = -1;
                    }
                } else if (action == 6) {
                    // The cursor moves forward only while compoundSlots exists and the cursor is
                    // before its last row. The stage 3 reset below runs even when the cursor could
                    // not move.
                    if (GameScreen.instance.worldScene.activeMenu.compoundSlots != null && GameScreen.instance.worldScene.activeMenu.compoundCursor < GameScreen.instance.worldScene.activeMenu.compoundSlots.length - 1) {
                        GameScreen.instance.worldScene.activeMenu.compoundCursor++;
                    }
                    if (GameScreen.instance.worldScene.activeMenu.compoundStage == 3) {
                        GameScreen.instance.worldScene.activeMenu.compoundStage = 1;
                        GameScreen.instance.worldScene.activeMenu.compoundResultItem = 0;
                        GameScreen.instance.worldScene.activeMenu.compoundResultEquip = 0;
                        GameScreen.instance.worldScene.activeMenu.compoundSlotA = -1;
                        GameScreen.instance.worldScene.activeMenu.compoundSlotB = -1;
                    }
                }
                break;

            case 13:
                // subState −1 is the top list, 0 to 3 are the paged item lists, 10 is the send
                // screen and 12 or 13 return to the top. No case here handles 11, the value set
                // after sending, so keys are ignored until something else changes subState.
                switch (GameScreen.instance.worldScene.activeMenu.subState) {
                    case -1:
                        if (action == 1) {
                            // menuIndex is clamped at 0 with no wrap.
                            if (GameScreen.instance.worldScene.activeMenu.menuIndex > 0) {
                                GameScreen.instance.worldScene.activeMenu.menuIndex--;
                            }
                        } else if (action == 6) {
                            // The top-menu cursor is bounded by GameData.menuTexts, not by any array
                            // in the menu.
                            if (GameScreen.instance.worldScene.activeMenu.menuIndex < GameData.menuTexts.length - 1) {
                                GameScreen.instance.worldScene.activeMenu.menuIndex++;
                            }
                        } else if (action == 8) {
                            // All four arrays are cleared before the branch builds new ones, so an
                            // array that a branch does not set stays null. Menu 0 never sets
                            // actionIds.
                            GameScreen.instance.worldScene.activeMenu.actionIds = null;
                            GameScreen.instance.worldScene.activeMenu.storyLines = null;
                            GameScreen.instance.worldScene.activeMenu.itemCounts = null;
                            GameScreen.instance.worldScene.activeMenu.headerTexts = null;
                            // Every list opens on page 1 with the cursor on row 0, whatever was
                            // shown before.
                            GameScreen.instance.worldScene.activeMenu.pageIndex = 1;
                            GameScreen.instance.worldScene.activeMenu.cursorIndex = 0;
                            switch (GameScreen.instance.worldScene.activeMenu.menuIndex) {
                                case 0:
                                    GameScreen.instance.worldScene.activeMenu.storyLines = new String[2];
                                    GameScreen.instance.worldScene.activeMenu.storyLines[0] = "等级上限+5";
                                    GameScreen.instance.worldScene.activeMenu.storyLines[1] = "金条";
                                    GameScreen.instance.worldScene.activeMenu.headerTexts = new String[GameScreen.instance.worldScene.activeMenu.storyLines.length];
                                    // The two rows are built from GameData.level. With level 20,
                                    // the first header shows the range 25 to 30.
                                    GameScreen.instance.worldScene.activeMenu.headerTexts[0] = "等级上限由" + (GameData.level + 5) + "到" + (GameData.level + 10);
                                    GameScreen.instance.worldScene.activeMenu.headerTexts[1] = "换取金钱10000";
                                    // Each row of this list gets a count of 1.
                                    GameScreen.instance.worldScene.activeMenu.itemCounts = new byte[GameScreen.instance.worldScene.activeMenu.storyLines.length];
                                    for (byte n = 0; n < GameScreen.instance.worldScene.activeMenu.itemCounts.length; n++) {
                                        GameScreen.instance.worldScene.activeMenu.itemCounts[n] = 1;
                                    }
                                    break;
                                case 1:
                                    // Names and effect notes are read from /txt/equip.txt under
                                    // the equipName: and equipEffectNote: keys, and a slice of 9
                                    // entries starting at index 28 is shown.
                                    String equipText = RectUtil.readText("/txt/equip.txt");
                                    String[] equipNotes = RectUtil.parseStrings(equipText, "equipEffectNote:", "end", "=");
                                    String[] equipNames = RectUtil.parseStrings(equipText, "equipName:", "end", "=", ",");
                                    GameScreen.instance.worldScene.activeMenu.storyLines = new String[9];
                                    GameScreen.instance.worldScene.activeMenu.actionIds = new byte[GameScreen.instance.worldScene.activeMenu.storyLines.length];
                                    GameScreen.instance.worldScene.activeMenu.headerTexts = new String[GameScreen.instance.worldScene.activeMenu.storyLines.length];
                                    GameScreen.instance.worldScene.activeMenu.itemCounts = new byte[GameScreen.instance.worldScene.activeMenu.storyLines.length];
                                    for (byte n = 0; n < GameScreen.instance.worldScene.activeMenu.itemCounts.length; n++) {
                                        GameScreen.instance.worldScene.activeMenu.itemCounts[n] = 1;
                                    }
                                    // 跳过数据中的第 3 项
                                    int dataIndex = 0;
                                    // dataIndex runs from 0 to 9 and skips 2, so the rows take
                                    // equipNames[28], [29] and then [31] through [37]. Each action
                                    // id is dataIndex + 29, one more than the name index: 29, 30,
                                    // then 32 through 38.
                                    int labelIndex = 0;
                                    while (labelIndex < GameScreen.instance.worldScene.activeMenu.storyLines.length) {
                                        if (dataIndex != 2) {
                                            GameScreen.instance.worldScene.activeMenu.storyLines[labelIndex] = equipNames[dataIndex + 28];
                                            GameScreen.instance.worldScene.activeMenu.actionIds[labelIndex] = (byte) (dataIndex + 29);
                                            GameScreen.instance.worldScene.activeMenu.headerTexts[labelIndex] = equipNotes[dataIndex + 28];
                                            labelIndex++;
                                        }
                                        dataIndex++;
                                    }
                                    break;
                                case 2:
                                    String itemText = RectUtil.readText("/txt/item.txt");
                                    // Menu 2 takes 7 names and notes from index 8 of
                                    // /txt/item.txt. Their action ids are n + 9, that is 9 through
                                    // 15, one more than the source index.
                                    GameScreen.instance.worldScene.activeMenu.itemCounts = RectUtil.parseBytes(itemText, "itemCure:", "end", "=");
                                    String[] itemNotes = RectUtil.parseStrings(itemText, "itemNote:", "end", "=");
                                    String[] itemNames = RectUtil.parseStrings(itemText, "itemName:", "end", "=");
                                    GameScreen.instance.worldScene.activeMenu.storyLines = new String[7];
                                    GameScreen.instance.worldScene.activeMenu.actionIds = new byte[GameScreen.instance.worldScene.activeMenu.storyLines.length];
                                    GameScreen.instance.worldScene.activeMenu.headerTexts = new String[GameScreen.instance.worldScene.activeMenu.storyLines.length];
                                    for (byte n = 0; n < GameScreen.instance.worldScene.activeMenu.storyLines.length; n++) {
                                        GameScreen.instance.worldScene.activeMenu.storyLines[n] = itemNames[n + 8];
                                        GameScreen.instance.worldScene.activeMenu.actionIds[n] = (byte) (n + 9);
                                        GameScreen.instance.worldScene.activeMenu.headerTexts[n] = itemNotes[n + 8];
                                    }
                                    break;
                                case 3:
                                    String itemText2 = RectUtil.readText("/txt/item2.txt");
                                    // Menu 3 uses every entry of /txt/item2.txt as parsed, with no
                                    // offset or fixed length, so the list size follows that file.
                                    GameScreen.instance.worldScene.activeMenu.itemCounts = RectUtil.parseBytes(itemText2, "itemSummon:", "end", "=");
                                    GameScreen.instance.worldScene.activeMenu.headerTexts = RectUtil.parseStrings(itemText2, "itemNote:", "end", "=");
                                    GameScreen.instance.worldScene.activeMenu.storyLines = RectUtil.parseStrings(itemText2, "itemName:", "end", "=");
                                    GameScreen.instance.worldScene.activeMenu.actionIds = RectUtil.parseBytes(itemText2, "itemNum:", "end", "=");
                                    String[] temp = null;
                                    temp = null;
                                    break;
                            }
                            // menuIndex 0 to 3 becomes the sub-screen number that the paged list
                            // below handles.
                            GameScreen.instance.worldScene.activeMenu.subState = GameScreen.instance.worldScene.activeMenu.menuIndex;
                        } else if (action == KeyAction.softRightKey) {
                            GameScreen.instance.worldScene.activeMenu.cancelItem();
                        }
                        break;

                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // All four list screens need storyLines. Without it every key is ignored
                        // and the screen stays as it is.
                        if (GameScreen.instance.worldScene.activeMenu.storyLines != null) {
                            if (action == 1) {
                                // pageIndex acts as the 1-based current page, and cursorIndex is an
                                // absolute row index. Page p spans rows (p−1)×5 to p×5−1, so on
                                // page 2 the cursor stays between 5 and 9.
                                if (GameScreen.instance.worldScene.activeMenu.pageIndex == 1) {
                                    // On page 1 the cursor stops at row 0, and on a later page it
                                    // stops at the page's first row. On page 2 the cursor stays at
                                    // 5 when action 1 is pressed there.
                                    if (GameScreen.instance.worldScene.activeMenu.cursorIndex > 0) {
                                        GameScreen.instance.worldScene.activeMenu.cursorIndex--;
                                        break;
                                    }
                                } else if (GameScreen.instance.worldScene.activeMenu.cursorIndex > (GameScreen.instance.worldScene.activeMenu.pageIndex - 1) * 5) {
                                    GameScreen.instance.worldScene.activeMenu.cursorIndex--;
                                    break;
                                }
                                // return and break end the call the same way here, since no code
                                // follows the outer switch.
                                return;
                            } else if (action == 6) {
                                // The cursor cannot pass the last row of the page or the last
                                // label. With 7 labels it stops at 4 on page 1 and at 6 on page 2.
                                if (GameScreen.instance.worldScene.activeMenu.cursorIndex < GameScreen.instance.worldScene.activeMenu.pageIndex * 5 - 1 && GameScreen.instance.worldScene.activeMenu.cursorIndex < GameScreen.instance.worldScene.activeMenu.storyLines.length - 1) {
                                    GameScreen.instance.worldScene.activeMenu.cursorIndex++;
                                    break;
                                }
                                return;
                            } else if (action == 2) {
                                // Going back a page subtracts 5, so the cursor keeps its row
                                // within the page. Row 7 on page 2 becomes row 2 on page 1.
                                if (GameScreen.instance.worldScene.activeMenu.pageIndex > 1) {
                                    GameScreen.instance.worldScene.activeMenu.pageIndex--;
                                    GameScreen.instance.worldScene.activeMenu.cursorIndex -= 5;
                                    break;
                                }
                                return;
                            } else if (action == 5) {
                                // A next page exists only while the rows before it, pageIndex × 5,
                                // are fewer than the total number of labels.
                                if (GameScreen.instance.worldScene.activeMenu.pageIndex * 5 < GameScreen.instance.worldScene.activeMenu.storyLines.length) {
                                    GameScreen.instance.worldScene.activeMenu.pageIndex++;
                                    // With 7 labels, cursor 3 on page 1 would become 8 on page 2,
                                    // which is past the last index 6, so it is clamped to 6.
                                    GameScreen.instance.worldScene.activeMenu.cursorIndex += 5;
                                    if (GameScreen.instance.worldScene.activeMenu.cursorIndex >= GameScreen.instance.worldScene.activeMenu.storyLines.length) {
                                        GameScreen.instance.worldScene.activeMenu.cursorIndex = (byte) (GameScreen.instance.worldScene.activeMenu.storyLines.length - 1);
                                        break;
                                    }
                                }
                                return;
                            } else if (action == 8) {
                                // Only sortMode 1 sets sortIndex from the list that is open,
                                // mapping subState 0 to 3 onto sortIndex 1 to 4. In other modes
                                // sortIndex keeps its value.
                                if (GameData.sortMode == 1) {
                                    switch (GameScreen.instance.worldScene.activeMenu.subState) {
                                        case 0:
                                            GameData.sortIndex = 1;
                                            break;
                                        case 1:
                                            GameData.sortIndex = 2;
                                            break;
                                        case 2:
                                            GameData.sortIndex = 3;
                                            break;
                                        case 3:
                                            GameData.sortIndex = 4;
                                            break;
                                    }
                                }
                                // creditLines is wrapped once from GameData.texts[1] at a width of
                                // textOffset − 10, and the result is reused each time this screen
                                // opens while the menu lives.
                                if (GameScreen.instance.worldScene.activeMenu.creditLines == null) {
                                    GameScreen.instance.worldScene.activeMenu.creditLines = RectUtil.wrapText(GameData.texts[1], GameData.textOffset - 10);
                                }
                                // resultType remembers which list led here, so softRightKey on
                                // screen 10 returns to that same list and not to the top menu.
                                GameScreen.instance.worldScene.activeMenu.resultType = GameScreen.instance.worldScene.activeMenu.subState;
                                GameScreen.instance.worldScene.activeMenu.subState = 10;
                                break;
                            } else if (action != KeyAction.softRightKey) {
                                return;
                            }
                            GameScreen.instance.worldScene.activeMenu.subState = -1;
                            break;
                        } else {
                            return;
                        }

                    case 10:
                        // This screen listens for KeyAction.softLeftKey rather than action 8.
                        if (action == KeyAction.softLeftKey) {
                            if (GameData.smsSender != null) {
                                GameData.smsSender = null;
                            }
                            // A new SmsSender is created for every send, so whatever the check
                            // above found, the field always ends up holding a fresh sender.
                            GameData.smsSender = new SmsSender();
                            GameData.smsSender.send(GameData.sendTargets[GameData.sortIndex], GameData.saveSlot);
                            // Because of the && short-circuit, sortIndex is incremented only in
                            // sortMode 2, where it cycles through sendTargets. With 5 targets,
                            // index 4 becomes 5, which is at least the length, so it wraps to 0.
                            if (GameData.sortMode == 2 && ++GameData.sortIndex >= GameData.sendTargets.length) {
                                GameData.sortIndex = 0;
                            }
                            // countdown is set to 16 together with subState 11.
                            GameScreen.instance.worldScene.activeMenu.countdown = 16;
                            GameScreen.instance.worldScene.activeMenu.subState = 11;
                        } else if (action == KeyAction.softRightKey) {
                            GameScreen.instance.worldScene.activeMenu.subState = GameScreen.instance.worldScene.activeMenu.resultType;
                        }
                        break;

                    case 12:
                    case 13:
                        // On screens 12 and 13 any key returns to the top list.
                        GameScreen.instance.worldScene.activeMenu.subState = -1;
                        break;
                }
                break;

            default:
                break;
        }

    }

    /**
     * 关闭当前菜单，释放资源并回到模式 1。
     */
    private static void closeMenu() {
        // activeMenu is cleared before anything else. The party is then reset and preloaded
        // resources are released, pending and refresh flags go to 0, and touch controls go to mode
        // 1. Setting mode 1 comes last, so the scene leaves menu mode only after this cleanup.
        // inputLocked is not touched here, so callers that need input unlocked clear it
        // themselves.
        GameScreen.instance.worldScene.activeMenu = null;
        System.gc();
        GameScreen.instance.worldScene.resetParty();
        Preloader.releaseAll();
        GameScreen.instance.worldScene.pendingAction = 0;
        GameScreen.instance.worldScene.refreshNeeded = 0;
        TouchControls.setMode(1);
        System.gc();
        try {
            // The short pause comes after the second collection, and an interrupted sleep is only
            // printed; mode is still set to 1 afterwards.
            Thread.sleep(30L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        GameScreen.instance.worldScene.mode = 1;
    }

    /**
     * 处理触屏点击：关闭按钮直接关闭菜单，
     * 返回按钮按当前菜单类型执行返回。
     *
     * @param x 点击 X 坐标
     * @param y 点击 Y 坐标
     */
    public static void handlePointerClick(int x, int y) {
        // Taps follow the same rule as keys: only phase 2 with mode 3 is handled.
        if (GameScreen.instance.worldScene.phase != 2 || GameScreen.instance.worldScene.mode != 3) {
            return;
        }
        // A tap that hits no button gives null and is ignored.
        TouchButton btn = TouchControls.findButtonAt(x, y);
        if (btn == null) {
            return;
        }
        // Kind 3 closes the menu at once. It repeats the cleanup in closeMenu without the
        // pause, and also unlocks input.
        if (btn.kind == 3) {
            GameScreen.instance.worldScene.activeMenu = null;
            Preloader.releaseAll();
            System.gc();
            GameScreen.instance.worldScene.resetParty();
            GameScreen.instance.worldScene.pendingAction = 0;
            GameScreen.instance.worldScene.refreshNeeded = 0;
            GameScreen.instance.worldScene.inputLocked = false;
            // Unlike closeMenu, this path sets mode 1 before switching touch controls to mode 1,
            // and it releases preloaded resources before resetting the party.
            GameScreen.instance.worldScene.mode = 1;
            TouchControls.setMode(1);
            return;
        }
        // Only kind 2 with a menu open is handled past this point; any other button is ignored.
        if (btn.kind != 2 || GameScreen.instance.worldScene.activeMenu == null) {
            return;
        }
        // Button kind 2 acts as a one-level back. Pages with an inner level step back inside that
        // level, and every other pageType calls cancelItem, including pages whose key cancel
        // closes the menu through closeMenu.
        switch (GameScreen.instance.worldScene.activeMenu.pageType) {
            case 8:
                if (GameScreen.instance.worldScene.activeMenu.viewMode == 7) {
                    // Back from option picking returns to slot browsing without applying a change.
                    // Unlike the key cancel, optionCursor keeps its value.
                    GameScreen.instance.worldScene.activeMenu.viewMode = 6;
                } else {
                    GameScreen.instance.worldScene.activeMenu.cancelItem();
                }
                break;
            case 9:
                if (GameScreen.instance.worldScene.activeMenu.pageMode == 1 || GameScreen.instance.worldScene.activeMenu.pageMode == 2) {
                    // As with the key cancel on this page, an open text page is closed first, and
                    // cancelItem runs only from the option list.
                    GameScreen.instance.worldScene.activeMenu.pageMode = 0;
                } else {
                    GameScreen.instance.worldScene.activeMenu.cancelItem();
                }
                break;
            default:
                GameScreen.instance.worldScene.activeMenu.cancelItem();
                break;
        }
    }

}
