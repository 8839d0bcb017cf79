// Stand-in for WebBPM Studio: a list that shows only the items not marked removed.
package ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class PrototypedList<T extends Removable> extends AbstractList<T> {
    private final List<T> items;

    public PrototypedList(List<T> items, boolean inherited) {
        this.items = new ArrayList<>(items);
    }

    private List<T> shown() {
        return items.stream().filter(item -> !item.isRemoved()).toList();
    }

    @Override
    public T get(int index) {
        return shown().get(index);
    }

    @Override
    public int size() {
        return shown().size();
    }

    @Override
    public boolean add(T item) {
        return items.add(item);
    }

    @Override
    public boolean removeIf(Predicate<? super T> filter) {
        return items.removeIf(item -> !item.isRemoved() && filter.test(item));
    }

    /** All the items, the removed ones too. */
    public List<T> getAllItems() {
        return items;
    }
}
