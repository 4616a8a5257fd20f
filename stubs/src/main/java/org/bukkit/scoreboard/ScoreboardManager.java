/* Stand-in for the Bukkit API: gives the server's scoreboards; the stand-in server implements it. */
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
}
