// Stand-in for Mojang's Brigadier CommandDispatcher: holds the command tree, parses a command line and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    public static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command"));
    public static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
            new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    /** Parses the space-separated command line against the tree (nodes the source cannot use are invisible) and runs it. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new LinkedHashMap<>();
        Command<S> command = walk(root, new StringReader(input), source, arguments);
        return command.run(new CommandContext<>(source, input, arguments));
    }

    /** Matches the rest of the line below node; fills arguments and returns the command of the last node. */
    private Command<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node == root || node.getCommand() == null) throw UNKNOWN_COMMAND.createWithContext(reader);
            return node.getCommand();
        }
        if (node != root) reader.skip(); // the separating space, checked by the caller
        int start = reader.getCursor();
        List<CommandNode<S>> candidates = new ArrayList<>();
        // Literal children are tried before argument children, and a literal that fails lower down
        // falls through to the arguments. Brigadier tries only the matching literal when the next
        // word names one.
        for (CommandNode<S> child : node.getChildren()) if (child.isLiteral() && child.canUse(source)) candidates.add(child);
        for (CommandNode<S> child : node.getChildren()) if (!child.isLiteral() && child.canUse(source)) candidates.add(child);
        CommandSyntaxException best = null;
        for (CommandNode<S> child : candidates) {
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                if (child.isLiteral()) {
                    if (!reader.getRemaining().startsWith(child.getName())) continue;
                    reader.setCursor(start + child.getName().length());
                    if (reader.canRead() && reader.peek() != ' ') continue;
                } else {
                    childArguments.put(child.getName(), child.getType().parse(reader));
                    if (reader.canRead() && reader.peek() != ' ') throw EXPECTED_SEPARATOR.createWithContext(reader);
                }
                Command<S> command = walk(child, reader, source, childArguments);
                arguments.putAll(childArguments);
                return command;
            } catch (CommandSyntaxException e) {
                if (best == null || e.getCursor() > best.getCursor()) best = e;
            }
        }
        reader.setCursor(start);
        if (best != null && best.getCursor() >= start) throw best;
        // Leftover input always ends as an unknown command here. Brigadier reports an incorrect
        // argument instead once part of the line has matched.
        throw UNKNOWN_COMMAND.createWithContext(reader);
    }
}
