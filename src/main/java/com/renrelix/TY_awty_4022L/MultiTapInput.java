/*
 * Builds a text buffer from phone-keypad key codes in one of three modes fixed at construction.
 * Modes 0 and 2 append the pressed digit while the buffer is shorter than maxLength. Mode 1
 * replaces the last character on each quick repeat of the same key, stepping from the digit
 * through its letters. pressKey is the only entry point: it resets the cycle, handles the case
 * toggle, appends, trims an over-long buffer and then applies backspace, refreshing text after
 * each buffer change.
 */
package com.renrelix.TY_awty_4022L;

/**
 * Mobile-style multi-tap text input mode.
 * Simulates the classic phone keyboard where pressing a key multiple times
 * cycles through characters on that key.
 *
 * <p>For example, pressing "2" once gives '2', twice gives 'a',
 * three times gives 'b', four times gives 'c'.
 * The tap count resets after 100 ms or when a different key is pressed.</p>
 */
public final class MultiTapInput {

    /** Current text in the buffer */
    public String text = "";

    /** Text buffer for accumulating input */
    StringBuffer buffer = new StringBuffer();

    /** Input mode: 0 and 2 append digits, 1 = multi-tap */
    private int mode;

    /** Maximum allowed text length */
    private int maxLength;

    /** Last key pressed for detecting key changes */
    private int lastKey;

    /** Timestamp of last key press */
    private long lastPressTime;

    /** Number of times current key has been pressed */
    private int tapCount;

    /** Current length of text buffer */
    private int lastLength;

    /** Letters are lowercase while true; toggled by key 11 */
    private boolean lowerCase = true;

    /** Whether we're currently cycling through characters for a key */
    private boolean cycling;

    /**
     * Creates a new MultiTapInput with the specified mode and max length.
     *
     * @param mode   input mode: 0 and 2 append digits, 1 = multi-tap
     * @param maxLen maximum text length
     */
    public MultiTapInput(int mode, int maxLen) {
        // Only mode and maxLength are set here; the buffer starts empty, text is "" and letters
        // start lowercase.
        this.mode = mode;
        this.maxLength = maxLen;
    }

    /**
     * Handles a key press.
     * In multi-tap mode, repeated taps on a key cycle from its digit
     * through its letters.
     *
     * @param key the key index to process (0-9 for digits, 11 toggles case, -8 or 14 deletes)
     */
    public final void pressKey(int key) {
        // Reset cycling if too much time passed or different key
        if (System.currentTimeMillis() - this.lastPressTime > 100L
                || (key != this.lastKey && key != -1)) {
            // A fresh cycle starts when more than 100 ms have passed since the last mode-1 digit
            // press, or when the key differs from lastKey; key -1 resets only on the timeout.
            // lastPressTime is written only in mode 1 and mode never changes, so in modes 0 and 2
            // the reset fires on every press.
            this.cycling = false;
            this.tapCount = 0;
        }

        // Toggle case
        if (key == 11) {
            // The toggle affects only letters chosen after it; characters already in the buffer
            // keep their case. Key 11 is outside 0 to 9, so nothing is appended for it.
            this.lowerCase = !this.lowerCase;
        }

        // lastLength holds the length before this key's change. The deletes below index from it
        // and the truncation step compares it.
        this.lastLength = this.buffer.length();

        if (key >= 0 && key < 10) {
            if (this.mode == 0) {
                // Simple numeric mode
                if (this.lastLength < this.maxLength) {
                    // StringBuffer.append(int) writes the decimal digit, so key 7 appends "7".
                    this.buffer.append(key);
                    this.text = this.buffer.toString();
                }
            } else if (this.mode == 1) {
                // Multi-tap alphabetic mode
                if (this.lastLength <= this.maxLength) {
                    // The timestamp is refreshed on every digit key, so each press within 100 ms
                    // of the previous one continues the cycle.
                    this.lastPressTime = System.currentTimeMillis();

                    int c = 0;
                    // Keys 0 and 1 give their digit on every press and leave lastKey and tapCount
                    // untouched, so they never cycle.
                    if (key == 0) {
                        c = '0';
                    } else if (key == 1) {
                        c = '1';
                    } else if (key == 2) {
                        // Handle letter keys
                        this.lastKey = key;
                        // Trace for key 2 in lowercase with quick presses: tap 1 appends '2', tap
                        // 2 replaces it with 'a', tap 3 with 'b', tap 4 with 'c'. Tap 4 also
                        // resets tapCount to 0 with cycling set, so tap 5 replaces 'c' with '2'
                        // again.
                        this.tapCount++;
                        if (this.tapCount == 1) {
                            if (this.cycling) {
                                // cycling is set only after a full round on the same key. The
                                // first tap of the next round therefore overwrites the round's
                                // last letter instead of adding a character.
                                this.buffer.deleteCharAt(this.lastLength - 1);
                            }
                            c = '2';
                        } else if (this.tapCount == 2) {
                            // Taps 2 onward delete the character at lastLength - 1 and write the
                            // next letter in its place.
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 'a' : 'A';
                        } else if (this.tapCount == 3) {
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 'b' : 'B';
                        } else if (this.tapCount == 4) {
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 'c' : 'C';
                            // After the last letter, the count restarts at 0 and cycling marks
                            // that the next tap overwrites rather than appends.
                            this.cycling = true;
                            this.tapCount = 0;
                        }
                    } else if (key == 3) {
                        this.lastKey = key;
                        this.tapCount++;
                        if (this.tapCount == 1) {
                            if (this.cycling) {
                                this.buffer.deleteCharAt(this.lastLength - 1);
                            }
                            c = '3';
                        } else if (this.tapCount == 2) {
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 'd' : 'D';
                        } else if (this.tapCount == 3) {
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 'e' : 'E';
                        } else if (this.tapCount == 4) {
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 'f' : 'F';
                            this.cycling = true;
                            this.tapCount = 0;
                        }
                    } else if (key == 4) {
                        this.lastKey = key;
                        this.tapCount++;
                        if (this.tapCount == 1) {
                            if (this.cycling) {
                                this.buffer.deleteCharAt(this.lastLength - 1);
                            }
                            c = '4';
                        } else if (this.tapCount == 2) {
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 'g' : 'G';
                        } else if (this.tapCount == 3) {
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 'h' : 'H';
                        } else if (this.tapCount == 4) {
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 'i' : 'I';
                            this.cycling = true;
                            this.tapCount = 0;
                        }
                    } else if (key == 5) {
                        this.lastKey = key;
                        this.tapCount++;
                        if (this.tapCount == 1) {
                            if (this.cycling) {
                                this.buffer.deleteCharAt(this.lastLength - 1);
                            }
                            c = '5';
                        } else if (this.tapCount == 2) {
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 'j' : 'J';
                        } else if (this.tapCount == 3) {
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 'k' : 'K';
                        } else if (this.tapCount == 4) {
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 'l' : 'L';
                            this.cycling = true;
                            this.tapCount = 0;
                        }
                    } else if (key == 6) {
                        this.lastKey = key;
                        this.tapCount++;
                        if (this.tapCount == 1) {
                            if (this.cycling) {
                                this.buffer.deleteCharAt(this.lastLength - 1);
                            }
                            c = '6';
                        } else if (this.tapCount == 2) {
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 'm' : 'M';
                        } else if (this.tapCount == 3) {
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 'n' : 'N';
                        } else if (this.tapCount == 4) {
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 'o' : 'O';
                            this.cycling = true;
                            this.tapCount = 0;
                        }
                    } else if (key == 7) {
                        this.lastKey = key;
                        this.tapCount++;
                        if (this.tapCount == 1) {
                            if (this.cycling) {
                                this.buffer.deleteCharAt(this.lastLength - 1);
                            }
                            c = '7';
                        } else if (this.tapCount == 2) {
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 'p' : 'P';
                        } else if (this.tapCount == 3) {
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 'q' : 'Q';
                        } else if (this.tapCount == 4) {
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 'r' : 'R';
                        } else if (this.tapCount == 5) {
                            // Key 7 has four letters, so its round is five taps long.
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 's' : 'S';
                            this.cycling = true;
                            this.tapCount = 0;
                        }
                    } else if (key == 8) {
                        this.lastKey = key;
                        this.tapCount++;
                        if (this.tapCount == 1) {
                            if (this.cycling) {
                                this.buffer.deleteCharAt(this.lastLength - 1);
                            }
                            c = '8';
                        } else if (this.tapCount == 2) {
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 't' : 'T';
                        } else if (this.tapCount == 3) {
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 'u' : 'U';
                        } else if (this.tapCount == 4) {
                            // Key 8 has three letters, so its round wraps on the fourth tap, like
                            // keys 2 to 6.
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 'v' : 'V';
                            this.cycling = true;
                            this.tapCount = 0;
                        }
                    }

                    // This sits after the else-if chain, but the key values differ, so it runs
                    // only for key 9, with a five-tap round ending at 'z'.
                    if (key == 9) {
                        this.lastKey = key;
                        this.tapCount++;
                        if (this.tapCount == 1) {
                            if (this.cycling) {
                                this.buffer.deleteCharAt(this.lastLength - 1);
                            }
                            c = '9';
                        } else if (this.tapCount == 2) {
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 'w' : 'W';
                        } else if (this.tapCount == 3) {
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 'x' : 'X';
                        } else if (this.tapCount == 4) {
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 'y' : 'Y';
                        } else if (this.tapCount == 5) {
                            this.buffer.deleteCharAt(this.lastLength - 1);
                            c = this.lowerCase ? 'z' : 'Z';
                            this.cycling = true;
                            this.tapCount = 0;
                        }
                    }

                    // Append character if within limits
                    if (this.buffer.length() < this.maxLength) {
                        // The append checks the length after any delete, so a replacement fits
                        // wherever the replaced character did. With the buffer at maxLength and no
                        // delete, a first tap writes nothing.
                        this.buffer.append((char) c);
                        this.text = this.buffer.toString();
                    }
                }
            } else if (this.mode == 2) {
                // Mode 2 also appends the digit
                if (this.lastLength < this.maxLength) {
                    this.buffer.append(key);
                    this.text = this.buffer.toString();
                }
            }
        }

        // Truncate if too long
        if (this.lastLength > this.maxLength) {
            // Trims only when the buffer was already longer than maxLength before this key,
            // cutting it back to maxLength: with maxLength 5 and 7 characters, indices 5 and 6 are
            // removed.
            this.buffer.delete(this.maxLength, this.lastLength);
            this.text = this.buffer.toString();
        }

        // Handle backspace
        if (key == -8 || key == 14) {
            // TextEntryMenu.scrolling ends up true after a backspace key and false after any other
            // key.
            TextEntryMenu.scrolling = true;
            this.lastLength = this.buffer.length();
            // An empty buffer is left as it is, and text is still refreshed to match it.
            if (this.lastLength > 0) {
                this.buffer.deleteCharAt(this.lastLength - 1);
            }
            this.text = this.buffer.toString();
        } else {
            TextEntryMenu.scrolling = false;
        }
    }
}
