// Stand-in for Mojang's Brigadier Suggestions: the completions offered for one position of a command line.
package com.mojang.brigadier.suggestion;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final int start;
    private final List<String> texts;

    public Suggestions(int start, List<String> texts) {
        this.start = start;
        this.texts = List.copyOf(texts);
    }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(new Suggestions(0, List.of())); }

    /** Where in the input the suggested texts would replace the rest. */
    public int getStart() { return start; }
    public boolean isEmpty() { return texts.isEmpty(); }

    @Override public String toString() { return "Suggestions" + texts; }
}
