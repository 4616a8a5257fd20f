/* Stand-in for the TAB plug-in's API: TabPlayer, one player as TAB knows him, with what he was told. */
package me.neznamy.tab.api;

import java.util.Objects;
import java.util.UUID;

import standin.Out;

public final class TabPlayer {

    private final UUID id;
    private final String name;
    private boolean tagHidden;
    private String header;
    private String listName;

    TabPlayer(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isNameTagHidden() {
        return tagHidden;
    }

    public String getHeader() {
        return header;
    }

    public String getListName() {
        return listName;
    }

    /** Called by the managers: keeps a value and prints `[TAB] Alice what=value` when it changed. */
    public void set(String what, Object value) {
        Object was = switch (what) {
            case "nametag" -> tagHidden ? "hidden" : "shown";
            case "header" -> header;
            default -> listName;
        };
        switch (what) {
            case "nametag" -> tagHidden = "hidden".equals(value);
            case "header" -> header = (String) value;
            default -> listName = (String) value;
        }
        if (!Objects.equals(was, value)) Out.line("[TAB] " + name + " " + what + "=" + String.valueOf(value).replace("\n", "\\n"));
    }
}
