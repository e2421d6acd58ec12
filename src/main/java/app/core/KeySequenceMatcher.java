/*
 * Matches a fixed sequence of key codes one key at a time. A Matcher keeps the keys still expected
 * in progress, drops the head on each matching key, and fires the listener once the list runs
 * empty.
 */
package app.core;

import android.view.KeyEvent;

import java.util.ArrayList;

/** KeySequenceMatcher provides key combination matching functionality. */
public abstract class KeySequenceMatcher {
  public static Matcher create(ArrayList sequence, SequenceListener callback) {
    return new Matcher(sequence, callback);
  }

  public interface SequenceListener {
    void onSequenceMatched();
  }

  public static class Matcher {
    private ArrayList sequence = new ArrayList();
    private ArrayList progress = new ArrayList();
    private SequenceListener callback;

    public Matcher(ArrayList sequence, SequenceListener callback) {
      this.sequence = sequence;
      this.callback = callback;
    }

    public boolean consumeKey(int keyCode, android.view.KeyEvent event) {
      if (sequence.size() == 0) {
        return false;
      }
      if (progress.isEmpty()) {
        // An empty progress starts a new attempt from a copy, so consuming keys never shrinks the
        // caller's sequence list.
        progress = new ArrayList<>(sequence);
      }

      // Elements are cast to Integer, so the sequence must hold Integer key codes. Example with
      // sequence [24, 25]: key 24 leaves [25], then key 25 empties it and returns true.
      if (progress.size() > 0 && ((Integer) progress.get(0)).intValue() == keyCode) {
        progress.remove(0);
        if (progress.isEmpty()) {
          if (callback != null) {
            callback.onSequenceMatched();
          }
          return true;
        }
      } else {
        // A wrong key resets progress, and that key itself is not tried as the start of a new
        // attempt.
        progress = new ArrayList<>();
      }
      return false;
    }
  }
}
