// Stand-in for Cobblemon's MoveSet: up to four moves.
package com.cobblemon.mod.common.api.moves;

import java.util.Iterator;
import java.util.List;

public class MoveSet implements Iterable<Move> {
    private final List<Move> moves;

    public MoveSet(List<String> moveNames) {
        if (moveNames.size() > 4) throw new IllegalArgumentException("A Pokemon knows at most 4 moves: " + moveNames);
        this.moves = moveNames.stream().map(Move::new).toList();
    }

    public List<Move> getMoves() { return moves; }

    @Override
    public Iterator<Move> iterator() { return moves.iterator(); }
}
