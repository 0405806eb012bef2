/*
 * Draws each frame's world and HUD through DrawUtil and GameDisplay, reading and partly updating
 * static fields of GameState, GameLoop, MenuRenderer and MessageHandler. drawScene is the main
 * entry point: it clips to the content area, picks a layout by GameState.screenMode, and combines
 * several layers: drawMapLayer for ground tiles; drawSpriteLayer for object tiles, creatures, the
 * player and a corner text box; drawMinimap; and drawTopBar with the tab bar and cooldown sweeps.
 * It then adds message banners, the battle overlay and a red blinking border. Several draw steps
 * also handle input: when GameLoop.touchX is positive and a hit test passes they set
 * GameLoop.pendingAction, and some then set touchX to -1. drawDialog is a separate public entry
 * for option and hint boxes. Order matters because each step sets its own clip, and the two world
 * layers work between applySmallScreenMatrix and applyFullScaleMatrix.
 */
package com.renrelix.TY_awty_4022L;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Holds no instance state; every method is static, so what it draws depends on whatever the shared
 * static fields of the other classes hold when a method runs.
 */
public final class HudRenderer {

    private static int lastTab;
    /**
     * Bitmaps are loaded through GameDisplay.loadDrawable when the class initializes, in
     * declaration order together with the static block below. headBitmap is a sheet that
     * drawTabIcon steps through in 46 px columns and 14 px rows, shifting the draw origin so the
     * chosen cell lands inside the caller's clip.
     */
    private static Bitmap headBitmap = GameDisplay.loadDrawable("head");
    /**
     * Grey overlay for the cooldown sweep in drawTopBar, which clips it so only the still-cooling
     * rows of a 14 px button show.
     */
    static Bitmap greyBitmap = GameDisplay.loadDrawable("huise");
    static Bitmap adBitmap = GameDisplay.loadDrawable("ad3");
    /**
     * Panel background reused by the status panel, by each item-list entry and, flipped, by the
     * target panel.
     */
    private static Bitmap menu11Bitmap = GameDisplay.loadDrawable("menu11");
    private static Bitmap menu13Bitmap = GameDisplay.loadDrawable("menu13");
    static Bitmap menu14Bitmap = GameDisplay.loadDrawable("menu14");
    static Bitmap menu15Bitmap = GameDisplay.loadDrawable("menu15");
    static Bitmap menu17Bitmap = GameDisplay.loadDrawable("menu17");
    private static Bitmap menu16Bitmap = GameDisplay.loadDrawable("menu16");
    private static Bitmap menu19Bitmap = GameDisplay.loadDrawable("menu19");
    private static Bitmap menu20Bitmap = GameDisplay.loadDrawable("menu20");
    static Bitmap menu21Bitmap = GameDisplay.loadDrawable("menu21");
    static Bitmap menu22Bitmap = GameDisplay.loadDrawable("menu22");
    private static Bitmap menu23Bitmap = GameDisplay.loadDrawable("menu23");
    private static Bitmap menu24Bitmap = GameDisplay.loadDrawable("menu24");
    private static Bitmap menu28Bitmap = GameDisplay.loadDrawable("menu28");
    private static Bitmap menu29Bitmap = GameDisplay.loadDrawable("menu29");
    private static Bitmap menu30Bitmap = GameDisplay.loadDrawable("menu30");
    private static Bitmap menu40Bitmap = GameDisplay.loadDrawable("menu40");
    private static Bitmap menu6Bitmap = GameDisplay.loadDrawable("menu6");
    private static Bitmap menu7Bitmap = GameDisplay.loadDrawable("menu7");

    static {
        // loaded without keeping a reference
        GameDisplay.loadDrawable("menu8");
        GameDisplay.loadDrawable("menu9");
    }

    static Bitmap nu1Bitmap = GameDisplay.loadDrawable("nu1");
    static Bitmap nu2Bitmap = GameDisplay.loadDrawable("nu2");
    static Bitmap nu3Bitmap = GameDisplay.loadDrawable("nu3");
    /**
     * Drawn beside the blinking auto-target marker, 17 px right of the marker's x.
     */
    private static Bitmap lockBitmap = GameDisplay.loadDrawable("suoding");
    /**
     * Sheet read through drawHudIcon, which picks a region by shifting the draw origin; id 8 draws
     * it rotated instead.
     */
    static Bitmap uiBitmap = GameDisplay.loadDrawable("ui");

    /**
     * Draws a 7 px strip along the bottom edge: menu30 tiles every 40 px, a black outline, then a
     * black block from x frameTick*16 to the right edge. For example, tick 5 on a 320 px screen
     * fills from x 80 with width 240. Once frameTick*16 reaches screenWidth, and from tick 150 on,
     * only a 10 px block at the right edge is filled.
     */
    static void drawBottomBar() {
        int barY = GameLoop.screenHeight - 7;
        DrawUtil.clipRect(0, barY, GameLoop.screenWidth, 7);
        // The loop also runs at x equal to screenWidth; the clip set above cuts that last tile.
        for (int x=0; x<=GameLoop.screenWidth; x+=40) DrawUtil.drawBitmapAnchored(menu30Bitmap, x, barY+1, 0);
        DrawUtil.setColor(0);
        DrawUtil.strokeRect(0, barY, GameLoop.screenWidth-1, 6);
        DrawUtil.setColor(0);
        if (GameState.frameTick < 150) {
            if (GameLoop.screenWidth-(GameState.frameTick<<4) > 0) DrawUtil.fillRect(GameState.frameTick<<4,barY+1,GameLoop.screenWidth-(GameState.frameTick<<4),5);
            else DrawUtil.fillRect(GameLoop.screenWidth-10,barY+1,10,5);
        }
        else DrawUtil.fillRect(GameLoop.screenWidth-10,barY+1,10,5);
        // Every call blocks the calling thread for 200 ms, so each screen that draws this strip
        // stalls its frame by that much; an interrupt ends the pause early and is swallowed.
        try {
            Thread.sleep(200L);
        } catch (InterruptedException e) {}
    }

    /**
     * part selects what is drawn: 3 draws only the bottom strip and returns, 1 draws only the nine
     * buttons and returns with the clip still set, and 0 draws both and resets the clip.
     */
    static void drawTabBar(int part) {
        lastTab = 0;
        // barX centres a 240 px bar: subtraction binds before the shift, so a 320 px screen gives
        // (320-240)>>1 = 40.
        int barX = GameLoop.screenWidth-240>>1;
        int barY = GameLoop.screenHeight-26;  // bottom bar: tab icon and nine slot buttons
        DrawUtil.clipRect(barX,barY,GameLoop.screenWidth,26);
        if (part == 3 || part == 0) {
            // The base strip is a 4 px band at barY+23, two 1 px lines tabWidth long in two
            // colours starting at barX, and ten menu7 tiles 24 px apart across the 240 px.
            DrawUtil.setColor(7034172);
            DrawUtil.fillRect(barX, barY+23, 240, 4);
            DrawUtil.setColor(16767744);
            DrawUtil.fillRect(barX, barY+24, GameState.tabWidth, 1);
            DrawUtil.setColor(11890944);
            DrawUtil.fillRect(barX, barY+25, GameState.tabWidth, 1);
            for (int x=barX; x<barX+240; x+=24) DrawUtil.drawBitmapAnchored(menu7Bitmap,x, barY+23,0);
            if(part==3){
                return;
            }
        }
        if(part == 1 || part==0) {
            // The page indicator places menu6 at screenWidth-50-barX and the quickbarPage digit at
            // screenWidth-55-barX; a 320 px screen gives x 230 and 225.
            DrawUtil.drawBitmapAnchored(menu6Bitmap,GameLoop.screenWidth-50-barX,barY +3,0);
            int buttonX=barX + 2;
            DrawUtil.setColor(0);
            GameDisplay.drawNumberSprite(GameState.quickbarPage, GameLoop.screenWidth - 55 - barX, barY + 10, 0);
            if(GameLoop.touchX>0) {
                // A tap inside the 19x26 page area queues action 42 and sets touchX to -1 so later
                // hit tests in this frame ignore it; this check does not look at menuLocked.
                if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth - 55 - barX, barY, 19, 26)) {
                    GameLoop.pendingAction = 42;
                    GameLoop.touchX = -1;
                }
            }
            // Nine buttons start at barX+2 and advance 20 px each; the slot frame sits 1 px in and
            // icons 3 px in and 6 px down, and the button's number is drawn last, on top.
            for(int button=0;button<9;button++){
                MenuRenderer.drawSlot(buttonX+1,barY+4,3,0);
                if(GameLoop.touchX>0) {
                    // Slot taps are ignored while menuLocked. On page 0, buttons 1, 3, 5 and 7
                    // queue actions 1, 4, 2 and 3; every other button there, and every button on
                    // any other page, queues button+49, so button 0 gives 49 and button 8 gives
                    // 57. Unlike the page area, a slot hit leaves touchX as it is.
                    if (!GameState.menuLocked && GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, buttonX + 1, barY, 19, 26)) {
                        if (GameState.quickbarPage == 0) {
                            if (button == 1) GameLoop.pendingAction = 1;
                            else if (button == 3) GameLoop.pendingAction = 4;
                            else if (button == 5) GameLoop.pendingAction = 2;
                            else if (button == 7) GameLoop.pendingAction = 3;
                            else GameLoop.pendingAction = button + 49;
                        } else GameLoop.pendingAction = button + 49;
                    }
                }
                // Button 4 shows menu20 only when altLayout is set and either there is no target
                // or flagMode is on; every other combination shows menu21. This runs on every
                // page.
                if(button==4){
                    if(GameState.hasTarget) {
                        if(GameState.flagMode) {
                            if(GameState.altLayout) DrawUtil.drawBitmapAnchored(menu20Bitmap,buttonX+3,barY+6,0);
                            else DrawUtil.drawBitmapAnchored(menu21Bitmap,buttonX+3,barY+6,0);
                        }else DrawUtil.drawBitmapAnchored(menu21Bitmap,buttonX+3,barY+6,0);
                    }else if(GameState.altLayout)DrawUtil.drawBitmapAnchored(menu20Bitmap,buttonX+3,barY+6,0);
                    else DrawUtil.drawBitmapAnchored(menu21Bitmap,buttonX+3,barY+6,0);
                }
                // Page 0 holds four skill slots on buttons 0, 2, 6 and 8 (skillSlots rows 0 to 3)
                // and menu22 on buttons 1, 3, 5 and 7, drawn with rotation modes 3, 4, none and 1.
                // A slot whose [0] entry is 0 is empty and shows nothing.
                if(GameState.quickbarPage == 0){
                    if(button==0){
                        if(GameState.skillSlots[0][0]!=0){
                            GameDisplay.drawIcon(buttonX+3,barY+6,GameState.skillSlots[0][0]);
                        }
                    }else if(button==1){
                        GameDisplay.drawBitmapRotated(menu22Bitmap,buttonX+3,barY+6,3);
                    }else if(button==2){
                        if(GameState.skillSlots[1][0]!=0){
                            GameDisplay.drawIcon(buttonX+3,barY+6,GameState.skillSlots[1][0]);
                        }
                    }else if(button==3){
                        GameDisplay.drawBitmapRotated(menu22Bitmap,buttonX+3,barY+6,4);
                    }else if(button==5){
                        DrawUtil.drawBitmapAnchored(menu22Bitmap,buttonX+3,barY+6,0);
                    }else if(button==6){
                        if(GameState.skillSlots[2][0]!=0){
                            GameDisplay.drawIcon(buttonX+3,barY+6,GameState.skillSlots[2][0]);
                        }
                    }else if(button==7){
                        GameDisplay.drawBitmapRotated(menu22Bitmap,buttonX+3,barY+6,1);
                    }else if(button==8){
                        if(GameState.skillSlots[3][0]!=0){
                            GameDisplay.drawIcon(buttonX+3,barY+6,GameState.skillSlots[3][0]);
                        }
                    }
                }else if(GameState.quickbarPage == 1){
                    if(button==0){
                        if(GameState.skillSlots[4][0]!=0){
                            GameDisplay.drawIcon(buttonX+3,barY+6,GameState.skillSlots[4][0]);
                        }
                    }else if(button==1){
                        if(GameState.skillSlots[5][0]!=0)GameDisplay.drawIcon(buttonX+3,barY+6,GameState.skillSlots[5][0]);
                    }else if(button==2){
                        if(GameState.skillSlots[6][0]!=0)GameDisplay.drawIcon(buttonX+3,barY+6,GameState.skillSlots[6][0]);
                    }else if(button==3){
                        if(GameState.skillSlots[7][0]!=0)GameDisplay.drawIcon(buttonX+3,barY+6,GameState.skillSlots[7][0]);
                    }else if(button==5){
                        if(GameState.skillSlots[8][0]!=0)GameDisplay.drawIcon(buttonX+3,barY+6,GameState.skillSlots[8][0]);
                    }else if(button==6){
                        if(GameState.skillSlots[9][0]!=0)GameDisplay.drawIcon(buttonX+3,barY+6,GameState.skillSlots[9][0]);
                    }else if(button==7){
                        if(GameState.skillSlots[10][0]!=0)GameDisplay.drawIcon(buttonX+3,barY+6,GameState.skillSlots[10][0]);
                    }else if(button==8){
                        if(GameState.player.enabled)DrawUtil.drawBitmapAnchored(menu24Bitmap,buttonX+3,barY+6,0);
                        else DrawUtil.drawBitmapAnchored(menu23Bitmap,buttonX+3,barY+6,0);
                    }
                }else if(GameState.quickbarPage == 2){
                    if(button==0){
                        if(GameState.skillSlots[11][0]!=0)GameDisplay.drawIcon(buttonX+3,barY+6,GameState.skillSlots[11][0]);
                    }else if(button==1){
                        if(GameState.skillSlots[12][0]!=0)GameDisplay.drawIcon(buttonX+3,barY+6,GameState.skillSlots[12][0]);
                    }else if(button==2){
                        if(GameState.skillSlots[13][0]!=0)GameDisplay.drawIcon(buttonX+3,barY+6,GameState.skillSlots[13][0]);
                    }else if(button==3){
                        if(GameState.skillSlots[14][0]!=0)GameDisplay.drawIcon(buttonX+3,barY+6,GameState.skillSlots[14][0]);
                    }else if(button==5){
                        if(GameState.skillSlots[15][0]!=0)GameDisplay.drawIcon(buttonX+3,barY+6,GameState.skillSlots[15][0]);
                    }else if(button==6){
                        if(GameState.skillSlots[16][0]!=0)GameDisplay.drawIcon(buttonX+3,barY+6,GameState.skillSlots[16][0]);
                    }else if(button==7){
                        if(GameState.skillSlots[17][0]!=0)GameDisplay.drawIcon(buttonX+3,barY+6,GameState.skillSlots[17][0]);
                    }else if(button==8){
                        if(GameState.skillSlots[18][0]!=0)GameDisplay.drawIcon(buttonX+3,barY+6,GameState.skillSlots[18][0]);
                    }
                }
                // The label is button+1, so buttons are numbered 1 to 9.
                GameDisplay.drawNumberSprite(button+1,buttonX+1,barY+4,0);buttonX+=20;
            }
            if(part == 1)return;
        }
        DrawUtil.clipRect(0,0,GameLoop.screenWidth,GameLoop.screenHeight);

	}

    /**
     * Selects a cell of headBitmap by moving the draw origin: ids 1 and 2 shift left by 46 and 92,
     * ids 3 and 7 shift up by 14, and ids 4, 5 and 8 shift up 14 and left 46, 92 and 138; any
     * other id draws the sheet unshifted. For example, id 4 at (1, 3) draws the sheet at (-45,
     * -11), so a 23x14 clip at (2, 3) shows the second cell of the second row.
     */
    private static void drawTabIcon(int id, int x, int y) {
        if (id == 1 ) x -= 46;
        else if (id == 2 ) x -= 92;
        else if (id == 3 || id == 7 ) y -= 14;
        else if (id == 4 ) { x -= 46; y -= 14; }
        else if (id == 5 ) { x -= 92; y -= 14; }
        else if (id == 8 ) { x -= 138; y -= 14; }
        DrawUtil.drawBitmapAnchored(headBitmap, x, y, 0);
    }

    /**
     * Draws the map name and a 50x50 minimap at the top right. World positions become minimap
     * pixels by subtracting the view origin and shifting right by 4, so 16 world px make one
     * minimap pixel. Any exception inside is printed and stops the rest of the minimap.
     */
    static void drawMinimap(Canvas canvas) {
        // Map overview: player, NPCs, monsters, enemies, companions and labels scaled down by 16.
        try {
            // idx is the counter for the second enemy pass further down.
            int idx = 0;
            if (GameState.mapName.length() > 6) {
                // Black at y 1 under white at y 0 gives a one-pixel shadow; the player's x and y
                // digits are added only while MenuRenderer.mode is 0.
                DrawUtil.setColor(0);
                DrawUtil.drawString(GameState.mapName, 100, 1, 20);
                DrawUtil.setColor(0xffffff);
                DrawUtil.drawString(GameState.mapName, 100, 0, 20);
                if (MenuRenderer.mode == 0) {
                    GameDisplay.drawNumberSprite(GameState.player.x, 110, GameDisplay.lineHeight, 20);
                    GameDisplay.drawNumberSprite(GameState.player.y, 135, GameDisplay.lineHeight, 20);
                }
            } else {
                DrawUtil.setColor(0);
                DrawUtil.drawString(GameState.mapName, 100, 1, 20);
                DrawUtil.setColor(0xffffff);
                DrawUtil.drawString(GameState.mapName, 100, 0, 20);
                if (MenuRenderer.mode == 0) {
                    GameDisplay.drawNumberSprite(GameState.player.x, 110, GameDisplay.lineHeight, 20);
                    GameDisplay.drawNumberSprite(GameState.player.y, 135, GameDisplay.lineHeight, 20);
                }
            }
            // The view is 960x840 world px with the player 480 px from its left and 420 from its
            // top. It is clamped first so it ends at the map's far edges, then so it starts at 0
            // or more. Because of that order, a map smaller than the view ends up with origin 0.
            // For example, player x 300 gives -180, which becomes 0.
            int viewX = GameState.player.x - 480;
            int viewY = GameState.player.y - 420;
            if (viewY+840 > GameState.mapHeight) viewY = GameState.mapHeight - 840;
            if (viewX+960 > GameState.mapWidth) viewX = GameState.mapWidth - 960;
            if (viewX < 0) viewX = 0;
            if (viewY < 0) viewY = 0;
            int miniX = GameLoop.screenWidth - 50;
            GameDisplay.fillPanel(miniX, 50, 50, 50);
            // True when frameTick&7 is 0, 1 or 2, so 3 of every 8 ticks; the player dot shows and
            // the target's dot hides during these ticks.
            boolean blinkTarget = (GameState.frameTick & 7) < 3;
            if (blinkTarget) {
                DrawUtil.setColor(0xff00ff);
                // For example, player x 600 with viewX 120 gives (480>>4) = 30, so the dot lands
                // at miniX+30.
                DrawUtil.fillRect((GameState.player.x - viewX>>4)+miniX, (GameState.player.y - viewY>>4)+50, 2, 2);
            }
            DrawUtil.setColor(0xfbff68);
            // Bubbles are scanned over the whole array, skipping nulls, and only entries strictly
            // right of and below the view origin get a dot; the one whose label equals targetName
            // is left out during blink ticks.
            if (GameState.bubbleCount > 0) {
                for (int i=GameState.bubbles.length-1; i>=0; i--) {
                    if (GameState.bubbles[i]!=null && GameState.bubbles[i].left>viewX && GameState.bubbles[i].top>viewY) {
                        if (!GameState.hasTarget || !GameState.bubbles[i].label.equals(GameState.targetName) || !blinkTarget)
                            DrawUtil.fillRect((GameState.bubbles[i].left - viewX>>4)+miniX, (GameState.bubbles[i].top - viewY>>4)+50, 2, 2);
                    }
                }
            }
            DrawUtil.setColor(0xaa0000);
            // Active monsters get dark red dots by the same strict test against the view origin.
            for (int i=GameState.monsterCount-1; i>=0; i--) {
                if (GameState.monsters[i]!=null && GameState.monsters[i].active && GameState.monsters[i].x>viewX && GameState.monsters[i].y>viewY)
                    DrawUtil.fillRect((GameState.monsters[i].x - viewX>>4)+miniX, (GameState.monsters[i].y - viewY>>4)+50, 2, 2);
            }
            DrawUtil.setColor(0xff00);
            // Enemies whose targetPos is not -1 get a marker by kind: 0 gets a dot, 1 gets menu28,
            // 2 gets menu29 and 3 gets menu16. The bitmaps are raised 4 px, and kinds 2 and 3 move
            // 2 px left. Other kinds get nothing in this pass.
            for (int i=0; i<GameState.enemyCount; i++) {
                if (GameState.enemies[i]!=null && GameState.enemies[i].targetPos!=-1 && GameState.enemies[i].x>viewX && GameState.enemies[i].y>viewY) {
                    if (GameState.enemies[i].kind==0) DrawUtil.fillRect((GameState.enemies[i].x - viewX>>4)+miniX, (GameState.enemies[i].y - viewY>>4)+50, 2, 2);
                    else if (GameState.enemies[i].kind==1) DrawUtil.drawBitmapAnchored(menu28Bitmap, (GameState.enemies[i].x - viewX>>4)+miniX, (GameState.enemies[i].y - viewY>>4)+50-4, 0);
                    else if (GameState.enemies[i].kind==2) DrawUtil.drawBitmapAnchored(menu29Bitmap, (GameState.enemies[i].x - viewX>>4)+miniX-2, (GameState.enemies[i].y - viewY>>4)+50-4, 0);
                    else if (GameState.enemies[i].kind==3) DrawUtil.drawBitmapAnchored(menu16Bitmap, (GameState.enemies[i].x - viewX>>4)+miniX-2, (GameState.enemies[i].y - viewY>>4)+50-4, 0);
                }
            }
            // A second pass colours every non-null enemy purple whatever its targetPos. It runs
            // after the green pass, so it paints over green kind-0 dots at the same spot. The
            // enemy whose text equals targetName is skipped during blink ticks.
            DrawUtil.setColor(0x5210d0);
            while (idx < GameState.enemyCount) {
                if (GameState.enemies[idx]!=null && GameState.enemies[idx].x>viewX && GameState.enemies[idx].y>viewY) {
                    if (!GameState.hasTarget || !GameState.enemies[idx].text.equals(GameState.targetName) || !blinkTarget)
                        DrawUtil.fillRect((GameState.enemies[idx].x - viewX>>4)+miniX, (GameState.enemies[idx].y - viewY>>4)+50, 2, 2);
                }
                idx++;
            }
            DrawUtil.setColor(0xff);
            // Map labels get blue dots moved 2 px right and 2 px down.
            if (GameState.hasMapLabels) {
                for (int i=GameState.labelX.length-1; i>=0; i--) {
                    if (GameState.labelX[i]>viewX && GameState.labelY[i]>viewY)
                        DrawUtil.fillRect(((GameState.labelX[i] - viewX>>4)+miniX)+2, ((GameState.labelY[i] - viewY>>4)+50)+2, 2, 2);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Picks a region of uiBitmap by shifting the draw origin: id 1 moves up 22, id 2 left 50, id 3
     * left 50 and up 29, id 4 left 79, id 5 left 89, id 6 up 46, and id 7 up 46 and left 20. Id 8
     * instead draws the sheet with rotation mode 4 at (-79, -46). Other ids draw it unshifted, and
     * the caller's clip decides how much shows.
     */
    static void drawHudIcon(Canvas canvas, int id, int x, int y) {
        if (id==8) GameDisplay.drawBitmapRotated(uiBitmap,x-79,y-46,4);
        else {
            if (id == 1)
                y -= 22;
            else if (id == 2)
                x -= 50;
            else if (id == 3) {
                x -= 50;
                y -= 29;
            } else if (id == 4)
                x -= 79;
            else if (id == 5)
                x -= 89;
            else if (id == 6)
                y -= 46;
            else if (id == 7) {
                y -= 46;
                x -= 20;
            }
            DrawUtil.drawBitmapAnchored(uiBitmap, x, y, 0);
        }
    }

    /**
     * Draws b plainly when flip is 0 and with rotation mode 4 for any other value.
     */
    private static final void drawIconMode(Canvas canvas, int x, int y, int flip, Bitmap b) {
        if (flip == 0) DrawUtil.drawBitmapAnchored(b, x, y, 0);
        else GameDisplay.drawBitmapRotated(b, x, y, 4);
    }

    /**
     * Clips to the scaled content area, then draws by screenMode. Unless a branch returns early,
     * it then decides on the top bar, message banners, battle overlay and red border. Later draws
     * cover earlier ones, and each helper sets its own clip.
     */
    static final void drawScene(Canvas canvas) {
        DrawUtil.clipRect(0, 0, GameLoop.scaledWidth, GameLoop.contentBottom);
        switch (GameState.screenMode) {
            case 0:
                GameLoop.drawNetworkStatus(canvas,1);
                break;
            case 1:
                // Play mode. drawTopBar runs here beneath the sprite layer, and the check after
                // the switch draws it again on top unless MenuRenderer.mode is one of the values
                // excluded there.
                drawMapLayer(canvas);
                drawTopBar(canvas);
                drawSpriteLayer(canvas);	// draw tile+sprite layers
                if (GameState.showEffects) drawMinimap(canvas);	// draw overlay
                // A nonzero frameMode draws the full item list; zero draws only a 10 px sliver of
                // each entry's panel at the left edge.
                if(GameState.frameMode!=0){
                    if(GameState.itemLabels!=null){
                        // Entries are drawn from the last array element to the first, 38 px apart
                        // from y 50, each inside its own 100x40 clip.
                        int entry=GameState.itemLabels.length-1;
                        int entryY=50;
                        int selectedY=0;
                        while(entry>=0){
                            DrawUtil.clipRect(0,entryY-20,100,40);
                            DrawUtil.setColor(0xffff00);
                            // Each label is split on '/' and needs at least four fields: [0] is
                            // printed before the tag, [1] is a number shown in the badge, [2]
                            // equal to "1" marks the entry for the selection marker, and [3] is a
                            // code turned into a tag.
                            String[] fields = GameDisplay.splitStrings(GameState.itemLabels[entry], '/');
                            DrawUtil.drawBitmapAnchored(menu11Bitmap,-27,entryY,0);
                            // Codes 0 and 3, 1 and 4, and 2 and 5 each share one of three tags;
                            // any other value gets a fourth tag.
                            if(fields[3].equals("0") || fields[3].equals("3"))fields[3]="(\u6218)";
                            else if(fields[3].equals("1") || fields[3].equals("4"))fields[3]="(\u4fa0)";
                            else if(fields[3].equals("2") || fields[3].equals("5"))fields[3]="(\u8c0b)";
                            else fields[3]="(\u65e0)";
                            DrawUtil.drawString(fields[0]+fields[3],0,(entryY-GameDisplay.lineHeight)+2,0);
                            DrawUtil.setColor(0);
                            // Black covers the empty part of each 50 px bar. For example, itemCost
                            // 30 covers x 33..52.
                            DrawUtil.fillRect(GameState.itemCost[entry]+3,(entryY+1),50-GameState.itemCost[entry],6);
                            // The same covering applies to itemRefund on the second bar 6 px
                            // lower; both values act as filled lengths of a 50 px bar.
                            DrawUtil.fillRect(GameState.itemRefund[entry]+3,(entryY+1)+6,50-GameState.itemRefund[entry],6);
                            DrawUtil.clipRect(0,entryY+14,20,12);
                            DrawUtil.drawBitmapAnchored(menu13Bitmap,0,entryY+14,0);
                            // Two-digit values start 3 px further left. Integer.parseInt throws on
                            // a non-numeric field, and nothing in drawScene catches it.
                            if(Integer.parseInt(fields[1])>9)GameDisplay.drawNumberSprite(Integer.parseInt(fields[1]),5,entryY+16,0);
                            else GameDisplay.drawNumberSprite(Integer.parseInt(fields[1]),8,entryY+16,0);
                            // If several entries are flagged, the one drawn last, the first array
                            // element, sets selectedY.
                            if(fields[2].equals("1")){
                                selectedY=entryY;
                            }
                            // The clip returns to screenWidth x contentTop before the next entry
                            // narrows it again.
                            DrawUtil.clipRect(0,0, GameLoop.screenWidth, GameLoop.contentTop);
                            entry--;
                            entryY+=38;
                        }
                        // When no entry is flagged, the marker goes to y 17 because selectedY stays
                        // 0.
                        DrawUtil.drawBitmapAnchored(menu19Bitmap,45,selectedY+17,0);
                    }
                }else {
                    if(GameState.itemLabels!=null){
                        int entry=GameState.itemLabels.length-1;
                        int entryY=50;
                        while(entry>=0){
                            // Only x 0 to 9 is visible, and menu11 is drawn so it ends at x 10, so
                            // each entry shows the right-hand 10 px of the panel.
                            DrawUtil.clipRect(0,50,10,200);
                            DrawUtil.drawBitmapAnchored(menu11Bitmap,10-menu11Bitmap.getWidth(),entryY,0);
                            DrawUtil.clipRect(0,0, GameLoop.screenWidth, GameLoop.contentTop);
                            entry--;
                            entryY+=38;
                        }
                    }
                }
                // targetIds entries encode the target: 0 is none, 100 and above select
                // enemies[id-100], and 1 to 99 select bubbles[id-1]. For example, 103 selects
                // enemies[3]. The marker shows while frameTick&7 is above 2, that is 5 of every 8
                // ticks, and only if that slot is non-null.
                if(GameState.hasAutoTarget && GameState.targetIds[GameState.targetIndex]!=0) {
                    if ((GameState.frameTick & 7) > 2) {
                        if(GameState.targetIds[GameState.targetIndex]>99){
                            if(GameState.enemies[GameState.targetIds[GameState.targetIndex]-100]!=null){
                                // The marker's screen x is the enemy's world x minus cameraX minus
                                // 12, and its y is world y minus heightOffset and cameraY; the
                                // lock goes 17 px right of the marker and 3 px lower.
                                GameDisplay.drawBitmapRotated(GameState.markerImage, GameState.enemies[GameState.targetIds[GameState.targetIndex] - 100].x - GameState.cameraX - 12, GameState.enemies[GameState.targetIds[GameState.targetIndex] - 100].y - GameState.enemies[GameState.targetIds[GameState.targetIndex] - 100].heightOffset - GameState.cameraY, 2);
                                DrawUtil.setColor(0xff0000);
                                DrawUtil.drawBitmapAnchored(lockBitmap, GameState.enemies[GameState.targetIds[GameState.targetIndex] - 100].x - GameState.cameraX + 5, GameState.enemies[GameState.targetIds[GameState.targetIndex] - 100].y - GameState.enemies[GameState.targetIds[GameState.targetIndex] - 100].heightOffset - GameState.cameraY + 3, 0);
                            }
                            }
                        else if(GameState.bubbles[GameState.targetIds[GameState.targetIndex]-1]!=null){
                            // Bubble markers sit 65 px above the bubble's top and the lock 62 px
                            // above it, again 17 px right of the marker.
                            GameDisplay.drawBitmapRotated(GameState.markerImage, GameState.bubbles[GameState.targetIds[GameState.targetIndex] - 1].left - GameState.cameraX - 12, GameState.bubbles[GameState.targetIds[GameState.targetIndex] - 1].top - 65 - GameState.cameraY, 2);
                            DrawUtil.setColor(0xff0000);
                            DrawUtil.drawBitmapAnchored(lockBitmap, GameState.bubbles[GameState.targetIds[GameState.targetIndex]-1].left - GameState.cameraX + 5, GameState.bubbles[GameState.targetIds[GameState.targetIndex]-1].top -62- GameState.cameraY, 0);
                        }
                    }
                }
                // The target panel at the top right shows the name and menu11 flipped. Black
                // covers the first 50-targetHp and 50-targetMp px from x screenWidth-80, so hp and
                // mp are filled lengths of a 50 px bar. For example, targetHp 30 leaves 20 px
                // covered.
                if(GameState.hasTarget){
                    DrawUtil.setColor(0xffff00);
                    DrawUtil.drawString(GameState.targetName, GameLoop.screenWidth -70,16,0);
                    GameDisplay.drawBitmapRotated(menu11Bitmap, GameLoop.screenWidth -85,1,4);
                    DrawUtil.setColor(0);
                    DrawUtil.fillRect(GameLoop.screenWidth -80,2,50-GameState.targetHp,6);
                    DrawUtil.fillRect(GameLoop.screenWidth -80,8,50-GameState.targetMp,6);
                    DrawUtil.drawBitmapAnchored(menu13Bitmap, GameLoop.screenWidth -13,21,0);
                    // Level 0 shows no digits; levels above 9 start 3 px further left.
                    if(GameState.targetLevel !=0) {
                        if (GameState.targetLevel >9) GameDisplay.drawNumberSprite(GameState.targetLevel, GameLoop.screenWidth -9, 24, 0);
                        else GameDisplay.drawNumberSprite(GameState.targetLevel, GameLoop.screenWidth -6, 24, 0);
                    }
                    // The 23x14 clip shows one cell of headBitmap, chosen by targetZone.
                    DrawUtil.clipRect(GameLoop.screenWidth -26,4,23,14);
                    drawTabIcon(GameState.targetZone, GameLoop.screenWidth -26,4);
                }
                // hintId -1 means no hint; the icon goes 7 px left of the player's screen x, at
                // hintY.
                if(GameState.hasHint && GameState.hintId !=-1) {
                    GameDisplay.drawIcon(GameState.player.x - GameState.cameraX -7, GameState.hintY, GameState.hintId);
                }
                break;
            case 2:
                // Scene 0 draws intro text in a centred 159x199 frame, then the bottom strip and
                // the top bar. Scene 1 draws a full black screen, the bottom strip and the loading
                // text.
                if (GameState.sceneMode == 0) {
                    if(GameState.introLines!=null){
                        GameDisplay.drawFrame((GameLoop.screenWidth >>1)-80,50,159,199);
                        DrawUtil.setColor(0xffffff);
                        // Lines go one lineHeight apart from y 52, and the loop does not limit
                        // them to the frame's height.
                        for(int i=0, lineY=0; i<GameState.introLines.length; i++, lineY+=GameDisplay.lineHeight){
                            DrawUtil.drawString(GameState.introLines[i],(GameLoop.screenWidth >>1)-76,lineY+52,0);
                        }
                    }
                    // drawBottomBar sleeps 200 ms, so each frame of this screen takes at least
                    // that long.
                    drawBottomBar();
                    drawTopBar(canvas);
                }
                else if (GameState.sceneMode == 1) {
                    DrawUtil.setColor(0);
                    DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                    DrawUtil.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                    drawBottomBar();
                    DrawUtil.setColor(0xffffff);
                    // Centres a span of six glyph widths horizontally.
                    if(Session.loadingText !=null)DrawUtil.drawString(Session.loadingText,((GameLoop.screenWidth -(GameDisplay.glyphWidth*6))>>1),(GameLoop.screenHeight >>1)-GameDisplay.lineHeight-18,0);
                }
                break;
            // Menu screens draw the map, the sprites and GameState.menu, plus the battle overlay
            // when hasBattleUi is set. These modes read menu without a null check; of the
            // menu-drawing cases, only mode 8 checks for null.
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 18:
                drawMapLayer(canvas);
                drawSpriteLayer(canvas);
                GameState.menu.draw(canvas);
                if(GameState.hasBattleUi) drawBattleOverlay(canvas);
                break;
            case 8:
                drawMapLayer(canvas);
                drawSpriteLayer(canvas);
                if (GameState.menu !=null) GameState.menu.draw(canvas);
                break;
            // Mode 11 with subState 15 draws only the menu. Any other subState falls into case 12,
            // whose screenMode test is false for 11, and on into the map, sprites and menu group.
            // Mode 12 always draws only the menu.
            case 11:
                    if(GameState.subState == 15){
                        GameState.menu.draw(canvas);
                        break;
                    }
                case 12:
                    if(GameState.screenMode == 12){
                        GameState.menu.draw(canvas);
                        break;
                    }
                case 13:
                case 16:
                case 27:
                case 28:
                    drawMapLayer(canvas);
                    drawSpriteLayer(canvas);
                    GameState.menu.draw(canvas);
                    break;
            case 14:
                // Subscreens 65 and 66 return straight away. Everything after the switch is
                // skipped for them: the top bar, the banners, the battle overlay and the
                // borderBlink countdown.
                if (GameState.subState == 65 || GameState.subState == 66){
                    drawBottomBar();
                    return;
                }
                // Other subscreens draw the map, sprites and menu, then a 90x40 box centred on
                // screen unless subState is 61.
                drawMapLayer(canvas);
                drawSpriteLayer(canvas);
                GameState.menu.draw(canvas);
                if(GameState.subState !=61){
                    // For example, a 320x240 screen puts the box at (115, 100).
                    int boxX = (GameLoop.screenWidth -90)>>1;
                    int boxY = (GameLoop.screenHeight -40)>>1;
                    // Subscreen 63 shows scrollStep-1 of 7 steps. Subscreen 68 shows
                    // 2-(bottomInset>>5) of 3: an inset of 0 gives 2 and 64 gives 0.
                    if(GameState.subState ==63)GameDisplay.drawProgressBar(boxX,boxY, GameState.scrollStep -1,7);
                    else if(GameState.subState ==68)GameDisplay.drawProgressBar(boxX,boxY,2-(GameState.bottomInset >>5),3);
                    else if (GameState.subState ==64){
                        // Subscreen 64 draws three arrows 26 px apart at boxX+12, +38 and +64. The
                        // selected one gets a dark square with a lighter inner square;
                        // optionDefault, when different, gets the colours swapped, 1 px further
                        // right. For example, selectedOption 2 puts x at boxX+64.
                        int x;
                        DrawUtil.setColor(0x6F6F6F);
                        DrawUtil.fillRect(boxX +1,boxY +1,90,38);
                        DrawUtil.setColor(0x444340);
                        DrawUtil.strokeRect(boxX,boxY,91,39);
                        GameDisplay.drawArrow(4,boxX+12,boxY +2);
                        GameDisplay.drawArrow(4,boxX+38,boxY +2);
                        GameDisplay.drawArrow(4,boxX+64,boxY +2);
                        x = boxX + 12 + GameState.selectedOption *26;// selected arrow
                        DrawUtil.setColor(0x30A730);
                        DrawUtil.fillRect(x+4,boxY +6,6,6);
                        DrawUtil.setColor(0x42E942);
                        DrawUtil.fillRect(x+4,boxY +6,4,4);
                        if(GameState.selectedOption != GameState.optionDefault){
                            x = boxX + 12 + GameState.optionDefault *26;
                            DrawUtil.setColor(0x42E942);
                            DrawUtil.fillRect(x+5,boxY +6,6,6);
                            DrawUtil.setColor(0x30A730);
                            DrawUtil.fillRect(x+5,boxY +6,4,4);
                        }
                        DrawUtil.setColor(0x000000);
                        boxY +=22;
                        // `-` binds before `>>`, so this is (90 - 3*glyphWidth)/2. For example,
                        // glyphWidth 12 gives 27, centring three glyphs in the 90 px box.
                        x = 90-(GameDisplay.glyphWidth+ GameDisplay.glyphWidth+ GameDisplay.glyphWidth)>>1;
                        // One of three fixed captions is shown 22 px below the box top: for
                        // optionDefault 0, for 1, and for any other value.
                        if(GameState.optionDefault ==0)DrawUtil.drawString("全接受",boxX+x,boxY,0);
                        else if(GameState.optionDefault ==1)DrawUtil.drawString("仅好友",boxX+x,boxY,0);
                        else DrawUtil.drawString("全不接",boxX+x,boxY,0);
                        // In mode 14 the battle overlay is drawn only inside this subscreen-64
                        // branch.
                        if(GameState.hasBattleUi)drawBattleOverlay(canvas);
                    }
                }
                break;
            case 17:
                drawMapLayer(canvas);
                drawSpriteLayer(canvas);
                drawTopBar(canvas);
                GameState.menu.draw(canvas);
                break;
            case 19:
            case 22:
            case 30:
                GameState.menu.draw(canvas);
                break;
            case 31:
                drawMapLayer(canvas);
                drawSpriteLayer(canvas);
                // GridMenu.drawSelector runs over the sprites and under the top bar.
                GridMenu.drawSelector(canvas);
                drawTopBar(canvas);
                break;
            case 122:
                drawMapLayer(canvas);
                drawSpriteLayer(canvas);
                drawTopBar(canvas);
                // Text panel: each text3 line goes one lineHeight apart from y 50 inside a frame
                // 40 px narrower than the screen, with arrow buttons at both lower corners at y
                // 192.
                MenuRenderer.drawFrame(20, 40, GameLoop.screenWidth -40, 150,canvas);
                DrawUtil.setColor(0xffffff);
                for (int i=0; i<GameState.text3.length; i++) DrawUtil.drawString(GameState.text3[i],30,GameDisplay.lineHeight *i+50,0);
                MenuRenderer.drawArrowButton(20,192, true,canvas);
                MenuRenderer.drawArrowButton(GameLoop.screenWidth -50,192, false,canvas);
                break;
            case 126:
                drawBottomBar();
                break;
            default:
                break;
        }
        // && binds before ||, so the top bar is drawn in two cases. The first is when none of the
        // listed screen modes (2, 4, 7, 16, 18, 27, 126) or menu modes (6, 7, 8, 14, 15, 16, 18,
        // 24) applies; the second is when screenMode is 7 and compact is off. Mode 8 with menu
        // mode 7 gets it through the else branch. Modes 1, 17, 31 and 122 already drew it inside
        // the switch and can draw it a second time here.
        if(GameState.screenMode !=2 && GameState.screenMode !=18 && MenuRenderer.mode !=15 && MenuRenderer.mode !=16 && MenuRenderer.mode !=7 && GameState.screenMode !=4 && MenuRenderer.mode !=6 && MenuRenderer.mode !=8 &&
                MenuRenderer.mode !=18 && MenuRenderer.mode !=24 && MenuRenderer.mode !=14 && GameState.screenMode !=7 && GameState.screenMode !=16 && GameState.screenMode !=126 && GameState.screenMode!=27 || GameState.screenMode ==7 && !MenuRenderer.compact){
            drawTopBar(canvas);
        }else if(MenuRenderer.mode ==7 && GameState.screenMode ==8) drawTopBar(canvas);
        // Outside scene mode 2, a 45 px band starting 15 px above contentTop is clipped for the
        // pending icon and the banners.
        if(GameState.screenMode !=2){
            DrawUtil.clipRect(0,GameLoop.contentTop-15,GameLoop.screenWidth,45);
            // pendingBanner 2 blinks a 12x8 light box with a V from its top corners to its middle,
            // 4 of every 8 ticks, near the right edge. drawSpriteLayer resets that value to 0 at
            // its end, so the icon appears only on screens that skip that layer in the frame.
            if(GameState.pendingBanner ==2) {
                if((GameState.frameTick &7)<4){
                    int envX=GameLoop.screenWidth-13;
                    int envY=GameLoop.contentTop-10;
                    DrawUtil.setColor(0xe5e6e7);
                    DrawUtil.fillRect(envX,envY,12,8);
                    DrawUtil.setColor(0x6C6D6E);
                    DrawUtil.strokeRect(envX,envY,12,8);
                    DrawUtil.strokeLine(envX,envY,(envX+6),(envY+4));
                    DrawUtil.strokeLine((envX+6),(envY+4),(envX+12),envY);
                }
            }
            drawMessageBanners(canvas);
        }
        // These modes get the battle overlay here; modes 3 to 7, 9 and 18 got it inside the
        // switch.
        if((GameState.screenMode ==11 || GameState.screenMode ==12 || GameState.screenMode ==13 || GameState.screenMode ==16 || GameState.screenMode ==27) && GameState.hasBattleUi) {
            drawBattleOverlay(canvas);
        }
        // In mode 8, borderBlink counts down by one per frame until it reaches 1. Because the
        // border below needs an odd value above 1, it blinks on alternate frames during the
        // countdown: 4→3 draws it, 3→2 does not, and 2→1 does not.
        if(MenuRenderer.mode ==8 && GameState.player.borderBlink >1){
            GameState.player.borderBlink--;
        }
        // Drawn on every screen except play mode, as two red rectangles 1 px apart around the
        // edge.
        if(GameState.player.borderBlink %2 ==1 && GameState.player.borderBlink >1 && GameState.screenMode !=1){
            DrawUtil.clipRect(0,0, GameLoop.screenWidth, GameLoop.screenHeight);
            DrawUtil.setColor(0xff0000);
            DrawUtil.strokeRect(0,0, GameLoop.screenWidth-1, GameLoop.screenHeight-2);
            DrawUtil.strokeRect(1,1, GameLoop.screenWidth-3, GameLoop.screenHeight-4);
        }
    }

    /**
     * Draws a centred dialog: dialogOptions take precedence over dialogHints, and with neither set
     * nothing is drawn.
     */
    public static void drawDialog(Canvas canvas) {
        int rowH = GameDisplay.lineHeight;
        int dlgY = 0;
        boolean centered = false;
        if (GameState.dialogOptions != null) {
            int count;
            if(GameState.dialogOptions.length ==1){
                centered = true;
            }
            // With one option the line is centred by its measured width; with more, each line
            // starts at dlgX.
            count = GameState.dialogOptions.length;
            // Options are laid out in a box 8*glyphWidth wide, centred. A single option is centred
            // within it by its measured width.
            int dlgW = GameDisplay.glyphWidth <<3;
            int dlgX = (GameLoop.screenWidth -dlgW)>>1;
            // Height is one row per option plus 6. For example, three options at lineHeight 16
            // give 54, so the frame is 74 tall from y 30 and the arrows sit at y 119.
            int h = rowH * count +6;
            // The clip is 50 px taller than the frame, so the arrow buttons below it stay visible.
            DrawUtil.clipRect(dlgX - 20, 30, dlgW + 40, h + 70);
            MenuRenderer.drawFrame(dlgX - 20, 30, dlgW + 40, h + 20,canvas);
            MenuRenderer.drawArrowButton(dlgX - 20, h + 40 + 25, true,canvas);
            MenuRenderer.drawArrowButton((dlgX + dlgW) - 10, h + 40 + 25, false,canvas);
            dlgY = 42;
            DrawUtil.setColor(0xffffff);
            if(centered){
                // GameLoop.paint.measureText returns the text width in px; for example, dlgW 96
                // and a 40 px option move dlgX right by 28.
                dlgX+=(dlgW-(int)GameLoop.paint.measureText(GameState.dialogOptions[0]))>>1;
            }
            // Lines start at y 42, 12 px below the frame top.
            for(int i=0;i<count;i++,dlgY+=rowH){
                GameDisplay.drawColoredText(canvas,0xffffff,GameState.dialogOptions[i], dlgX, dlgY);
            }
            return;
        } else if (GameState.dialogHints != null) {
            // Hints sit in a 102 px frame centred as if 100 px wide, and dlgY centres dlgH plus 25
            // vertically. For example, three lines at lineHeight 16 give dlgH 54.
            int count = GameState.dialogHints.length;
            int dlgH = rowH * count + 6;
            int dlgX = (GameLoop.screenWidth-100)>>1;
            dlgY = (GameLoop.screenHeight-dlgH-25)>>1;
            DrawUtil.clipRect(dlgX,dlgY,110,dlgH+10);
            GameDisplay.drawFrame(dlgX,dlgY,102,dlgH);
            // The menu21 indicator, rotated with mode 2, blinks for 7 of every 16 ticks near the
            // frame's bottom middle.
            if((GameState.frameTick & 15) < 7){
                GameDisplay.drawBitmapRotated(menu21Bitmap, dlgX + 42 + 2, dlgH + dlgY - 5, 2);
            }
            // Text is inset 2 px from the frame's corner.
            dlgY += 2; dlgX+=2;
            DrawUtil.setColor(0xffffff);
            for(int i=0;i<count;i++, dlgY+=rowH){
                GameDisplay.drawColoredText(canvas,0xffffff,GameState.dialogHints[i],dlgX, dlgY);
            }
            return;
        }else return;
    }

    /**
     * Draws the status panel, the blinking menu40 icon, the tab bar, the round gauge button with
     * its two small buttons, then the grey cooldown sweeps for the current quickbarPage. It also
     * turns a tap on the round button into action 35.
     */
    private static void drawTopBar(Canvas g) {
        // status panel: portrait, bars, values and level
        if(GameState.screenMode == 1 || GameState.tabSelect >=0) {
            // The status panel appears in play mode or whenever tabSelect is 0 or more. Black
            // fills cover the right-hand hpBarLen and mpBarLen px ending at x 80, so hpBarLen 20
            // covers x 60 to 79.
            DrawUtil.clipRect(0, 0, 87, 22);
            DrawUtil.drawBitmapAnchored(menu11Bitmap, 0, 0, 0);
            DrawUtil.setColor(0);
            DrawUtil.fillRect(80-GameState.hpBarLen,1,GameState.hpBarLen,6);
            DrawUtil.fillRect(80-GameState.mpBarLen,7,GameState.mpBarLen,6);
            GameDisplay.drawNumberSprite(GameState.player.hp,29,1,0);
            GameDisplay.drawNumberSprite(GameState.player.mp,29,7,0);
            DrawUtil.clipRect(0,20,20,12);
            DrawUtil.drawBitmapAnchored(menu13Bitmap,0,20,0);
            // gold goes into the 20x12 badge; values above 9 start 3 px further left.
            if(GameState.gold >9) GameDisplay.drawNumberSprite(GameState.gold,4,23,0);
            else GameDisplay.drawNumberSprite(GameState.gold,7,23,0);
            DrawUtil.clipRect(2,3,23,14);
            // While borderBlink is above 1, the icon is drawn 23 px further left, so the 23x14
            // clip shows the right half of its 46 px cell instead of the left.
            if(GameState.player.borderBlink >1) {
                drawTabIcon(GameState.menuIconType, -22, 3);
            }else{
                drawTabIcon(GameState.menuIconType,1, 3);
            }
        }
        // blinking menu40 icon
        if(GameState.showMenuBtn && (GameState.frameTick & 7) < 4){
            // menu40 blinks 4 of every 8 ticks in a 14x14 clip 40 px from the right and 45 px from
            // the bottom.
            DrawUtil.clipRect(GameLoop.screenWidth -40,GameLoop.screenHeight -45,14,14);
            DrawUtil.drawBitmapAnchored(menu40Bitmap,GameLoop.screenWidth -40,GameLoop.screenHeight -45,0);
         }
        // drawTabBar(0) ends by resetting the clip to the full screen.
        drawTabBar(0);	// draw tab/button bar
        // round button at the right of the bar, with its gauge fill
        DrawUtil.clipRect(GameLoop.screenWidth -35-((GameLoop.screenWidth -240)>>1),GameLoop.contentTop -12,29,29);
        // The round button sits at screenWidth-35-barX with barX = (screenWidth-240)>>1, so a 320
        // px screen gives x 245. Region 3 is the base, and region 2 is drawn again in a clip
        // holding only the bottom gaugeHeight rows, so the fill rises as gaugeHeight grows toward
        // 29.
        drawHudIcon(g, 3, GameLoop.screenWidth -35 -((GameLoop.screenWidth -240)>>1), GameLoop.contentTop -12);
        DrawUtil.clipRect(GameLoop.screenWidth -35-((GameLoop.screenWidth -240)>>1), GameLoop.contentTop +17- GameState.gaugeHeight,29,GameState.gaugeHeight);
        drawHudIcon(g, 2, GameLoop.screenWidth -35-((GameLoop.screenWidth -240)>>1), GameLoop.contentTop -12);
        // Tap on the round button queues action 35, only when not locked
        if (GameLoop.touchX >0 && !GameState.menuLocked
                && GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth -35-((GameLoop.screenWidth -240)>>1), GameLoop.contentTop -12, 26, 26))
        {
            GameLoop.pendingAction = 35;
            GameLoop.touchX =-1;
        }
        // two small buttons below it
        DrawUtil.clipRect(GameLoop.screenWidth -40-((GameLoop.screenWidth -240)>>1), GameLoop.contentTop +5,20,18);
        drawHudIcon(g,6, GameLoop.screenWidth -40-((GameLoop.screenWidth -240)>>1), GameLoop.contentTop +5);
        DrawUtil.clipRect(GameLoop.screenWidth -20-((GameLoop.screenWidth -240)>>1), GameLoop.contentTop +5,20,18);
        drawHudIcon(g,8, GameLoop.screenWidth -20-((GameLoop.screenWidth -240)>>1), GameLoop.contentTop +5);
        int barTop = GameLoop.contentTop +6; // cooldown bar top
        // Skill cooldown sweep overlay for tab 0 (skills slots 0-3)
        if(GameState.quickbarPage == 0){
            // Page 0 has sweeps only for its four skill buttons. cx steps by 40 with an extra 40
            // before the third, giving offsets 5, 45, 125 and 165 from barX, which are the icon
            // positions of buttons 0, 2, 6 and 8.
            int cx = ((GameLoop.screenWidth -240)>>1)+5;
            for(int i=0;i<4;i++){
                if(i==2) cx += 40;
                // Each slot uses one of three timers. When [2] is 0, it uses its own cooldown from
                // skillCooldowns, indexed by its [1] entry and counted from its [3] entry. When
                // [2] is not 0, it uses a fixed 6000 ms from lastSkillTime. Otherwise, once its
                // own timer is 0 or over, it uses the shared cooldownStart and cooldownTotal.
                int cd=0;
                if(GameState.skillSlots[i][2]==0) cd = GameState.skillCooldowns[GameState.skillSlots[i][1]];
                if(cd>0 && GameLoop.frameTime <=GameState.skillSlots[i][3]+cd){
                    // sweep is elapsed*14/duration, from 0 to 14. The clip keeps the bottom
                    // 14-sweep rows of the grey overlay, so it shrinks from the top. For example,
                    // cd 2000 with 500 ms elapsed gives sweep 3 and 11 grey rows.
                    int sweep = ((GameLoop.frameTime -GameState.skillSlots[i][3])*14)/cd;
                    DrawUtil.clipRect(cx,barTop+sweep,14,14-sweep);
                    DrawUtil.drawBitmapAnchored(greyBitmap, cx, barTop, 0);
                }else if(GameState.skillSlots[i][2]!=0 && GameLoop.frameTime <=GameState.lastSkillTime+6000){
                    int sweep=((GameLoop.frameTime -GameState.lastSkillTime)*14)/6000;
                    DrawUtil.clipRect(cx,barTop+sweep,14,14-sweep);
                    DrawUtil.drawBitmapAnchored(greyBitmap, cx, barTop, 0);
                }else if(GameState.skillSlots[i][2]==0 && GameState.cooldownTotal >0 && GameLoop.frameTime <= GameState.cooldownStart + GameState.cooldownTotal){
                    int sweep=((GameLoop.frameTime - GameState.cooldownStart)*14)/ GameState.cooldownTotal;
                    DrawUtil.clipRect(cx,barTop+sweep,14,14-sweep);
                    DrawUtil.drawBitmapAnchored(greyBitmap, cx, barTop, 0);
                }
                cx+=40;
            }
            return;
        }
        // Skill cooldown sweep for tab 1 (slots 4-10), shows remaining seconds
        else if(GameState.quickbarPage == 1){
            // Page 1 covers slots 4 to 10 at 20 px steps, with an extra 20 before the fifth slot
            // to skip button 4; button 8 gets no sweep.
            int cx = ((GameLoop.screenWidth -240)>>1)+5;
            for(int i=0;i<7;i++){
                if(i==4) cx+=20;
                int cd=0;
                if(GameState.skillSlots[i+4][2]==0) cd = GameState.skillCooldowns[GameState.skillSlots[i+4][1]];
                if(cd>0 && GameLoop.frameTime <=GameState.skillSlots[i+4][3]+cd){
                    int sweep = ((GameLoop.frameTime -GameState.skillSlots[i+4][3])*14)/cd;
                    DrawUtil.clipRect(cx,barTop+sweep,14,14-sweep);
                    DrawUtil.drawBitmapAnchored(greyBitmap, cx, barTop, 0);
                }else if(GameState.skillSlots[i+4][2]!=0 && GameLoop.frameTime <=GameState.lastSkillTime+6000){
                    int sweep=((GameLoop.frameTime -GameState.lastSkillTime)*14)/6000;
                    DrawUtil.clipRect(cx,barTop+sweep,14,14-sweep);
                    DrawUtil.drawBitmapAnchored(greyBitmap, cx, barTop, 0);
                    // Only page 1 prints whole seconds left on the shared timer, (6000 -
                    // elapsed)/1000, so 2500 ms elapsed shows 3.
                    GameDisplay.drawNumberSprite((6000-(GameLoop.frameTime -GameState.lastSkillTime))/1000,cx+5,barTop+4,0);
                }else if(GameState.skillSlots[i+4][2]==0 && GameState.cooldownTotal >0 && GameLoop.frameTime <= GameState.cooldownStart + GameState.cooldownTotal){
                    int sweep=((GameLoop.frameTime - GameState.cooldownStart)*14)/ GameState.cooldownTotal;
                    DrawUtil.clipRect(cx,barTop+sweep,14,14-sweep);
                    DrawUtil.drawBitmapAnchored(greyBitmap, cx, barTop, 0);
                }
                cx+=20;
            }
        }
        // Skill cooldown sweep for tab 2 (slots 11-18)
        else if(GameState.quickbarPage == 2){
            // Page 2 covers slots 11 to 18 on buttons 0 to 3 and 5 to 8, with the same three
            // timers.
            int cx = ((GameLoop.screenWidth -240)>>1)+5;
            for(int i=0;i<8;i++){
                if(i==4) cx+=20;
                int cd=0;
                if(GameState.skillSlots[i+11][2]==0) cd = GameState.skillCooldowns[GameState.skillSlots[i+11][1]];
                if(cd>0 && GameLoop.frameTime <=GameState.skillSlots[i+11][3]+cd){
                    int sweep = ((GameLoop.frameTime -GameState.skillSlots[i+11][3])*14)/cd;
                    DrawUtil.clipRect(cx,barTop+sweep,14,14-sweep);
                    DrawUtil.drawBitmapAnchored(greyBitmap, cx, barTop, 0);
                }else if(GameState.skillSlots[i+11][2]!=0 && GameLoop.frameTime <=GameState.lastSkillTime+6000){
                    int sweep=((GameLoop.frameTime -GameState.lastSkillTime)*14)/6000;
                    DrawUtil.clipRect(cx,barTop+sweep,14,14-sweep);
                    DrawUtil.drawBitmapAnchored(greyBitmap, cx, barTop, 0);
                }else if(GameState.skillSlots[i+11][2]==0 && GameState.cooldownTotal >0 && GameLoop.frameTime <= GameState.cooldownStart + GameState.cooldownTotal){
                    int sweep=((GameLoop.frameTime - GameState.cooldownStart)*14)/ GameState.cooldownTotal;
                    DrawUtil.clipRect(cx,barTop+sweep,14,14-sweep);
                    DrawUtil.drawBitmapAnchored(greyBitmap, cx, barTop, 0);
                }
                cx+=20;
            }
        }
	}

    /**
     * Runs two animations whose state lives in GameState: a banner that grows up from near the
     * bottom and then holds, and a toast line that scrolls left at y 20. Both advance by
     * scrollStep each call. When one ends, its fields are reset so a later message can start.
     */
    private static void drawMessageBanners(Canvas canvas) {
        // Advance the banner animation state
        if (GameState.bannerLines == null) {
            // Pending state 1 takes ownership of MessageHandler.messageLines. The buffer reference
            // is cleared so the same lines are not shown twice.
            if (GameState.pendingBanner == 1) {
                GameState.bannerLines = MessageHandler.messageLines;
                MessageHandler.messageLines = null;
                GameState.pendingBanner = 0;
            }
        } else {
            int lineCount = GameState.bannerLines.length;
            // `+` binds before `<<`, so the limit is (scrollStep + lines) * 32. For example, step
            // 2 with 3 lines runs until bannerOffset reaches 160. The box grows by scrollStep each
            // frame up to lineHeight*lines and then holds until that limit.
            if (GameState.bannerOffset < GameState.scrollStep + lineCount << 5) {
                // The box is bannerOffset+1 px tall until the offset passes fullH, then stays at
                // fullH; with lineHeight 16 and 2 lines, it stops growing at 32.
                int fullH = GameDisplay.lineHeight * lineCount;
                int bannerH;
                if(GameState.bannerOffset <=fullH)bannerH = GameState.bannerOffset +1;
                else bannerH = fullH;
                int bannerY = GameLoop.screenHeight -bannerH;
                // In compact mode 2 the banner sits MenuRenderer.bottomPanelHeight px higher. In every
                // other state bottomPanelHeight is reset to 0 as a side effect and the banner sits 30
                // px above the bottom.
                if(MenuRenderer.compact && MenuRenderer.mode ==2){
                    bannerY-= MenuRenderer.bottomPanelHeight;
                }else{
                    MenuRenderer.bottomPanelHeight =0;
                    bannerY-=30;
                }
                DrawUtil.clipRect(0, bannerY, GameLoop.screenWidth, bannerH);
                GameDisplay.drawFrame(0, bannerY, GameLoop.screenWidth, bannerH+3);
                DrawUtil.setColor(0xffffff);
                // Lines start at the box top and run down; rows below the clip stay hidden until
                // the box is tall enough.
                for (int i=0; i<lineCount; i++, bannerY+=GameDisplay.lineHeight) {
                    GameDisplay.drawColoredText(canvas, 0xffffff, GameState.bannerLines[i], 10, bannerY);
                }
                GameState.bannerOffset += GameState.scrollStep;
            } else {
                // Once the limit is reached the banner is dropped, which lets pendingBanner 1 load
                // new lines on a later call.
                GameState.bannerOffset = 0;
                GameState.bannerLines = null;
            }
        }
        // Advance the toast (scrolling text notification) animation
        if (GameState.toastText == null) {
            // With no toast showing, a set logFlush moves the log buffer's text into
            // GameState.addLine and empties the buffer; the flush waits while a toast is on
            // screen.
            if(GameState.logFlush){
                GameState.logFlush = false;
                GameState.addLine(MessageHandler.logBuffer.toString());
                MessageHandler.logBuffer.delete(0,MessageHandler.logBuffer.length());
            }
            return;
        }
        // textX starts 30 px inside the right edge and moves with toastX, which this method lowers
        // on each drawn frame.
        int textX = GameState.toastX + GameLoop.screenWidth -30;
        if (textX > -GameState.toastLimit) {
            DrawUtil.clipRect(0, 20, GameLoop.screenWidth, GameDisplay.lineHeight);
            GameDisplay.drawFrame(0, 20, GameLoop.screenWidth, GameDisplay.lineHeight);
            DrawUtil.setColor(0xffffff);
            GameDisplay.drawColoredText(canvas, 0xffffff, GameState.toastText, textX, 20);
            // The toast scrolls left by (scrollStep+3)*2 px per frame, so step 2 moves it 10 px.
            // It ends once its start x passes -toastLimit, and then sets toastDone.
            GameState.toastX -= (GameState.scrollStep + 3)<<1;
        } else {
            // toastDone is set and toastX returns to 0 for the next toast.
            GameState.toastDone = true;
            GameState.toastText = null;
            GameState.toastX = 0;
        }
    }

    /**
     * When idleStart is set and more than 15000 ms have passed since it, the scene is reset and
     * Session.reconnect is called; otherwise the bottom strip is drawn, with its 200 ms sleep.
     * idleStart 0 turns the check off.
     */
    private static void drawBattleOverlay(Canvas canvas) {
        if(GameState.idleStart >0 && GameLoop.frameTime - GameState.idleStart >15000) {
            GameState.resetScene();
            Session.reconnect();
        }else{
            drawBottomBar();
        }
    }

    /**
     * Paints the ground layer in the small-screen matrix: a bgColor fill, then tile rows down past
     * the bottom inset, then blinking map markers; it ends by restoring full scale.
     */
    private static final void drawMapLayer(Canvas canvas) {
        // Ground tile layer
        DrawUtil.applySmallScreenMatrix();
        // startCol is an index into tileIds, not a pixel x; each tile row adds colStep to the row
        // base, and cellOffsets[k] picks column k within the row.
        int viewX = GameState.startCol;
        int viewY = GameState.startRow + GameState.rowPixelOffset;
        DrawUtil.setColor(GameState.bgColor);
        // Drawing stops bottomInset px above the bottom.
        int viewH = GameLoop.scaledHeight - GameState.bottomInset;
        DrawUtil.fillRect(0, 0, GameLoop.scaledWidth, GameLoop.scaledHeight - GameState.bottomInset);
        int rowBase = GameState.colStep + viewX;
        // The test lets one row start below viewH, so tiles raised by offsetY still show; the loop
        // also stops once the row index passes the end of tileIds.
        while (viewY - GameState.tileHeight < viewH) {
            if (rowBase>= GameState.tileIds.length) break;

            int tileX = GameState.startX;
            for (int k=0; tileX < (GameLoop.scaledWidth + GameState.tileWidth); k++) {
                int tileIdx = GameState.cellOffsets[k] + rowBase;
                int tileData = GameState.tileIds[tileIdx];
                // tileSetOf gives 0 for an empty cell, so tileType -1 is skipped; other values
                // index tileSets.
                int tileType = GameState.tileSetOf(tileData) - 1;
                if (tileType != -1) {
                    int flipFlag = GameState.tileFlagOf(tileData);
                    // Kinds 1 and 4 draw frame 0, kind 2 the frame stored in the cell, and kind 3
                    // cycles frames every 4 ticks; for example, frameTick 13 with count 3 gives
                    // (13>>2)%3 = 0. A nonzero flag draws with rotation mode 4.
                    if(GameState.tileSets[tileType].kind == 1 || GameState.tileSets[tileType].kind == 4) {
                        if(flipFlag == 0) DrawUtil.drawBitmapAnchored(GameState.tileSets[tileType].frames[0], tileX - GameState.tileSets[tileType].offsetX, viewY - GameState.tileSets[tileType].offsetY, 0);
                        else GameDisplay.drawBitmapRotated(GameState.tileSets[tileType].frames[0], tileX - GameState.tileSets[tileType].offsetX, viewY - GameState.tileSets[tileType].offsetY, 4);
                    }else if(GameState.tileSets[tileType].kind == 2){
                        int frameIdx = GameState.tileFrameOf(tileData);
                        if(flipFlag == 0) DrawUtil.drawBitmapAnchored(GameState.tileSets[tileType].frames[frameIdx], tileX - GameState.tileSets[tileType].offsetX, viewY - GameState.tileSets[tileType].offsetY, 0);
                        else GameDisplay.drawBitmapRotated(GameState.tileSets[tileType].frames[frameIdx], tileX - GameState.tileSets[tileType].offsetX, viewY - GameState.tileSets[tileType].offsetY, 4);
                    }else if(GameState.tileSets[tileType].kind == 3){
                        if(flipFlag == 0) DrawUtil.drawBitmapAnchored(GameState.tileSets[tileType].frames[(GameState.frameTick >>2) % GameState.tileSets[tileType].count], tileX - GameState.tileSets[tileType].offsetX, viewY - GameState.tileSets[tileType].offsetY, 0);
                        else GameDisplay.drawBitmapRotated(GameState.tileSets[tileType].frames[(GameState.frameTick >>2) % GameState.tileSets[tileType].count], tileX - GameState.tileSets[tileType].offsetX, viewY - GameState.tileSets[tileType].offsetY, 4);
                    }
                }
                tileX += GameState.tileWidth;
            }
            viewY += GameState.tileHeight; rowBase += GameState.colStep;
        }
        // Map label markers (blinking)
        if (GameState.hasMapLabels && (GameState.frameTick & 7) < 4) {
            // Markers blink for 4 of every 8 ticks and are drawn only when strictly inside the
            // camera rectangle, each with its own labelTransform; viewX is reused here as the
            // label count.
            viewX = GameState.labelX.length;
            for (int i=viewX-1; i>=0; i--) {
                if(GameState.labelX[i] > GameState.cameraX && GameState.labelX[i] < GameState.viewRight  && GameState.labelY[i] > GameState.cameraY && GameState.labelY[i] < GameState.viewBottom){
                    GameDisplay.drawBitmapRotated(GameState.markerImage, GameState.labelX[i] - GameState.cameraX, GameState.labelY[i] - GameState.cameraY, GameState.labelTransform[i]);
                }
            }
            DrawUtil.clipRect(0, 0, GameLoop.scaledWidth, GameLoop.scaledHeight);
        }
        DrawUtil.applyFullScaleMatrix();
    }

    /**
     * Must be called between applySmallScreenMatrix and applyFullScaleMatrix like drawMapLayer. The closing
     * applyFullScaleMatrix runs even after a caught exception.
     */
    private static final void drawSpriteLayer(Canvas canvas) {
        // Draws the game world row by row: object tiles, enemies, monsters, companions, NPCs and the player.
        DrawUtil.applySmallScreenMatrix();
        // Walks the same tile rows as drawMapLayer but reads each cell's layer fields. After each
        // tile row it draws the creatures whose row values fall in that row's band, so lower rows
        // cover higher ones. Kind-4 tiles are queued and drawn after all rows, followed by label
        // names, HP displays and the corner text box.
        DrawUtil.clipRect(0, 0, GameLoop.scaledWidth, GameLoop.contentBottom);
        int drawQueueCount;
        int startCol = GameState.startCol;
        int startRow = GameState.startRow;
        int viewY = startRow + GameState.rowPixelOffset;
        drawQueueCount = 0;
        // Each tile row owns creature rows from rowLimit-rowHeight up to rowLimit-1. rowLimit
        // starts at (rowCount+1)*rowHeight and grows by rowHeight per tile row. For example,
        // rowCount 2 and rowHeight 16 give rows 32 to 47 for the first tile row and 48 to 63 for
        // the next.
        int rowLimit = GameState.rowCount * GameState.rowHeight + GameState.rowHeight;
        int viewH = GameLoop.scaledHeight - GameState.bottomInset;
        try {
            // Unlike drawMapLayer, no row is started at or below viewH.
            while (viewY < viewH) {
                if (startCol +GameState.colStep>= GameState.tileIds.length) break;
                int viewX = GameState.startX;
                for (int k=0; viewX < (GameLoop.scaledWidth + GameState.tileWidth) ; k++) {
                    DrawUtil.clipRect(0, 0, GameLoop.scaledWidth, GameLoop.contentBottom);
                    int cellStart = GameState.cellOffsets[k] + (startCol + GameState.colStep);
                    int tileId = GameState.tileIds[cellStart];
                    // layerSet, layerFlag and layerFrame give this layer's set, flag and frame
                    // from the cell value, separately from tileSetOf in drawMapLayer; a set of 0
                    // means nothing is drawn here.
                    int tileType = GameState.layerSet(tileId) - 1;
                    if (tileType != -1) {
                        int flipFlag = GameState.layerFlag(tileId);
                        // Kinds 1 and 6 draw frame 0, kind 2 its stored frame, and kind 3 animates
                        // every 4 ticks like the ground layer.
                        if(GameState.tileSets[tileType].kind == 1 || GameState.tileSets[tileType].kind == 6) {
                            // single-frame tile
                            drawIconMode(canvas, viewX - GameState.tileSets[tileType].offsetX, viewY - GameState.tileSets[tileType].offsetY, flipFlag, GameState.tileSets[tileType].frames[0]);
                        }else if(GameState.tileSets[tileType].kind == 2){
                            int frameIdx = GameState.layerFrame(GameState.tileIds[cellStart]);
                            // tile with an explicit frame
                            drawIconMode(canvas, viewX - GameState.tileSets[tileType].offsetX, viewY - GameState.tileSets[tileType].offsetY, flipFlag, GameState.tileSets[tileType].frames[frameIdx]);
                        }else if(GameState.tileSets[tileType].kind == 3){
                            // animated tile (cycles frames by tick)
                            drawIconMode(canvas, viewX - GameState.tileSets[tileType].offsetX, viewY - GameState.tileSets[tileType].offsetY, flipFlag, GameState.tileSets[tileType].frames[(GameState.frameTick >>2) % GameState.tileSets[tileType].count]);
                        }else if(GameState.tileSets[tileType].kind == 5){
                            // tile with a two-tone name label
                            drawIconMode(canvas, viewX - GameState.tileSets[tileType].offsetX, viewY - GameState.tileSets[tileType].offsetY, flipFlag, GameState.tileSets[tileType].frames[0]);
                            // label index stored in the same cell
                            int labelIdx = GameState.labelOf(GameState.tileIds[cellStart]) - 1;
                            // Kind 5 also prints the label from labelNames at labelOf-1, black
                            // under yellow shifted 1 px left, one line above the tile's raised
                            // top.
                            if((GameState.labelNames != null) && (GameState.labelNames[labelIdx] != null)) {
                                DrawUtil.setColor(0);
                                DrawUtil.drawString(GameState.labelNames[labelIdx], viewX, viewY-GameState.tileSets[tileType].offsetY-GameDisplay.lineHeight, 17);
                                DrawUtil.setColor(0xFFFF00);
                                DrawUtil.drawString(GameState.labelNames[labelIdx], viewX-1, viewY-GameState.tileSets[tileType].offsetY-GameDisplay.lineHeight, 17);
                            }
                        }else if(GameState.tileSets[tileType].kind == 4 && drawQueueCount < 30){
                            // queued and drawn after the world objects
                            GameState.drawQueue[drawQueueCount] = tileType;
                            // Kind-4 tiles are packed into one int: bits 0 to 5 hold tileType, bit
                            // 6 is set when x is positive, bits 7 to 16 hold the absolute x, bit
                            // 18 is set when y is positive, bits 19 to 28 hold the absolute y, and
                            // bit 29 holds the flag. So tileType must be below 64 and both
                            // magnitudes below 1024. For example, type 5 at x 100, y -20 with flag
                            // 1 gives 5|0x40|100<<7|20<<19|1<<29. At most 30 entries are kept per
                            // call.
                            if (viewX >0) {
                                GameState.drawQueue[drawQueueCount] |= 0x40;
                                GameState.drawQueue[drawQueueCount] |= viewX<<7;
                            } else GameState.drawQueue[drawQueueCount] |= -viewX<<7;
                            if (viewY >0) {
                                GameState.drawQueue[drawQueueCount] |= 0x40000;
                                GameState.drawQueue[drawQueueCount] |= viewY<<19;
                            } else GameState.drawQueue[drawQueueCount] |= -viewY<<19;
                            GameState.drawQueue[drawQueueCount] |= flipFlag<<29;
                            drawQueueCount++;
                        }
                    }
                    viewX += GameState.tileWidth;
                }
                // depth-sorted pass: draw creatures standing on this row
                for (int row=(rowLimit - GameState.rowHeight); row<rowLimit; row++) {
                    // Within one creature row the order is other players, monster effects,
                    // enemies, bubbles, the partner's effect, the player, and then monster bodies,
                    // so monster bodies cover the player on the same row. Each list is bounded by
                    // both maxDrawEntries and its own count.
                    for (int i=0; i<GameState.maxDrawEntries; i++) {
                        // The other players (C=62, roles[] slots); a tap on one opens its role menu.
                        if(i<GameState.roleCount){
                            // Other players and enemies are drawn only when their x is strictly
                            // between cameraX and viewRight; monsters use their onScreen flag
                            // instead.
                            if(GameState.roles[i]!=null && GameState.roles[i].row==row && GameState.roles[i].x > GameState.cameraX && GameState.roles[i].x < GameState.viewRight){
                                GameState.roles[i].render(canvas);
                            }
                        }
                        if(i<GameState.monsterCount){
                            if(GameState.monsters[i].onScreen && GameState.monsters[i].row == row){
                                GameState.monsters[i].drawEffect(canvas);
                            }
                        }
                        if(i<GameState.enemyCount){
                            if(GameState.enemies[i].row==row && GameState.enemies[i].x > GameState.cameraX && GameState.enemies[i].x < GameState.viewRight){
                                // drawTargetMarker draws the marker for pendingTarget, not for
                                // enemy i, so while hasTarget is set it runs again for every enemy
                                // and bubble on the row.
                                if(GameState.hasTarget){
                                    drawTargetMarker(canvas);
                                }
                                GameState.enemies[i].render(canvas);
                            }
                        }
                        if(i<GameState.bubbleCount) {
                            // Bubbles with bubbleId 0 are skipped.
                            if (GameState.bubbles[i].bubbleId != 0) {
                                if (GameState.bubbles[i].row == row) {
                                    if (GameState.hasTarget) {
                                        drawTargetMarker(canvas);
                                    }
                                    GameState.bubbles[i].paint(canvas);
                                }
                            }
                        }
                    }
                    if(GameState.player.partner!=null){
                        if(GameState.player.partner.onScreen && GameState.player.partner.row == row){
                            GameState.player.partner.drawEffect(canvas);
                        }
                    }
                    if(GameState.player.row == row) {
                        if (GameState.showTarget) {
                            // arrow toward the target when it is more than 32 px away
                            int dy = GameState.targetY - GameState.player.y;
                            // The arrow shows when the target is more than 32 px away on either
                            // axis and has a positive x or y.
                            int dx = GameState.targetX - GameState.player.x;
                            if ((dx < -32 || dx > 32 || dy < -32 || dy > 32) && (GameState.targetY > 0 || GameState.targetX > 0)) {
                                int arrowY = 20;
                                // arrowX is the slope scaled to a 20 px step in y, with a zero
                                // divisor taken as 1. If it lies within ±30, the y step stays 20
                                // and x takes dx's sign; otherwise x is clamped to ±30 and y
                                // becomes dy*30/dx. For example, dx 100 and dy 50 give 40, so the
                                // tip is (30, 15); dx 10 and dy -80 give -2, flipped to 2, so the
                                // tip is (2, -20).
                                int arrowX = dx * 20 / (dy == 0 ? 1 : dy);
                                if (arrowX <= 30 && arrowX >= -30) {
                                    if (dx<0 && arrowX>0 || dx>0 && arrowX<0) arrowX = -arrowX;
                                } else {
                                    arrowX = dx<0? -30 : 30;
                                    arrowY = dy * 30 / (dx == 0 ? 1 : dx);
                                }
                                if (dy<0 && arrowY>0 || dy>0 && arrowY<0) arrowY = -arrowY;
                                DrawUtil.setColor(0xff0000);
                                int px = GameState.player.x - GameState.cameraX;
                                int py = GameState.player.y - GameState.cameraY;
                                // Two filled triangles from points at the player's screen position
                                // to the shared tip form the arrow.
                                DrawUtil.fillTriangle(px - 5, py - 5, px + 5, py - 5, px + arrowX, py + arrowY);
                                DrawUtil.fillTriangle(px, py - 5, px, py, px + arrowX, py + arrowY);
                            }
                        }
                        GameState.player.render(canvas);
                        // statusIcon packs three 7-bit icon ids at bits 0, 8 and 16, drawn at x 0,
                        // 18 and 36 just above contentBottom. For example, 0x030005 shows icon 5
                        // at x 0 and icon 3 at x 36. The overlay sprite is drawn and advanced once
                        // per shown icon, and the third icon needs the overlay sprite to appear at
                        // all.
                        if (GameState.player.statusIcon != 0) {
                            int icon = GameState.player.statusIcon & 0x7f;
                            if (icon != 0) {
                                GameDisplay.drawIcon(0, GameLoop.contentBottom - 18, icon);
                                if (GameState.player.overlaySprite != null) {
                                    GameState.player.overlaySprite.draw(canvas, GameState.player.x - GameState.cameraX, GameState.player.y - GameState.cameraY, true);
                                    GameState.player.overlaySprite.nextFrame();
                                }
                            }
                            icon = (GameState.player.statusIcon >>8) & 0x7f;
                            if (icon != 0) {
                                GameDisplay.drawIcon(18, GameLoop.contentBottom - 18, icon);
                                if (GameState.player.overlaySprite != null) {
                                    GameState.player.overlaySprite.draw(canvas, GameState.player.x - GameState.cameraX, GameState.player.y - GameState.cameraY, true);
                                    GameState.player.overlaySprite.nextFrame();
                                }
                            }
                            icon = (GameState.player.statusIcon >>16) & 0x7f;
                            if (icon != 0 && GameState.player.overlaySprite != null) {
                                GameDisplay.drawIcon(36, GameLoop.contentBottom - 18, icon);
                                GameState.player.overlaySprite.draw(canvas, GameState.player.x - GameState.cameraX, GameState.player.y - GameState.cameraY, true);
                                GameState.player.overlaySprite.nextFrame();
                            }
                        }
                    }
                    // Monster bodies go last in the row, after the player.
                    for(int i=0;i<GameState.maxDrawEntries;i++) {
                        if(i<GameState.monsterCount){
                            if(GameState.monsters[i].onScreen && GameState.monsters[i].row == row){
                                GameState.monsters[i].render(canvas);
                            }
                        }
                    }
                }
                // Moving to the next tile row goes down one tile and on by colStep cells, and the
                // creature band moves down one rowHeight.
                viewY += GameState.tileHeight; startCol +=GameState.colStep;
                rowLimit += GameState.rowHeight;
            }
            DrawUtil.clipRect(0, 0, GameLoop.scaledWidth, GameLoop.contentBottom);
            // Queued kind-4 tiles are drawn after every row, so they cover all creatures.
            for (int i=0; i<drawQueueCount && i<30; i++) {
                // decode packed queue entry: type | x_sign | x_abs | y_sign | y_abs | flip
                int queuedType = GameState.drawQueue[i] & 0x3f;
                // Decoding reverses the packing: the sign bit chooses + or - for the 10-bit
                // magnitude, so the example entry gives x 100 and y -20.
                int queuedX =(GameState.drawQueue[i] >>6&1)==1?GameState.drawQueue[i] >>7&0x3ff : -(GameState.drawQueue[i] >>7&0x3ff);
                int queuedY =(GameState.drawQueue[i] >>18&1)==1?GameState.drawQueue[i] >>19&0x3ff : -(GameState.drawQueue[i] >>19&0x3ff);
                int queuedFlip = GameState.drawQueue[i] >>29&1;
                drawIconMode(canvas, queuedX- GameState.tileSets[queuedType].offsetX, queuedY- GameState.tileSets[queuedType].offsetY, queuedFlip, GameState.tileSets[queuedType].frames[0]);
            }
            // label names beside map markers
            if (GameState.hasMapLabels) {
                // Label names go 11 px right of and 18 px above each marker in view, black under
                // yellow shifted 1 px up and left.
                for (int i=GameState.labelX.length-1; i>=0; i--) {
                    if (GameState.labelX[i] > GameState.cameraX && GameState.labelX[i] < GameState.viewRight && GameState.labelY[i] > GameState.cameraY && GameState.labelY[i] < GameState.viewBottom) {
                        DrawUtil.setColor(0);
                        int lx = (GameState.labelX[i] - GameState.cameraX)+11;
                        int ly = (GameState.labelY[i] - GameState.cameraY)-18;
                        DrawUtil.drawString(GameState.labelNames[i], lx, ly, 17);
                        DrawUtil.setColor(0xffff00);
                        DrawUtil.drawString(GameState.labelNames[i], lx-1,ly-1, 17);
                    }
                }
            }
        } catch (Exception e) {e.printStackTrace();}
        // An exception anywhere in the try above is printed and skips the rest of the world pass,
        // but everything from here on still runs. speedLevel 1 shows HP bars and 2 shows HP
        // numbers for enemies flagged inRange.
        if (GameState.speedLevel == 1) {
            for (int i=GameState.enemyCount-1; i>=0; i--) {
                if(GameState.enemies[i].inRange)GameState.enemies[i].drawHpBar(canvas);
            }
        }else if(GameState.speedLevel == 2){
            for(int i=GameState.enemyCount-1;i>=0;i--){
                if(GameState.enemies[i].inRange)GameState.enemies[i].drawHpNumber(canvas);
            }
        }
        // pendingBanner 2 moves MessageHandler's lines into the corner text box and clears both
        // the source field and the flag.
        if(GameState.pendingBanner == 2){
            GameState.dialogLines = MessageHandler.messageLines;
            MessageHandler.messageLines = null;
            GameState.pendingBanner = 0;
        }
        if(GameState.dialogLines!=null){
            boolean expired=false;
            // The box is cleared 20000 ms after dialogStart, or as soon as the screen leaves play
            // mode.
            if(GameLoop.frameTime - GameState.dialogStart >=20000 || GameState.screenMode != 1) {
                expired = true;
            }
            if(expired){
                GameState.dialogLines = null;
                GameState.dialogStart = 0;
            } else {
                int lineCount=GameState.dialogLines.length;
                // When there are more than two lines, only two are shown, and the stored array's
                // second entry is overwritten with a fixed string.
                if(lineCount>2){
                    lineCount=2;
                    GameState.dialogLines[1] = "......";
                }
                int boxH = GameDisplay.lineHeight;
                // Box text width is 6*glyphWidth + 3. For example, glyphWidth 12 gives 75 px.
                int boxW = (GameDisplay.glyphWidth <<2)+(GameDisplay.glyphWidth <<1)+3;
                // The box sits against the right edge, lineHeight+20 from the top, with its first
                // text line at lineHeight+23 and 3 px inside its left edge.
                GameDisplay.drawButtonFrame(GameLoop.screenWidth -boxW-6, GameDisplay.lineHeight +20,boxW+6,boxH+6);
                DrawUtil.setColor(0);
                DrawUtil.clipRect(GameLoop.screenWidth -boxW-6, GameDisplay.lineHeight +20,boxW+6,boxH+6);
                for(int i=0;i<lineCount;i++){
                    GameDisplay.drawColoredText(canvas,0,GameState.dialogLines[i], GameLoop.screenWidth -boxW-3,(i+1)* GameDisplay.lineHeight +23);
                }
            }
        }

        DrawUtil.applyFullScaleMatrix();
    }
    /**
     * pendingTarget uses the same code as targetIds: 100 and above selects enemies[id-100] and 1
     * to 99 selects bubbles[id-1], while 0 or less draws nothing. The marker shows for 2 of every
     * 8 ticks.
     */
    private static void drawTargetMarker(Canvas canvas) {
        if(GameState.pendingTarget >0 && (GameState.frameTick &7)<2){
            if(GameState.pendingTarget >99)GameDisplay.drawBitmapRotated(GameState.markerImage, GameState.enemies[GameState.pendingTarget -100].x - GameState.cameraX - 12, GameState.enemies[GameState.pendingTarget -100].y - GameState.enemies[GameState.pendingTarget -100].heightOffset - GameState.cameraY, 2);
            else GameDisplay.drawBitmapRotated(GameState.markerImage, GameState.bubbles[GameState.pendingTarget -1].left - GameState.cameraX - 12, GameState.bubbles[GameState.pendingTarget -1].top - 65 - GameState.cameraY, 2);
        }
    }
}
