/*
 * Runs the intro: a black logo screen, then a sound on/off question, then an animated logo
 * sequence, before handing over to the game. paint and update share all the state as statics.
 * logoPhase ends after 20 update calls, and askPhase ends when setMusicMode receives 5 (music on)
 * or 6 (off). animating then steps frameIndex through the frames table, one row per update. After
 * the last row, update switches the canvas to state 1, sets up SoundPlayer from the answer and
 * releases every intro resource. The constructor must run first, because it loads the images and
 * the intro MIDI player.
 */
package unnamed;

import horse.MIDlet1;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Splash {
    private static boolean musicOn = false;
    private static boolean animating = true;
    private static boolean logoPhase = true;

    private static Image gameLogo;
    private static Image background = null;
    private static int nextScreen = 0;
    private static long lastFrameTime = 0L;
    private static int frameDelay = 40;
    private static int introTicks;
    private static Image logo51Image = null;
    private static Image logo52Image = null;
    private static Image[] logoImages;
    /**
     * These are the centre x positions of the three logo slots; frame rows refer to the slots by
     * position 0, 1 and 2.
     */
    private static int[] logoXs = {67, 120, 172};
    /**
     * These are vertical offsets added to a base y of 156 when a slot draws a logoImages entry, so
     * 16 gives y 172.
     */
    private static int[] logoOffsets = {16, 14, 5, 1, -3, -2, 2};
    /**
     * These values act as sentinels in a slot whose image index is 5: 18 picks logo51, 15 picks
     * logoImages[5] and -2 picks logo52, while 0 draws nothing in that slot.
     */
    private static int[] animValues;
    private static int[][] frames;
    private static int frameIndex = 0;
    private static Player music;
    private static Image soundAskImage;
    private static boolean finished;
    private static boolean askPhase = true;

    static {
        animValues = new int[]{18, 15, -2, 0};
        // Each row is one animation frame: three pairs of image index and y value for slots 0, 1
        // and 2, then the delay in milliseconds that update sleeps before advancing. Index -1
        // hides a slot. Indices 3 and 4 draw at slot 0's and slot 2's x, so the last rows swap
        // those two images. Row 1 holds 800 ms and the final row 1000 ms, and the rest use
        // frameDelay.
        frames = new int[][] {
                {2, logoOffsets[6], 0, logoOffsets[6], 1, logoOffsets[6], frameDelay},
                {2, logoOffsets[2], 0, logoOffsets[2], 1, logoOffsets[2], 800},
                {2, logoOffsets[1], 0, logoOffsets[1], 1, logoOffsets[1], frameDelay},
                {2, logoOffsets[0], 0, logoOffsets[0], 1, logoOffsets[0], frameDelay, 2},

                {-1, animValues[0], -1, animValues[0], -1, animValues[0], frameDelay},
                {-1, animValues[0], 5, animValues[0], -1, animValues[0], frameDelay},
                {-1, animValues[0], 5, animValues[1], -1, animValues[0], frameDelay},
                {-1, animValues[0], 5, animValues[2], -1, animValues[0], frameDelay},
                {-1, animValues[0], 5, animValues[3], -1, animValues[0], frameDelay},
                {-1, animValues[0], 5, animValues[0], -1, animValues[0], frameDelay},
                {-1, animValues[0], 5, animValues[1], 5, animValues[0], frameDelay, 1},

                {-1, animValues[0], 5, animValues[2], 5, animValues[1], frameDelay},
                {5, animValues[0], 5, animValues[3], 5, animValues[2], frameDelay},
                {5, animValues[1], 5, animValues[0], 5, animValues[3], frameDelay},
                {5, animValues[2], 5, animValues[1], 5, animValues[0], frameDelay},
                {5, animValues[3], 5, animValues[2], 5, animValues[1], frameDelay},
                {5, animValues[0], 5, animValues[3], 5, animValues[2], frameDelay},
                {5, animValues[1], 5, animValues[0], 5, animValues[3], frameDelay},

                {5, animValues[2], 2, logoOffsets[0], 5, animValues[0], frameDelay},
                {5, animValues[3], 2, logoOffsets[1], 5, animValues[1], frameDelay},
                {5, animValues[0], 2, logoOffsets[2], 5, animValues[2], frameDelay},
                {5, animValues[1], 2, logoOffsets[3], 5, animValues[3], frameDelay},
                {5, animValues[2], 2, logoOffsets[4], 5, animValues[0], frameDelay},
                {5, animValues[3], 2, logoOffsets[5], 5, animValues[1], frameDelay},

                {3, logoOffsets[0], 2, logoOffsets[6], 5, animValues[2], frameDelay},
                {3, logoOffsets[1], 2, logoOffsets[6], 5, animValues[3], frameDelay},
                {3, logoOffsets[2], 2, logoOffsets[6], 5, animValues[0], frameDelay},
                {3, logoOffsets[3], 2, logoOffsets[6], 5, animValues[1], frameDelay},
                {3, logoOffsets[4], 2, logoOffsets[6], 5, animValues[2], frameDelay},
                {3, logoOffsets[5], 2, logoOffsets[6], 5, animValues[3], frameDelay},
                {4, logoOffsets[0], 2, logoOffsets[6], 3, logoOffsets[6], frameDelay},
                {4, logoOffsets[1], 2, logoOffsets[6], 3, logoOffsets[6], frameDelay},
                {4, logoOffsets[2], 2, logoOffsets[6], 3, logoOffsets[6], frameDelay},
                {4, logoOffsets[6], 2, logoOffsets[6], 3, logoOffsets[6], 1000}
        };
    }


    public Splash() {
        this.loadImages();
        // The tune is only prefetched here; setMusicMode starts it when the answer is 5. If
        // loading fails the error is only logged, and music may stay null.
        try {
            DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/res/logo/sound1.mid"));
            music = Manager.createPlayer(dataInputStream, "audio/midi");
            music.realize();
            music.prefetch();
            dataInputStream.close();
            System.gc();
        } catch (Exception e) {
            System.out.println("load G+ music ex = " + e);
        }
    }

    public static void setMusicMode(int n) {
        // Input is ignored during the logo phase and after the question has been answered, so only
        // the first 5 or 6 counts; any other value leaves the question showing.
        if (logoPhase) {
            return;
        }
        if (askPhase) {
            if (n == 5) {//bat nhac
            	finished = true;
                musicOn = true;
                animating = true;
                askPhase = false;
                // frameIndex restarts at 0, so the animation begins from its first row once update
                // resumes.
                frameIndex = 0;
                nextScreen = 0;
                try {
                    if (!musicOn) {
                        music.close();
                        music = null;
                        return;
                    }
                    // music is null when the constructor could not create the player, and the
                    // sequence then runs silently.
                    if (music == null) {
                        return;
                    }
                    music.start();
                } catch (Exception e) {
                    System.out.println("play G+ music ex = " + e);
                }
            } else if (n == 6) {//k bat
                finished = true;
                musicOn = false;
                animating = true;
                askPhase = false;
                frameIndex = 0;
                // nextScreen 1 records the "off" answer, and update reads it to disable game
                // sound.
                nextScreen = 1;
            }
        }
    }

    public static void paint(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (logoPhase) {//man hinh logo
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            // Anchor 3 is HCENTER|VCENTER, so the logo is centred at (120, 160).
            graphics.drawImage(gameLogo, 240 / 2, 320 / 2, 3);
        } else if (askPhase) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(Splash.gameLogo, 120, 160, 3);
            // The question image is anchored by its bottom-left corner to the bottom edge of the
            // screen.
            graphics.drawImage(soundAskImage, 0, 320, Graphics.BOTTOM|Graphics.LEFT);
        } else if (animating) {
                    // The white fill comes first so that any area the background image does not
                    // cover stays white.
                    graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, graphics.getClipWidth(),
                            graphics.getClipHeight());
                        graphics.drawImage(background, 0, 0, 0);

                for (int i = 0; i < 3; i++) {
                    int screenX = logoXs[i];
                    if (frames[Splash.frameIndex][i * 2] == -1) {
                        continue;
                    }
                    // Indices 3 and 4 use slot 0's and slot 2's x whichever slot lists them, which
                    // lets a row swap where those images appear.
                    if (frames[Splash.frameIndex][i * 2] == 3) {
                        screenX = (logoXs[0]);
                    } else if (frames[Splash.frameIndex][i * 2] == 4) {
                        screenX = (logoXs[2]);
                    }
                    if (frames[Splash.frameIndex][i * 2] == 5) {
                        // Slot 0 draws the alternate images at its own x, and slots 1 and 2 draw
                        // them one pixel further left.
                        int[] xShifts = {
                                0, -1, -1
                        };
                        if (frames[Splash.frameIndex][i * 2 + 1] == Splash.animValues[0]) {
                            // 0x11 is TOP|HCENTER, so logo51's top sits at y 129 and logo52's at
                            // 128, while the logoImages[5] case is centred at y 156.
                            graphics.drawImage(Splash.logo51Image, screenX
                                    + xShifts[i], 160 - 31, 0x11);
                        } else if (frames[Splash.frameIndex][i * 2 + 1] == Splash.animValues[1]) {
                            graphics.drawImage(Splash.logoImages[frames[Splash.frameIndex][i
                                    * 2]], screenX, 100 +
                                    56 + 0, 3);
                        } else if (frames[Splash.frameIndex][i * 2 + 1] == Splash.animValues[2]) {
                            graphics.drawImage(Splash.logo52Image, screenX
                                    + xShifts[i], 160 - 32, 0x11);
                        }
                    } else {
                        // This is the ordinary case: row 1, {2, 5, 0, 5, 1, 5, 800}, centres
                        // logoImages[2] at (67, 161), logoImages[0] at (120, 161) and
                        // logoImages[1] at (172, 161).
                        graphics.drawImage(Splash.logoImages[frames[Splash.frameIndex][i
                                * 2]], screenX, frames[Splash.frameIndex][i * 2
                                + 1] + 100 + 56, 3);
                    }
                }
                return;
        	}
            else {
            // Once animating is cleared after the last row, every later paint clears the screen to
            // black.
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
    }

    public static void update() {
        try {
            // The counter only runs while the logo shows, so 20 calls end the logo phase.
            if (logoPhase && ++introTicks >= 20) {
                logoPhase = false;
            }
            // The question holds the frames still, so they do not run past the table.
            if (!animating || askPhase && !logoPhase) {
                return;
            }
            // The current row's delay is slept before advancing, so each row stays on screen for
            // that long; row 1, for example, pauses 800 ms.
            Thread.sleep(frames[frameIndex][6]);
            ++frameIndex;
            long elapsed;
            // The extra wait pads the time since the previous frame's timestamp up to frameDelay
            // (40 ms). Because the row delay is slept first, the extra wait only matters when that
            // delay is shorter.
            if (lastFrameTime != 0L && (elapsed = System.currentTimeMillis() - lastFrameTime) < frameDelay) {
                Thread.sleep(frameDelay - elapsed);
            }
            lastFrameTime = System.currentTimeMillis();
            // update returns until every row has been shown; finished is only set together with
            // the question's answer.
            if (frameIndex < frames.length || !finished) {
                return;
            }
            // animating is cleared so that paint takes the black-screen branch instead of reading
            // frames[frameIndex], which now points past the end.
            animating = false;
            MIDlet1.canvas.changeState(1, false);
            // The answer sets SoundPlayer.musicEnabled, which also gates every sound effect.
            if (nextScreen == 0) {
                SoundPlayer.musicEnabled = true;
                SoundPlayer.musicVolume = 60;
                SoundPlayer.restartMusic(2);
            } else {
                SoundPlayer.musicEnabled = false;
                SoundPlayer.musicVolume = 0;
            }
            // Both branches release the intro resources. With music on, the volume is set to 60
            // again and restartMusic(2) runs again after the intro player is closed.
            if (!musicOn) {
                releaseImages();
                SoundPlayer.musicVolume = 0;
                return;
            }
            releaseImages();
            SoundPlayer.musicVolume = 60;
            SoundPlayer.restartMusic(2);
        } catch (Exception ex2) {
            System.out.println("splash update ex = " + ex2);
        }
    }

    private void loadImages() {
        // If any load throws, the loads after it are skipped and those images stay null.
        try {
            gameLogo = RaceCanvas.loadImage("logo/gameLogo");
            soundAskImage = RaceCanvas.loadImage("logo/soundAsk");
            background = RaceCanvas.loadImage("logo/bg");
            // The six images, indices 0..5, match the image indices used in frames.
            logoImages = new Image[6];
            for (int i = 0; i < logoImages.length; ++i) {
                logoImages[i] = RaceCanvas.loadImage(new StringBuffer().append("logo/logo").append(i).toString());
            }
            logo51Image = RaceCanvas.loadImage("logo/logo51");
            logo52Image = RaceCanvas.loadImage("logo/logo52");
        } catch (Exception e) {
            System.out.println("there is a error when init");
        }
    }

    /**
     * Drops every intro resource and closes the intro player, so the garbage collector can
     * reclaim them. Splash cannot paint its images afterwards.
     */
    private static void releaseImages() {
        gameLogo = null;
        soundAskImage = null;
        background = null;
        logoImages = null;
        logo51Image = null;
        logo52Image = null;
        if (music != null) {
            music.close();
        }
        music = null;
        System.gc();
    }
}
