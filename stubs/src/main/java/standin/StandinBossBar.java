/* Stand-in server: a boss bar; its players see `[Name boss] title` when they are added and when the title changes. */
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/**
 * Players here see only the title, as a printed line. Progress, colour and style are kept but
 * never shown, and removing a player prints nothing.
 */
public class StandinBossBar implements BossBar {

    private String title;
    private double progress = 1;
    private BarColor color;
    private BarStyle style;
    private final List<Player> players = new ArrayList<>();

    public StandinBossBar(String title, BarColor color, BarStyle style) {
        this.title = title == null ? "" : title;
        this.color = color;
        this.style = style;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        String now = title == null ? "" : title;
        if (now.equals(this.title)) return;
        this.title = now;
        for (Player p : players) show(p);
    }

    private void show(Player p) {
        Out.line("[" + p.getName() + " boss] " + title);
    }

    public double getProgress() {
        return progress;
    }

    /** Between 0 and 1, as in Bukkit. */
    @Override
    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }

    @Override
    public BarColor getColor() {
        return color;
    }

    @Override
    public void setColor(BarColor color) {
        this.color = color;
    }

    public BarStyle getStyle() {
        return style;
    }

    @Override
    public void addPlayer(Player player) {
        if (players.contains(player)) return;
        players.add(player);
        show(player);
    }

    @Override
    public void removePlayer(Player player) {
        players.remove(player);
    }

    @Override
    public void removeAll() {
        players.clear();
    }

    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }
}
