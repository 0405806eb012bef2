package com.renrelix.TY_awty_4022L;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import stub.GameServer;
import stub.UpdateServer;

/**
 * The start (README): the stand-ins from stubs/ on 127.0.0.1, then the game in its host,
 * Robolectric (GameHost), writing what the screen shows to target/screens/NNN.png. No game logic
 * here: everything the screen shows comes from the game's classes.
 *
 * Steps in -Dsteps, separated by ';': "wait MS", "tap X Y", "drag X1 Y1 X2 Y2", "key CODE"
 * (Android key code), "back", "text VIEW_ID TEXT" (an EditText of the open dialog),
 * "click VIEW_ID" (a button of the open dialog), "player ACCOUNT NAME X Y" (another account's
 * role enters the world at X Y), "button TEXT" (the button of the open Android alert that reads
 * TEXT, such as the quit dialog's 是), "push MESSAGE" (the game server stand-in adds MESSAGE, e.g.
 * "C=18=HP=0", to its next reply, as one the server sends of its own), "shot" (a screenshot now).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GameHost.Sms.class)
public class StartGame {

    @Test
    public void run() throws Exception {
        GameServer game = new GameServer(7001);
        UpdateServer update = new UpdateServer(7002, new File("stubs/update"));
        try {
            GameHost host = new GameHost(new File(System.getProperty("screens", "target/screens")));
            for (String step : System.getProperty("steps", "wait 4000").split(";")) {
                String[] a = step.trim().split(" +", 3);
                String[] n = step.trim().split(" +");
                System.out.println("step: " + step.trim());
                switch (a[0]) {
                    case "wait": host.run(Long.parseLong(a[1])); break;
                    case "tap": host.tap(Float.parseFloat(a[1]), Float.parseFloat(a[2])); break;
                    case "hold": host.touch(MotionEvent.ACTION_DOWN, Float.parseFloat(n[1]), Float.parseFloat(n[2])); host.run(Long.parseLong(n[3])); host.touch(MotionEvent.ACTION_UP, Float.parseFloat(n[1]), Float.parseFloat(n[2])); break;
                    case "drag": host.drag(Float.parseFloat(n[1]), Float.parseFloat(n[2]), Float.parseFloat(n[3]), Float.parseFloat(n[4])); break;
                    case "key": host.key(Integer.parseInt(a[1])); break;
                    case "back": GameMidlet.activity.onBackPressed(); break;
                    case "text": ((EditText) GameHost.dialogView(a[1])).setText(a.length > 2 ? a[2] : ""); break;
                    case "click": GameHost.dialogView(a[1]).performClick(); break;
                    case "shot": host.save(); break;
                    case "player": game.enterWorld(n[1], n[2], Integer.parseInt(n[3]), Integer.parseInt(n[4])); break;
                    case "button":
                        for (int b : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                            Button v = ShadowAlertDialog.getLatestAlertDialog().getButton(b);
                            if (v != null && v.getText().toString().equals(a[1])) {
                                v.performClick();
                            }
                        }
                        break;
                    case "push": game.pushes.add(step.trim().substring(4).trim()); break;
                    default: throw new IllegalArgumentException("unknown step: " + step);
                }
                host.run(300);
            }
            host.save();
        } finally {
            game.stop();
            update.stop();
        }
    }
}
