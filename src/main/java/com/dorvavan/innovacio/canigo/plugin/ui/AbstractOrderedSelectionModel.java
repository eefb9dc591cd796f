/*
 * Holds the state of a two-column chooser: a left list of available string keys and an ordered
 * right list of chosen ones, each an observable list for data binding. moveRight and moveLeft
 * shift a key from one list to the other, while up and down swap it with a neighbour inside the
 * right list. Each of these calls can set the changed flag, which nothing here resets; subclasses
 * turn the chosen keys into typed items through getSelected.
 */
package com.dorvavan.innovacio.canigo.plugin.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;

public abstract class AbstractOrderedSelectionModel<E> implements OrderedSelectionModel<E> {

    private List<String> definedFragments = new ArrayList<String>();
    private List<String> projectFragments = new ArrayList<String>();
    private IObservableList leftList = new WritableList(definedFragments, String.class);
    private IObservableList rightList = new WritableList(projectFragments, String.class);
    /**
     * Set by every moveRight or moveLeft, and by up or down only when a swap really happens.
     */
    private boolean changed;

    public boolean isChanged() {
        return changed;
    }

    /**
     * The flag is set even when selected was not in the left list; the key is appended to the end
     * of the right list.
     */
    public void moveRight(String selected) {
        changed = true;
        leftList.remove(selected);
        rightList.add(selected);
    }

    public void moveLeft(String selected) {
        changed = true;
        rightList.remove(selected);
        leftList.add(selected);
    }

    /**
     * Swaps with the next key. Example: right list [a, b, c] and down("b"): index 1 is below 2,
     * giving [a, c, b]; a second down("b") finds index 2, which is not below 2, and changes
     * nothing.
     */
    public void down(String selected) {
        if (rightList.contains(selected)) {
            int index = rightList.indexOf(selected);
            if (index < rightList.size() - 1) {
                changed = true;
                rightList.set(index, rightList.get(index + 1));
                rightList.set(index + 1, selected);
            }
        }
    }

    /**
     * Swaps with the previous key. Example: [a, b, c] and up("b") gives [b, a, c]; up on the first
     * key changes nothing and leaves the flag as it was.
     */
    public void up(String selected) {
        if (rightList.contains(selected)) {
            int index = rightList.indexOf(selected);
            if (index > 0) {
                changed = true;
                rightList.set(index, rightList.get(index - 1));
                rightList.set(index - 1, selected);
            }
        }
    }


    public List<String> getDefinedFragments() {
        return definedFragments;
    }

    public List<String> getProjectFragments() {
        return projectFragments;
    }

    public IObservableList getLeftList() {
        return leftList;
    }

    public IObservableList getRightList() {
        return rightList;
    }

    public abstract List<E> getSelected();

    /**
     * Returns projectFragments, the list handed to rightList's constructor and the same object as
     * getProjectFragments.
     */
    public List<String> getSelectedKeys() {
        return projectFragments;
    }

}
