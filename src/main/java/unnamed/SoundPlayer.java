/*
 * Holds the game's audio in static players: one looping MIDI music player and four WAV effect
 * players. loadSoundEffects prepares the effects, and playEffect starts one only while
 * musicEnabled is set, so that single flag also mutes the effects. restartMusic discards the
 * current music player, then builds and starts a fresh one through playGameMusic. stopMusic halts
 * and rewinds the music. changeVolume moves the music level and copies it to the effect players.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
   static Player musicPlayer;
   static boolean musicEnabled;
   private static Player[] soundEffects = new Player[4];
   private static VolumeControl[] effectVolumes = new VolumeControl[4];
   static int musicVolume;
   static VolumeControl musicVolumeControl;

   static void playGameMusic(int track) {
      String[] musicFiles = new String[]{
              "game.mid"
      };

      String musicName = "";
      int musicIndex = 0;

      try {
         musicPlayer = null;
         InputStream stream;
         // Creates, realizes and prefetches a player for /res/game.mid without starting it, and
         // closes the stream after prefetch. If createPlayer throws, musicPlayer stays null.
         musicPlayer = Manager.createPlayer(stream = "".getClass().getResourceAsStream(new StringBuffer().append("/res/").append(musicFiles[musicIndex]).toString()), "audio/midi");
         musicPlayer.realize();
         musicPlayer.prefetch();
         if (musicPlayer != null && stream != null) {
            stream.close();
            System.gc();
         }
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("set music err is ").append(e).append("   papp   ==== ").append(musicName).append("  bug = ").append(musicIndex).toString());
         return;
      }
      
   }

   static void loadSoundEffects() {
      try {
         // The index order fixes the effect ids: 0 is hit, 1 is run, 2 is win and 3 is stand.
         String[] names = new String[]{
                 "hit", "run", "win", "stand"
         };

         for(int i = 0; i < soundEffects.length; ++i) {
            // Slots already filled are skipped, so a second call only retries the missing ones. An
            // exception ends the loop and leaves the later slots empty.
            if(soundEffects[i] == null) {
               soundEffects[i] = Manager.createPlayer("".getClass().getResourceAsStream(new StringBuffer().append("/res/soundeffect/").append(names[i]).append(".wav").toString()), "audio/x-wav");
               soundEffects[i].realize();
               // The control is fetched after realize, because MMAPI refuses controls on an
               // unrealized player; changeVolume later adjusts it.
               effectVolumes[i] = (VolumeControl)soundEffects[i].getControl("VolumeControl");
               soundEffects[i].prefetch();
            }
         }
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("load sound effect ex = ").append(e).toString());
      }
   }

   static void playEffect(int index) {
      if (!musicEnabled) {
         return;
      }
      // A playing effect is not restarted. setLoopCount, which is refused on a started player,
      // is only reached when the player is stopped.
      if (SoundPlayer.soundEffects[index] != null && SoundPlayer.soundEffects[index].getState() != Player.STARTED) {
         SoundPlayer.soundEffects[index].setLoopCount(1);

         try {
            SoundPlayer.soundEffects[index].prefetch();
            SoundPlayer.soundEffects[index].start();
         } catch (Exception e) {
            System.err.println(new StringBuffer().append("play sound effect err: ").append(e).append(" ").append(index).toString());
         }
      }
   }

   static void restartMusic(int state) {
      if (state == 12) {
         return;
      } else {
         try {
            if (!musicEnabled) {
               return;
            }

            if (musicPlayer.getState() == Player.STARTED) {
               musicPlayer.stop();
               musicPlayer.setMediaTime(0L);
            }

            // The old player is released and closed rather than resumed, and playGameMusic builds
            // a new one, so the track starts from the beginning.
            musicPlayer.deallocate();
            musicPlayer.close();
            playGameMusic(0);
            if (musicPlayer.getState() != Player.STARTED) {
               // A loop count of -1 repeats forever. The level is applied again because the new
               // player has its own VolumeControl.
               musicPlayer.setLoopCount(-1);
               musicPlayer.start();
               musicVolumeControl = (VolumeControl)musicPlayer.getControl("VolumeControl");
               musicVolumeControl.setLevel(musicVolume);
            }
         } catch (Exception e) {
            System.out.println(new StringBuffer().append(" start music er:").append(e).toString());
         }

      }
   }

   static void stopMusic() {
      if (musicPlayer.getState() == Player.STARTED) {
         try {
            musicPlayer.stop();
            // Rewinding makes the next start play from the beginning instead of resuming.
            musicPlayer.setMediaTime(0L);
         } catch (MediaException e) {
            System.out.println(new StringBuffer().append(" stop music er: ").append(e).toString());
         }

      }
   }

   static void changeVolume(int delta) {
      if (musicPlayer.getState() == Player.STARTED) {
         if (musicVolumeControl != null) {
            // The player's current level is read first. setLevel clamps to 0..100 and returns the
            // level actually set, so at 95 with delta 10 the 105 becomes 100, and musicVolume
            // stores 100.
            musicVolume = musicVolumeControl.getLevel();
         }

         musicVolume += delta;
         if (musicVolumeControl != null) {
            musicVolume = musicVolumeControl.setLevel(musicVolume);
         }

         // Effects follow the music level, but only while the music is playing.
         for (int i = 0; i < effectVolumes.length; ++i) {
            effectVolumes[i].setLevel(musicVolume);
         }
      }
   }
}
