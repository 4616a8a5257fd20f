/* Stand-in for the Bukkit API: a scoreboard with teams, which the stand-in server implements. */
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    Team getTeam(String name);
    Team registerNewTeam(String name);
    Team getEntryTeam(String entry);
    Set<Team> getTeams();
}
