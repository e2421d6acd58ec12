package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The volume-key sequence that opens MainActivity's server dialog. */
@RunWith(RobolectricTestRunner.class)
public class KeySequenceMatcherTest {
    private static final int UP = KeyEvent.KEYCODE_VOLUME_UP;
    private static final int DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;

    @Test
    public void onlyTheCompletingKeyMatchesAndAWrongKeyRestarts() {
        AtomicInteger matched = new AtomicInteger();
        KeySequenceMatcher.Matcher m =
                KeySequenceMatcher.create(new ArrayList<>(Arrays.asList(UP, UP, DOWN)), matched::incrementAndGet);
        assertFalse(m.consumeKey(UP, null));
        assertFalse(m.consumeKey(UP, null));
        assertTrue(m.consumeKey(DOWN, null));
        assertEquals(1, matched.get());

        // a wrong key clears progress and is not taken as the first key of a new try
        assertFalse(m.consumeKey(UP, null));
        assertFalse(m.consumeKey(DOWN, null));
        assertFalse(m.consumeKey(UP, null));
        assertFalse(m.consumeKey(UP, null));
        assertTrue(m.consumeKey(DOWN, null));
        assertEquals(2, matched.get());
    }

    @Test
    public void anEmptySequenceNeverMatches() {
        KeySequenceMatcher.Matcher m = KeySequenceMatcher.create(new ArrayList<>(), () -> { });
        assertFalse(m.consumeKey(UP, null));
    }
}
