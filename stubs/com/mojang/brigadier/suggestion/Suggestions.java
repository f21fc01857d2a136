// Stand-in for Brigadier's Suggestions.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) { this.list = list; }

    public List<Suggestion> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(new Suggestions(List.of())); }

    public static Suggestions merge(Collection<Suggestions> all) {
        List<Suggestion> l = new ArrayList<>();
        // Duplicates are kept; Brigadier's merge drops equal suggestions.
        for (Suggestions s : all) l.addAll(s.list);
        l.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(l);
    }
}
