/*
 * Shows a timed splash sequence and then hands control to the game screen. The constructor loads
 * three images and starts a thread whose loop repaints about every 66 ms while the canvas is
 * visible; hideNotify and showNotify switch that flag. Each paint counts a frame, draws one
 * centred image chosen by the count, and on frame 110 frees the images, creates and shows a
 * GameScreen, starts its thread and stops the loop.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{

    private Image logoImage;
    private Image tomImage;
    private Image btdImage;
    /**
     * Static, so each new canvas replaces the reference with its own loop thread.
     */
    private static Thread loopThread;
    /**
     * Advanced only by paint, so hidden frames do not move the sequence on.
     */
    private int frameCount;
    private cosmohockey midlet;
    public GameScreen gameScreen;
    private boolean visible;
    private boolean running;

    public GameCanvas(cosmohockey midlet)
    {
        logoImage = null;
        tomImage = null;
        btdImage = null;
        this.midlet = midlet;
        try
        {
            logoImage = Image.createImage("/yx.png");
            tomImage = Image.createImage("/tom.png");
            btdImage = Image.createImage("/btd_18.png");
        }
        catch (Exception e)
        {
        }
        loopThread = new Thread(this);
        loopThread.start();
    }

    public final void run()
    {
        long endTime = 0L;
        frameCount = 0;
        running = true;
        visible = true;
        while (running)
        {
            long frameStart = System.currentTimeMillis();
            // The loop waits out the rest of each 66 ms slot, giving roughly 15 frames per second.
            endTime = frameStart + 66L; // 15 fps
            if (visible)
            {
                repaint();
                serviceRepaints(); // 强制立刻执行 paint, 而不是等待再下一个事件
            }
            // 帧率控制：若绘制耗时小于 66ms，则等待剩余时间
            while (System.currentTimeMillis() < endTime)
            {
                try
                {
                    Thread.sleep(0L);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    public final void hideNotify()
    {
        visible = false;
    }

    public final void showNotify()
    {
        visible = true;
    }

    public final void paint(Graphics g)
    {
        g.setColor(0xffffff);
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(0, 0, getWidth(), getHeight());
        // 按帧数依次显示三张启动图
        frameCount++;
        // Frames 1 to 29 show the logo, 30 to 69 the second image and 70 to 109 the third. At 15
        // fps that is about 2, 2.7 and 2.7 seconds.
        if (frameCount < 30)
        {
            g.drawImage(logoImage, getWidth() / 2, getHeight() / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        else if (frameCount < 70)
        {
            g.drawImage(tomImage, getWidth() / 2, getHeight() / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        else if (frameCount < 110)
        {
            g.drawImage(btdImage, getWidth() / 2, getHeight() / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        else if (frameCount < 130)
        {
            // 释放logo图片，进入游戏主场景
            logoImage = null;
            tomImage = null;
            btdImage = null;
            System.gc();
            gameScreen = new GameScreen(midlet);
            gameScreen.resetView();
            Display.getDisplay(midlet).setCurrent(gameScreen);
            gameScreen.startGameThread();
            // Stops run after this frame's wait, so the canvas is not repainted again.
            running = false;
        }
    }

}
