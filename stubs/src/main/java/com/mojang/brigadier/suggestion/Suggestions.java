// Stand-in for Brigadier's Suggestions: the completions offered for the input being typed.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = List.copyOf(list);
    }

    public List<Suggestion> getList() {
        return list;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    /** All completions of several providers, each text once, in alphabetical order. */
    public static Suggestions merge(Collection<Suggestions> inputs) {
        Map<String, Suggestion> texts = new LinkedHashMap<>();
        for (Suggestions suggestions : inputs) {
            for (Suggestion suggestion : suggestions.getList()) {
                texts.putIfAbsent(suggestion.getText(), suggestion);
            }
        }
        List<Suggestion> sorted = new ArrayList<>(texts.values());
        sorted.sort(Comparator.comparing(Suggestion::getText, String.CASE_INSENSITIVE_ORDER));
        return new Suggestions(sorted);
    }
}
