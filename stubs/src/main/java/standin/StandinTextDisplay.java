/* Stand-in server: a text display (and the display parts: billboard, brightness, transformation). */
package standin;

import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;

/**
 * Holds each display setting as set and returns it; a transformation or background colour never
 * set reads as null here, whereas Bukkit reads them from the entity and always gives a value.
 */
public class StandinTextDisplay extends StandinEntity implements TextDisplay {

    private String text;
    private Billboard billboard = Billboard.FIXED;
    private Brightness brightness;
    private Transformation transformation;
    private boolean shadowed, seeThrough, defaultBackground;
    private Color backgroundColor;

    public StandinTextDisplay(Location at) {
        super(EntityType.TEXT_DISPLAY, UUID.randomUUID(), at);
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    public Billboard getBillboard() {
        return billboard;
    }

    @Override
    public void setBrightness(Brightness brightness) {
        this.brightness = brightness;
    }

    public Brightness getBrightness() {
        return brightness;
    }

    @Override
    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    public Transformation getTransformation() {
        return transformation;
    }

    @Override
    public void setShadowed(boolean shadowed) {
        this.shadowed = shadowed;
    }

    public boolean isShadowed() {
        return shadowed;
    }

    @Override
    public void setSeeThrough(boolean seeThrough) {
        this.seeThrough = seeThrough;
    }

    public boolean isSeeThrough() {
        return seeThrough;
    }

    @Override
    public void setDefaultBackground(boolean defaultBackground) {
        this.defaultBackground = defaultBackground;
    }

    public boolean isDefaultBackground() {
        return defaultBackground;
    }

    @Override
    public void setBackgroundColor(Color color) {
        this.backgroundColor = color;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }
}
