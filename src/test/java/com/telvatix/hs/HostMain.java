// HostMain: the desktop host that stands in for a device. It runs the real app under Robolectric
// and shows its top window (a showing dialog centred over it) in a 1280x720 Swing window; mouse
// presses/releases and typed keys (Backspace: DEL, Escape: Back) reach the app; F5 and F6 stand in
// for the camera's own photo and video buttons. The app's clock keeps wall time. It opens the
// activities the app starts; toasts and intents that leave the app are printed on standard output.
// Run: mvn -q test-compile exec:java [-Dexec.args=0]   (0: isLogic 0, the player mode)
package com.telvatix.hs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import com.lgProLib.LogicLib;
import com.lgProLib.lgPro;
import com.telvatix.hs.activity.ControlActivity;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.swing.*;
import org.junit.Test;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

public class HostMain {
    public static void main(String[] args) {
        java.awt.GraphicsEnvironment.isHeadless(); // before Robolectric sets java.awt.headless=true
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // A system property, not a static field: Robolectric loads this class again in its sandbox.
        System.setProperty("hs.isLogic", args.length > 0 && "0".equals(args[0]) ? "0" : "1");
        Result r = new JUnitCore().run(Device.class); // returns only if the app crashed
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** The device; its one @Test, on Robolectric's main thread, is the host loop. */
    @RunWith(RobolectricTestRunner.class)
    public static class Device {
        static final int W = 1280, H = 720;
        final ConcurrentLinkedQueue<int[]> input = new ConcurrentLinkedQueue<>(); // {0 down|1 up, x, y}, {2, char} or {3, 0 photo|1 video}

        @Test
        public void host() throws Exception {
            Intent start = new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class)
                    .putExtra("isLogic", Integer.getInteger("hs.isLogic", 1));
            ArrayDeque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
            stack.push(Robolectric.buildActivity(ControlActivity.class, start).setup());
            JLabel label = new JLabel(new ImageIcon(new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB)));
            SwingUtilities.invokeAndWait(() -> {
                JFrame frame = new JFrame("HS camera");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                label.addMouseListener(new MouseAdapter() {
                    public void mousePressed(MouseEvent e) { input.add(new int[] {0, e.getX(), e.getY()}); }
                    public void mouseReleased(MouseEvent e) { input.add(new int[] {1, e.getX(), e.getY()}); }
                });
                frame.addKeyListener(new KeyAdapter() {
                    public void keyTyped(java.awt.event.KeyEvent e) { input.add(new int[] {2, e.getKeyChar()}); }
                    public void keyPressed(java.awt.event.KeyEvent e) { // F5, F6: the camera's photo and video buttons
                        int button = e.getKeyCode() - java.awt.event.KeyEvent.VK_F5;
                        if (button == 0 || button == 1) input.add(new int[] {3, button});
                    }
                });
                frame.add(label);
                frame.pack();
                frame.setVisible(true);
            });
            View target = null; // the top window of the last picture: input goes there
            int ox = 0, oy = 0, toasts = 0;
            long down = 0, last = System.nanoTime() / 1000000;
            ShadowChoreographer.setPaused(true); // frames come as the clock moves, not an animation's all in one task
            while (true) {
                for (int[] e; target != null && (e = input.poll()) != null; ) {
                    if (e[0] == 3) { // as the camera sends its serial data: lgPro's callback on the main looper
                        lgPro pro = LogicLib.getLogicInstance();
                        lgPro.Callback camera = pro.Interface;
                        if (camera != null) camera.onSrlDataCbk(pro, (e[1] == 0 ? "photo" : "video").getBytes());
                    } else if (e[0] == 2) {
                        int code = e[1] == '\b' ? KeyEvent.KEYCODE_DEL : e[1] == 27 ? KeyEvent.KEYCODE_BACK : 0;
                        KeyEvent[] keys = code != 0
                                ? new KeyEvent[] {new KeyEvent(KeyEvent.ACTION_DOWN, code), new KeyEvent(KeyEvent.ACTION_UP, code)}
                                : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(new char[] {(char) e[1]});
                        if (keys != null) for (KeyEvent k : keys) target.dispatchKeyEvent(k);
                    } else {
                        long t = SystemClock.uptimeMillis();
                        if (e[0] == 0) down = t;
                        MotionEvent m = MotionEvent.obtain(down, t, e[0] == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, e[1] - ox, e[2] - oy, 0);
                        target.dispatchTouchEvent(m);
                        m.recycle();
                    }
                }
                long now = System.nanoTime() / 1000000; // the app's clock keeps wall time, each task run at its own time
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
                last = now;
                Thread.sleep(20);
                if (ShadowToast.shownToastCount() > toasts) {
                    toasts = ShadowToast.shownToastCount();
                    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                }
                for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                    ComponentName c = i.getComponent();
                    if (c != null && c.getClassName().startsWith("com.telvatix.hs.")) { // the app's own: open it on top
                        stack.peek().pause().stop();
                        stack.push(Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class), i).setup());
                    } else {
                        System.out.println("intent: " + i.toUri(0));
                    }
                }
                while (!stack.isEmpty() && stack.peek().get().isFinishing()) { // back to the one below
                    stack.pop().pause().stop().destroy();
                    if (!stack.isEmpty()) stack.peek().restart().resume();
                }
                if (stack.isEmpty()) System.exit(0);
                BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
                Graphics g = img.getGraphics();
                target = paint(g, stack.peek().get().getWindow().getDecorView(), ox = 0, oy = 0);
                Dialog d = ShadowDialog.getLatestDialog();
                if (d != null && d.isShowing()) {
                    View v = d.getWindow().getDecorView();
                    target = paint(g, v, ox = (W - v.getWidth()) / 2, oy = (H - v.getHeight()) / 2);
                }
                g.dispose();
                SwingUtilities.invokeLater(() -> label.setIcon(new ImageIcon(img)));
            }
        }

        static View paint(Graphics g, View v, int x, int y) { // v drawn at (x, y)
            int w = v.getWidth(), h = v.getHeight();
            if (w <= 0 || h <= 0) return v;
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(bmp));
            int[] px = new int[w * h];
            bmp.getPixels(px, 0, w, 0, 0, w, h);
            BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            b.setRGB(0, 0, w, h, px, 0, w);
            g.drawImage(b, x, y, null);
            return v;
        }
    }
}
