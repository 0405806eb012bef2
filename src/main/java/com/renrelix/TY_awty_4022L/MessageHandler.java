/*
 * Applies server messages to the game's global state. Each message has already been split into
 * fields by the shared `CommandBuffer` `tokenReader`. `dispatchCommand` reads the command number
 * from field 1 and calls one handler. Each handler walks the remaining fields as key/value pairs
 * and writes the results into `GameState`, `GameLoop`, `Session`, `MenuRenderer` and sprite
 * objects. Several commands build their result across more than one message, in static
 * `StringBuffer`s that are shared between handlers, until an "e" or "E" field ends the block.
 * Message order and calls to `clearBuffers` therefore matter. `addMessage` keeps four bounded
 * message lists, and `effectCache` shares loaded sprite templates by name.
 */
package com.renrelix.TY_awty_4022L;

import java.util.Hashtable;
import java.util.Vector;

public final class MessageHandler {
   /**
    * Sender string for each stored message. This array is parallel to `messageTexts` and
    * `messageExtras` and shares their indexes. The inner arrays exist only after `initBuffers` has
    * run, so `addMessage` must not be called before then.
    */
   static String[][] messageSources = new String[4][];
   /**
    * Shared scratch buffer. `applyWorldData` uses it for map labels, `applyMessageBlock` for
    * dialog keys, `applyFormationAlt` for server names and `applyCommandBlock` for menu texts. A
    * block left unfinished by one handler is still present when another handler starts, unless
    * `clearBuffers` has run in between.
    */
   private static StringBuffer messageBuffer = new StringBuffer();
   /**
    * Wrapped lines of the latest banner message. `addMessage` sets it, for lists 0 and 1 only.
    */
   static String[] messageLines;
   /**
    * Values that pair with the entries in `messageBuffer`: dialog values, server ids or menu
    * values. It is emptied by `clearBuffers` and `trimBufferTails`.
    */
   private static StringBuffer commandBuffer = new StringBuffer();
   /**
    * Raw message text collected by `applyFormationAlt` until its "E" field, then cached per
    * server. `applyCommandBlock` also appends "NT" values here and empties the buffer when its
    * block ends.
    */
   private static StringBuffer outputBuffer = new StringBuffer();
   /**
    * Created on first use. It collects the "m" text of command 29 until the "e" field splits it
    * into hint lines.
    */
   private static StringBuffer textBuffer;
   /**
    * Four message lists, indexed by the list number that `addMessage` receives. A null entry marks
    * a free slot.
    */
   static String[][] messageTexts = new String[4][];
   /**
    * Role names of a command-28 dialog, separated by '|'. An "e" outside an "MT" block sets it to
    * null, and the next command-28 call creates it again.
    */
   private static StringBuffer pendingBuffer;
   /**
    * Option ids of a command-28 dialog, separated by '|'. Only ids longer than one character are
    * added. It is set to null after the options are published.
    */
   private static StringBuffer idBuffer;
   /**
    * Set when a command-28 or command-29 block ends. The next call to either handler first clears
    * its buffers. The flag is shared, so the end of one kind of block also causes the reset at the
    * start of the other kind.
    */
   private static boolean resetPending;
   /**
    * Block type taken from a "T" field of command 40. It stays set across messages until the "E"
    * field uses it to choose where the lists go.
    */
   private static byte commandType;
   /**
    * Parsed from the "P" values of command 63 when its block ends. It is set to null again at
    * every "E".
    */
   static short[] serverMarkers;
   /**
    * Collects "P" values separated by '|' for `serverMarkers`. It is set to null once they are
    * parsed.
    */
   private static StringBuffer markerBuffer;
   /**
    * Sprite templates keyed by sprite name. `addSpriteEffect` fills it, `findEffect` reads it, a
    * "DS" field of command 17 removes a single entry, and a map change ("F" in command 37) clears
    * all of it.
    */
   static Hashtable effectCache = new Hashtable(16);
   /**
    * Compared with the last field of command 65. Only when the two match does that command refresh
    * the inventory and change focus.
    */
   static byte scriptId = 0;
   /**
    * Plain-text log of list 2 and 3 messages, separated by spaces. Appending stops once the buffer
    * reaches 80 characters.
    */
   static StringBuffer logBuffer = new StringBuffer();
   /**
    * Channel number from the "CS" field of command 18.
    */
   static int channel;
   /**
    * List currently shown. `addMessage` calls `triggerAutoAction` only when it stores into this
    * list.
    */
   static byte currentList = 0;
   /**
    * Holds the fields of the message being handled. Field 1 is the command number, and fields from
    * index 2 on alternate between key and value.
    */
   static CommandBuffer tokenReader = new CommandBuffer();
   /**
    * Extra id stored with each message, parallel to `messageTexts`.
    */
   static String[][] messageExtras = new String[4][];

   /**
    * Called when a message lands in the visible list. It reopens the mail list only when three
    * things hold: the screen is not mode 1, 12 or 8; `subState` is 15; and the menu renderer is in
    * mode 8.
    */
   private static void triggerAutoAction() {
      if (GameState.screenMode != 1
         && GameState.screenMode != 12
         && GameState.screenMode != 8
         && GameState.subState == 15
         && MenuRenderer.mode == 8) {
         GameState.resetMenu();
         DisplayUtil.showMailList(true);
      }
   }

   /**
    * Command 18, which updates the player's own role, stats and account flags. The loop applies
    * each pair as it arrives. The "L" value is kept and acted on only after the loop, so one
    * message can set the name and stats before the login step at the end. An "Err" pair returns at
    * once, which skips the rest of the message and the final step.
    */
   private static void applyUpdateCommands() {
      int count = tokenReader.getFieldCount();
      int slot = -1;

      // Index 0 and the command number in field 1 are skipped. The `i++` in the body consumes the
      // key, and the loop's own increment steps past the value.
      for (int i = 2; i < count; i++) {
         String key = tokenReader.getValue(i++);
         String value = tokenReader.getValue(i);
         if (key.equals("L")) {
            // Remembered rather than applied. A value of 1 triggers the save-and-enter steps after
            // the loop.
            slot = Integer.parseInt(value);
         } else if (key.equals("XY")) {
            // The value has the form "x|y". After moving the role, the map and view are refreshed
            // so the camera follows.
            int[] xy = GameDisplay.splitInts(value, '|');
            GameState.currentRole.setPosition(xy[0], xy[1]);
            GameState.refreshMap();
            GameState.refreshView(true);
         } else if (key.equals("CR")) {
            if (GameState.currentRole != null) {
               // Parsed as hexadecimal, so "FF0000" gives 16711680. This is the only key in this
               // handler that checks `currentRole` for null.
               GameState.currentRole.color = Integer.parseInt(value, 16);
            }
         } else if (key.equals("ID")) {
            GameState.currentRole.text = value;
            // Half the measured text width, used to centre the name. It is stored as a byte, so it
            // must fit in -128..127.
            GameState.currentRole.nameWidth = (byte)((int) GameLoop.paint.measureText(value) >> 1);
            GameLoop.userName = value;
            // When the name starts with the fixed prefix literal, the role displays only that
            // prefix and `loaded` is set to true. Any other name clears `loaded`.
            if (value.startsWith("游客")) {
               GameState.currentRole.text = "游客";
               GameLoop.loaded = true;
            } else {
               GameLoop.loaded = false;
            }

            // Measured again because `text` may have just been replaced by the prefix literal.
            GameState.currentRole.nameWidth = (byte)((int) GameLoop.paint.measureText(GameState.currentRole.text) >> 1);
            if (GameLoop.loaded) {
               // Record 1 is saved only in the prefix case.
               GameLoop.saveRecord(1);
            }
         } else if (key.equals("V")) {
            GameState.currentRole.direction = Byte.parseByte(value);
            // Keeps the partner facing the same way as the player.
            if (GameState.currentRole.partner != null) {
               GameState.currentRole.partner.direction = GameState.currentRole.direction;
            }
         } else if (key.equals("BL")) {
            GameState.musicId = Integer.parseInt(value);
         } else if (key.equals("CL")) {
            GameState.roleClass = Byte.parseByte(value);
         } else if (key.equals("BT")) {
            GameState.currentRole.showNameFlag = true;
            GameState.currentRole.nameTag = value;
         } else if (key.equals("BG")) {
            GameState.currentRole.showTitleFlag = true;
            GameState.currentRole.titleTag = value;
         } else if (key.equals("I")) {
            GameState.setPlayerId(value);
         } else if (key.equals("D")) {
            GameState.diamonds = Integer.parseInt(value);
         } else if (key.equals("S")) {
            GameState.score = Integer.parseInt(value);
         } else if (key.equals("P")) {
            GameState.freePoints = Integer.parseInt(value);
         } else if (key.equals("OB")) {
            GameState.currentRole.label = value;
            Session.closeAll();
         } else if (key.equals("AA")) {
            RoleSprite.setSliceIdA(Integer.parseInt(value));
         } else if (key.equals("AF")) {
            // Clamped, so a value such as 40000 becomes 32700 rather than wrapping in the short
            // cast.
            GameState.fightBonus = parseClampedShort(value);
         } else if (key.equals("AR")) {
            RoleSprite.baseRange = parseClampedShort(value);
         } else if (key.equals("AS")) {
            // `statusIcon` can carry three 7-bit effect codes, in bits 0, 8 and 16. The first code
            // that has a known sprite is used, and the next byte is tried only while the overlay
            // is still null. For example, 12544 has a low byte of 0 and second byte 49, which
            // gives "sk31". The six codes with sprites are 49, 50, 60, 46, 81 and 59.
            GameState.currentRole.statusIcon = Integer.parseInt(value);
            int bit = GameState.currentRole.statusIcon & 127;
            // Cleared first, so that a value with no known code removes any earlier overlay.
            GameState.currentRole.overlaySprite = null;
            if (bit != 0) {
               if (bit == 49) {
                  GameState.currentRole.overlaySprite = new AnimatedSprite("sk31", 0);
               } else if (bit == 50) {
                  GameState.currentRole.overlaySprite = new AnimatedSprite("sk15", 0);
               } else if (bit == 60) {
                  GameState.currentRole.overlaySprite = new AnimatedSprite("sk27", 0);
               } else if (bit == 46) {
                  GameState.currentRole.overlaySprite = new AnimatedSprite("sk28", 0);
               } else if (bit == 81) {
                  GameState.currentRole.overlaySprite = new AnimatedSprite("sk29", 0);
               } else if (bit == 59) {
                  GameState.currentRole.overlaySprite = new AnimatedSprite("sk30", 0);
               }
            }

            // Second code, in bits 8 to 14. It is used only when the low byte gave no sprite.
            bit = GameState.currentRole.statusIcon >> 8 & 127;
            if (bit != 0 && GameState.currentRole.overlaySprite == null) {
               if (bit == 49) {
                  GameState.currentRole.overlaySprite = new AnimatedSprite("sk31", 0);
               } else if (bit == 50) {
                  GameState.currentRole.overlaySprite = new AnimatedSprite("sk15", 0);
               } else if (bit == 60) {
                  GameState.currentRole.overlaySprite = new AnimatedSprite("sk27", 0);
               } else if (bit == 46) {
                  GameState.currentRole.overlaySprite = new AnimatedSprite("sk28", 0);
               } else if (bit == 81) {
                  GameState.currentRole.overlaySprite = new AnimatedSprite("sk29", 0);
               } else if (bit == 59) {
                  GameState.currentRole.overlaySprite = new AnimatedSprite("sk30", 0);
               }
            }

            // Third code, in bits 16 to 22. It is tried last, with the same six mappings.
            bit = GameState.currentRole.statusIcon >> 16 & 127;
            if (bit != 0 && GameState.currentRole.overlaySprite == null) {
               if (bit == 49) {
                  GameState.currentRole.overlaySprite = new AnimatedSprite("sk31", 0);
               } else if (bit == 50) {
                  GameState.currentRole.overlaySprite = new AnimatedSprite("sk15", 0);
               } else if (bit == 60) {
                  GameState.currentRole.overlaySprite = new AnimatedSprite("sk27", 0);
               } else if (bit == 46) {
                  GameState.currentRole.overlaySprite = new AnimatedSprite("sk28", 0);
               } else if (bit == 81) {
                  GameState.currentRole.overlaySprite = new AnimatedSprite("sk29", 0);
               } else if (bit == 59) {
                  GameState.currentRole.overlaySprite = new AnimatedSprite("sk30", 0);
               }
            }
         } else if (key.equals("DF")) {
            RoleSprite.setSliceIdB(Integer.parseInt(value));
         } else if (key.equals("JZ")) {
            GameState.attackBonus = parseClampedShort(value);
         } else if (key.equals("SD")) {
            GameState.defenseBonus = parseClampedShort(value);
         } else if (key.equals("NQ")) {
            // Scaled by 28% on screens wider than 235 pixels and by 23% otherwise, using integer
            // division. A value of 50 gives 14 or 11.
            if (GameLoop.screenWidth > 235) {
               GameState.rankPoints = (short)(Integer.parseInt(value) * 28 / 100);
            } else {
               GameState.rankPoints = (short)(Integer.parseInt(value) * 23 / 100);
            }
         } else if (key.equals("YD")) {
            // Any value other than 1 turns the flag off and zeroes the first four entries of
            // `GameState.flags`.
            GameState.petActive = Integer.parseInt(value) == 1;
            if (!GameState.petActive) {
               GameState.flags[0] = 0;
               GameState.flags[1] = 0;
               GameState.flags[2] = 0;
               GameState.flags[3] = 0;
            }
         } else if (key.equals("DX")) {
            // Note the inversion: a value of 0 enables free trade and any other value disables it.
            GameState.freeTrade = Integer.parseInt(value) == 0;
         } else if (key.equals("HP")) {
            // Raises `maxHp` whenever the new value exceeds it. A positive `hpReduction` is
            // subtracted only when hp is larger than it, so hp 500 with a reduction of 100 gives
            // 400, while hp 80 with the same reduction stays 80.
            int hp = Integer.parseInt(value);
            if (hp > RoleSprite.maxHp) {
               RoleSprite.maxHp = hp;
            }

            if (hp > GameState.hpReduction && GameState.hpReduction > 0) {
               GameState.currentRole.hp = hp - GameState.hpReduction;
            } else {
               GameState.currentRole.hp = hp;
            }

            // On zero or negative hp, role types 1 to 4 fall back to type 0, hp is pinned at 0,
            // `freeTrade` and `petActive` are forced on, and `applyDeath` runs.
            if (hp <= 0) {
               if (GameState.currentRole.roleType == 1 || GameState.currentRole.roleType == 2 || GameState.currentRole.roleType == 3 || GameState.currentRole.roleType == 4) {
                  GameState.currentRole.roleType = 0;
               }

               GameState.currentRole.hp = 0;
               GameState.freeTrade = true;
               GameState.petActive = true;
               GameState.applyDeath(new int[]{1}, true);
            } else if (GameState.currentRole.sprite.getSequence() == 18) {
               GameState.currentRole.setAction(0);
            }

            // In screen mode 6, every active monster's `lastActionTime` is pushed 5000 `frameTime`
            // units ahead, or 10000 when the player is at full hp. With `frameTime` at 20000 and
            // full hp, the value becomes 30000.
            if (GameState.screenMode == 6) {
               GameState.refreshView(true);
               int idleTime = GameLoop.frameTime + 5000;
               if (GameState.currentRole.hp == RoleSprite.maxHp) {
                  idleTime += 5000;
               }

               for (int j = 0; j < GameState.monsterCount; j++) {
                  if (GameState.monsters[j].active) {
                     GameState.monsters[j].lastActionTime = idleTime;
                  }
               }
            }
         } else if (key.equals("MHP")) {
            RoleSprite.maxHp = Integer.parseInt(value);
         } else if (key.equals("MP")) {
            // Like "HP", the mana value can raise the stored maximum but never lowers it.
            GameState.currentRole.mp = Integer.parseInt(value);
            if (GameState.currentRole.mp > RoleSprite.maxMp) {
               RoleSprite.maxMp = GameState.currentRole.mp;
            }
         } else if (key.equals("MMP")) {
            RoleSprite.maxMp = Integer.parseInt(value);
         } else if (key.equals("EX")) {
            // The value has the form "current|next".
            int[] exp = GameDisplay.splitInts(value, '|');
            GameState.setExp(exp[0], exp[1]);
         } else if (key.equals("LV")) {
            GameState.level = Short.parseShort(value);
         } else if (key.equals("RMB")) {
            GameState.rmb = Integer.parseInt(value);
         } else if (key.equals("JB")) {
            GameState.copper = Integer.parseInt(value);
         } else if (key.equals("YB")) {
            GameState.ingots = Integer.parseInt(value);
         } else if (key.equals("SK")) {
            GameState.skillPoints = Integer.parseInt(value);
         } else if (key.equals("AC")) {
            GameLoop.accountType = Byte.parseByte(value);
         } else if (key.equals("BPN")) {
            // Ignored. `continue` skips only this pair and goes on to the next key.
            continue;
         } else if (key.equals("WPE")) {
            // Parts separated by '_' fill `weaponTypes` from index 0. The value must not have more
            // parts than the array holds.
            String[] parts = GameDisplay.splitStrings(value, '_');

            for (int j = 0; j < parts.length; j++) {
               GameState.currentRole.weaponTypes[j] = Byte.parseByte(parts[j]);
            }
         } else if (key.equals("ZD")) {
            GameState.autoFight = Integer.parseInt(value) != 0;
         } else if (key.equals("CUT")) {
            // Values of three characters or fewer are ignored. Longer ones are split on '|' into
            // integers.
            if (value.length() > 3) {
               GameState.playCutscene(GameDisplay.splitInts(value, '|'));
            }
         } else if (key.equals("CS")) {
            channel = Integer.parseInt(value);
         } else if (key.equals("DA")) {
            // Five placeholder labels are put in front, so the server's labels start at index 5.
            // For example, "A|B" becomes {"0","1","2","3","4","A","B"}.
            GameState.optionLabels = GameDisplay.splitStrings("0|1|2|3|4|" + value, '|');
            // The option panel is redrawn only when it is already on screen.
            if (GameState.screenMode == 3 && GameState.subState == 0) {
               DisplayUtil.showOptionPanel();
            }
         } else if (key.equals("DW")) {
            // The value holds triples of the form "id|cost|refund". Cost and refund are each
            // halved and capped at 50 so they fit the byte arrays. For example, "sw|130|40" stores
            // cost 50 and refund 20 for the item whose id is "sw". Both `itemIds` and the cost
            // arrays come from a type-10 command-40 block.
            String[] parts = GameDisplay.splitStrings(value, '|');
            if (parts.length > 1 && GameState.itemIds != null) {
               int len = GameState.itemIds.length;

               // The bound `length - 1` with a step of 3 tolerates an empty trailing part left by
               // a final '|'.
               for (int j = 0; j < parts.length - 1; j += 3) {
                  for (int k = 0; k < len; k++) {
                     if (parts[j].equals(GameState.itemIds[k])) {
                        int cost = Integer.parseInt(parts[j + 1]) / 2;
                        GameState.itemCost[k] = (byte)(cost > 50 ? 50 : cost);
                        int refund = Integer.parseInt(parts[j + 2]) / 2;
                        GameState.itemRefund[k] = (byte)(refund > 50 ? 50 : refund);
                     }
                  }
               }
            }
         } else if (key.equals("DW1")) {
            // The value holds pairs of the form "id|label". Each label replaces the displayed
            // label of the matching team entry.
            String[] parts = GameDisplay.splitStrings(value, '|');
            if (parts.length > 1 && GameState.itemIds != null) {
               int len = GameState.itemIds.length;

               for (int j = 0; j < parts.length - 1; j += 2) {
                  for (int k = 0; k < len; k++) {
                     if (parts[j].equals(GameState.itemIds[k])) {
                        GameState.itemLabels[k] = parts[j + 1];
                     }
                  }
               }
            }
         } else if (key.equals("SP")) {
            GameState.spectator = Integer.parseInt(value) == 1;
         } else if (key.equals("ST")) {
            // Role types 2 to 4 pick mount actions 0, 4 and 6 and enable the role. Types 5 to 7
            // disable it and set the equipment sequence to 0, 1 or 2. Types 0 and 1 only disable
            // it. Any other value leaves `enabled` unchanged.
            GameState.currentRole.roleType = Byte.parseByte(value);
            if (GameState.currentRole.roleType != 0 && GameState.currentRole.roleType != 1) {
               if (GameState.currentRole.roleType == 2) {
                  GameState.currentRole.setMountAction(0);
                  GameState.currentRole.enabled = true;
               } else if (GameState.currentRole.roleType == 3) {
                  GameState.currentRole.setMountAction(4);
                  GameState.currentRole.enabled = true;
               } else if (GameState.currentRole.roleType == 4) {
                  GameState.currentRole.setMountAction(6);
                  GameState.currentRole.enabled = true;
               } else if (GameState.currentRole.roleType == 5) {
                  GameState.currentRole.enabled = false;
                  GameState.currentRole.equipSprite.setSequence(0);
               } else if (GameState.currentRole.roleType == 6) {
                  GameState.currentRole.enabled = false;
                  GameState.currentRole.equipSprite.setSequence(1);
               } else if (GameState.currentRole.roleType == 7) {
                  GameState.currentRole.enabled = false;
                  GameState.currentRole.equipSprite.setSequence(2);
               }
            } else {
               GameState.currentRole.enabled = false;
            }
         } else if (key.equals("RI")) {
            // Values below 6 replace bitmap slot 5 with the value plus 949, for example 2 becomes
            // 951. Other values replace slot 6 with the value plus 950, for example 7 becomes 957.
            if (Integer.parseInt(value) < 6) {
               GameState.currentRole.mountSprite.replaceBitmap(5, Integer.parseInt(value) + 949, 0);
            } else {
               GameState.currentRole.mountSprite.replaceBitmap(6, Integer.parseInt(value) + 950, 0);
            }
         } else if (key.equals("SC")) {
            GameState.setTeamEnded(true);
         } else if (key.equals("GB")) {
            GameState.gold = Integer.parseInt(value);
         } else if (key.equals("Err")) {
            // Shows the error, clears pending session data and the shared buffers, and then
            // returns. The rest of the message and the login step after the loop are skipped.
            GameState.showAlert(value);
            Session.clearPending(true);
            GameState.clearSession();
            clearBuffers();
            // One literal reports a deleted role. In that case the selected slot gets the
            // empty-slot literal, its preview sprite is released, and the user name is reset to
            // "0". A value containing the other literal returns to state 7. Any other error goes
            // to screen 0.
            if (!value.equals("删除角色成功")) {
               if (value.indexOf("角色已经存在") != -1) {
                  GameLoop.setState((byte)7);
                  GameLoop.handleSelection(0, 0, 0);
               } else {
                  GameState.gotoScreen(0);
               }
            } else {
               int index = GameState.menu.getSelected(0);
               GameState.roleNames[index] = "空角色";
               // The length check guards against a preview array shorter than the selected index.
               if (MenuRenderer.roleSprites.length > index && MenuRenderer.roleSprites[index] != null) {
                  MenuRenderer.roleSprites[index].release();
                  MenuRenderer.roleSprites[index] = null;
               }

               GameLoop.handleSelection(0, 0, 0);
               GameLoop.userName = "0";
            }

            return;
         }
      }

      // Runs for every message that does not end in "Err", whatever keys it carried.
      GameState.clearPendingRoles();
      // A value of 1 in the "L" field means that role data is complete. The handler saves record
      // 1, enters state 3, drops the cache and hides the dialog.
      if (slot == 1) {
         GameLoop.saveRecord(1);
         GameLoop.setState((byte)3);
         GameLoop.clearCache();
         if (!GameLoop.loaded) {
            // Non-prefix accounts get the labelled last menu entry.
            GameState.menuLabels[GameState.menuLabels.length - 1] = "@7推荐";
         }

         GameState.hideDialog();
      }
   }

   /**
    * Command 30, which carries notices, follow state, account registration and map names. The
    * `mapResult` flag links an "L" of 1 to a later "Err" in the same message. The "L" must
    * therefore come first for the error text to go to `introLines` instead of the chat list.
    */
   private static void applyInfoCommands() {
      int count = tokenReader.getFieldCount();
      boolean mapResult = false;

      for (int i = 2; i < count; i++) {
         String key = tokenReader.getValue(i++);
         String value = tokenReader.getValue(i);
         // List 20 is remapped to 2 inside `addMessage`, which stores the notice without adding it
         // to `logBuffer`.
         if (key.equals("SH")) {
            GameState.showInfo(value);
            GameState.refreshInventory();
            addMessage("-2", value, 20, "0");
         } else if (key.equals("FL")) {
            // The value has the form "flag|id". `targetPos` packs x in the low 15 bits and y above
            // them, so x 100 and y 200 give 100 | 200<<15 = 6553700. "FLOK" is sent back only when
            // following is switched on and an id is present.
            String[] parts = GameDisplay.splitStrings(value, '|');
            GameState.currentRole.following = Integer.parseInt(parts[0]) == 1;
            GameState.currentRole.targetPos = GameState.currentRole.x;
            GameState.currentRole.targetPos |= GameState.currentRole.y << 15;
            if (parts.length > 1 && GameState.currentRole.following) {
               GameState.sendCommand("FLOK", parts[1], null, null, null, false);
            }
         } else if (key.equals("LG")) {
            // Without a '*', the text is wrapped to 110 pixels. With one, each part separated by
            // '*' becomes its own line.
            if (value.indexOf('*') == -1) {
               DisplayUtil.showAlliance(GameDisplay.splitToWidth(value, 110));
            } else {
               DisplayUtil.showAlliance(GameDisplay.splitStrings(value, '*'));
            }
         } else if (key.equals("UP")) {
            // Roles of type 0, 1 or 5 and above turn left and play sequence 20. The notice goes to
            // list 2. When `useNewIcons` is set, any earlier jingle is released before the new one
            // starts.
            GameState.lastUpdateTime = GameLoop.frameTime;
            if (GameState.currentRole.roleType == 0 || GameState.currentRole.roleType == 1 || GameState.currentRole.roleType >= 5) {
               GameState.currentRole.sprite.facingLeft = true;
               GameState.currentRole.sprite.setSequence(20);
            }

            addMessage("-2", value, 2, "0");
            if (GameState.useNewIcons) {
               if (GameLoop.jingle != null) {
                  MusicPlayer.release();
                  GameLoop.jingle = null;
               }

               GameLoop.jingle = new MusicPlayer(R.raw.music443);
               GameLoop.setMusicPlaying(GameState.useNewIcons);
            }
         } else if (key.equals("Err")) {
            // When `GameLoop` is not in state 3, the error text is wrapped into `selectedServer`,
            // the session is marked as retrying, and processing stops.
            if (GameLoop.state != 3) {
               GameLoop.selectedServer = GameDisplay.splitToWidth(value, GameLoop.screenWidth - 40);
               Session.setRetrying(true);
               return;
            }

            // Consumes the flag set by an "L" of 1, so that only one error per "L" becomes intro
            // text.
            if (mapResult) {
               GameState.introLines = null;
               GameState.introLines = GameDisplay.splitToWidth(value, 152);
               mapResult = false;
            } else if (GameState.badWords == null || GameState.badWords.indexOf(value + ' ') != -1) {
               addMessage("-2", value, 2, "0");
            }
         } else if (key.equals("L")) {
            // 2 refreshes the view and restores every monster's hp to its maximum. 1 arms
            // `mapResult`. 3 returns to screen 0. 10 refreshes only on screen mode 11 with menu 5.
            int levelVal = Integer.parseInt(value);
            if (levelVal == 2) {
               GameState.refreshView(true);

               for (int j = GameState.monsterCount - 1; j >= 0; j--) {
                  GameState.monsters[j].hp = GameState.monsters[j].maxHealth;
               }
            } else if (levelVal == 1) {
               mapResult = true;
            } else if (levelVal == 3) {
               GameState.gotoScreen(0);
            } else if (levelVal == 10 && GameState.screenMode == 11 && GameState.menuId == 5) {
               GameState.refreshView(true);
            }
         } else if (key.equals("RG")) {
            // The value has the form "account|password". The last menu entry gets a fixed label,
            // keeping a leading '#' if it had one, and both records 0 and 1 are saved.
            String[] parts = GameDisplay.splitStrings(value, '|');
            GameLoop.loaded = false;
            int idx = GameState.menuLabels.length - 1;
            if (GameState.menuLabels[idx].charAt(0) == '#') {
               GameState.menuLabels[idx] = "#推荐";
            } else {
               GameState.menuLabels[idx] = "推荐";
            }

            GameLoop.account = parts[0];
            GameLoop.password = parts[1];
            GameLoop.saveRecord(0);
            GameLoop.saveRecord(1);
         } else if (key.equals("WN")) {
            GameState.mapName = value;
         }
      }
   }

   /**
    * Command 37, which sets up a map. The handler applies skills, spawn point and map path, and
    * allocates the bubble, monster and enemy slot arrays. The whole body runs inside one try. A
    * parse error prints the stack trace and drops the rest of the message, including the map-label
    * and load-mode steps after the loop.
    */
   private static void applyWorldData() {
      try {
         int count = tokenReader.getFieldCount();
         // Emptied first because "B" and "PB" values collect here during this message.
         messageBuffer.setLength(0);
         boolean addRoles = false;
         boolean switchMode = false;

         for (int i = 2; i < count; i++) {
            String key = tokenReader.getValue(i++);
            String value = tokenReader.getValue(i);
            // The value holds pairs of the form "slot|level". The inner loop's `idx++` consumes
            // the slot index. Each pair marks the skill table dirty.
            if (key.equals("PY")) {
               String[] parts = GameDisplay.splitStrings(value, '|');

               for (int idx = 0; idx < parts.length; idx++) {
                  byte slot = Byte.parseByte(parts[idx++]);
                  GameState.skillLevels[slot] = Integer.parseInt(parts[idx]);
                  GameState.skillsDirty = true;
               }
            } else if (key.equals("AW")) {
               // Any '1' in the value turns automatic walking off. Values without a '1' turn it
               // on.
               if (value.indexOf('1') >= 0) {
                  GameState.autoWalk = false;
               } else {
                  GameState.autoWalk = true;
               }
            } else if (key.equals("Y")) {
               // The value has the form "name|x|y". The spawn point changes only when both
               // coordinates are non-empty, so "town||" renames the map and keeps the old spawn.
               String[] parts = GameDisplay.splitStrings(value, '|');
               GameState.mapName = parts[0];
               if (!parts[1].equals("") && !parts[2].equals("")) {
                  GameState.spawnX = Short.parseShort(parts[1]);
                  GameState.spawnY = Short.parseShort(parts[2]);
               }
            } else if (key.equals("CL")) {
               // Blocks the session before sending "cl_loc" with the current spawn point, then
               // closes all sessions.
               Session.setBlocked(true);
               GameState.sendCommand("cl_loc", "0", String.valueOf(GameState.spawnX), String.valueOf(GameState.spawnY), null, false);
               GameState.roomLocked = false;
               Session.closeAll();
            } else if (key.equals("F")) {
               // Enters loading mode 2. The load mode is 2 when the login mode is 5 and 1
               // otherwise. The calling thread sleeps 300 ms before reconnecting. `effectCache` is
               // cleared so that sprites from the previous map are not reused.
               GameState.screenMode = 2;
               if (GameLoop.loginMode != 5) {
                  GameState.loadMode = 1;
               } else {
                  GameState.loadMode = 2;
               }

               GameState.lastUpdateTime = GameLoop.frameTime;
               Thread.sleep(300L);
               Session.reconnect();
               Session.setBlocked(true);
               effectCache.clear();
               // A value longer than one character has the form "path|mode", and a path alone
               // gives mode 1. The session reset compares the whole value with `mapPath`, so "a|2"
               // differs from a stored "a".
               if (value.length() > 1) {
                  String[] parts = GameDisplay.splitStrings(value, '|');
                  GameState.listReady = false;
                  if (GameState.mapPath != null && !value.equals(GameState.mapPath)) {
                     GameState.resetSession(false);
                  }

                  GameState.mapPath = parts[0];
                  GameState.mapMode = 1;
                  if (parts.length > 1) {
                     GameState.mapMode = Byte.parseByte(parts[1]);
                  }

                  // A position stored by a command-43 "AP" entry for this map is used once and
                  // removed. Without one, the pending position is 0,0.
                  if (GameState.pendingPos.containsKey(parts[0])) {
                     short[] coords = (short[])GameState.pendingPos.remove(parts[0]);
                     GameState.pendingX = coords[0];
                     GameState.pendingY = coords[1];
                  } else {
                     GameState.pendingX = 0;
                     GameState.pendingY = 0;
                  }

                  // One fixed map name also asks for two placeholder monsters after the loop.
                  if ("lu_changqmk".equals(parts[0])) {
                     addRoles = true;
                     switchMode = true;
                  } else {
                     switchMode = true;
                  }
               } else if (GameState.mapScript != null) {
                  GameState.screenMode = 1;
                  addMessage("-2", "地图脚本错误!", 2, "0");
                  switchMode = true;
               } else {
                  GameState.showAlert("地图脚本错误!");
                  GameState.gotoScreen(0);
                  switchMode = true;
               }
            } else if (key.equals("RD")) {
               GameState.listReady = false;
               String[] entries = GameDisplay.splitStrings(value, ',');
               GameState.listCount = entries.length;
               GameState.listNames = new String[GameState.listCount];
               GameState.listX = new short[GameState.listCount];
               GameState.listY = new short[GameState.listCount];
               GameState.listC = new short[GameState.listCount];
               GameState.listD = new int[GameState.listCount];

               for (int idx = 0; idx < GameState.listCount; idx++) {
                  String[] fields = GameDisplay.splitStrings(entries[idx], '|');
                  GameState.listNames[idx] = fields[0];
                  GameState.listX[idx] = Short.parseShort(fields[1]);
                  GameState.listY[idx] = Short.parseShort(fields[2]);
                  GameState.listC[idx] = Short.parseShort(fields[3]);
                  GameState.listD[idx] = Short.parseShort(fields[4]);
               }

               GameState.listReady = true;
            } else if (key.equals("SJ")) {
               GameState.listReady = false;
               GameState.listNames = GameDisplay.splitStrings(value, '|');
            } else if (!key.equals("B") && !key.equals("PB")) {
               if (key.equals("VI")) {
                  MenuRenderer.title = value;
               } else if (key.equals("NPC")) {
                  GameState.npcIndex = Byte.parseByte(value);
               } else if (key.equals("NM")) {
                  // Replaces the bubble array with fresh objects. `maxSlots` keeps the largest
                  // size seen for bubbles, monsters or enemies. Byte parsing limits the count to
                  // 127.
                  byte bubbleSize = Byte.parseByte(value);
                  GameState.bubbles = null;
                  GameState.bubbles = new MessageBubble[bubbleSize];

                  for (int idx = 0; idx < bubbleSize; idx++) {
                     GameState.bubbles[idx] = new MessageBubble();
                  }

                  GameState.bubbleCount = bubbleSize;
                  if (GameState.maxSlots < bubbleSize) {
                     GameState.maxSlots = bubbleSize;
                  }
               } else if (key.equals("MM")) {
                  // Same pattern for monsters. The slots are later matched by id in
                  // `applyMonsterUpdates`.
                  byte monstersSize = Byte.parseByte(value);
                  GameState.monsters = null;
                  GameState.monsters = new Monster[monstersSize];

                  for (int idx = 0; idx < monstersSize; idx++) {
                     GameState.monsters[idx] = new Monster();
                  }

                  GameState.monsterCount = monstersSize;
                  if (GameState.maxSlots < monstersSize) {
                     GameState.maxSlots = monstersSize;
                  }
               } else if (key.equals("AM")) {
                  // The value has the form "x_track", and parts[1] chooses the background track.
                  // Tracks 0 to 15 map to the listed resources, and any other number plays the
                  // last one. Nothing is played unless `useNewIcons` is set.
                  GameState.amParts = GameDisplay.splitStrings(value, '_');
                  int trackIndex = Integer.parseInt(GameState.amParts[1]);
                  if (GameState.useNewIcons) {
                     if (GameLoop.music != null) {
                        MusicPlayer.release();
                        GameLoop.music = null;
                     }

                     if (trackIndex == 0) {
                        GameLoop.music = new MusicPlayer(R.raw.music5);
                        GameLoop.setMusicPlaying(GameState.useNewIcons);
                     } else if (trackIndex == 1) {
                        GameLoop.music = new MusicPlayer(R.raw.music6);
                        GameLoop.setMusicPlaying(GameState.useNewIcons);
                     } else if (trackIndex == 2) {
                        GameLoop.music = new MusicPlayer(R.raw.music7);
                        GameLoop.setMusicPlaying(GameState.useNewIcons);
                     } else if (trackIndex == 3) {
                        GameLoop.music = new MusicPlayer(R.raw.music8);
                        GameLoop.setMusicPlaying(GameState.useNewIcons);
                     } else if (trackIndex == 4) {
                        GameLoop.music = new MusicPlayer(R.raw.music9);
                        GameLoop.setMusicPlaying(GameState.useNewIcons);
                     } else if (trackIndex == 5) {
                        GameLoop.music = new MusicPlayer(R.raw.music10);
                        GameLoop.setMusicPlaying(GameState.useNewIcons);
                     } else if (trackIndex == 6) {
                        GameLoop.music = new MusicPlayer(R.raw.music12);
                        GameLoop.setMusicPlaying(GameState.useNewIcons);
                     } else if (trackIndex == 7) {
                        GameLoop.music = new MusicPlayer(R.raw.music13);
                        GameLoop.setMusicPlaying(GameState.useNewIcons);
                     } else if (trackIndex == 8) {
                        GameLoop.music = new MusicPlayer(R.raw.music14);
                        GameLoop.setMusicPlaying(GameState.useNewIcons);
                     } else if (trackIndex == 9) {
                        GameLoop.music = new MusicPlayer(R.raw.music15);
                        GameLoop.setMusicPlaying(GameState.useNewIcons);
                     } else if (trackIndex == 10) {
                        GameLoop.music = new MusicPlayer(R.raw.music480);
                        GameLoop.setMusicPlaying(GameState.useNewIcons);
                     } else if (trackIndex == 11) {
                        GameLoop.music = new MusicPlayer(R.raw.music481);
                        GameLoop.setMusicPlaying(GameState.useNewIcons);
                     } else if (trackIndex == 12) {
                        GameLoop.music = new MusicPlayer(R.raw.music482);
                        GameLoop.setMusicPlaying(GameState.useNewIcons);
                     } else if (trackIndex == 13) {
                        GameLoop.music = new MusicPlayer(R.raw.music483);
                        GameLoop.setMusicPlaying(GameState.useNewIcons);
                     } else if (trackIndex == 14) {
                        GameLoop.music = new MusicPlayer(R.raw.music484);
                        GameLoop.setMusicPlaying(GameState.useNewIcons);
                     } else if (trackIndex == 15) {
                        GameLoop.music = new MusicPlayer(R.raw.music485);
                        GameLoop.setMusicPlaying(GameState.useNewIcons);
                     } else {
                        GameLoop.music = new MusicPlayer(R.raw.music486);
                        GameLoop.setMusicPlaying(GameState.useNewIcons);
                     }
                  }
               } else if (key.equals("CS")) {
                  // A value of 0 allows teleport and stamps the time it was allowed. Any other
                  // value forbids it.
                  if (Byte.parseByte(value) == 0) {
                     GameState.canTeleport = true;
                     GameState.teleportTime = GameLoop.frameTime;
                  } else {
                     GameState.canTeleport = false;
                  }
               } else if (key.equals("BM")) {
                  // Same pattern for enemy slots. `applyRoleFields` later claims them through
                  // `kind`.
                  byte enemiesSize = Byte.parseByte(value);
                  GameState.enemies = null;
                  GameState.enemies = new Enemy[enemiesSize];

                  for (int idx = 0; idx < enemiesSize; idx++) {
                     GameState.enemies[idx] = new Enemy();
                  }

                  GameState.enemyCount = enemiesSize;
                  if (GameState.maxSlots < enemiesSize) {
                     GameState.maxSlots = enemiesSize;
                  }
               }
            } else {
               messageBuffer.append('|').append(value);
            }
         }

         // Collected values look like "|3|7". The leading '|' is dropped, and the rest is parsed
         // as the shorts {3,7} into `mapLabels`.
         if (messageBuffer.length() > 0) {
            messageBuffer.deleteCharAt(0);
            GameState.mapLabels = GameDisplay.splitShorts(messageBuffer.toString(), '|');
            messageBuffer.setLength(0);
         }

         // Loading moves on to mode 3 only when a map switch happened and the session is not busy.
         if (!Session.busy && switchMode) {
            GameState.loadMode = 3;
         }

         // Replaces the monster array with two active placeholders. Two fixed strings are then
         // parsed in the '='-separated key/value layout this class reads, with 17 as the second
         // field.
         if (addRoles) {
            String[] fakeRoles = new String[2];
            GameState.monsters = null;
            GameState.monsters = new Monster[2];

            for (int i = 0; i < 2; i++) {
               GameState.monsters[i] = new Monster();
               GameState.monsters[i].active3 = true;
            }

            GameState.monsterCount = 2;
            if (GameState.maxSlots < 2) {
               GameState.maxSlots = 2;
            }

            fakeRoles[0] = "C=17=ID=1=N=\u9e3d=C=FFFFFF=CW=2|2|10=CA=1=MT=1=FN=2800|0|0=VR=20=V=12=AP=200=XY=200|150";
            fakeRoles[1] = "C=17=ID=2=N=\u9e3d=C=FFFFFF=CW=2|2|10=CA=1=MT=1=FN=2800|0|0=VR=20=V=12=AP=230=XY=210|140";
            CommandBuffer.parse(fakeRoles);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Command 28, which builds an NPC dialog across any number of messages. "n" collects role
    * names, "m" collects option ids, "s" and "ks" collect dialog keys, and "c" collects dialog
    * values. The "e" field publishes everything to `GameState`. The flag it sets makes the next
    * command-28 call start from empty state.
    */
   private static void applyMessageBlock() {
      if (pendingBuffer == null) {
         pendingBuffer = new StringBuffer();
      }

      if (idBuffer == null) {
         idBuffer = new StringBuffer();
      }

      // First message of a new block. Option counters are zeroed, an open dialog screen (mode 7)
      // is hidden, and all four buffers are emptied.
      if (resetPending) {
         GameState.optionCount = 0;
         GameState.hasOptions = false;
         GameState.hasSubOptions = false;
         if (GameState.screenMode == 7) {
            GameState.hideDialog();
         }

         pendingBuffer.setLength(0);
         idBuffer.setLength(0);
         commandBuffer.setLength(0);
         if (GameState.roleNames != null) {
            GameState.dialogKeys = null;
            GameState.dialogValues = null;
         }

         resetPending = false;
      }

      int count = tokenReader.getFieldCount();
      // Set by "MT" in this message only. It decides whether "e" switches the menu to compact mode
      // or publishes role names.
      boolean inMessage = false;

      for (int i = 2; i < count; i++) {
         String key = tokenReader.getValue(i++);
         String value = tokenReader.getValue(i);
         if (key.equals("n")) {
            pendingBuffer.append(value).append("|");
         } else if (key.equals("m")) {
            // Option ids of one character or less are dropped and not counted.
            if (value.length() > 1) {
               idBuffer.append(value).append("|");
               GameState.optionCount++;
               GameState.hasOptions = true;
            }
         } else if (key.equals("s")) {
            GameState.hasSubOptions = true;
            messageBuffer.append(value).append("|");
         } else if (key.equals("ks")) {
            // Same as "s", but also requests a redraw.
            GameState.hasSubOptions = true;
            messageBuffer.append(value).append("|");
            GameState.needsRedraw = true;
         } else if (key.equals("c")) {
            commandBuffer.append(value).append("|");
         } else if (key.equals("MT")) {
            inMessage = true;
         } else if (key.equals("e")) {
            if (inMessage) {
               MenuRenderer.compact = true;
            } else {
               MenuRenderer.compact = false;
               GameState.roleNames = null;
               if (pendingBuffer.length() > 2) {
                  pendingBuffer = pendingBuffer.deleteCharAt(pendingBuffer.length() - 1);
                  GameState.roleNames = GameDisplay.splitStrings(pendingBuffer.toString(), '|');
               }

               pendingBuffer = null;
            }

            // Set before the publishing steps, so a later exception still leaves the next call to
            // reset the state.
            resetPending = true;
            // Removes the trailing '|' before splitting the ids and opens dialog screen 7 at
            // `subState` 1. For example, "a1|b2|" becomes {"a1","b2"}.
            if (GameState.hasOptions) {
               idBuffer = idBuffer.deleteCharAt(idBuffer.length() - 1);
               GameState.optionValues = null;
               GameState.optionValues = GameDisplay.splitStrings(idBuffer.toString(), '|');
               idBuffer = null;
               GameState.screenMode = 7;
               GameState.subState = 1;
            }

            // Keys and values both lose their trailing '|'. Dialog screen 7 is opened here only
            // when no option ids were counted.
            if (GameState.hasSubOptions) {
               trimBufferTails();
               GameState.dialogKeys = null;
               GameState.dialogValues = null;
               GameState.dialogKeys = GameDisplay.splitStrings(messageBuffer.toString(), '|');
               GameState.dialogValues = GameDisplay.splitStrings(commandBuffer.toString(), '|');
               if (GameState.optionCount == 0) {
                  GameState.hasOptions = false;
                  GameState.screenMode = 7;
                  GameState.subState = 1;
               }
            }

            // Empties `messageBuffer` and `commandBuffer`. The other handlers use them too, so a
            // stale block cannot leak into them.
            clearBuffers();
            GameState.refreshInventory();
         }
      }
   }

   /**
    * Command 29, which collects hint text across messages. "m" parts are joined as they come. At
    * "e" the text is split on '*' into `hintLines`, shown in menu focus area 3, and the reset flag
    * is set. An "e" with no text returns and drops the rest of the message.
    */
   private static void applyRecordData() {
      int count = tokenReader.getFieldCount();
      if (textBuffer == null) {
         textBuffer = new StringBuffer();
      }

      // The `resetPending` flag is shared with `applyMessageBlock`, so either block's end clears
      // this buffer on the next call.
      if (resetPending) {
         textBuffer.setLength(0);
         resetPending = false;
      }

      for (int i = 2; i < count; i++) {
         String key = tokenReader.getValue(i++);
         String value = tokenReader.getValue(i);
         if (key.equals("m")) {
            textBuffer.append(value);
         } else if (key.equals("e")) {
            if (textBuffer == null || textBuffer.length() == 0) {
               return;
            }

            GameState.hintLines = null;
            GameState.hintLines = GameDisplay.splitStrings(textBuffer.toString(), '*');
            resetPending = true;
            GameState.menu.setHints(GameState.hintLines);
            GameState.menu.focusArea = 3;
         } else if (key.equals("MO")) {
            // Only the literal "0" turns music off. Any other value turns it on.
            if (value.equals("0")) {
               GameState.musicOn = false;
            } else {
               GameState.musicOn = true;
            }
         }
      }
   }

   /**
    * Command 99, which switches to another server. The "SID" value has the form "name_key". It
    * sets the nickname, server name and session key, then counts down from 10 to 1 with a
    * one-second sleep on the calling thread. From the third step on, `screenMode` is 125. After
    * the countdown it stops the loop flag and logs in again with mode 4.
    */
   private static void applyCommandSwitch() {
      int count = tokenReader.getFieldCount();
      messageBuffer.setLength(0);

      for (int i = 2; i < count; i++) {
         String key = tokenReader.getValue(i++);
         String value = tokenReader.getValue(i);
         if (key.equals("SID")) {
            String[] parts = GameDisplay.splitStrings(value, '_');
            GameLoop.nickname = parts[0];
            Session.serverName = parts[0];
            Session.setSessionKey(parts[1]);
            GameState.refreshView(true);
            GameState.petActive = false;
            GameState.ruleW = false;
            Session.startSession();

            for (int k = 0; k < 10; k++) {
               // Each step shows 10 minus k, so the text counts 10, 9, …, 1. An interrupt is
               // printed and the countdown carries on.
               GameState.showInfo(10 - k + "秒后切换国家");
               if (k > 1) {
                  GameState.screenMode = 125;
               }

               try {
                  Thread.sleep(1000L);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
            }

            GameState.loopFlag = false;
            GameLoop.performLogin(4);
         }
      }
   }

   /**
    * Linear search over the active monster count. Searching for id 0 finds a free slot, because
    * "DM" writes 0 into freed monsters.
    */
   private static int findMonsterIndex(int monsterId) {
      for (int i = 0; i < GameState.monsterCount; i++) {
         if (GameState.monsters[i].monsterId == monsterId) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Returns the cached template. The key "role" stands for the player's own sprite when it is not
    * cached. Any other missing key gives null.
    */
   private static AnimatedSprite findEffect(String key) {
      return effectCache.containsKey(key) ? (AnimatedSprite)effectCache.get(key) : (key.equals("role") ? GameState.currentRole.sprite : null);
   }

   /**
    * Sizes of the four message lists: 20, 40, 10 and 10 entries. It must run before the first
    * `addMessage`.
    */
   static final void initBuffers() {
      messageTexts[0] = new String[20];
      messageTexts[1] = new String[40];
      messageTexts[2] = new String[10];
      messageTexts[3] = new String[10];
      messageSources[0] = new String[20];
      messageSources[1] = new String[40];
      messageSources[2] = new String[10];
      messageSources[3] = new String[10];
      messageExtras[0] = new String[20];
      messageExtras[1] = new String[40];
      messageExtras[2] = new String[10];
      messageExtras[3] = new String[10];
   }

   /**
    * Frees a role slot. It zeroes the position and flag, pauses 100 ms, drops the player's target
    * when that target is this role's name, and releases both sprites. The role's `text` must be
    * non-null at the name check. With `removeCurrentGroup` false, the `RoleSprite` object stays in
    * place for `applyFormation` to fill again.
    */
   private static void clearRole(int index, boolean removeCurrentGroup) {
      GameState.roles[index].targetPos = 0;
      GameState.roles[index].y = 0;
      GameState.roles[index].x = 0;
      GameState.roleFlags[index] = false;

      try {
         Thread.sleep(100L);
      } catch (InterruptedException e) {
      }

      if (GameState.roles[index].text.equals(GameState.selfName)) {
         GameState.clearTarget();
      }

      GameState.roles[index].sprite.release();
      GameState.roles[index].mountSprite.release();
      GameState.roles[index].partner = null;
      GameState.roles[index].text = null;
      GameState.roles[index].showNameFlag = false;
      GameState.roles[index].showTitleFlag = false;
      GameState.roles[index].nameTag = null;
      GameState.roles[index].titleTag = null;
      if (removeCurrentGroup) {
         GameState.roles[index].sprite = null;
         GameState.roles[index].mountSprite = null;
         GameState.roles[index] = null;
      }
   }

   /**
    * Builds another role's body and mount sprites from the player's loaded bitmaps. When free
    * memory is 12800 bytes or more and more than one id is given, zero ids borrow the player's
    * bitmap at the same index and the list is copied with mode 3. Otherwise a fixed template is
    * chosen and copied with mode 0.
    */
   private static void assignRoleBitmaps(int index, short[] slots) {
      boolean compactMode = Runtime.getRuntime().freeMemory() < 12800L;
      int len = slots.length;
      short[] mountSlots = new short[]{499, 999, 1599, 99, 0, 950, 956, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 221, 222, 223, 224, 225};
      short[] mountSpriteIds;
      if (len != 1 && !compactMode) {
         // Starts at length minus 2, so the last id is neither filled in nor copied into
         // `mountSlots`. For example, with {0, 520, 7}, index 0 takes the player's bitmap 0 and
         // index 2 is left unchanged.
         for (int i = slots.length - 2; i >= 0; i--) {
            if (slots[i] == 0) {
               slots[i] = (short)GameState.currentRole.sprite.getBitmapId(i);
            }

            mountSlots[i] = slots[i];
         }

         GameState.roles[index].sprite.copyFrom(GameState.currentRole.sprite, slots, 3);
         GameState.roles[index].mountSprite.copyFrom(GameState.currentRole.mountSprite, mountSlots, 3);
      } else {
         // A leading 0 selects the "female" template. In compact mode with several ids, bit 0 of
         // `slots[3]` decides instead, and the listed ids are evicted from the cache.
         boolean female = slots[0] == 0;
         if (compactMode && len > 1) {
            female = (slots[3] & 1) == 1;
            GameDisplay.evictCacheKeys(slots);
         }

         short[] spriteIds;
         if (female) {
            spriteIds = new short[]{499, 999, 1599, 99, 0, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 221, 222, 223, 224, 225};
            mountSpriteIds = new short[]{499, 999, 1599, 99, 0, 950, 956, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 221, 222, 223, 224, 225};
         } else {
            spriteIds = new short[]{498, 998, 1599, 98, 0, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 221, 222, 223, 224, 225};
            mountSpriteIds = new short[]{498, 998, 1599, 98, 0, 950, 956, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 221, 222, 223, 224, 225};
         }

         GameState.roles[index].sprite.copyFrom(GameState.currentRole.sprite, spriteIds, 0);
         GameState.roles[index].mountSprite.copyFrom(GameState.currentRole.mountSprite, mountSpriteIds, 0);
      }
   }

   /**
    * A sprite is created and cached only for index 0 or when its data is in the server cache or in
    * storage. Otherwise nothing is cached and `findEffect` returns null for the key.
    */
   private static void addSpriteEffect(String key, int index) {
      if (index == 0 || GameDisplay.serverCache.containsKey(key) || GameDisplay.hasStoredData(key)) {
         effectCache.put(key, new AnimatedSprite(key, index));
      }
   }

   /**
    * Stores a message in list 0 to 3. List 20 is an alias for list 2 that skips the log. Lists 0
    * and 1 also set the banner, unless the screen is mode 15 with menu mode 8, or the source ends
    * in "-1" on list 1. List 1 drops the first six characters and wraps to six glyph widths, so a
    * glyph width of 12 gives 72 pixels. `pendingBanner` becomes the list number plus 1.
    */
   static void addMessage(String source, String message, int list, String extra) {
      if (list < 2) {
         if ((GameState.screenMode != 15 || MenuRenderer.mode != 8) && (!source.endsWith("-1") || list == 0)) {
            messageLines = null;
            if (list == 1) {
               messageLines = GameDisplay.splitToWidth(message.substring(6, message.length()), (GameDisplay.glyphWidth << 2) + (GameDisplay.glyphWidth << 1));
               GameState.dialogStart = GameLoop.frameTime;
            } else {
               messageLines = GameDisplay.splitToWidth(message, GameLoop.screenWidth - 20);
            }

            GameState.pendingBanner = (byte)(list + 1);
         }
      } else {
         // List 20 becomes list 2 without logging. Lists 2 and 3 add the message to `logBuffer`
         // while it is under 80 characters and mark it for flushing.
         if (list == 20) {
            list = 2;
         } else if (logBuffer.length() < 80) {
            logBuffer.append(message).append(' ');
            GameState.logFlush = true;
         }
      }

      // After remapping, `list` must index one of the four arrays, 0 to 3.
      int len = messageTexts[list].length;

      // The first null slot takes the message, so messages keep their arrival order.
      for (int i = 0; i < len; i++) {
         if (messageTexts[list][i] == null) {
            messageTexts[list][i] = message;
            messageSources[list][i] = source;
            messageExtras[list][i] = extra;
            if (list == currentList) {
               triggerAutoAction();
            }

            return;
         }
      }

      // all slots used: drop the oldest entry and append at the end
      System.arraycopy(messageTexts[list], 1, messageTexts[list], 0, len - 1);
      System.arraycopy(messageSources[list], 1, messageSources[list], 0, len - 1);
      System.arraycopy(messageExtras[list], 1, messageExtras[list], 0, len - 1);
      // Example with a full 10-slot list: entries 1 to 9 shift down to 0 to 8, and the new message
      // goes into slot 9.
      messageTexts[list][len - 1] = message;
      messageSources[list][len - 1] = source;
      messageExtras[list][len - 1] = extra;
      if (list == currentList) {
         triggerAutoAction();
      }
   }

   /**
    * Adds or removes one item in an inventory page. Page 3 is the shortcut bar: it is keyed by the
    * slot number in `slotKey`, with the icon in `slotValues`. The other pages are keyed by
    * `itemKey`, and each value is a packed short. For example, count 3 and icon 5 pack to 3<<7|5 =
    * 389. The icon must stay below 128, and readers mask the count to 7 bits.
    */
   private static void updateItemSlot(String slotKey, String itemKey, int icon, String extra, boolean updateMap, int page, int count) {
      if (page == 3) {
         if (updateMap) {
            GameState.slotMaps[3].put(slotKey, itemKey);
            // `slotKey` must be a numeric slot index within `slotValues`.
            GameState.slotValues[Integer.parseInt(slotKey)] = (short)icon;
            GameState.slotExtras[3].put(slotKey, extra);
            updateIndexEntry(slotKey, itemKey, false);
         } else {
            GameState.slotMaps[3].remove(slotKey);
            GameState.slotExtras[3].remove(slotKey);
            GameState.slotValues[Integer.parseInt(slotKey)] = 0;
         }
      } else if (!updateMap || count <= 0) {
         // Removes the item when asked to, or when its count is zero or less. The item's shortcut
         // is cleared too, so `itemKey` must be numeric.
         GameState.slotMaps[page].remove(itemKey);
         GameState.slotExtras[page].remove(itemKey);
         GameState.clearShortcut(Integer.parseInt(itemKey));
         updateIndexEntry(slotKey, itemKey, false);
      } else if (GameState.slotMaps[page].size() < 32 || GameState.slotMaps[page].containsKey(itemKey)) {
         // count in the upper bits, icon in the lower 7 bits
         GameState.slotMaps[page].put(itemKey, new Short((short)(count << 7 | icon)));
         // A null `extra` keeps any text already stored for the item.
         if (extra != null) {
            GameState.slotExtras[page].put(itemKey, extra);
         }

         // Records the item under `slotKey` in `listCache`. A null `slotKey` skips this step.
         updateIndexEntry(slotKey, itemKey, true);
      }
   }

   /**
    * `listCache` maps a slot key to a `Vector` of item keys. Adding creates a vector with capacity
    * 3 when needed and never stores the same key twice. Removing does nothing when the slot key or
    * item is absent, and a null slot key is ignored.
    */
   private static void updateIndexEntry(String slotKey, String itemKey, boolean add) {
      if (slotKey != null) {
         boolean exists = GameState.listCache.containsKey(slotKey);
         Vector list;
         if (add) {
            if (exists) {
               list = (Vector)GameState.listCache.get(slotKey);
            } else {
               list = new Vector(3);
            }

            if (!list.contains(itemKey)) {
               list.addElement(itemKey);
               GameState.listCache.put(slotKey, list);
            }
         } else if (exists) {
            list = (Vector)GameState.listCache.get(slotKey);
            if (list.contains(itemKey)) {
               list.removeElement(itemKey);
               GameState.listCache.put(slotKey, list);
            }
         }
      }
   }

   /**
    * Halves a value, but keeps a positive value at 1 or more. So 1 gives 1, 7 gives 3, 0 gives 0
    * and -3 gives -1.
    */
   private static int halfOrOne(int value) {
      int half = value / 2;
      return value > 0 && half <= 0 ? 1 : half;
   }

   /**
    * Values above 32767 become 32700. Values below -32768 are not clamped and wrap in the cast, so
    * -40000 becomes 25536.
    */
   private static short parseClampedShort(String value) {
      int val = Integer.parseInt(value);
      return val > 32767 ? 32700 : (short)val;
   }

   /**
    * Routes one message by the number in field 1. Numbers with no case are ignored. Commands 17,
    * 34 and 62 are skipped while a map loads (screen mode 2). Any exception is logged with the
    * command number and printed, which ends this message only.
    */
   static void dispatchCommand() {
      try {
         switch(Integer.parseInt(tokenReader.getValue(1))) {
         case 2: {
            int fieldCount = tokenReader.getFieldCount();
            // Case 2 acts only when the last field names the player's own label. It rebuilds the
            // player sprite from the price bitmap list and opens layout 23 on screen 30.
            if (GameState.currentRole.label.equals(tokenReader.getValue(fieldCount - 1))) {
               GameState.currentRole.sprite.copyFrom(GameState.currentRole.sprite, MenuRenderer.prices, 0);
               GameState.menu.initLayout(23, null, null);
               GameState.screenMode = 30;
            }
            break;
         }
         // Case 3 updates a partner. "I" picks the player's partner when it matches the player's
         // own label, or another role's partner found by label. A missing partner is created. The
         // keys that follow apply to that partner until the next "I". Before any "I", they apply
         // to the player's partner.
         case 3: {
            int slotId = -1;
            int count = tokenReader.getFieldCount();
            boolean currentPlayer = true;

            for (int i = 2; i < count; i++) {
               String key = tokenReader.getValue(i++);
               String val = tokenReader.getValue(i);
               if (key.equals("I")) {
                  currentPlayer = GameState.currentRole.label.equals(val);
                  if (currentPlayer) {
                     if (GameState.currentRole.partner == null) {
                        GameState.currentRole.createPartner();
                     }
                  } else {
                     slotId = GameState.findRoleByLabel(val);
                     if (slotId < GameState.roles.length && slotId >= 0 && GameState.roles[slotId].partner == null) {
                        GameState.roles[slotId].createPartner();
                     }
                  }
               } else if (key.equals("N")) {
                  if (currentPlayer) {
                     GameState.currentRole.partner.text = val;
                     GameState.currentRole.partner.nameWidth = (byte)((int) GameLoop.paint.measureText(val) >> 1);
                  } else {
                     GameState.roles[slotId].partner.text = val;
                     GameState.roles[slotId].partner.nameWidth = (byte)((int) GameLoop.paint.measureText(val) >> 1);
                  }
               } else if (key.equals("CR")) {
                  if (currentPlayer) {
                     GameState.currentRole.partner.color = Integer.parseInt(val, 16);
                  } else {
                     GameState.roles[slotId].partner.color = Integer.parseInt(val, 16);
                  }
               } else if (key.equals("FN")) {
                  String[] parts = GameDisplay.splitStrings(val, '|');
                  // The value has the form "name|interval|level". A non-zero level makes the
                  // interval negative. An interval of 15009 or more adds '1' to the sprite name.
                  // The negation comes first, so "fx|15010|0" loads "fx1", while "fx|15010|2"
                  // loads "fx" with an interval of -15010.
                  int effectLevel = Integer.parseInt(parts[2]);
                  short attackInterval = Short.parseShort(parts[1]);
                  if (effectLevel != 0) {
                     attackInterval = (short)-attackInterval;
                  }

                  if (attackInterval >= 15009) {
                     parts[0] = parts[0] + '1';
                  }

                  if (!effectCache.containsKey(parts[0])) {
                     addSpriteEffect(parts[0], effectLevel);
                  }

                  if (currentPlayer) {
                     GameState.currentRole.startSkill(findEffect(parts[0]), attackInterval);
                  } else {
                     GameState.roles[slotId].startSkill(findEffect(parts[0]), attackInterval);
                  }
               } else if (key.equals("WPE")) {
                  if (currentPlayer) {
                     // Pair values 0 to 3 select sequences 0, 2, 4 and 6. Other values leave the
                     // sequence unchanged.
                     GameState.currentRole.partner.sequencePair = Byte.parseByte(val);
                     if (GameState.currentRole.partner.sequencePair == 0) {
                        GameState.currentRole.partner.sprite.setSequence(0);
                     } else if (GameState.currentRole.partner.sequencePair == 1) {
                        GameState.currentRole.partner.sprite.setSequence(2);
                     } else if (GameState.currentRole.partner.sequencePair == 2) {
                        GameState.currentRole.partner.sprite.setSequence(4);
                     } else if (GameState.currentRole.partner.sequencePair == 3) {
                        GameState.currentRole.partner.sprite.setSequence(6);
                     }
                  } else {
                     GameState.roles[slotId].partner.sequencePair = Byte.parseByte(val);
                     if (GameState.roles[slotId].partner.sequencePair == 0) {
                        GameState.roles[slotId].partner.sprite.setSequence(0);
                     } else if (GameState.roles[slotId].partner.sequencePair == 1) {
                        GameState.roles[slotId].partner.sprite.setSequence(2);
                     } else if (GameState.roles[slotId].partner.sequencePair == 2) {
                        GameState.roles[slotId].partner.sprite.setSequence(4);
                     } else if (GameState.roles[slotId].partner.sequencePair == 3) {
                        GameState.roles[slotId].partner.sprite.setSequence(6);
                     }
                  }
               } else if (key.equals("D")) {
                  // A partner that has a sprite is reset. One without a sprite is removed.
                  if (currentPlayer) {
                     if (GameState.currentRole.partner.sprite != null) {
                        GameState.currentRole.partner.reset();
                     } else {
                        GameState.currentRole.partner = null;
                     }
                  } else if (GameState.roles[slotId].partner.sprite != null) {
                     GameState.roles[slotId].partner.reset();
                  } else {
                     GameState.roles[slotId].partner = null;
                  }
               } else if (key.equals("V")) {
                  if (currentPlayer) {
                     GameState.currentRole.partner.direction = Byte.parseByte(val);
                  } else {
                     GameState.roles[slotId].partner.direction = Byte.parseByte(val);
                  }
               } else if (key.equals("LV")) {
                  // Level and experience are stored in `Monster` statics, not on the partner
                  // object.
                  Monster.partnerLevel = Byte.parseByte(val);
               } else if (key.equals("EX")) {
                  int[] xy = GameDisplay.splitInts(val, '|');
                  Monster.partnerExp = xy[0];
                  Monster.partnerNextExp = xy[1];
               } else if (key.equals("AR")) {
                  // The combat values from "AR" on apply to the player's partner whichever role
                  // "I" chose.
                  GameState.currentRole.partner.attackReach = parseClampedShort(val);
               } else if (key.equals("AH")) {
                  GameState.currentRole.partner.strength = parseClampedShort(val);
               } else if (key.equals("AP")) {
                  GameState.currentRole.partner.cooldown = parseClampedShort(val);
               } else if (key.equals("HP")) {
                  GameState.currentRole.partner.hp = Integer.parseInt(val);
               } else if (key.equals("MHP")) {
                  GameState.currentRole.partner.maxHealth = Integer.parseInt(val);
               } else if (key.equals("UP")) {
                  GameState.currentRole.partner.lastActionTime = GameLoop.frameTime;
                  GameState.currentRole.partner.sprite.setSequence(3);
               } else if (key.equals("XL")) {
                  Monster.wanderEnabled = Integer.parseInt(val) == 1;
               }

               // Checked after each pair. A label that matches no role stops the rest of the
               // message, once the "I" pair itself has been handled.
               if (!currentPlayer && (slotId >= GameState.roles.length || slotId < 0)) {
                  return;
               }
            }
            break;
         }
         case 4:
            applyCacheRemoval();
            break;
         case 5:
            applyNoticeUpdates();
            break;
         case 6:
            applyOpenScreen();
            break;
         case 14:
            applyItemCommand();
            break;
         case 16:
            applyItemUpdates();
            break;
         case 17:
            // Monster updates are skipped while a map is loading, so they cannot fill slots that
            // "MM" of command 37 is about to replace.
            if (GameState.screenMode != 2) {
               applyMonsterUpdates();
            }
            break;
         case 18:
            applyUpdateCommands();
            break;
         case 20:
            applyChatLine();
            break;
         case 28:
            applyMessageBlock();
            break;
         case 29:
            applyRecordData();
            break;
         case 30:
            applyInfoCommands();
            break;
         case 34:
            if (GameState.screenMode != 2) {
               applyBattleResult();
            }
            break;
         case 35:
            applyBattleResult();
            break;
         case 37:
            applyWorldData();
            break;
         case 40:
            applyCommandBlock();
            break;
         case 41:
            applyRoleFields();
            break;
         case 43:
            applyMapEntries();
            break;
         case 60:
            // Case 60 reports the player's current position back with "mv".
            GameState.sendCommand("mv", String.valueOf(GameState.currentRole.x), String.valueOf(GameState.currentRole.y), null, null, false);
            break;
         case 62:
            if (GameState.screenMode != 2) {
               applyFormation();
            }
            break;
         case 63:
            applyFormationAlt();
            break;
         case 65: {
            int fieldCount = tokenReader.getFieldCount();
            // Case 65 reacts only when the last field equals `scriptId`. Screen mode 5 returns to
            // 1, and menu focus 1 on screen 11 moves to 2.
            int result = Integer.parseInt(tokenReader.getValue(fieldCount - 1));
            if (scriptId == result) {
               GameState.refreshInventory();
               if (GameState.screenMode == 5) {
                  GameState.screenMode = 1;
               } else if (GameState.screenMode == 11 && GameState.menu.focusArea == 1) {
                  GameState.menu.focusArea = 2;
               }
            }
            break;
         }
         case 66:
            // Case 66 runs the accept handler first and then the list update. Case 67 runs only
            // the list update.
            applyAnswerCommand();
            applyAnswerCommandAlt();
            break;
         case 67:
            applyAnswerCommandAlt();
            break;
         case 69:
            applySmsResult();
            break;
         case 76:
            handleEnhanceInfo();
            break;
         case 77:
            handleHelpCommands();
            break;
         case 78:
            handleItemInfo();
            break;
         case 79:
            applyRoleSlotCommand();
            break;
         case 80:
            sendStatusUpdate();
            break;
         case 81:
            GameState.needRefresh = true;
            break;
         case 98:
            applyCpCommand();
            break;
         case 99:
            applyCommandSwitch();
            break;
         case 100:
            // Case 100 is an exit countdown, like command 99's. It does nothing when screen 125 is
            // already showing. An interrupt during the sleep reaches the outer catch, which skips
            // `loopFlag` and the screen change.
            if (GameState.screenMode != 125) {
               GameState.refreshView(true);
               GameState.petActive = false;
               Session.startSession();

               for (int i = 0; i < 10; ++i) {
                  GameState.showInfo(10 - i + "秒后退出");
                  if (i > 1) {
                     GameState.screenMode = 125;
                  }

                  Thread.sleep(1000L);
               }

               GameState.loopFlag = false;
               GameState.gotoScreen(0);
            }
            break;
         default:
            break;
         }
      } catch (Exception e) {
         DialogController.logError("ErrMsg:" + tokenReader.getValue(1), e);
         e.printStackTrace();
      }

   }

   /**
    * Empties the two buffers that `applyWorldData`, `applyMessageBlock`, `applyFormationAlt` and
    * `applyCommandBlock` share. `outputBuffer` and the lazily created buffers are left alone.
    */
   static void clearBuffers() {
      messageBuffer.setLength(0);
      commandBuffer.setLength(0);
   }

   /**
    * Command 77. Each value has '(' replaced with '=', and values of 10 characters or less are
    * ignored. "SETUP" clears the stored state and does not use its value. "HELP" opens the value
    * as a URL. "WAP" stores its bytes under "AD" using the platform's default charset.
    */
   private static void handleHelpCommands() {
      int count = tokenReader.getFieldCount();

      for (int i = 2; i < count; i++) {
         String key = tokenReader.getValue(i++);
         String value = tokenReader.getValue(i).replace('(', '=');
         if (value.length() > 10) {
            if (key.equals("SETUP")) {
               GameMidlet.clearState();
            } else if (key.equals("HELP")) {
               GameMidlet.activity.openUrl(value);
            } else if (key.equals("WAP")) {
               GameDisplay.saveBytes("AD", value.getBytes());
            }
         }
      }
   }

   /**
    * Command 98. A "CP" value replaces the password and saves records 0 and 1.
    */
   private static void applyCpCommand() {
      int count = tokenReader.getFieldCount();

      for (int i = 2; i < count; i++) {
         String key = tokenReader.getValue(i++);
         String value = tokenReader.getValue(i);
         if (key.equals("CP")) {
            GameLoop.password = value;
            GameLoop.saveRecord(0);
            GameLoop.saveRecord(1);
         }
      }
   }

   /**
    * Command 80. It sends one space-separated "upmm" line: slice A, base range, slice B and attack
    * bonus, then item id, AR, AH and heal for each slot from last to first, then hp and mp. With
    * two slots, the line has 4 + 8 + 2 = 14 numbers.
    */
   private static void sendStatusUpdate() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(RoleSprite.getSliceIdA()).append(' ').append(RoleSprite.baseRange).append(' ');
      buffer.append(RoleSprite.getSliceIdB()).append(' ').append(GameState.attackBonus).append(' ');

      for (int i = GameState.slotItems.length - 1; i >= 0; i--) {
         buffer.append(GameState.itemIdOf(GameState.slotItems[i])).append(' ').append(GameState.itemAr[i]).append(' ').append(GameState.itemAh[i]).append(' ')
            .append(GameState.slotHeal[i]).append(' ');
      }

      buffer.append(GameState.currentRole.hp).append(' ').append(GameState.currentRole.mp);
      GameState.sendCommand("upmm", buffer.toString(), null, null, null, false);
   }

   /**
    * Command 78. It collects upgrade-screen fields and calls `showItemInfo` once at the end.
    * `iconIds` has 11 entries. Indexes 0, 1, 2, 4, 5, 6, 7, 9 and 10 are written from the fields,
    * and indexes 3 and 8 keep their earlier values.
    */
   private static void handleItemInfo() {
      String[] currentvs = null;
      String[] odds = null;
      String[] proIcons = null;
      String[] currentStats = null;
      String[] upgradedStats = null;
      String[] copperCosts = null;
      short[] icons = null;
      if (MenuRenderer.iconIds == null) {
         MenuRenderer.iconIds = new int[11];
      }

      int count = tokenReader.getFieldCount();
      int sx = 16;
      String[] names = null;

      for (int i = 2; i < count; i++) {
         String key = tokenReader.getValue(i++);
         String value = tokenReader.getValue(i);
         if (key.equals("N")) {
            if (names == null) {
               names = new String[2];
            }

            String[] parts = GameDisplay.splitStrings(value, '|');
            // The value has the form "a|b" and is stored reversed, as {b, a}.
            names[0] = parts[1];
            names[1] = parts[0];
         } else if (key.equals("SX")) {
            currentvs = GameDisplay.splitStrings(value, '|');
         } else if (key.equals("K")) {
            odds = GameDisplay.splitStrings(value, '|');
         } else if (key.equals("LV")) {
            icons = GameDisplay.splitShorts(value, '|');
            MenuRenderer.iconIds[0] = icons[0];
         } else if (key.equals("ST")) {
            currentStats = GameDisplay.splitStrings(value, '|');
            MenuRenderer.iconIds[1] = Integer.parseInt(currentStats[0]);
         } else if (key.equals("SSX")) {
            upgradedStats = GameDisplay.splitStrings(value, '|');
            // The first part of "SSX" has the form "x_y" and supplies entries 2 and 10.
            short[] sd = GameDisplay.splitShorts(upgradedStats[0], '_');
            MenuRenderer.iconIds[2] = sd[0];
            MenuRenderer.iconIds[10] = sd[1];
         } else if (key.equals("XT")) {
            copperCosts = GameDisplay.splitStrings(value, '|');
            MenuRenderer.iconIds[7] = Integer.parseInt(copperCosts[0]);
         } else if (key.equals("XJ")) {
            // Entries 4 and 5 both take the first number, and entry 6 takes the second.
            int[] rd = GameDisplay.splitInts(value, '|');
            MenuRenderer.iconIds[4] = rd[0];
            MenuRenderer.iconIds[5] = rd[0];
            MenuRenderer.iconIds[6] = rd[1];
         } else if (key.equals("MT")) {
            proIcons = GameDisplay.splitStrings(value, '|');
         } else if (key.equals("MLV")) {
            MenuRenderer.iconIds[9] = Integer.parseInt(value);
         } else if (key.equals("T")) {
            // The offset is added to the default start of 16, so "T" of 8 gives 24.
            sx = Integer.parseInt(value) + 16;
         }
      }

      DisplayUtil.showItemInfo(sx, names, proIcons, icons, odds, currentvs, currentStats, upgradedStats, copperCosts);
   }

   /**
    * Command 76. It gathers five text fields and shows the enhance panel. Fields that are absent
    * are passed as null.
    */
   private static void handleEnhanceInfo() {
      int count = tokenReader.getFieldCount();
      String rate = null;
      String name = null;
      String levelText = null;
      String titleText = null;
      String bonus = null;

      for (int i = 2; i < count; i++) {
         String key = tokenReader.getValue(i++);
         String value = tokenReader.getValue(i);
         if (key.equals("N")) {
            titleText = value;
         } else if (key.equals("ID")) {
            name = value;
         } else if (key.equals("LV")) {
            levelText = value;
         } else if (key.equals("ST")) {
            rate = value;
         } else if (key.equals("SX")) {
            bonus = value;
         }
      }

      DisplayUtil.showEnhance(titleText, name, levelText, bonus, rate);
   }

   /**
    * Command 16, which updates equipment slots. "ID" chooses the slot that the later keys write
    * to.
    */
   private static void applyItemUpdates() {
      int count = tokenReader.getFieldCount();
      int slot = 0;

      for (int i = 2; i < count; i++) {
         String key = tokenReader.getValue(i++);
         String value = tokenReader.getValue(i);
         if (key.equals("ID")) {
            short itemId = Short.parseShort(value);
            int slotCount = GameState.slotItems.length;

            // find the slot holding this item, or take the first empty one
            for (int j = 0; j < slotCount; j++) {
               // The scan stops at the first slot holding the id or at the first empty slot,
               // whichever comes first. An empty slot is claimed by writing the id into it. When
               // neither exists, `slot` keeps its previous value, which is 0 for the first "ID".
               if (GameState.itemIdOf(GameState.slotItems[j]) == itemId) {
                  slot = j;
                  break;
               }

               if (GameState.slotItems[j] == 0) {
                  GameState.slotItems[j] = itemId;
                  slot = j;
                  break;
               }
            }
         } else if (key.equals("Bin")) {
            // Adds the value above bit 8 of the packed slot entry.
            GameState.slotItems[slot] |= (short)(Short.parseShort(value) << 8);
         } else if (key.equals("LV")) {
            GameState.slotLevels[slot] = Byte.parseByte(value);
            // A level of 0 or less also clears any shortcut that points to the item.
            if (GameState.slotLevels[slot] <= 0) {
               GameState.clearShortcut(GameState.itemIdOf(GameState.slotItems[slot]));
            }
         } else if (key.equals("P")) {
            // The value has the form "a|b". Bits 0 and 1 are kept, a is written from bit 2 and b
            // from bit 9. With flags of 1 and "5|2", the result is 1 + 20 + 1024 = 1045.
            short[] ds = GameDisplay.splitShorts(value, '|');
            GameState.slotFlags[slot] &= 3;
            GameState.slotFlags[slot] |= ds[0] << 2;
            GameState.slotFlags[slot] |= ds[1] << 9;
         } else if (key.equals("M")) {
            GameState.slotMsgs[slot] = value;
         } else if (key.equals("M1")) {
            // Shown only when the item panel for this slot's role is open. The return then skips
            // the remaining keys and the refresh after the loop.
            if (GameState.screenMode == 11 && GameState.menuId == 8 && GameState.menu.getSelected(2) == GameState.slotRoleId(slot)) {
               GameState.menu.setOptions(GameDisplay.splitToWidth(value, GameLoop.screenWidth - 30));
               return;
            }
         } else if (key.equals("MP")) {
            GameState.slotHeal[slot] = parseClampedShort(value);
         } else if (key.equals("KX")) {
            // Clears bit 1 and stores bit 0 of the value there. For example, 65533 keeps every
            // other bit of a 16-bit value.
            GameState.slotFlags[slot] &= 65533;
            GameState.slotFlags[slot] |= (Short.parseShort(value) & 1) << 1;
         } else if (key.equals("A")) {
            // Clears bit 0 and stores bit 0 of the value there.
            GameState.slotFlags[slot] &= 65534;
            GameState.slotFlags[slot] |= Short.parseShort(value) & 1;
         } else if (key.equals("T1")) {
            GameState.itemTag1[slot] = Integer.parseInt(value);
         } else if (key.equals("T2")) {
            GameState.itemTag2[slot] = parseClampedShort(value);
         } else if (key.equals("AR")) {
            GameState.itemAr[slot] = parseClampedShort(value);
         } else if (key.equals("AH")) {
            GameState.itemAh[slot] = parseClampedShort(value);
         } else if (key.equals("AN")) {
            GameState.itemAn[slot] = Byte.parseByte(value);
         } else if (key.equals("D")) {
            GameState.resetSlot();
         }
      }

      // The panel is refreshed only when it shows the role that owns the last slot touched.
      if (GameState.screenMode == 11 && GameState.menuId == 8 && GameState.menu.getSelected(2) == GameState.slotRoleId(slot)) {
         GameState.refreshItemPanel();
      }
   }

   /**
    * Command 69, which sends a text message for the player. "D" and "T" both set the content, with
    * send flag 1 and 0 respectively, and the later one wins. The mode defaults to 1. "sms_ok" and
    * a chat notice follow a successful send. Nothing happens without both a number and content.
    */
   private static void applySmsResult() {
      int count = tokenReader.getFieldCount();
      int sendData = 0;
      int sendMode = 1;
      String number = null;
      String content = null;

      for (int i = 2; i < count; i++) {
         String key = tokenReader.getValue(i++);
         if (key.equals("D")) {
            content = tokenReader.getValue(i);
            sendData = 1;
         } else if (key.equals("S")) {
            number = tokenReader.getValue(i);
         } else if (key.equals("N")) {
            sendMode = Integer.parseInt(tokenReader.getValue(i));
         } else if (key.equals("T")) {
            content = tokenReader.getValue(i);
            sendData = 0;
         }
      }

      if (content != null && number != null) {
         if (GameDisplay.sendSms(content, number, sendMode)) {
            GameState.sendCommand("sms_ok", String.valueOf(sendData), null, null, null, false);
            addMessage("-2", "短信已经发送", 2, "0");
         } else {
            addMessage("-2", "短信发送失败", 2, "0");
         }
      }
   }

   /**
    * Command 14, which moves or updates an item between bag pages and the shortcut bar (page 3).
    * All attributes are gathered first, then the action runs. Action 4 moves an item from page
    * `fromPage` to page `page`. Action 2 removes it. Any other action sets it. An "M1" pair
    * instead stores option text and returns at once, which skips every later step.
    */
   private static void applyItemCommand() {
      byte action = 0;
      int count = tokenReader.getFieldCount();
      String itemText = null;
      short icon = 0;
      short statusId = 0;
      int fromPage = -1;
      int page = -1;
      String typeText = null;
      String hint = null;
      String color = null;
      String itemKey = null;

      for (int i = 2; i < count; i++) {
         String attr = tokenReader.getValue(i++);
         String val = tokenReader.getValue(i);
         if (attr.equals("N")) {
            // The "N" value has two uses: the shortcut slot plus 1 on page 3, and the item count
            // on other pages.
            statusId = Short.parseShort(val);
         } else if (attr.equals("N1")) {
            hint = val;
         } else if (attr.equals("O")) {
            itemKey = val;
         } else if (attr.equals("P")) {
            icon = Short.parseShort(val);
         } else if (attr.equals("M")) {
            itemText = val;
         } else if (attr.equals("M3")) {
            color = val;
         } else if (attr.equals("M2")) {
            String[] metrics = GameDisplay.splitStrings(val, '|');
            // The value has the form "slot|name". The name becomes both the menu hint and the
            // slot's stored name.
            GameState.menu.setHints(GameDisplay.splitToWidth(metrics[1], GameLoop.screenWidth - 30));
            GameState.slotNames[Integer.parseInt(metrics[0])] = metrics[1];
         } else if (attr.equals("M1")) {
            String[] metrics = GameDisplay.splitStrings(val, '|');
            GameState.optionMap.put(metrics[0], metrics[1]);
            GameState.optionExtra.put(metrics[0], metrics[2]);
            // Menus 80 and 82 to 84 refresh selection 0. The listed bag menus reset focus and
            // refresh selection 3. Menu 5 refreshes selection 5. Every path returns.
            if (GameState.menuId != 80 && GameState.menuId != 82 && GameState.menuId != 83 && GameState.menuId != 84) {
               if (GameState.menuId == 1 || GameState.menuId == 2 || GameState.menuId == 90 || GameState.menuId == 89 || GameState.menuId == 91 || GameState.menuId == 92 || GameState.menuId == 93 || GameState.menuId == 3 || GameState.menuId == 88) {
                  GameState.menu.focusArea = 0;
                  DisplayUtil.onSelectionChange(3, false);
                  return;
               }

               if (GameState.menuId == 5) {
                  DisplayUtil.onSelectionChange(5, false);
               }

               return;
            }

            DisplayUtil.onSelectionChange(0, false);
            return;
         } else if (attr.equals("T")) {
            // Group 12 is the shortcut bar (page 3). Other groups map to group minus 16, so 17
            // becomes page 1.
            byte group = Byte.parseByte(val);
            if (group == 12) {
               page = 3;
            } else {
               page = group - 16;
            }
         } else if (attr.equals("T0")) {
            byte group = Byte.parseByte(val);
            if (group == 12) {
               fromPage = 3;
            } else {
               fromPage = group - 16;
            }
         } else if (attr.equals("E")) {
            action = Byte.parseByte(val);
         } else if (attr.equals("ZN")) {
            // Stored as the slot key, one less than the value, so "5" becomes "4".
            typeText = String.valueOf(Integer.parseInt(val) - 1);
         } else if (attr.equals("NUM")) {
            GameState.stallNumber = Byte.parseByte(val);
         } else if (attr.equals("NP")) {
            GameState.npcIndexB = Byte.parseByte(val);
            GameState.npcFlag = true;
         } else if (attr.equals("ET")) {
            // Clears the four rule flags, all effects and shortcut icons 0 to 9.
            GameState.ruleW = false;
            GameState.ruleX = false;
            GameState.ruleY = false;
            GameState.ruleZ = false;
            GameState.clearEffects();

            for (int j = 9; j >= 0; j--) {
               GameState.slotValues[j] = 0;
            }
         }
      }

      if (action == 4) {
         // Moves one unit from a bag page into a shortcut slot. A stack packed as 389 (level 5,
         // amount 3) stays with amount 2. A single unit leaves the bag. The shortcut then holds
         // the item at the same level, and the slot names are reset to 10 nulls.
         if (page == 3) {
            if (GameState.slotMaps[fromPage].containsKey(itemKey)) {
               short packed = (Short)GameState.slotMaps[fromPage].get(itemKey);
               int level = packed & 127;
               int amount = packed >> 7 & 127;
               String extra = (String)GameState.slotExtras[fromPage].get(itemKey);
               if (amount > 1) {
                  amount--;
                  updateItemSlot(null, itemKey, level, null, true, fromPage, amount);
               } else {
                  updateItemSlot(null, itemKey, 0, null, false, fromPage, 0);
               }

               updateItemSlot(String.valueOf(statusId - 1), itemKey, level, extra, true, 3, 0);
            }

            GameState.slotNames = new String[10];
         } else if (fromPage == 3) {
            String slotKey = String.valueOf(statusId - 1);
            if (GameState.slotMaps[3].containsKey(slotKey)) {
               itemKey = (String)GameState.slotMaps[3].get(slotKey);
               short level = GameState.slotValues[statusId - 1];
               String extra = (String)GameState.slotExtras[3].get(slotKey);
               updateItemSlot(slotKey, null, 0, null, false, 3, 0);
               if (GameState.slotMaps[page].containsKey(itemKey)) {
                  updateItemSlot(typeText, itemKey, level, null, true, page, (((Short)GameState.slotMaps[page].get(itemKey)).shortValue() >> 7 & 127) + 1);
               } else {
                  updateItemSlot(typeText, itemKey, level, extra, true, page, 1);
               }
            }
         } else if (GameState.slotMaps[fromPage].containsKey(itemKey)) {
            Short packed = (Short)GameState.slotMaps[fromPage].get(itemKey);
            String extra = (String)GameState.slotExtras[fromPage].get(itemKey);
            updateItemSlot(null, itemKey, 0, null, false, fromPage, 0);
            if (GameState.slotMaps[page].containsKey(itemKey)) {
               int amount = packed.shortValue() >> 7 & 127;
               short target = (Short)GameState.slotMaps[page].get(itemKey);
               updateItemSlot(null, itemKey, target & 127, null, true, page, amount + (target >> 7 & 127));
            } else {
               GameState.slotMaps[page].put(itemKey, packed);
               GameState.slotExtras[page].put(itemKey, extra);
            }
         }
      } else if (page != -1) {
         // Not a move. On page 3, action 2 clears the slot, and any other action with an item key
         // sets it with the given icon and text.
         if (page == 3) {
            String slotKey = String.valueOf(statusId - 1);
            if (action == 2) {
               updateItemSlot(slotKey, null, 0, null, false, 3, 0);
            } else if (itemKey != null) {
               updateItemSlot(slotKey, itemKey, icon, itemText, true, 3, 0);
            }
         } else if (itemKey != null) {
            if (action == 2) {
               updateItemSlot(typeText, itemKey, 0, null, false, page, 0);
            } else {
               // Action 9 also refreshes the two grid text lists, separated by '*'. An empty
               // colour list is set to null.
               if (action == 9) {
                  if (itemText != null && itemText.length() > 0) {
                     GameState.gridTexts[0] = GameDisplay.splitStrings(itemText, '*');
                  }

                  if (color != null && color.length() > 0) {
                     GameState.gridTexts[1] = GameDisplay.splitStrings(color, '*');
                  } else {
                     GameState.gridTexts[1] = null;
                  }

                  GameState.menu.setGrid(GameState.gridTexts);
               }

               // `statusId` serves as the count here, so an "N" of 0 removes the item from the
               // page.
               updateItemSlot(typeText, itemKey, icon, itemText, true, page, statusId);
            }
         }
      }

      // Open menus are rebuilt after the change. Menu 12 refreshes selection 2, and any other menu
      // except action 9 refreshes selection 0. The listed bag menus also reload the page.
      if (GameState.screenMode == 11) {
         if ((GameState.subState == 12 || GameState.subState == 11) && GameState.menuId != -1) {
            DisplayUtil.refreshItemMenu();
            GameState.closeItemMenu();
            if (GameState.menuId == 12) {
               DisplayUtil.onSelectionChange(2, true);
            } else if (action != 9) {
               DisplayUtil.onSelectionChange(0, true);
            }
         }

         if (GameState.menuId == 81 || GameState.menuId == 88 || GameState.menuId == 1 || GameState.menuId == 85 || GameState.menuId == 2 || GameState.menuId == 89 || GameState.menuId == 90 || GameState.menuId == 91 || GameState.menuId == 92 || GameState.menuId == 93) {
            GameState.refreshBagPage();
            GameState.closeItemMenu();
            DisplayUtil.onSelectionChange(3, true);
         }
      } else if (GameState.screenMode == 12) {
         DisplayUtil.showItemMenu();
      }

      // The hint is stored under the item key, which may be null when "O" was absent.
      if (hint != null) {
         GameState.slotHints.put(itemKey, hint);
      }

   }

   /**
    * Command 41, which updates NPC speech bubbles or enemies. An "ID" or "I" value of the form
    * "ref|mode" chooses the target: mode 1 is an enemy, and any other mode is a bubble. Later keys
    * write to that slot until the next selector. Keys before a selector, or after one that found
    * no slot, are skipped.
    */
   private static void applyRoleFields() {
      int count = tokenReader.getFieldCount();
      int slotIndex = -1;
      int fieldMode = 0;

      for (int i = 2; i < count; i++) {
         String key = tokenReader.getValue(i++);
         String value = tokenReader.getValue(i);
         if (!key.equals("ID") && !key.equals("I")) {
            if (slotIndex != -1) {
               if (key.equals("N")) {
                  if (value.length() > 1) {
                     if (fieldMode != 0) {
                        GameState.enemies[slotIndex].text = value;
                        GameState.enemies[slotIndex].nameWidth = (byte)((int) GameLoop.paint.measureText(value) >> 1);
                     } else {
                        GameState.bubbles[slotIndex].label = value;
                        GameState.bubbles[slotIndex].labelOffset = (byte)((int) GameLoop.paint.measureText(value) >> 1);
                        int pos = value.indexOf('@');
                        // A digit right after '@' narrows the offset by one glyph. With no '@',
                        // `pos` is -1 and the `pos` check rejects the result.
                        char tag = value.charAt(pos + 1);
                        if (pos != -1 && tag >= '0' && tag <= '9') {
                           GameState.bubbles[slotIndex].labelOffset -= GameDisplay.glyphWidth;
                        }
                     }
                  }
               } else if (key.equals("TS")) {
                  if (fieldMode == 0) {
                     if (value.equals("")) {
                        GameState.bubbles[slotIndex].icon = 0;
                     } else {
                        GameState.bubbles[slotIndex].icon = (byte)Integer.parseInt(value);
                     }
                  }
               } else if (key.equals("XY")) {
                  // The first position an enemy receives (still at 0,0) places it and sets its
                  // row. Later positions only set the packed target y<<15|x. The row divides y by
                  // `tileHeight`/`rowHeight`, so 32/4 = 8 and y 100 gives row 12.
                  short[] xy = GameDisplay.splitShorts(value, '|');
                  if (fieldMode != 0) {
                     if (GameState.enemies[slotIndex].x == 0 && GameState.enemies[slotIndex].y == 0) {
                        GameState.enemies[slotIndex].x = xy[0];
                        GameState.enemies[slotIndex].row = (byte)(xy[1] / (GameState.tileHeight / GameState.rowHeight));
                        GameState.enemies[slotIndex].y = xy[1];
                     } else {
                        GameState.enemies[slotIndex].targetPos = xy[1] << 15 | xy[0];
                     }
                  } else {
                     GameState.bubbles[slotIndex].left = xy[0];
                     GameState.bubbles[slotIndex].top = xy[1];
                     GameState.bubbles[slotIndex].row = (byte)(xy[1] / (GameState.tileHeight / GameState.rowHeight));
                  }
               } else if (key.equals("HP")) {
                  if (fieldMode != 0) {
                     // Enemy hp is halved through `halfOrOne`, so 1 stays 1 and 9 becomes 4.
                     GameState.enemies[slotIndex].hp = halfOrOne(Integer.parseInt(tokenReader.getValue(i)));
                  }
               } else if (key.equals("CW")) {
                  // The value must be longer than four characters, as in "a|b|c". Enemies use only
                  // the third number.
                  if (value.length() > 4) {
                     short[] box = GameDisplay.splitShorts(value, '|');
                     if (fieldMode != 0) {
                        GameState.enemies[slotIndex].heightOffset = (byte)box[2];
                     } else {
                        GameState.bubbles[slotIndex].boxWidth = (byte)box[0];
                        GameState.bubbles[slotIndex].boxHeight = (byte)box[1];
                        GameState.bubbles[slotIndex].heightOffset = (byte)box[2];
                     }
                  }
               } else if (key.equals("NP")) {
                  // The value has the form "name|shadow". "s0" means no sprite. A sprite is copied
                  // from the cached template only into a slot that has none yet.
                  String[] parts = GameDisplay.splitStrings(value, '|');
                  if (!parts[0].equals("s0")) {
                     int shadow = Integer.parseInt(parts[1]);
                     if (!effectCache.containsKey(parts[0])) {
                        addSpriteEffect(parts[0], shadow);
                     }

                     if (fieldMode != 0) {
                        if (GameState.enemies[slotIndex].sprite == null) {
                           GameState.enemies[slotIndex].sprite = new AnimatedSprite();
                           GameState.enemies[slotIndex].sprite.copyFrom(findEffect(parts[0]), null, shadow);
                        }
                     } else if (GameState.bubbles[slotIndex].sprite == null) {
                        GameState.bubbles[slotIndex].sprite = new AnimatedSprite();
                        GameState.bubbles[slotIndex].sprite.copyFrom(findEffect(parts[0]), null, shadow);
                     }
                  }
               } else if (key.equals("CA")) {
                  GameState.enemies[slotIndex].active = Integer.parseInt(value) == 0;
               } else if (key.equals("C")) {
                  // Unlike the other colour keys in this class, this value is read as decimal, not
                  // hex.
                  GameState.enemies[slotIndex].color = Integer.parseInt(value);
               } else if (key.equals("M")) {
                  GameState.bubbles[slotIndex].lines = null;
                  if (value.length() > 2) {
                     // Text of two characters or less clears the bubble. Longer text is wrapped to
                     // six glyphs and shown for `SPEECH_FRAMES`.
                     GameState.bubbles[slotIndex].lines = GameDisplay.splitToWidth(value, GameDisplay.glyphWidth * 6);
                     GameState.bubbles[slotIndex].timer = GameState.SPEECH_FRAMES;
                  }
               } else if (key.equals("s")) {
                  GameState.bubbles[slotIndex].hints = null;
                  GameState.bubbles[slotIndex].tips = null;
                  String[] parts;
                  // The value holds pairs of the form "hint|tip". An odd final part is dropped, so
                  // "a|b|c" gives one pair.
                  if (value.length() > 3 && (parts = GameDisplay.splitStrings(value, '|')) != null && parts.length > 1) {
                     int length = parts.length >> 1;
                     GameState.bubbles[slotIndex].hints = new String[length];
                     GameState.bubbles[slotIndex].tips = new String[length];

                     for (int j = 0; j < length; j++) {
                        GameState.bubbles[slotIndex].hints[j] = parts[j << 1];
                        GameState.bubbles[slotIndex].tips[j] = parts[(j << 1) + 1];
                     }
                  }
               } else if (key.equals("MOVE")) {
                  // The value holds groups of five, "x|y|icon|alpha|text". Each group adds a
                  // six-short record to `moveList` with the slot and a text flag at index 5. When
                  // the text is longer than two characters, the string is added as the element
                  // right after the record.
                  String[] parts = GameDisplay.splitStrings(value, '|');
                  int len = parts.length;

                  for (int j = 0; j < len; j += 5) {
                     short xTarget = Short.parseShort(parts[j]);
                     short yTarget = Short.parseShort(parts[j + 1]);
                     short icon = Short.parseShort(parts[j + 2]);
                     short alpha = Short.parseShort(parts[j + 3]);
                     int hasText = 0;
                     if (parts[j + 4].length() > 2) {
                        hasText = 1;
                     }

                     GameState.moveList.addElement(new short[]{(short)slotIndex, xTarget, yTarget, icon, alpha, (short)hasText});
                     if (hasText == 1) {
                        GameState.moveList.addElement(parts[j + 4]);
                     }
                  }
               } else if (key.equals("DEL")) {
                  GameState.bubbles[slotIndex].top = 0;
                  GameState.bubbles[slotIndex].left = 0;
                  GameState.bubbles[slotIndex].row = 0;
                  GameState.bubbles[slotIndex].bubbleId = 0;
                  if (GameState.bubbles[slotIndex].sprite != null) {
                     GameState.bubbles[slotIndex].sprite.release();
                  }

                  GameState.bubbles[slotIndex].sprite = null;
               } else if (key.equals("call")) {
                  String[] parts = GameDisplay.splitStrings(value, '&');

                  // Walks backwards while inserting at index 0, so the entries separated by '&'
                  // end up at the front of `callStack` in their original order.
                  for (int k = parts.length - 1; k >= 0; k--) {
                     GameState.callStack.insertElementAt(GameDisplay.splitStrings(parts[k], '|'), 0);
                  }

                  GameState.screenMode = 18;
                  GameState.subState = 0;
               } else if (key.equals("H")) {
                  // 1 puts the bubble back on the row of its top coordinate, and any other value
                  // hides it with row -1.
                  boolean visible = Integer.parseInt(value) == 1;
                  if (visible) {
                     GameState.bubbles[slotIndex].row = (byte)(GameState.bubbles[slotIndex].top / (GameState.tileHeight / GameState.rowHeight));
                  } else {
                     GameState.bubbles[slotIndex].row = -1;
                  }
               } else if (key.equals("ACT")) {
                  if (GameState.bubbles[slotIndex].sprite != null) {
                     GameState.bubbles[slotIndex].sprite.setSequence(Integer.parseInt(value));
                  }
               } else if (key.equals("V")) {
                  GameState.enemies[slotIndex].direction = Byte.parseByte(value);
               } else if (key.equals("DB")) {
                  // 0 also frees the sprite and the slot's `kind`. Every "DB" clears hp and
                  // position.
                  if (Integer.parseInt(value) == 0) {
                     GameState.enemies[slotIndex].sprite.release();
                     GameState.enemies[slotIndex].sprite = null;
                     GameState.enemies[slotIndex].kind = 0;
                  }

                  GameState.enemies[slotIndex].hp = 0;
                  GameState.enemies[slotIndex].y = 0;
                  GameState.enemies[slotIndex].x = 0;
                  GameState.enemies[slotIndex].row = 0;
               }
            }
         } else {
            // The second number chooses the mode: 1 means enemy and anything else means bubble.
            int[] slots = GameDisplay.splitInts(value, '|');
            int ref = slots[0];
            if (slots.length > 1) {
               fieldMode = slots[1] == 1 ? 1 : 0;
            }

            int found;
            if (fieldMode == 0) {
               for (int j = 0; j < GameState.bubbleCount; j++) {
                  // A bubble matches by either sign of the ref, because a second value above 1
                  // stores it as negative.
                  if (GameState.bubbles[j].bubbleId == ref || GameState.bubbles[j].bubbleId == -ref) {
                     slotIndex = j;
                     break;
                  }
               }

               found = slotIndex;
               if (slotIndex == -1) {
                  // no bubble with this id yet: take the first free one
                  for (int j = 0; j < GameState.bubbleCount; j++) {
                     if (GameState.bubbles[j].bubbleId == 0) {
                        found = j;
                        break;
                     }
                  }
               }

               if (found != -1) {
                  // For example, "7|2" selects bubble mode and stores the id as -7.
                  if (slots.length > 1 && slots[1] > 1) {
                     GameState.bubbles[found].bubbleId = -ref;
                  } else {
                     GameState.bubbles[found].bubbleId = ref;
                  }
               }
            } else {
               // Enemies are found by `kind`, or take the first slot with `kind` 0, which is then
               // tagged with the ref.
               found = GameState.findEnemySlot(ref, false);
               if (found == -1) {
                  for (int j = 0; j < GameState.enemyCount; j++) {
                     if (GameState.enemies[j].kind == 0) {
                        found = j;
                        break;
                     }
                  }
               }

               if (found != -1) {
                  GameState.enemies[found].kind = ref;
               }
            }

            slotIndex = found;
         }

         // Stops the message when the chosen slot's object is null.
         if (slotIndex >= 0 && (fieldMode != 0 ? GameState.enemies[slotIndex] == null : GameState.bubbles[slotIndex] == null)) {
            break;
         }
      }

   }

   /**
    * Command 17, which creates or updates a monster. "ID" chooses the slot, and an id of 0 ends
    * the message. An "XY" pair sets the position and returns, so it must be the last pair. After
    * the loop, a monster flagged by "HP" is evicted if its sprite has slot 0 loaded.
    */
   private static void applyMonsterUpdates() {
      int count = tokenReader.getFieldCount();
      int evict = 0;
      int slotIndex = -1;

      for (int i = 2; i < count; i++) {
         String key = tokenReader.getValue(i++);
         String value = tokenReader.getValue(i);
         if (key.equals("ID")) {
            int entry = Integer.parseInt(value);
            if (entry == 0) {
               return;
            }

            slotIndex = findMonsterIndex(entry);
            if (slotIndex == -1) {
               // Free slots have id 0, which "DM" writes.
               slotIndex = findMonsterIndex(0);
            }

            if (slotIndex == -1) {
               // reuse the off-screen monster farthest from the player
               int dist = 0;

               // Compares only horizontal distance. With the player at x 300 and off-screen
               // monsters at 100 and 700, the one at 700 is taken (400 > 200) and its sprite
               // released.
               for (int entryIndex = 0; entryIndex < GameState.monsterCount; entryIndex++) {
                  if (!GameState.monsters[entryIndex].onScreen) {
                     int delta = GameState.currentRole.x - GameState.monsters[entryIndex].x;
                     if (delta < 0) {
                        delta = -delta;
                     }

                     if (delta > dist) {
                        dist = delta;
                        slotIndex = entryIndex;
                     }
                  }
               }

               if (slotIndex != -1) {
                  if (GameState.monsters[slotIndex].sprite != null) {
                     GameState.monsters[slotIndex].sprite.release();
                  }
               }
            }

            if (slotIndex == -1) {
               return;
            }

            GameState.monsters[slotIndex].monsterId = entry;
         } else if (key.equals("NID")) {
            GameState.monsters[slotIndex].monsterId = Integer.parseInt(value);
            // A renamed monster with hp 0 is given 1, so it is not left at 0.
            if (GameState.monsters[slotIndex].hp == 0) {
               GameState.monsters[slotIndex].hp = 1;
            }
         } else if (key.equals("N")) {
            GameState.monsters[slotIndex].text = value;
            GameState.monsters[slotIndex].nameWidth = (byte)((int) GameLoop.paint.measureText(value) >> 1);
         } else if (key.equals("HP")) {
            GameState.monsters[slotIndex].maxHealth = Integer.parseInt(value);
            // When hp is already positive, only the maximum changes, and the monster is marked for
            // eviction if it is inactive or off screen. A monster at 0 hp is refilled to the new
            // maximum.
            if (GameState.monsters[slotIndex].hp > 0) {
               if (!GameState.monsters[slotIndex].active3 || !GameState.monsters[slotIndex].onScreen) {
                  evict = 1;
               }
            } else {
               GameState.monsters[slotIndex].hp = GameState.monsters[slotIndex].maxHealth;
            }
         } else if (key.equals("V")) {
            GameState.monsters[slotIndex].direction = Byte.parseByte(value);
         } else if (key.equals("VR")) {
            GameState.monsters[slotIndex].chaseRange = parseClampedShort(value);
         } else if (key.equals("AR")) {
            GameState.monsters[slotIndex].attackReach = parseClampedShort(value);
         } else if (key.equals("AH")) {
            GameState.monsters[slotIndex].strength = parseClampedShort(value);
         } else if (key.equals("AP")) {
            GameState.monsters[slotIndex].cooldown = parseClampedShort(value);
         } else if (key.equals("J")) {
            GameState.monsters[slotIndex].packedTarget = Integer.parseInt(value);
         } else if (key.equals("C")) {
            GameState.monsters[slotIndex].color = Integer.parseInt(value, 16);
         } else if (key.equals("CW")) {
            if (value.length() > 4) {
               short[] parts = GameDisplay.splitShorts(value, '|');
               // The value must be longer than four characters, as in "s|a|b". The bar offset adds
               // the text line height to the third number.
               GameState.monsters[slotIndex].sightRadius = (byte)parts[0];
               GameState.monsters[slotIndex].attackRadius = (byte)parts[1];
               GameState.monsters[slotIndex].barOffset = (byte)(parts[2] + GameDisplay.lineHeight);
            }
         } else if (key.equals("CA")) {
            GameState.monsters[slotIndex].active = Integer.parseInt(value) == 0;
         } else if (key.equals("FN")) {
            // The value has the form "name|z|type". Types other than 1 and 2 load one sprite.
            // Types 1 and 2 also load an effect from the name with "a" added, so "m12|0|1" loads
            // "m12" and "m12a".
            String[] parts = GameDisplay.splitStrings(value, '|');
            if (!parts[2].equals("1") && !parts[2].equals("2")) {
               GameState.monsters[slotIndex].animState = 0;
               if (GameState.monsters[slotIndex].sprite != null) {
                  GameState.monsters[slotIndex].sprite.release();
               } else {
                  GameState.monsters[slotIndex].sprite = new AnimatedSprite();
               }

               int z = Integer.parseInt(parts[1]);
               if (!effectCache.containsKey(parts[0])) {
                  addSpriteEffect(parts[0], z);
               }

               GameState.monsters[slotIndex].sprite.copyFrom(findEffect(parts[0]), null, z);
               GameState.monsters[slotIndex].sprite.setSequence(0);
            } else {
               if (parts[2].equals("1")) {
                  GameState.monsters[slotIndex].animState = 1;
               } else if (parts[2].equals("2")) {
                  GameState.monsters[slotIndex].animState = 2;
               }

               if (GameState.monsters[slotIndex].sprite != null || GameState.monsters[slotIndex].effect != null) {
                  GameState.monsters[slotIndex].sprite.release();
                  // A monster whose animation was plain (type 0) has no effect yet.
                  if (GameState.monsters[slotIndex].effect != null) {
                     GameState.monsters[slotIndex].effect.release();
                  } else {
                     GameState.monsters[slotIndex].effect = new AnimatedSprite();
                  }
               } else {
                  GameState.monsters[slotIndex].sprite = new AnimatedSprite();
                  GameState.monsters[slotIndex].effect = new AnimatedSprite();
               }

               int z = Integer.parseInt(parts[1]);
               if (!effectCache.containsKey(parts[0])) {
                  addSpriteEffect(parts[0], z);
               }

               if (!effectCache.containsKey(parts[0] + "a")) {
                  addSpriteEffect(parts[0] + "a", z);
               }

               GameState.monsters[slotIndex].sprite.copyFrom(findEffect(parts[0]), null, z);
               GameState.monsters[slotIndex].effect.copyFrom(findEffect(parts[0] + "a"), null, z);
               GameState.monsters[slotIndex].sprite.setSequence(0);
            }
         } else if (key.equals("MT")) {
            GameState.monsters[slotIndex].freeRoaming = Integer.parseInt(value) == 1;
         } else if (key.equals("DS")) {
            // Removes a template from the cache and releases it.
            if (effectCache.containsKey(value)) {
               ((AnimatedSprite)effectCache.remove(value)).release();
            }
         } else if (key.equals("DM")) {
            // Frees the monster with that id. Id 0 marks the slot free for later matches.
            int entryIndex = findMonsterIndex(Integer.parseInt(value));
            if (entryIndex != -1) {
               GameState.monsters[entryIndex].monsterId = 0;
               GameState.monsters[entryIndex].active3 = false;
               if (GameState.monsters[entryIndex].sprite != null) {
                  GameState.monsters[entryIndex].sprite.release();
               }
            }
         } else if (key.equals("SX")) {
            GameState.canTeleport = false;
         } else if (key.equals("XY")) {
            // Packs the position as y<<16|x, a shift of 16 where other handlers use 15. x 120 and
            // y 80 give 5243000. The return ends the message here.
            int[] coords = GameDisplay.splitInts(value, '|');
            GameState.monsters[slotIndex].x = GameState.monsters[slotIndex].packedTarget = coords[0];
            GameState.monsters[slotIndex].y = coords[1];
            GameState.monsters[slotIndex].packedTarget = coords[1] << 16 | GameState.monsters[slotIndex].packedTarget;
            return;
         }

         if (slotIndex >= 0 && GameState.monsters[slotIndex] == null) {
            break;
         }
      }

      // Eviction needs the flag from "HP" and a sprite whose slot 0 is loaded.
      if (slotIndex != -1 && GameState.monsters[slotIndex].sprite != null && !GameState.monsters[slotIndex].sprite.isSlotEmpty(0) && evict != 0) {
         GameState.evictRole(slotIndex);
      }

   }

   /**
    * Removes the last character from each of the two shared buffers, which is the trailing
    * separator a block leaves. Empty buffers are left as they are.
    */
   private static void trimBufferTails() {
      int i = messageBuffer.length();
      int k = commandBuffer.length();
      if (i > 0) {
         messageBuffer.deleteCharAt(i - 1);
      }

      if (k > 0) {
         commandBuffer.deleteCharAt(k - 1);
      }

   }

   /**
    * Command 5. "CMD" stores a pending command. "N0", "N1" and "N2" open dialogs 11, 12 and 13
    * with the parts of the value separated by '|'.
    */
   private static void applyNoticeUpdates() {
      int count = tokenReader.getFieldCount();

      for (int i = 2; i < count; i++) {
         String key = tokenReader.getValue(i++);
         if (key.equals("CMD")) {
            GameState.pendingCmd = tokenReader.getValue(i);
         } else if (key.equals("N0")) {
            GameMidlet.openDialog((byte)11, GameDisplay.splitStrings(tokenReader.getValue(i), '|'));
         } else if (key.equals("N1")) {
            GameMidlet.openDialog((byte)12, GameDisplay.splitStrings(tokenReader.getValue(i), '|'));
         } else if (key.equals("N2")) {
            GameMidlet.openDialog((byte)13, GameDisplay.splitStrings(tokenReader.getValue(i), '|'));
         }
      }

   }

   /**
    * Command 6, which opens a screen. Every value is parsed as an integer, including those of "K".
    * "G" and "M" must come before "T", which applies them. Screen 3 opens the fixed payment menu.
    * Any other screen takes the "T" value as the menu id.
    */
   private static void applyOpenScreen() {
      int count = tokenReader.getFieldCount();
      int subState = 0;
      int screen = 1;

      for (int i = 2; i < count; i++) {
         String key = tokenReader.getValue(i++);
         int value = Integer.parseInt(tokenReader.getValue(i));
         if (key.equals("G")) {
            screen = value;
         } else if (key.equals("M")) {
            subState = value;
         } else if (key.equals("K")) {
            GameState.bigMode = 14;
            GameState.screenMode = 8;
            GameState.resetMenu();
         } else if (key.equals("T")) {
            GameState.screenMode = (byte)screen;
            GameState.subState = (byte)subState;
            if (screen == 3) {
               // Builds whose version string ends in "sampleco" get two entries instead of three.
               if (GameMidlet.version.endsWith("sampleco")) {
                  GameState.menu.initLayout(0, null, new String[]{"充值元宝", "充值查询"});
               } else {
                  GameState.menu.initLayout(0, null, new String[]{"充值元宝", "充值金币", "充值查询"});
               }
            } else {
               GameState.menuId = (byte)value;
               DisplayUtil.refreshItemMenu();
            }
         }
      }

   }

   /**
    * Command 4. The last field is either "ALL", which clears all stored data, or a list of keys
    * separated by '|' to remove.
    */
   private static void applyCacheRemoval() {
      int count = tokenReader.getFieldCount();
      String value = tokenReader.getValue(count - 1);
      if (value.equals("ALL")) {
         GameDisplay.clearStoredData(true);
      } else {
         String[] keys = GameDisplay.splitStrings(value, '|');

         for (int i = keys.length - 1; i >= 0; i--) {
            GameDisplay.removeStoredData(keys[i]);
         }
      }
   }

   /**
    * Command 34/35, which carries another player's or enemy's battle state. "O" and "ID" name the
    * role. "O" overrides, while "ID" sets the role only when none is set yet, so the name must
    * come before the keys that use it. Position, action and hp are applied after the loop.
    */
   private static void applyBattleResult() {
      int count = tokenReader.getFieldCount();
      String[] titleTags = null;
      int[] states = null;
      int action = -1;
      int hpValue = -1;
      int y = 0;
      int x = 0;
      String roleId = "";

      for (int i = 2; i < count; i++) {
         String key = tokenReader.getValue(i++);
         if (key.equals("O")) {
            roleId = tokenReader.getValue(i);
         } else if (key.equals("BXY")) {
            // The value has the form "id|x|y". When the enemy is the current target, it is placed
            // 30 pixels beside the player on the side it came from, at the player's y. For
            // example, with the player at x 200, an x of 150 becomes 170.
            int[] coords = GameDisplay.splitInts(tokenReader.getValue(i), '|');
            int slot = GameState.findEnemySlot(coords[0], false);
            if (slot != -1) {
               if (String.valueOf(coords[0]).equals(GameState.getTargetId())) {
                  coords[2] = GameState.currentRole.y;
                  if (coords[1] < GameState.currentRole.x) {
                     coords[1] = GameState.currentRole.x - 30;
                  } else {
                     coords[1] = GameState.currentRole.x + 30;
                  }
               }

               GameState.enemies[slot].targetPos = coords[2] << 15 | coords[1];
            }
         } else if (key.equals("X")) {
            x = Integer.parseInt(tokenReader.getValue(i));
         } else if (key.equals("Y")) {
            y = Integer.parseInt(tokenReader.getValue(i));
         } else if (key.equals("HP")) {
            // Halved like every hp in this handler. The target bar gets the result only when this
            // role is the selected target.
            hpValue = halfOrOne(Integer.parseInt(tokenReader.getValue(i)));
            if (roleId.equals(GameState.getTargetId())) {
               GameState.targetHp = (byte)hpValue;
            }
         } else if (key.equals("MP")) {
            int mpVal = halfOrOne(Integer.parseInt(tokenReader.getValue(i)));
            if (roleId.equals(GameState.getTargetId())) {
               GameState.targetMp = (byte)mpVal;
            }
         } else if (key.equals("ILV")) {
            GameState.targetLevel = (byte)Integer.parseInt(tokenReader.getValue(i));
         } else if (key.equals("IZE")) {
            GameState.targetZone = (byte)Integer.parseInt(tokenReader.getValue(i));
         } else if (key.equals("AN")) {
            action = Integer.parseInt(tokenReader.getValue(i));
         } else if (key.equals("ID")) {
            if (roleId.length() == 0) {
               roleId = tokenReader.getValue(i);
            }

            GameState.setRoleOnline(tokenReader.getValue(i), true);
         } else if (key.equals("ID1")) {
            states = GameDisplay.splitInts(tokenReader.getValue(i), '|');
         } else if (key.equals("ID2")) {
            titleTags = GameDisplay.splitStrings(tokenReader.getValue(i), '|');
         } else if (key.equals("T")) {
            GameState.clearTarget();
         } else if (key.equals("IB") || key.equals("IB1")) {
            // `roleId` must be numeric here. "IB" and "IM" also mark the role offline, while "IB1"
            // and "IM1" do not.
            int slot = GameState.findEnemySlot(Integer.parseInt(roleId), false);
            if (key.equals("IB")) {
               GameState.setRoleOnline(roleId, false);
            }

            if (slot != -1) {
               hpValue = halfOrOne(Integer.parseInt(tokenReader.getValue(i)));
               if (roleId.equals(GameState.getTargetId())) {
                  GameState.targetHp = (byte)hpValue;
               }

               GameState.enemies[slot].hp = hpValue;
            }
         } else if (key.equals("IM") || key.equals("IM1")) {
            int slot = GameState.findEnemySlot(Integer.parseInt(roleId), false);
            if (key.equals("IM")) {
               GameState.setRoleOnline(roleId, false);
            }

            if (slot != -1) {
               int mpVal = halfOrOne(Integer.parseInt(tokenReader.getValue(i)));
               if (roleId.equals(GameState.getTargetId())) {
                  GameState.targetMp = (byte)mpVal;
               }

               GameState.enemies[slot].mp = mpVal;
            }
         } else if (key.equals("FL")) {
            boolean hold = Integer.parseInt(tokenReader.getValue(i)) == 1;
            int roleIndex = GameState.findRoleByLabel(roleId);
            if (roleIndex != -1) {
               GameState.roles[roleIndex].following = hold;
            }
         } else if (key.equals("WPE")) {
            String[] parts = GameDisplay.splitStrings(tokenReader.getValue(i), '|');
            int roleIndex = GameState.findRoleByLabel(parts[0]);
            if (roleIndex != -1) {
               String[] types = GameDisplay.splitStrings(parts[1], '_');

               for (int j = 0; j < types.length; j++) {
                  GameState.roles[roleIndex].weaponTypes[j] = Byte.parseByte(types[j]);
               }
            }
         } else if (key.equals("AS")) {
            String[] parts = GameDisplay.splitStrings(tokenReader.getValue(i), '|');
            int roleIndex = GameState.findRoleByLabel(parts[0]);
            if (roleIndex != -1) {
               // Other roles carry only one 7-bit code, with the same six sprite mappings as the
               // player.
               GameState.roles[roleIndex].statusIcon = Integer.parseInt(parts[1]) & 127;
               int bit = GameState.roles[roleIndex].statusIcon;
               GameState.roles[roleIndex].overlaySprite = null;
               if (bit != 0) {
                  if (bit == 49) {
                     GameState.roles[roleIndex].overlaySprite = new AnimatedSprite("sk31", 0);
                  } else if (bit == 50) {
                     GameState.roles[roleIndex].overlaySprite = new AnimatedSprite("sk15", 0);
                  } else if (bit == 60) {
                     GameState.roles[roleIndex].overlaySprite = new AnimatedSprite("sk27", 0);
                  } else if (bit == 46) {
                     GameState.roles[roleIndex].overlaySprite = new AnimatedSprite("sk28", 0);
                  } else if (bit == 81) {
                     GameState.roles[roleIndex].overlaySprite = new AnimatedSprite("sk29", 0);
                  } else if (bit == 59) {
                     GameState.roles[roleIndex].overlaySprite = new AnimatedSprite("sk30", 0);
                  }
               }
            }
         } else if (key.equals("BS")) {
            // The value has the form "id|status". Only the low 7 bits choose the enemy's status
            // sprite.
            int[] status = GameDisplay.splitInts(tokenReader.getValue(i), '|');
            int slot = GameState.findEnemySlot(status[0], false);
            if (slot != -1) {
               GameState.enemies[slot].statusId = (byte)(status[1] & 127);
               byte bit = GameState.enemies[slot].statusId;
               GameState.enemies[slot].statusSprite = null;
               if (bit != 0) {
                  if (bit == 49) {
                     GameState.enemies[slot].statusSprite = new AnimatedSprite("sk31", 0);
                  } else if (bit == 50) {
                     GameState.enemies[slot].statusSprite = new AnimatedSprite("sk15", 0);
                  } else if (bit == 60) {
                     GameState.enemies[slot].statusSprite = new AnimatedSprite("sk27", 0);
                  } else if (bit == 46) {
                     GameState.enemies[slot].statusSprite = new AnimatedSprite("sk28", 0);
                  } else if (bit == 81) {
                     GameState.enemies[slot].statusSprite = new AnimatedSprite("sk29", 0);
                  } else if (bit == 59) {
                     GameState.enemies[slot].statusSprite = new AnimatedSprite("sk30", 0);
                  }
               }
            }
         }
      }

      if (states != null || titleTags != null) {
         GameState.applyRoleStates(states, titleTags);
      }

      // When the player follows and the message is about the player, only a target is set, at
      // speed 12.
      if (GameState.currentRole.following && roleId.equals(GameState.currentRole.label)) {
         GameState.currentRole.targetPos = x;
         GameState.currentRole.targetPos |= y << 15;
         GameState.currentRole.speed = 12;
      } else {
         int roleIndex = GameState.findRoleByLabel(roleId);
         if (roleIndex != -1) {
            // Positions are used only when both are non-zero. A role with no target yet is snapped
            // to the position. Otherwise it snaps only when neither the old nor the new tile is
            // blocked, and either way the packed target is updated.
            if (x != 0 && y != 0) {
               if (GameState.roles[roleIndex].targetPos == 0) {
                  GameState.roles[roleIndex].x = x;
                  GameState.roles[roleIndex].y = y;
                  GameState.roles[roleIndex].row = (byte)(y / (GameState.tileHeight / GameState.rowHeight));
               } else if (!GameState.isBlocked(x, y) && !GameState.isBlocked(GameState.roles[roleIndex].x, GameState.roles[roleIndex].y)) {
                  GameState.roles[roleIndex].x = x;
                  GameState.roles[roleIndex].y = y;
                  GameState.roles[roleIndex].row = (byte)(y / (GameState.tileHeight / GameState.rowHeight));
               }

               GameState.roles[roleIndex].targetPos = x;
               GameState.roles[roleIndex].targetPos = y << 15 | GameState.roles[roleIndex].targetPos;
            }

            // Action 18 also zeroes hp. Actions 0 and 1 only bring a role out of sequence 18,
            // setting hp to 1. Higher actions set the sequence directly.
            if (action == 18) {
               GameState.roles[roleIndex].hp = 0;
               GameState.roles[roleIndex].sprite.setSequence(action);
               if (roleId.equals(GameState.getTargetId())) {
                  GameState.targetHp = 0;
               }
            } else if (action != -1) {
               int seq = GameState.roles[roleIndex].sprite.getSequence();
               if (action <= 1) {
                  if (seq == 18) {
                     GameState.roles[roleIndex].sprite.setSequence(action);
                     GameState.roles[roleIndex].hp = 1;
                  }
               } else {
                  GameState.roles[roleIndex].sprite.setSequence(action);
               }
            }

            if (hpValue != -1) {
               // An hp of 0 turns role types 1 to 4 back into type 0, as the player's own "HP"
               // does.
               if (hpValue == 0 && (GameState.roles[roleIndex].roleType == 1 || GameState.roles[roleIndex].roleType == 2 || GameState.roles[roleIndex].roleType == 3 || GameState.roles[roleIndex].roleType == 4)) {
                  GameState.roles[roleIndex].roleType = 0;
               }

               GameState.roles[roleIndex].hp = hpValue;
            }
         }
      }

   }

   /**
    * Command 79, which updates another role chosen by "I". Keys before a matching "I" are ignored.
    * The "ST" and "RI" mappings are the same as the player's own.
    */
   private static void applyRoleSlotCommand() {
      int count = tokenReader.getFieldCount();
      int slotIndex = -1;

      for (int i = 2; i < count; i++) {
         String key = tokenReader.getValue(i++);
         String value = tokenReader.getValue(i);
         if (key.equals("I")) {
            slotIndex = GameState.findRoleByLabel(value);
         } else if (slotIndex != -1) {
            if (key.equals("BT")) {
               GameState.roles[slotIndex].showNameFlag = true;
               GameState.roles[slotIndex].nameTag = value;
            } else if (key.equals("BG")) {
               GameState.roles[slotIndex].showTitleFlag = true;
               GameState.roles[slotIndex].titleTag = value;
            } else if (key.equals("N")) {
               GameState.roles[slotIndex].text = value;
               GameState.roles[slotIndex].nameWidth = (byte)((int) GameLoop.paint.measureText(value) >> 1);
            } else if (key.equals("ST")) {
               GameState.roles[slotIndex].roleType = Byte.parseByte(value);
               if (GameState.roles[slotIndex].roleType == 2) {
                  GameState.roles[slotIndex].mountSprite.setSequence(0);
               } else if (GameState.roles[slotIndex].roleType == 3) {
                  GameState.roles[slotIndex].mountSprite.setSequence(4);
               } else if (GameState.roles[slotIndex].roleType == 4) {
                  GameState.roles[slotIndex].mountSprite.setSequence(6);
               } else if (GameState.roles[slotIndex].roleType == 5) {
                  GameState.roles[slotIndex].equipSprite.setSequence(0);
               } else if (GameState.roles[slotIndex].roleType == 6) {
                  GameState.roles[slotIndex].equipSprite.setSequence(1);
               } else if (GameState.roles[slotIndex].roleType == 7) {
                  GameState.roles[slotIndex].equipSprite.setSequence(2);
               }
            } else if (key.equals("RI")) {
               if (Integer.parseInt(value) < 6) {
                  GameState.roles[slotIndex].mountSprite.replaceBitmap(5, Integer.parseInt(value) + 949, 0);
               } else {
                  GameState.roles[slotIndex].mountSprite.replaceBitmap(6, Integer.parseInt(value) + 950, 0);
               }
            } else if (key.equals("CR")) {
               GameState.roles[slotIndex].color = Integer.parseInt(value, 16);
            }
         }
      }
   }

   /**
    * Command 62, which places nearby roles. "O", "N", "LV" and "CR" are parallel lists separated
    * by '|', and "I" is a list of bitmap-id lists separated by ','. A "D" removes the first listed
    * role that exists and ends the message even if none is found. Roles already present are kept.
    * Missing ones fill empty slots first and then replace slots that are not kept.
    */
   private static void applyFormation() {
      int fieldCount = tokenReader.getFieldCount();
      String[] slots = null;
      String[] ids = null;
      String[] colors = null;
      String[] labels = null;
      String[] names = null;

      for (int i = 2; i < fieldCount; i++) {
         String key = tokenReader.getValue(i++);
         String value = tokenReader.getValue(i);
         if (key.equals("O")) {
            labels = GameDisplay.splitStrings(value, '|');
         } else if (key.equals("N")) {
            names = GameDisplay.splitStrings(value, '|');
         } else if (key.equals("LV")) {
            slots = GameDisplay.splitStrings(value, '|');
         } else if (key.equals("CR")) {
            colors = GameDisplay.splitStrings(value.trim(), '|');
         } else if (key.equals("I")) {
            ids = GameDisplay.splitStrings(value.trim(), ',');
            int ln = ids.length;

            for (int j = 0; j < ln; j++) {
               if (ids[j].length() > 1) {
                  // Id lists longer than one character get the fixed tail of shared bitmap ids
                  // added.
                  ids[j] = ids[j] + "|0|201|202|203|204|205|206|207|208|209|210|211|212|213|214|217|218|219|220|221|222|223|224|225";
               }
            }
         } else if (key.equals("D")) {
            String[] removed = GameDisplay.splitStrings(value.trim(), '|');

            for (int j = 0; j < removed.length; j++) {
               int id = GameState.findRoleByLabel(removed[j]);
               if (id != -1) {
                  clearRole(id, true);
                  return;
               }
            }

            return;
         }
      }

      if (labels != null && ids != null) {
         int count = labels.length;
         boolean[] entryPlaced = new boolean[count];
         boolean[] slotKept = new boolean[GameState.roleCount];
         int k = 0;

         for (int i = 0; i < count; i++) {
            int roleIndex = GameState.findRoleByLabel(labels[i]);
            if (roleIndex != -1) {
               entryPlaced[i] = true;
               slotKept[roleIndex] = true;
               k++;
               // With more than 102400 bytes free, roles already present reload their bitmaps when
               // their id list is longer than eight characters. Otherwise those ids are evicted
               // from the cache.
               if (Runtime.getRuntime().freeMemory() > 102400L) {
                  if (ids[i].length() > 8) {
                     GameState.initRoleSlot(roleIndex, GameDisplay.splitShorts(ids[i], '|'));
                  }
               } else {
                  GameDisplay.evictCacheKeys(GameDisplay.splitShorts(ids[i], '|'));
               }
            }
         }

         if (k < count) {
            // Empty slots take unplaced entries, from last to first. Roles with a team slot are
            // kept. Setting j to 0 makes the loop's increment continue from index 1.
            for (int j = 0; j < GameState.roleCount && k < count; j++) {
               if (GameState.roles[j] == null) {
                  int r = count - 1;

                  while (r >= 0) {
                     if (!entryPlaced[r]) {
                        entryPlaced[r] = true;
                        break;
                     }

                     r--;
                  }

                  if (r < 0) {
                     r = 0;
                  }

                  GameState.roles[j] = new RoleSprite(0);
                  GameState.roles[j].text = names[r];
                  GameState.roles[j].levelText = slots[r];
                  GameState.roles[j].nameWidth = (byte)((int) GameLoop.paint.measureText(names[r]) >> 1);
                  GameState.roles[j].color = Integer.parseInt(colors[r].trim(), 16);
                  GameState.roles[j].label = labels[r];
                  GameState.prepareRole(j);
                  DialogController.logError(names[r] + "init role[" + r + "]->" + ids[r], null);
                  assignRoleBitmaps(j, GameDisplay.splitShorts(ids[r], '|'));
                  slotKept[j] = true;
                  k++;
                  j = 0;
               } else if (GameState.roles[j].teamSlot > 0) {
                  slotKept[j] = true;
               }
            }

            if (k < count) {
               // Places the rest by replacing slots that are not kept. The start is random when
               // there is room: with 10 role slots and 2 entries missing, `freeStartIdx` is 4 and
               // the start is `randomBelow(6)`. The loop stops before the last slot.
               int freeStartIdx = (count - k) << 1;
               int startIdx;
               if (GameState.roleCount > freeStartIdx) {
                  startIdx = GameDisplay.randomBelow(GameState.roleCount - freeStartIdx);
               } else {
                  startIdx = 0;
               }

               int targetIdx = -1;

               for (; startIdx < GameState.roleCount - 1 && k < count; startIdx++) {
                  if (!slotKept[startIdx]) {
                     // Passing false keeps the `RoleSprite` object, so it can be refilled in
                     // place.
                     clearRole(startIdx, false);

                     for (int q = count - 1; q >= 0; q--) {
                        if (!entryPlaced[q]) {
                           entryPlaced[q] = true;
                           targetIdx = q;
                           break;
                        }
                     }

                     GameState.roles[startIdx].text = names[targetIdx];
                     GameState.roles[startIdx].label = labels[targetIdx];
                     GameState.roles[startIdx].color = Integer.parseInt(colors[targetIdx].trim(), 16);
                     GameState.prepareRole(startIdx);
                     DialogController.logError("load-image:" + names[targetIdx] + ids[targetIdx], null);
                     assignRoleBitmaps(startIdx, GameDisplay.splitShorts(ids[targetIdx], '|'));
                     slotKept[startIdx] = true;
                     k++;
                  }
               }

            }
         }
      }
   }

   /**
    * Command 63, which builds the server list and the role selection. "I" and "N" collect server
    * ids and names across messages. "E" publishes them with a final exit entry, caches the
    * collected raw text per server, and either opens role selection or shows the server menu,
    * depending on `serverListMode`. A "T" marks the message for caching when no "E" follows.
    */
   private static void applyFormationAlt() {
      String[] roleNameList = null;
      String serverId = null;
      int count = tokenReader.getFieldCount();
      boolean hasPlayerData = false;

      for (int i = 2; i < count; i++) {
         String key = tokenReader.getValue(i++);
         String value = tokenReader.getValue(i);
         if (key.equals("I")) {
            commandBuffer.append(value).append("|");
            serverId = value;
         } else if (key.equals("N")) {
            messageBuffer.append(value).append("|");
         } else if (key.equals("M")) {
            // The description is wrapped to 200 pixels and keyed by the most recent "I" value, so
            // "I" must come first.
            GameState.optionMap.put(serverId, GameDisplay.splitToWidth(value, 200));
         } else if (key.equals("T")) {
            GameLoop.serverListMode = Integer.parseInt(value);
            hasPlayerData = true;
         } else if (key.equals("RN")) {
            roleNameList = GameDisplay.splitStrings(value, '|');
         } else if (key.equals("XB")) {
            // Up to three preview sprites are built. A value of 0 uses the "female" template and
            // any other value the "male" template.
            short[] values = GameDisplay.splitShorts(value, '|');
            int len = values.length;
            short[] male = new short[]{498, 998, 1599, 98, 0, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 221, 222, 223, 224, 225};
            short[] female = new short[]{499, 999, 1599, 99, 0, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 221, 222, 223, 224, 225};
            MenuRenderer.roleSprites = null;
            MenuRenderer.roleSprites = new AnimatedSprite[len];

            for (int index = 0; index < len; index++) {
               if (index >= 3) {
                  break;
               }

               MenuRenderer.roleSprites[index] = new AnimatedSprite();
               MenuRenderer.roleSprites[index].copyFrom(GameState.currentRole.sprite, values[index] == 0 ? female : male, 0);
            }
         } else if (key.equals("P")) {
            if (markerBuffer == null) {
               markerBuffer = new StringBuffer();
            }

            markerBuffer.append(value).append('|');
         } else if (key.equals("PROXY")) {
            Session.proxyList = value;
            GameState.optionMap.clear();
            GameLoop.saveRecord(2);
         } else if (key.equals("LG")) {
            Session.loginHost = value;
            GameLoop.saveRecord(2);
            GameDisplay.serverCache.clear();
         } else if (key.equals("CHEAD")) {
            Session.connectPrefix = value;
         } else if (key.equals("TJ")) {
            if (value.equals("1")) {
               GameLoop.dataLoaded = true;
            }
         } else if (key.equals("ZU")) {
            if (value.equals("1")) {
               MenuRenderer.registered = true;
               GameLoop.saveRecord(1);
            }
         } else if (key.equals("E")) {
            GameLoop.saveRecord(0);
            GameLoop.saveRecord(2);
            serverMarkers = null;
            // Removes the trailing '|' from the markers before parsing them.
            if (markerBuffer != null && markerBuffer.length() > 0) {
               markerBuffer.deleteCharAt(markerBuffer.length() - 1);
               serverMarkers = GameDisplay.splitShorts(markerBuffer.toString(), '|');
               markerBuffer = null;
            }

            messageBuffer.append("\u9000   \u51fa");
            commandBuffer.append("exit");
            GameState.menuTexts = GameDisplay.splitStrings(messageBuffer.toString(), '|');
            GameState.menuValues = GameDisplay.splitStrings(commandBuffer.toString(), '|');
            clearBuffers();
            GameState.menu.reset();
            if (GameLoop.serverListMode < 3) {
               String serverKey;
               // The cache key is the server name when `serverKey` is "0", with the account added
               // in mode 2. An existing entry is never replaced.
               if (GameLoop.serverKey.equals("0")) {
                  serverKey = String.valueOf(Session.serverName);
               } else {
                  serverKey = GameLoop.serverKey;
               }

               if (GameLoop.serverListMode == 2) {
                  serverKey = serverKey + GameLoop.account;
               }

               if (!GameDisplay.serverCache.containsKey(serverKey)) {
                  GameDisplay.serverCache.put(serverKey, outputBuffer.append(tokenReader.toString()).toString());
               }
            }

            outputBuffer.setLength(0);
            // Modes other than 1 and 3 go to role selection with three names. Missing names become
            // the empty-slot literal. A list of three is used as it is, and other lengths leave
            // every entry null.
            if (GameLoop.serverListMode != 1 && GameLoop.serverListMode != 3) {
               GameState.roleNames = new String[3];
               if (roleNameList != null) {
                  int len = roleNameList.length;
                  if (len == 1) {
                     GameState.roleNames[0] = roleNameList[0];
                     GameState.roleNames[1] = "空角色";
                     GameState.roleNames[2] = "空角色";
                  } else if (len == 2) {
                     GameState.roleNames[0] = roleNameList[0];
                     GameState.roleNames[1] = roleNameList[1];
                     GameState.roleNames[2] = "空角色";
                  } else if (len == 3) {
                     GameState.roleNames = roleNameList;
                  }
               } else {
                  GameState.roleNames[0] = "空角色";
                  GameState.roleNames[1] = "空角色";
                  GameState.roleNames[2] = "空角色";
               }

               hasPlayerData = false;
               GameLoop.enterMenu();
            } else {
               MenuRenderer.roleSprites = null;
               // Modes 1 and 3 show the server menu. The default protocol is reduced by 2 when
               // above 1, so 3 becomes 1.
               Session.serverIndex = GameLoop.defaultProtocol;
               if (Session.serverIndex > 1) {
                  Session.serverIndex -= 2;
               }

               GameState.menu.initLayout(9, new String[]{"选择服务器"}, null);
               GameState.menu.setItems(GameState.menuTexts, GameState.menuValues);
               if (GameState.optionMap.containsKey(GameState.menu.getText())) {
                  GameState.menu.setOptions((String[])GameState.optionMap.get(GameState.menu.getText()));
               }

               Session.clearPending(true);
               GameLoop.setState((byte)7);
               hasPlayerData = false;
            }
         }
      }

      // A "T" without an "E" in the same message appends the raw message plus '&'. The cache made
      // at "E" therefore holds every earlier marked message followed by the "E" message.
      if (hasPlayerData) {
         outputBuffer.append(tokenReader.toString()).append('&');
      }

   }

   /**
    * Command 43. "M" stores wrapped text under a key. "AP" stores arrival positions per map. A "T"
    * of 1 moves the "L" text into `bubbleTexts` under the "O" key.
    */
   private static void applyMapEntries() {
      int count = tokenReader.getFieldCount();
      byte mode = -1;
      String key = null;
      String msg = null;

      for (int i = 2; i < count; i++) {
         String field = tokenReader.getValue(i++);
         if (field.equals("L")) {
            msg = tokenReader.getValue(i);
         } else if (field.equals("O")) {
            key = tokenReader.getValue(i);
         } else if (field.equals("T")) {
            mode = Byte.parseByte(tokenReader.getValue(i));
         } else if (field.equals("M")) {
            // The value has the form "key|a*b*c". It is wrapped to the screen width minus 30, or
            // to 124 on screens of 150 pixels or less.
            String[] parts = GameDisplay.splitStrings(tokenReader.getValue(i), '|');
            String[] entries = GameDisplay.splitStrings(parts[1], '*');
            GameState.pendingMsgs.put(parts[0], GameDisplay.wrapLines(entries, GameLoop.screenWidth > 150 ? GameLoop.screenWidth - 30 : 124));
            if (GameState.screenMode == 11 && GameState.subState == 70) {
               DisplayUtil.onSelectionChange(6, false);
            }

            if (GameState.screenMode == 11 && GameState.subState == 71) {
               DisplayUtil.onSelectionChange(7, false);
            }
         } else if (field.equals("AP")) {
            // The value holds triples of the form "map|x|y". An entry for the current map, or for
            // the base of a `mapPath` containing '#', sets the pending position now. With
            // `mapPath` "town#2", "town|40|60" matches. Other maps are stored only when both
            // coordinates are non-zero.
            String[] parts = GameDisplay.splitStrings(tokenReader.getValue(i), '|');
            int entryCount = parts.length / 3;
            boolean hasHash = GameState.mapPath.indexOf('#') != -1;
            boolean matched = false;

            for (int j = 0; j < entryCount; j++) {
               int eIdx = j * 3;
               short x = Short.parseShort(parts[eIdx + 1]);
               short y = Short.parseShort(parts[eIdx + 2]);
               if (!parts[eIdx].equals(GameState.mapPath) && (!hasHash || !GameState.mapPath.startsWith(parts[eIdx] + "#"))) {
                  if (x != 0 && y != 0) {
                     GameState.pendingPos.put(parts[eIdx], new short[]{x, y});
                  }
               } else {
                  GameState.pendingX = x;
                  GameState.pendingY = y;
                  matched = true;
               }
            }

            // With no entry for the current map, the pending position is reset to 0,0.
            if (!matched) {
               GameState.pendingX = 0;
               GameState.pendingY = 0;
            }
         }
      }

      if (mode == 1) {
         GameState.bubbleTexts.put(key, msg);
         GameState.pendingMsgs.remove(key);
         if (GameState.screenMode == 11 && GameState.subState == 70) {
            DisplayUtil.onSelectionChange(6, true);
         }
      }

   }

   /**
    * Command 66. A "T" of 1 removes the named role's bubble text, clears all pending messages and
    * refreshes menu 70.
    */
   private static void applyAnswerCommand() {
      String roleName = null;
      int count = tokenReader.getFieldCount();
      boolean accepted = false;

      for (int i = 2; i < count; i++) {
         String key = tokenReader.getValue(i++);
         if (key.equals("O")) {
            roleName = tokenReader.getValue(i);
         } else if (key.equals("T")) {
            accepted = tokenReader.getValue(i).equals("1");
         }
      }

      if (accepted) {
         GameState.bubbleTexts.remove(roleName);
         GameState.pendingMsgs.clear();
         if (GameState.screenMode == 11 && GameState.subState == 70) {
            DisplayUtil.refreshItemMenu();
         }
      }

   }

   /**
    * Command 66/67. A "T" of 51 to 54 replaces the value at every matching label in the list that
    * a command-40 block of the same type built. That list and "O" must already exist.
    */
   private static void applyAnswerCommandAlt() {
      String text = null;
      int count = tokenReader.getFieldCount();
      String listKey = null;
      int listType = 0;

      for (int i = 2; i < count; i++) {
         String key = tokenReader.getValue(i++);
         if (key.equals("O")) {
            listKey = tokenReader.getValue(i);
         } else if (key.equals("T")) {
            listType = Integer.parseInt(tokenReader.getValue(i));
         } else if (key.equals("N")) {
            text = tokenReader.getValue(i);
         }
      }

      if (listType == 51) {
         for (int i = 0; i < GameState.itemLabelsA.length; i++) {
            if (listKey.equals(GameState.itemLabelsA[i])) {
               GameState.itemValuesA[i] = text;
            }
         }
      } else if (listType == 52) {
         for (int i = 0; i < GameState.npcLabels.length; i++) {
            if (listKey.equals(GameState.npcLabels[i])) {
               GameState.npcValues[i] = text;
            }
         }
      } else if (listType == 53) {
         for (int i = 0; i < GameState.shopLabels.length; i++) {
            if (listKey.equals(GameState.shopLabels[i])) {
               GameState.shopValues[i] = text;
            }
         }
      } else if (listType == 54) {
         for (int i = 0; i < GameState.petLabels.length; i++) {
            if (listKey.equals(GameState.petLabels[i])) {
               GameState.petValues[i] = text;
            }
         }
      }

   }

   /**
    * Command 40, which builds menus and lists across messages. "N" and "O" collect texts and
    * values separated by '&'. "T" sets the block type, and "E" publishes them according to that
    * type.
    */
   private static void applyCommandBlock() {
      int count = tokenReader.getFieldCount();

      for (int i = 2; i < count; i++) {
         String key = tokenReader.getValue(i++);
         String value = tokenReader.getValue(i);
         if (key.equals("CT")) {
            GameState.roleNames = new String[]{value};
         } else if (key.equals("N")) {
            messageBuffer.append(value).append('&');
         } else if (key.equals("O")) {
            commandBuffer.append(value).append('&');
         } else if (key.equals("T")) {
            commandType = Byte.parseByte(value);
         } else if (key.equals("NT")) {
            outputBuffer.append(value).append('&');
         } else if (key.equals("E")) {
            trimBufferTails();
            GameState.menuTexts = null;
            GameState.menuValues = null;
            // Item-menu types. Each "N" entry has the form "id|icon|amount|text|extra".
            boolean itemMenu = commandType == 1
               || commandType == 2
               || commandType == 81
               || commandType == 88
               || commandType == 5
               || commandType == 93
               || commandType == 82
               || commandType == 80
               || commandType == 92
               || commandType == 89
               || commandType == 90
               || commandType == 91
               || commandType == 83
               || commandType == 3
               || commandType == 85;
            if (itemMenu) {
               MenuRenderer.iconIds = null;
               String[] vals = GameDisplay.splitStrings(messageBuffer.toString(), '&');
               int len;
               if (vals != null) {
                  len = vals.length;
               } else {
                  len = 0;
               }

               // Icon and amount are packed as icon|amount<<7, so icon 12 with amount 3 gives 396.
               // Option text is stored only when the fourth field is longer than two characters.
               if (len > 0 && messageBuffer.length() > 2) {
                  GameState.menuValues = new String[len];
                  MenuRenderer.iconIds = new int[len];

                  for (int itemId = 0; itemId < len; itemId++) {
                     String[] data = GameDisplay.splitStrings(vals[itemId], '|');
                     GameState.menuValues[itemId] = data[0];
                     short icon = Short.parseShort(data[1]);
                     int amount = Integer.parseInt(data[2]);
                     MenuRenderer.iconIds[itemId] = icon | amount << 7;
                     if (data[3].length() > 2) {
                        GameState.optionMap.put(data[0], data[3]);
                        GameState.optionExtra.put(data[0], data[4]);
                     }
                  }
               }

               // When the same menu is already on screen 11, screen mode 20 refreshes it.
               // Otherwise screen mode 10 opens it.
               if (GameState.screenMode == 11 && GameState.menuId == commandType) {
                  GameState.screenMode = 20;
               } else {
                  GameState.screenMode = 10;
               }

               GameState.menuId = commandType;
            } else if (commandType == 10) {
               if (messageBuffer.length() > 1) {
                  GameState.setTeamEnded(false);
                  GameState.itemLabels = GameDisplay.splitStrings(messageBuffer.toString(), '&');
                  String ids = commandBuffer.toString();
                  GameState.itemIds = GameDisplay.splitStrings(ids, '&');
                  int len = GameState.itemIds.length;
                  GameState.itemCost = new byte[len];
                  GameState.itemRefund = new byte[len];
                  int nextId = 1;

                  for (int j = 0; j < GameState.roleCount; j++) {
                     if (GameState.roles[j] != null) {
                        // Both sides are wrapped in '&', so only whole ids match. With ids
                        // "12&34", label "3" is not found.
                        if (("&" + ids + "&").indexOf("&" + GameState.roles[j].label + "&") != -1) {
                           GameState.roles[j].teamSlot = nextId;
                           nextId++;
                        } else {
                           GameState.roles[j].teamSlot = 0;
                           GameState.roles[j].following = false;
                        }
                     }
                  }
               } else {
                  GameState.setTeamEnded(true);
               }
            } else if (commandType < 16 || commandType > 18) {
               if (commandType == 51) {
                  GameState.itemValuesA = GameDisplay.splitStrings(messageBuffer.toString(), '&');
                  GameState.itemLabelsA = GameDisplay.splitStrings(commandBuffer.toString(), '&');
               } else if (commandType == 52) {
                  GameState.npcValues = GameDisplay.splitStrings(messageBuffer.toString(), '&');
                  GameState.npcLabels = GameDisplay.splitStrings(commandBuffer.toString(), '&');
               } else if (commandType == 53) {
                  GameState.shopValues = GameDisplay.splitStrings(messageBuffer.toString(), '&');
                  GameState.shopLabels = GameDisplay.splitStrings(commandBuffer.toString(), '&');
               } else if (commandType == 54) {
                  GameState.petValues = GameDisplay.splitStrings(messageBuffer.toString(), '&');
                  GameState.petLabels = GameDisplay.splitStrings(commandBuffer.toString(), '&');
               } else {
                  GameState.menuTexts = GameDisplay.splitStrings(messageBuffer.toString(), '&');
                  GameState.menuValues = GameDisplay.splitStrings(commandBuffer.toString(), '&');
               }

               GameState.menuId = commandType;
               // Screen mode 10 is used unless the game is already on screen 11, except for types
               // 6, 7, 10, 11, 13 and 14, which always use it.
               if (GameState.screenMode != 11
                  || commandType == 6
                  || commandType == 7
                  || commandType == 10
                  || commandType == 11
                  || commandType == 13
                  || commandType == 14) {
                  GameState.screenMode = 10;
               } else {
                  GameState.screenMode = 20;
               }
            }

            clearBuffers();
            // `outputBuffer` is shared with `applyFormationAlt`, so ending this block also drops
            // anything collected there.
            outputBuffer.setLength(0);
         } else if (value.equals("E")) {
            clearBuffers();
         }
      }

   }

   /**
    * Command 20, which carries a chat line. It is stored through `addMessage` with its mode as the
    * list. In mode 0 it also becomes a speech bubble over each role whose name equals the speaker.
    * The bubble text skips the speaker name plus seven characters, so for "Ann" the first 10
    * characters are dropped, and it is wrapped to six glyphs.
    */
   private static void applyChatLine() {
      String id = null;
      int count = tokenReader.getFieldCount();
      String chatText = null;
      String speaker = null;
      int mode = 0;

      for (int i = 2; i < count; i++) {
         String key = tokenReader.getValue(i++);
         String value = tokenReader.getValue(i);
         if (key.equals("N")) {
            speaker = value;
         } else if (key.equals("CT")) {
            chatText = value;
         } else if (key.equals("MD")) {
            mode = Integer.parseInt(value);
         } else if (key.equals("ID")) {
            id = value;
         }
      }

      addMessage(speaker, chatText, mode, id);
      if (mode == 0) {
         for (int i = 0; i < GameState.roleCount; i++) {
            if (GameState.roles[i] != null && GameState.roles[i].text.equals(speaker)) {
               chatText = chatText.substring(speaker.length() + 7);
               GameState.roles[i].chatLines = GameDisplay.splitToWidth(chatText, GameDisplay.glyphWidth * 6);
               GameState.roles[i].lastTalkTime = GameLoop.frameTime;
            }
         }
      }

   }
}
