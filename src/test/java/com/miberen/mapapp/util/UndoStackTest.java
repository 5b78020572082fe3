/*
 * Drives UndoStack with LifecycleCallback actions that log each call into calls, and checks the
 * undo and redo labels and which callback methods push, undo and redo invoke. One log serves every
 * action in the test, so its final string records the whole sequence in order.
 */
package com.miberen.mapapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UndoStackTest {

    private final StringBuilder calls = new StringBuilder();

    /**
     * Each callback appends "<call> <name>;", so the log shows both the method that ran and the
     * action it ran on.
     */
    private LifecycleCallback action(final String name) {
        return new LifecycleCallback() {
            public void start() { calls.append("start ").append(name).append(';'); }
            public void stop() { calls.append("stop ").append(name).append(';'); }
            public void reset() { calls.append("reset ").append(name).append(';'); }
            public String getName() { return name; }
        };
    }

    @Test
    public void labelsFollowUndoAndRedo() {
        // With nothing to undo or redo, the labels are these bare strings; with an action they
        // become "<label> <name>".
        UndoStack stack = new UndoStack("Undo", "Redo");
        assertEquals("Undo", stack.getUndoLabel());
        stack.push(action("Move"));
        stack.push(action("Add"));
        assertEquals("Undo Add", stack.getUndoLabel());
        assertEquals("Redo", stack.getRedoLabel());

        // undo and redo return true when they act; redo returns false when nothing is left to
        // redo.
        assertTrue(stack.undo());
        assertEquals("Undo Move", stack.getUndoLabel());
        assertEquals("Redo Add", stack.getRedoLabel());
        assertTrue(stack.redo());
        assertEquals("Undo Add", stack.getUndoLabel());
        assertFalse(stack.redo());

        // A push after an undo drops what could have been redone.
        stack.undo();
        stack.push(action("Delete"));
        assertFalse(stack.canRedo());
        assertEquals("Undo Delete", stack.getUndoLabel());
        // The trace reads: push Move starts it, push Add starts it, undo stops Add, redo resets
        // Add rather than starting it, undo stops Add again, and push Delete starts it.
        assertEquals("start Move;start Add;stop Add;reset Add;stop Add;start Delete;", calls.toString());
        stack.undo();
        stack.undo();
        // Undoing Delete and Move empties the undo side, so a third undo returns false, and Move,
        // the last one undone, is next to redo.
        assertFalse(stack.undo());
        assertEquals("Redo Move", stack.getRedoLabel());
    }
}
