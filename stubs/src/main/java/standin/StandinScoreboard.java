/* Stand-in server: the main scoreboard (ScoreboardManager and Scoreboard) with its teams. */
package standin;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/**
 * Serves as both the manager and its one main board, so getMainScoreboard gives this same object,
 * unlike Bukkit, where they are separate objects; teams are kept by name in the order they were
 * registered.
 */
public class StandinScoreboard implements ScoreboardManager, Scoreboard {

    private final Map<String, StandinTeam> teams = new LinkedHashMap<>();

    @Override
    public Scoreboard getMainScoreboard() {
        return this;
    }

    @Override
    public Team getTeam(String name) {
        return teams.get(name);
    }

    /** A new team; a name already taken is refused, as in Bukkit. */
    @Override
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        StandinTeam team = new StandinTeam(name);
        teams.put(name, team);
        return team;
    }

    @Override
    public Team getEntryTeam(String entry) {
        for (StandinTeam t : teams.values()) if (t.entries.contains(entry)) return t;
        return null;
    }

    @Override
    public Set<Team> getTeams() {
        return new LinkedHashSet<>(teams.values());
    }

    /** A team of the board; an entry is in one team at most. */
    public class StandinTeam implements Team {

        private final String name;
        private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
        private final Set<String> entries = new LinkedHashSet<>();
        private boolean friendlyFire = true, seeInvisibles;
        private ChatColor color = ChatColor.RESET;
        private String prefix = "", suffix = "";
        private boolean gone;

        StandinTeam(String name) {
            this.name = name;
        }

        /** Bukkit refuses every use of a team after unregister. */
        private void check() {
            if (gone) throw new IllegalStateException("Unregistered scoreboard component");
        }

        @Override
        public String getName() {
            check();
            return name;
        }

        @Override
        public void setOption(Option option, OptionStatus status) {
            check();
            options.put(option, status);
        }

        /**
         * This getter and the other plain getters below skip check(), so they still answer after
         * unregister, unlike Bukkit, which throws IllegalStateException there.
         */
        public OptionStatus getOption(Option option) {
            return options.getOrDefault(option, OptionStatus.ALWAYS);
        }

        @Override
        public void setAllowFriendlyFire(boolean allowed) {
            check();
            friendlyFire = allowed;
        }

        public boolean allowFriendlyFire() {
            return friendlyFire;
        }

        @Override
        public void setCanSeeFriendlyInvisibles(boolean canSee) {
            check();
            seeInvisibles = canSee;
        }

        public boolean canSeeFriendlyInvisibles() {
            return seeInvisibles;
        }

        @Override
        public void setColor(ChatColor color) {
            check();
            this.color = color;
        }

        public ChatColor getColor() {
            return color;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            check();
            this.prefix = prefix;
        }

        public String getSuffix() {
            return suffix;
        }

        public void setSuffix(String suffix) {
            check();
            this.suffix = suffix;
        }

        /** Out of any other team first. */
        @Override
        public void addEntry(String entry) {
            check();
            for (StandinTeam t : teams.values()) t.entries.remove(entry);
            entries.add(entry);
        }

        @Override
        public boolean removeEntry(String entry) {
            check();
            return entries.remove(entry);
        }

        public Set<String> getEntries() {
            return new LinkedHashSet<>(entries);
        }

        @Override
        public void unregister() {
            check();
            teams.remove(name);
            gone = true;
        }
    }
}
