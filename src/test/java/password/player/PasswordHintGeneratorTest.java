package password.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The audience's six hints: they grow for one word, never show it whole, and run out per game.
 */
class PasswordHintGeneratorTest {

    @Test
    void sixGrowingHintsPerGameThatNeverShowTheWord() {
        // The generator is shared, so it is reset first to drop hints used elsewhere.
        HintGenerator hints = HintGenerator.getHintGenerator();
        hints.resetHintSystem();
        // The first hint gives the length, and each further hint shows one more letter.
        assertEquals("The word has 3 letters.", hints.getHint("cat"));
        assertEquals("c _ _", hints.getHint("cat"));
        assertEquals("c a _", hints.getHint("cat"));
        // A 3-letter word stops at two letters shown, so the word is never shown whole; the fourth
        // hint repeats the third.
        assertEquals("c a _", hints.getHint("cat"));
        // Four of the six hints are used.
        assertTrue(hints.moreHint());
        // a new word starts again at its length
        assertEquals("The word has 4 letters.", hints.getHint("door"));
        assertEquals("d _ _ _", hints.getHint("door"));
        // Six hints have now been used in this game.
        assertFalse(hints.moreHint());

        hints.resetHintSystem();
        assertTrue(hints.moreHint());
    }
}
