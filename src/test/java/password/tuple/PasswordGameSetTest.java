/*
 * Drives the game's space operations through GameSet's static handlers and the ConfigFileHandler
 * singleton against the shared test server. Before each test the singleton is pointed at that
 * server and given a custom dictionary name no other test uses. A second TupleSpace client or an
 * event registration plays another player: the Callback pushes each event tuple into a bounded
 * queue, which the tests poll with a timeout. Dictionaries are filled with doAddDic or from a
 * file, then read back, played through, hinted or cleared, and each test checks what another
 * player or a later read would see.
 */
package password.tuple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.server.ServerFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import password.maker.DictionaryDBHandler;
import password.player.ConfigFileHandler;

/**
 * The game's jobs through GameSet and ConfigFileHandler against the test server; another player
 * is a second client of the same spaces.
 */
class PasswordGameSetTest {

    /**
     * Appended to the nanoTime in the name, so two tests that start in the same nanosecond still
     * get different names.
     */
    private static int dictionaries = 0;

    /**
     * Capacity 10; offer drops an event instead of blocking the callback thread when the queue is
     * full.
     */
    private final BlockingQueue<SuperTuple> events = new ArrayBlockingQueue<SuperTuple>(10);
    private final Callback recorder = new Callback() {
        public boolean call(String event, String tsName, int seq, SuperTuple tuple, boolean isException) {
            events.offer(tuple);
            return false;
        }
    };

    /** A fresh custom dictionary for each test, on the test server. */
    @BeforeEach
    void useFreshDictionary() {
        ConfigFileHandler conf = ConfigFileHandler.getInstance();
        conf.setServerAddress("localhost:" + ServerFixture.port());
        conf.setDictionaryType(4);
        conf.setCustomDicName("PwTest" + System.nanoTime() + "_" + (dictionaries++));
    }

    @Test
    void dictionaryChangeReachesOtherPlayersWithTheNewConfiguration() throws Exception {
        // A separate client on the configuration space, registered for writes of DICTIONARY_CHANGE
        // tuples, stands for a player who must learn of the change.
        TupleSpace other = new TupleSpace("PasswordConf", ConfigFileHandler.getInstance().getServerAddress());
        int seq = other.eventRegister("Write", new Tuple("DICTIONARY_CHANGE", new Field(String.class)), recorder);
        ConfigFileHandler conf = ConfigFileHandler.getInstance();
        // Mode and type are set to 2 before the change so the test can tell below whether
        // readFromTupleSpace brings back the published values.
        conf.setGameMode(2);
        conf.setDictionaryType(2);

        GameSet.confSpaceOperations.doChangeDictionary("IntDic");

        SuperTuple change = events.poll(10, TimeUnit.SECONDS);
        other.eventDeRegister(seq);
        // Field 1 of the event tuple is expected to carry the name passed to doChangeDictionary.
        assertEquals("IntDic", change.getField(1).getValue());
        // what the other players read on the event
        conf.setGameMode(1);
        // Overwriting mode and type locally with 1 and 0 means the 2s asserted next can only come
        // from the space.
        conf.setDictionaryType(0);
        assertTrue(conf.readFromTupleSpace());
        assertEquals(2, conf.getGameMode());
        assertEquals(2, conf.getDictionaryType());
    }

    @Test
    void storedCustomDictionaryWithoutNameIsNoConfiguration() {
        ConfigFileHandler conf = ConfigFileHandler.getInstance();
        // An empty custom name, written to the space and read back, must make readFromTupleSpace
        // report false.
        conf.setCustomDicName("");
        conf.writeToTupleSpace();
        assertFalse(conf.readFromTupleSpace());
    }

    @Test
    void nextTakesEveryWordOnceThenEndsTheGame() throws Exception {
        DictionarySpaceOperations ops = GameSet.dictionarySpaceOperations;
        ops.doAddDic("apple", "a fruit");
        ops.doAddDic("pear", "another fruit");
        ops.performResetGame();
        // Registered after the words are added and the game reset, so only an END written while
        // playing is recorded.
        int seq = GameSet.getDictionaryTS().eventRegister("Write", new Tuple("END", new Field(Long.class)), recorder);

        Set<String> played = new HashSet<String>();
        // Two words and two plays; a set collects them so their order does not matter, but both
        // must appear, which shows no word was given twice.
        for (int i = 0; i < 2; i++) {
            ops.performGetNextWord();
            ops.readCurrentWord();
            played.add(GameSet.getCurrentWord());
        }
        assertEquals(Set.of("apple", "pear"), played);
        // No END may be written while a word remained.
        assertTrue(events.isEmpty());

        // The third call finds no word left; the test expects an END tuple within ten seconds and
        // no current word afterwards.
        ops.performGetNextWord();
        assertTrue(events.poll(10, TimeUnit.SECONDS) != null, "end of game event");
        GameSet.getDictionaryTS().eventDeRegister(seq);
        ops.readCurrentWord();
        assertNull(GameSet.getCurrentWord());
    }

    @Test
    void hintsReachTheGuesser() throws Exception {
        DictionarySpaceOperations ops = GameSet.dictionarySpaceOperations;
        ops.doAddDic("apple", "a fruit");
        ops.performGetNextWord();
        ops.readCurrentWord();

        // presenter's Hint with no audience hint: the definition
        assertNull(ops.getAudienceHint());
        ops.readDictionaryHint();
        // Clearing the current hint first shows that the definition asserted next comes from
        // readCurrentHint, not from an earlier value.
        GameSet.setCurrentHint(null);
        ops.readCurrentHint();
        assertEquals("a fruit", GameSet.getCurrentHint());

        // an audience hint is shown once, then the definition again
        assertTrue(ops.performSendAudienceHint("red or green"));
        assertEquals("red or green", ops.getAudienceHint());
        ops.readCurrentHint();
        assertEquals("red or green", GameSet.getCurrentHint());
        assertNull(ops.getAudienceHint());
    }

    @Test
    void dictionaryEntriesSaveBackAsAddedAndClear() throws Exception {
        DictionarySpaceOperations ops = GameSet.dictionarySpaceOperations;
        ops.doAddDic("apple", "a fruit");
        ops.doAddDic("car", "it drives\non roads");
        // Adding apple again replaces its definition, so the saved set expects one apple entry
        // with the newer text; the newline in car's definition must also survive.
        ops.doAddDic("apple", "a red fruit");

        Set<Vector<String>> saved = new HashSet<Vector<String>>();
        // resetDictionary restarts the read, and readDictionary returns an empty Vector after the
        // last entry, which ends the loop.
        ops.resetDictionary();
        for (Vector<String> e = ops.readDictionary(); !e.isEmpty(); e = ops.readDictionary()) {
            saved.add(e);
        }
        assertEquals(Set.of(new Vector<String>(java.util.List.of("apple", "a red fruit")),
                new Vector<String>(java.util.List.of("car", "it drives\non roads"))), saved);

        // After clearDictionary a restarted read is expected to find no entry at all.
        ops.clearDictionary();
        ops.resetDictionary();
        assertTrue(ops.readDictionary().isEmpty());
    }

    @Test
    void dictionaryFileLoadsPastBlankAndWordlessLines(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("t.dic");
        // Lines are word#definition; the blank line and the lone # have no word and are expected
        // to be skipped, pear# gives an empty definition, and the $ is expected to come back as a
        // newline.
        Files.write(file, List.of("apple#a fruit", "", "#", "pear#", "car#it drives$on roads"));
        try {
            DictionaryDBHandler.getInstance().readFromFile_WriteToTS(file.toString());
        } catch (IllegalArgumentException e) {
            // the closing message box needs the builder's window, which a test has not
        }
        DictionarySpaceOperations ops = GameSet.dictionarySpaceOperations;
        Set<Vector<String>> loaded = new HashSet<Vector<String>>();
        ops.resetDictionary();
        for (Vector<String> e = ops.readDictionary(); !e.isEmpty(); e = ops.readDictionary()) {
            loaded.add(e);
        }
        assertEquals(Set.of(new Vector<String>(List.of("apple", "a fruit")), new Vector<String>(List.of("pear", "")),
                new Vector<String>(List.of("car", "it drives\non roads"))), loaded);
    }
}
