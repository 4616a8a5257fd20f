/* Stand-in server: a world border as made by Server.createWorldBorder (for one player). */
package standin;

import org.bukkit.WorldBorder;

/**
 * Stores only the centre, size, warning distance and damage amount, and its toString shows the
 * centre and size.
 */
public class StandinBorder implements WorldBorder {

    private double centerX, centerZ;
    private double size = 6.0E7;
    private int warningDistance = 5;
    private double damageAmount = 0.2;

    @Override
    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    @Override
    public void setSize(double size) {
        this.size = size;
    }

    public double getSize() {
        return size;
    }

    @Override
    public void setWarningDistance(int distance) {
        this.warningDistance = distance;
    }

    public int getWarningDistance() {
        return warningDistance;
    }

    @Override
    public void setDamageAmount(double damage) {
        this.damageAmount = damage;
    }

    public double getDamageAmount() {
        return damageAmount;
    }

    /** "center x, z size s". */
    @Override
    public String toString() {
        return "center " + centerX + ", " + centerZ + " size " + size;
    }
}
