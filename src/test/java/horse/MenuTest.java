/*
 * Drives the menus of the real game through Game, pressing keys and waiting on the canvas's and
 * SoundPlayer's fields. Each test starts its own game, and close after it ends the game and fails
 * on any exception it logged or threw. The main menu's entries, from cursor 0, are the event menu,
 * more games, high scores, options, help, about and exit, so each test reaches its screen by
 * counting UP or DOWN presses from 0.
 */
package horse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
    private Game game;

    @After
    public void close() {
        game.close();
    }

    private int cursor() {
        return Game.integer(game.canvas, "menuCursor");
    }

    /**
     * The key is taken before the game loop changes the volume field, so the volume is awaited
     * rather than read once.
     */
    private void pressForVolume(int key, int volume) {
        game.press(key);
        game.await("volume " + volume, () -> game.integer("SoundPlayer", "musicVolume") == volume);
    }

    /** Logo, sound question (music on), intro, press-any-key screen, main menu; the intro's player closes and the game music plays. */
    @Test
    public void startsThroughTheIntroToTheMainMenuWithMusic() throws Exception {
        // State 0 holds while the logo shows and the question is asked.
        game = new Game();
        assertEquals(0, game.state());
        assertTrue(game.bool("Splash", "logoPhase"));
        game.await("the sound question", () -> !game.bool("Splash", "logoPhase"));
        assertTrue(game.bool("Splash", "askPhase"));
        // The intro's player is taken before answering so that, once the menu is reached, the test
        // can check that it was closed.
        Player intro = (Player) Game.get(game.type("Splash"), "music");
        // The left soft key answers yes to music, as in Game.atMainMenu.
        game.press(Game.LEFT_SOFT);
        game.await("the intro", () -> !game.bool("Splash", "askPhase"));
        assertTrue(game.bool("Splash", "animating"));
        assertEquals(0, game.state());
        game.awaitState(Game.PRESS_START);
        assertEquals("the intro's player is closed", Player.CLOSED, intro.getState());
        game.press(Game.SELECT, Game.MAIN_MENU);

        assertTrue(game.bool("SoundPlayer", "musicEnabled"));
        assertEquals(60, game.integer("SoundPlayer", "musicVolume"));
        // 400 is the media API's started state.
        assertEquals(400, game.musicState());
    }

    /** The cursor wraps both ways; each entry opens its screen and the right soft key comes back. */
    @Test
    public void mainMenuWrapsAndOpensEachScreen() throws Exception {
        game = Game.atMainMenu(false);
        // UP from 0 wraps to the last entry, 6, and DOWN from 6 wraps back to 0.
        game.press(Game.UP);
        game.await("cursor 6", () -> cursor() == 6);
        game.press(Game.DOWN);
        game.await("cursor 0", () -> cursor() == 0);
        int[] screens = {Game.ITEM_MENU, Game.MORE, Game.HIGH_SCORES, Game.OPTIONS, Game.HELP, Game.ABOUT, Game.EXIT_CONFIRM};
        for (int entry = 0; entry < screens.length; entry++) {
            // Back on the main menu the cursor keeps its entry, so one DOWN moves on to the next
            // screen.
            game.press(Game.SELECT, screens[entry]);
            game.press(Game.RIGHT_SOFT, Game.MAIN_MENU);
            game.press(Game.DOWN);
        }
    }

    /** Help text wrapped to 200 px in pages of 8 lines; pages turn and stop at both ends. */
    @Test
    public void helpPagesTurnAndStop() throws Exception {
        game = Game.atMainMenu(false);
        // Three UPs from 0 give 6, 5, 4: help.
        game.press(Game.UP);
        game.press(Game.UP);
        game.press(Game.UP);
        game.press(Game.SELECT, Game.HELP);
        String[] lines = (String[]) Game.get(game.canvas, "helpLines");
        Font font = (Font) Game.get(game.canvas, "font");
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) <= 200);
            text.append(line);
        }
        // Lines joined again give the text without its "@" separators, so the wrap drops nothing
        // else.
        assertEquals(((String) Game.get(game.canvas, "introText")).replace("@", ""), text.toString());
        int last = Game.integer(game.canvas, "maxPageIndex");
        // Eight lines a page rounded up, less one: for example 17 lines give 24 / 8 - 1 = 2.
        assertEquals((lines.length + 7) / 8 - 1, last);
        assertTrue(last > 0);

        // UP must leave page 0 where it is, or DOWN would not reach page 1.
        game.press(Game.UP);
        game.press(Game.DOWN);
        game.await("page 1", () -> Game.integer(game.canvas, "pageIndex") == 1);
        // From page 1 these are last presses, one more than needed, so the LEFT giving last - 1
        // proves RIGHT stopped at the last page.
        for (int page = 1; page <= last; page++) {
            game.press(Game.RIGHT);
        }
        game.press(Game.LEFT);
        game.await("the page before the last", () -> Game.integer(game.canvas, "pageIndex") == last - 1);
        game.press(Game.RIGHT_SOFT, Game.MAIN_MENU);
    }

    /** From music off: the volume rises in steps of 20 to 100 and no higher; down to 0 stops the music. */
    @Test
    public void optionsChangeTheMusicVolume() throws Exception {
        game = Game.atMainMenu(false);
        assertFalse(game.bool("SoundPlayer", "musicEnabled"));
        // Four UPs from 0 wrap round to 3: options.
        for (int i = 0; i < 4; i++) {
            game.press(Game.UP);
        }
        game.press(Game.SELECT, Game.OPTIONS);
        for (int volume = 20; volume <= 100; volume += 20) {
            pressForVolume(Game.RIGHT, volume);
        }
        assertTrue(game.bool("SoundPlayer", "musicEnabled"));
        assertEquals(400, game.musicState());
        // A RIGHT at 100 must leave it there, since the next LEFT gives 80.
        game.press(Game.RIGHT);
        pressForVolume(Game.LEFT, 80);
        for (int volume = 60; volume >= 0; volume -= 20) {
            pressForVolume(Game.LEFT, volume);
        }
        assertFalse(game.bool("SoundPlayer", "musicEnabled"));
        assertNotEquals(400, game.musicState());
        // A LEFT at 0 must leave it there, since the next RIGHT gives 20.
        game.press(Game.LEFT);
        pressForVolume(Game.RIGHT, 20);
        assertEquals(400, game.musicState());
        game.press(Game.RIGHT_SOFT, Game.MAIN_MENU);
    }

    /** Exit: no goes back; yes saves the scores and shows the "more games" page, whose key ends the game. */
    @Test
    public void exitAsksSavesAndEnds() throws Exception {
        game = Game.atMainMenu(false);
        // UP from 0 wraps to 6: exit.
        game.press(Game.UP);
        game.press(Game.SELECT, Game.EXIT_CONFIRM);
        game.press(Game.RIGHT_SOFT, Game.MAIN_MENU);
        game.press(Game.SELECT, Game.EXIT_CONFIRM);
        game.press(Game.LEFT_SOFT);
        game.await("the more games page", () -> Game.bool(game.canvas, "showMore"));
        // With create false the open throws when the store is absent, so this shows that yes wrote
        // record_dp.
        assertNotNull(RecordStore.openRecordStore("record_dp", false));
        game.press(Game.RIGHT_SOFT);
        game.await("the end", game::ended);
    }

    /** More games: back returns to the main menu; the left soft key asks for the portal page and ends the game. */
    @Test
    public void moreGamesOpensThePortalAndEnds() throws Exception {
        game = Game.atMainMenu(false);
        // DOWN from 0 gives 1: more games.
        game.press(Game.DOWN);
        game.press(Game.SELECT, Game.MORE);
        game.press(Game.RIGHT_SOFT, Game.MAIN_MENU);
        game.press(Game.SELECT, Game.MORE);
        game.press(Game.LEFT_SOFT);
        game.await("the end", game::ended);
        // The request is looked for in the host's log, kept by Game's appender.
        game.await("the portal request", () -> game.log.toString().contains("http://www.portal.example/"));
    }
}
