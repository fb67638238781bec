// Stand-in for the maker's RegisterCommandsEvent: hands listeners the server command dispatcher.
package net.lorvifen.warfare.fabric.event;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.class_2168;

public class RegisterCommandsEvent extends Event {
    private final CommandDispatcher<class_2168> dispatcher;

    public RegisterCommandsEvent(CommandDispatcher<class_2168> dispatcher) {
        this.dispatcher = dispatcher;
    }

    public CommandDispatcher<class_2168> getDispatcher() {
        return dispatcher;
    }
}
