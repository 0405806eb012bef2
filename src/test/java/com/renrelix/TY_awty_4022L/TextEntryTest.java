/*
 * These tests drive TextEntryMenu and MultiTapInput with one key at a time, through press or
 * pressKey, and check the resulting text and the confirmed and cancelled flags. TextEntryMenu
 * reads its key from the static GameLoop.pendingAction inside handleInput, so the key has to be
 * set before that call and cleared after it.
 */
package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J38, the rules of the numeric entry prompts (TextEntryMenu modes 2-5 and 3) and of the
 * multi-tap field (MultiTapInput), without the game started: a key is what GameLoop.handleKey
 * or a HUD button leaves in pendingAction (ASCII '0'-'9', -6/-7 soft keys, -8 centre, 1/3 up/down,
 * 4 left), then handleInput reads it as the game loop does once per frame.
 */
@RunWith(RobolectricTestRunner.class)
public class TextEntryTest {

    private static void press(TextEntryMenu menu, int action) {
        GameLoop.pendingAction = action;
        menu.handleInput();
        // Resetting to -1 keeps a later handleInput from reading the same key a second time.
        GameLoop.pendingAction = -1;
    }

    @Test
    public void amountPromptTakesDigitsConfirmsOnlyWhenFilledAndCancels() {
        TextEntryMenu menu = new TextEntryMenu("数量", 2);
        // Mode 2 starts with "1" in its field, so typing 2 and 0 gives "120".
        assertEquals("1", menu.firstInput.buffer.toString());
        press(menu, '2');
        press(menu, '0');
        assertEquals("120", menu.firstInput.text);
        // With three digits already in place, only six of the nine presses fit: 3 + 6 = 9 digits.
        for (int i = 0; i < 9; i++) {
            press(menu, '9');
        }
        assertEquals("at most 9 digits", "120999999", menu.firstInput.text);
        for (int i = 0; i < 10; i++) {
            // Ten presses on nine digits: the tenth finds the field empty and leaves it unchanged.
            press(menu, 4);                           // left deletes
        }
        assertEquals("", menu.firstInput.text);
        press(menu, -6);
        assertFalse("an empty field does not confirm", menu.confirmed);
        press(menu, '7');
        press(menu, -8);
        assertTrue(menu.confirmed);
        assertEquals("7", menu.firstInput.text);
        press(menu, -7);
        assertTrue(menu.cancelled);
    }

    @Test
    public void twoFieldPromptSwitchesWithUpDownAndNeedsBoth() {
        // Unlike mode 2, mode 3's first field starts empty: '3', and later '6' typed after
        // returning to it, give "36".
        TextEntryMenu menu = new TextEntryMenu("价格", 3);
        press(menu, '3');
        press(menu, 3);                               // down: second field
        press(menu, -6);
        assertFalse("second field empty", menu.confirmed);
        press(menu, '4');
        press(menu, '5');
        press(menu, 1);                               // up: first field again
        press(menu, '6');
        assertEquals("36", menu.firstInput.text);
        assertEquals("45", menu.secondInput.text);
        press(menu, -6);
        assertTrue(menu.confirmed);
    }

    @Test
    public void multiTapCyclesLettersSwitchesCaseAndKeepsItsLength() {
        MultiTapInput input = new MultiTapInput(1, 4);
        // The first tap enters the digit itself; each repeat steps on through the key's letters:
        // 2, a, b.
        input.pressKey(2);
        input.pressKey(2);
        input.pressKey(2);
        assertEquals("repeated key 2: 2, a, b", "b", input.text);
        input.pressKey(7);
        for (int i = 0; i < 4; i++) {
            input.pressKey(7);
        }
        assertEquals("key 7 has four letters", "bs", input.text);
        input.pressKey(7);
        assertEquals("then wraps to its digit", "b7", input.text);
        input.pressKey(11);                           // case switch
        // After the case switch (11), key 9 tapped twice steps from 9 to w, entered as W.
        input.pressKey(9);
        input.pressKey(9);
        assertEquals("b7W", input.text);
        input.pressKey(0);
        input.pressKey(1);
        assertEquals("full at 4: a first tap adds nothing", "b7W0", input.text);
        // The centre key (-8) removes the last character.
        input.pressKey(-8);
        assertEquals("b7W", input.text);

        MultiTapInput digits = new MultiTapInput(0, 9);
        digits.pressKey(2);
        digits.pressKey(2);
        assertEquals("numeric mode never cycles", "22", digits.text);
    }
}
