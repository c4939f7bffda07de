/*
 * Plays races in the real game through Game: the event menu and loading, the race rules, the
 * in-race menu, pausing, the finish and the saved score table. Each test starts from the main menu
 * with startRace or the event menu, presses keys, then reads fields of the canvas, the horse, its
 * hurdles and rivals. Hurdles are told apart by actorKind, 1 being the horse's lane, and stand
 * while their type is 2 or 3. The score table is four ints kept in ascending order and saved as
 * record 1 of record_dp, and the last test keeps it in files so that a second start reads it back.
 */
package horse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class RaceTest {
    private Game game;

    @After
    public void close() {
        game.close();
    }

    private int score() {
        return Game.integer(game.canvas, "score");
    }

    private int speed() {
        return Game.integer(game.horse(), "speed");
    }

    /** Event menu wraps and goes back; select loads the race on the loader thread, counts down, and the race starts. */
    @Test
    public void eventMenuLoadsTheRaceAndCountsDown() throws Exception {
        game = Game.atMainMenu(false);
        game.press(Game.SELECT, Game.ITEM_MENU);
        // Five events: UP from 0 wraps to 4 and DOWN from 4 wraps to 0.
        game.press(Game.UP);
        game.await("event 4", () -> Game.integer(game.canvas, "selectedItem") == 4);
        game.press(Game.DOWN);
        game.await("event 0", () -> Game.integer(game.canvas, "selectedItem") == 0);
        game.press(Game.RIGHT_SOFT, Game.MAIN_MENU);
        game.press(Game.SELECT, Game.ITEM_MENU);
        game.press(Game.DOWN);
        game.press(Game.SELECT, Game.LOADING);
        game.awaitState(Game.COUNTDOWN);
        // RandomUtil sets loading only after initGame has returned on the loader thread, so the
        // countdown starts on a loaded race.
        assertTrue(game.bool("RandomUtil", "loading"));
        assertTrue(Game.integer(game.canvas, "waitCounter") <= 100);
        // The right soft key cuts the countdown short: within 100 ms waitCounter has passed 100.
        game.press(Game.RIGHT_SOFT);
        Game.sleep(100);
        assertTrue(Game.integer(game.canvas, "waitCounter") > 100);
        game.awaitState(Game.RACE);
        assertEquals(6510, game.integer("Ground", "finishX"));
        assertEquals(20, Game.integer(game.horse(), "worldX"));
    }

    /** Right speeds up and scores, a hurdle hit knocks the horse down, up before a hurdle scores 30 and clears it. */
    @Test
    public void raceRules() throws Exception {
        game = Game.atMainMenu(false);
        game.startRace();
        game.await("a hurdle", () -> game.hurdleAhead(0, 240) != null);
        int rowX = Game.integer(game.hurdleAhead(0, 240), "worldX");
        int lanes = 0;
        for (Object hurdle : game.hurdles()) {
            if (Game.bool(hurdle, "alive") && Game.integer(hurdle, "worldX") == rowX) {
                // Each lane's kind sets one bit, so lanes 0, 1 and 2 give 1 | 2 | 4 = 7.
                lanes |= 1 << Game.integer(hurdle, "actorKind");
            }
        }
        assertEquals("a row of three, one in each lane", 7, lanes);
        game.press(Game.RIGHT);
        // The first RIGHT scores 5.
        game.await("+5", () -> score() == 5);

        // No jump: the first hurdle of the horse's lane knocks it down.
        while (game.hurdleAhead(0, 40) == null) {
            // Only RIGHT, never UP, so the horse runs into the hurdle.
            game.press(Game.RIGHT);
        }
        Object hit = game.hurdleAhead(0, 40);
        // A hit hurdle falls: its type drops below 2, so hurdleAhead no longer counts it as
        // standing.
        game.await("the hit", () -> Game.integer(hit, "type") < 2);
        assertEquals(0, speed());
        assertEquals(3, Game.integer(game.horse(), "nextStatus"));

        while (speed() < 9) {
            game.press(Game.RIGHT);
        }
        int before = score();
        // At speed 9 a RIGHT scores 12 and the speed goes no higher.
        game.press(Game.RIGHT);
        game.await("+12", () -> score() != before);
        assertEquals(before + 12, score());
        assertTrue(speed() <= 9);

        // 27 to 44 px ahead is the window in which an UP clears the hurdle, as in
        // Game.runToResult.
        while (game.hurdleAhead(27, 44) == null) {
            game.press(Game.RIGHT);
        }
        Object hurdle = game.hurdleAhead(27, 44);
        int beforeJump = score();
        game.press(Game.UP);
        game.await("+30", () -> score() != beforeJump);
        assertEquals(beforeJump + 30, score());
        // Once 17 px behind the horse the hurdle is passed, and a type of 2 or more shows it still
        // stands.
        game.await("the hurdle behind", () -> Game.integer(hurdle, "worldX") < Game.integer(game.horse(), "worldX") - 17);
        assertTrue(Game.integer(hurdle, "type") >= 2);

        for (Object rival : game.rivals()) {
            // Rivals have left the start at 20, and the camera has scrolled.
            assertTrue(Game.integer(rival, "worldX") > 20);
        }
        assertTrue(game.integer("Ground", "cameraX") > 0);
    }

    /** In-race menu: resume where the race was; options and help come back to it; leaving asks first. */
    @Test
    public void inRaceMenu() throws Exception {
        game = Game.atMainMenu(false);
        game.startRace();
        game.press(Game.RIGHT);
        game.press(Game.RIGHT);
        game.press(Game.RIGHT_SOFT, Game.GAME_MENU);
        int x = Game.integer(game.horse(), "worldX");
        // While the menu shows, the horse must not move in 300 ms.
        Game.sleep(300);
        assertEquals(x, Game.integer(game.horse(), "worldX"));
        // Cursor 0 resumes.
        game.press(Game.SELECT, Game.RACE);
        game.await("the horse running on", () -> Game.integer(game.horse(), "worldX") > x);

        game.press(Game.RIGHT_SOFT, Game.GAME_MENU);
        game.press(Game.DOWN);
        // Options and help come back to the in-race menu with the cursor kept, so DOWN goes from 1
        // to 2.
        game.press(Game.SELECT, Game.OPTIONS);
        game.press(Game.RIGHT_SOFT, Game.GAME_MENU);
        game.press(Game.DOWN);
        game.press(Game.SELECT, Game.HELP);
        game.press(Game.RIGHT_SOFT, Game.GAME_MENU);
        // From 2, UP gives 1, 0, then wraps to 3: four entries.
        game.press(Game.UP);
        game.press(Game.UP);
        game.press(Game.UP);
        game.await("cursor 3", () -> Game.integer(game.canvas, "gameMenuCursor") == 3);
        game.press(Game.SELECT, Game.EXIT_CONFIRM);
        // No returns to the in-race menu; yes, on the left soft key, leaves for the main menu.
        game.press(Game.RIGHT_SOFT, Game.GAME_MENU);
        game.press(Game.SELECT, Game.EXIT_CONFIRM);
        game.press(Game.LEFT_SOFT, Game.MAIN_MENU);
    }

    /** Hidden by the host, the race pauses and the music stops; a key resumes both. */
    @Test
    public void hideNotifyPauses() throws Exception {
        game = Game.atMainMenu(true);
        game.startRace();
        game.press(Game.RIGHT);
        game.press(Game.RIGHT);
        // hideNotify is called as the host would; the pause and the stopped music are already in
        // place when it returns.
        game.call("hideNotify");
        assertEquals(Game.PAUSED, game.state());
        assertNotEquals(400, game.musicState());
        int x = Game.integer(game.horse(), "worldX");
        Game.sleep(300);
        assertEquals(x, Game.integer(game.horse(), "worldX"));
        game.press(Game.SELECT, Game.RACE);
        game.await("the horse running on", () -> Game.integer(game.horse(), "worldX") > x);
        assertEquals(400, game.musicState());
    }

    /**
     * The first runner past the finish ends the race; the score goes into the table, saved in
     * record_dp. Options opened from the main menu afterwards go back there, not to the in-race menu.
     */
    @Test
    public void raceEndsAtTheFinish() throws Exception {
        game = Game.atMainMenu(false);
        game.startRace();
        // Opening the in-race menu and resuming first also covers the race going on after a
        // resume.
        game.press(Game.RIGHT_SOFT, Game.GAME_MENU);
        game.press(Game.SELECT, Game.RACE);
        game.runToResult();
        boolean won = game.bool("Player2", "goalReached");
        // Exactly one of the player's and the rivals' flags is set.
        assertNotEquals(won, game.bool("Enemy", "goalReached"));
        Object winner = won ? game.horse() : null;
        for (Object rival : game.rivals()) {
            if (Game.integer(rival, "worldX") > 4550) {
                winner = rival;
            }
        }
        assertTrue(Game.integer(winner, "worldX") > 4550);
        int score = Game.integer(game.canvas, "score");
        // A fresh table of zeros takes the score in its top, last slot.
        assertArrayEquals(new int[] {0, 0, 0, score}, (int[]) Game.get(game.canvas, "scores"));
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(
            RecordStore.openRecordStore("record_dp", false).getRecord(1)));
        for (int expected : new int[] {0, 0, 0, score}) {
            assertEquals(expected, saved.readInt());
        }
        // From the result screen SELECT opens the event menu.
        game.press(Game.SELECT, Game.ITEM_MENU);
        game.press(Game.RIGHT_SOFT, Game.MAIN_MENU);
        // Three DOWNs from 0 give options, whose back key must go to the main menu.
        for (int i = 0; i < 3; i++) {
            game.press(Game.DOWN);
        }
        game.press(Game.SELECT, Game.OPTIONS);
        game.press(Game.RIGHT_SOFT, Game.MAIN_MENU);
    }

    /**
     * The table is read back from record_dp when the game starts again; a lower score, from a race
     * the rivals win, goes in below the best; the high-score screen opens and goes back.
     */
    @Test
    public void highScoresAreReadBackOnTheNextStart() throws Exception {
        File store = new File(System.getProperty("user.home"), ".microemulator");
        if (store.exists()) {
            // Deepest paths first, so each directory is empty when deleted: the file store starts
            // with no record_dp.
            Files.walk(store.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        // "--rms", "file" keeps record_dp on disk, so the second start reads what the first saved.
        game = Game.atMainMenu(false, "--rms", "file");
        game.startRace();
        game.runToResult();
        int best = Game.integer(game.canvas, "score");
        game.press(Game.RIGHT_SOFT, Game.MAIN_MENU);
        // The first game ends here so that the second starts afresh from the saved file.
        game.close();

        game = Game.atMainMenu(false, "--rms", "file");
        assertArrayEquals(new int[] {0, 0, 0, best}, (int[]) Game.get(game.canvas, "scores"));
        game.startRace();
        // Twenty RIGHTs leave the horse far behind, so the rivals finish first.
        for (int i = 0; i < 20; i++) {
            game.press(Game.RIGHT);
        }
        game.awaitState(Game.GAME_OVER);
        assertTrue(game.bool("Enemy", "goalReached"));
        int lower = Game.integer(game.canvas, "score");
        assertTrue(lower > 0 && lower < best);
        // The lower score goes in below the best, keeping the table ascending.
        assertArrayEquals(new int[] {0, 0, lower, best}, (int[]) Game.get(game.canvas, "scores"));
        game.press(Game.RIGHT_SOFT, Game.MAIN_MENU);
        // Two DOWNs from 0 give high scores.
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.SELECT, Game.HIGH_SCORES);
        game.press(Game.RIGHT_SOFT, Game.MAIN_MENU);
    }
}
