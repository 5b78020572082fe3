package com.miberen.mapapp.util;

import java.util.ArrayList;

/**
 * Stack of undoable actions with optional undo and redo labels.
 */
public class UndoStack {

    public interface ChangeListener {
        void onChanged();
    }

    /**
     * Entries before position are done; entries from position on were undone and can be redone.
     */
    private ArrayList<LifecycleCallback> actions = new ArrayList<>();

    private int position;

    private ChangeListener listener;

    private final String undoLabel;
    private final String redoLabel;

    public UndoStack() {
       this(null, null);
    }

    public UndoStack(String undoLabel, String redoLabel) {
        this.undoLabel = undoLabel;
        this.redoLabel = redoLabel;
    }

    private void notifyListener() {
        if (listener != null)
            listener.onChanged();
    }

    /**
     * Push a new action, dropping all actions that were undone before.
     */
    public void push(LifecycleCallback lc) {
        // Each removal at position shifts the later entries down, so cnt - position removals clear
        // the whole redo tail.
        int cnt = actions.size();
        if (position < cnt) {
            for (int i = position; i < cnt; i++) {
                actions.remove(position);
            }
        }
        // start() runs before the action is stored. If it throws, the stack stays unchanged.
        lc.start();
        actions.add(lc);
        position++;
        notifyListener();
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Perform undo.
     *
     * @return true if there was an action.
     */
    public boolean undo() {
        if (position > 0) {
            position--;
            // Undo calls stop() on the entry just below the old position.
            actions.get(position).stop();
            notifyListener();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Perform redo.
     *
     * @return true if there was an action to redo
     */
    public boolean redo() {
        if (position < actions.size()) {
            LifecycleCallback lc = actions.get(position);
            // Redo calls reset(), not start(). Position moves first, so a throwing reset still
            // counts the action as done.
            position++;
            lc.reset();
            notifyListener();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check if there are actions in this stack that have not all been undone.
     */
    public boolean hasHistory() {
        // Since position never exceeds the size, this equals position > 0.
        return actions.size() > 0 && position != 0;
    }

    /**
     * @return true if undo can be performed, otherwise false.
     */
    public boolean canUndo() {
        return position > 0;
    }

    /**
     * @return true if redo can be performed, otherwise false.
     */
    public boolean canRedo() {
        return position < actions.size();
    }

    public String getUndoLabel() {
        // For example, "Undo" plus an action named "Move" gives "Undo Move". A null label returns
        // null even when actions exist.
        if (position > 0 && undoLabel != null) {
            StringBuilder sb = new StringBuilder(undoLabel);
            String actionName = actions.get(position - 1).getName();
            if (actionName != null) {
                sb.append(" ").append(actionName);
            }
            return sb.toString();
        }
        return undoLabel;
    }

    public String getRedoLabel() {
        if (position < actions.size() && redoLabel != null) {
            StringBuilder sb = new StringBuilder(redoLabel);
            String actionName = actions.get(position).getName();
            if (actionName != null) {
                sb.append(" ").append(actionName);
            }
            return sb.toString();
        }
        return redoLabel;
    }

}
