/* Stand-in for the Bukkit API: a scoreboard team, which the stand-in server implements. */
package org.bukkit.scoreboard;

import org.bukkit.ChatColor;

public interface Team {
    enum Option { NAME_TAG_VISIBILITY, DEATH_MESSAGE_VISIBILITY, COLLISION_RULE }

    enum OptionStatus { ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM }

    String getName();
    void setOption(Option option, OptionStatus status);
    void setAllowFriendlyFire(boolean allowed);
    void setCanSeeFriendlyInvisibles(boolean canSee);
    void setColor(ChatColor color);
    void addEntry(String entry);
    boolean removeEntry(String entry);
    void unregister();
}
