/* Stand-in server: one attribute of a living entity, a base value with modifiers. */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;

public class StandinAttribute implements AttributeInstance {

    private double base;
    private final List<AttributeModifier> modifiers = new ArrayList<>();

    public StandinAttribute(double base) {
        this.base = base;
    }

    public double getBaseValue() {
        return base;
    }

    public void setBaseValue(double base) {
        this.base = base;
    }

    @Override
    public Collection<AttributeModifier> getModifiers() {
        return new ArrayList<>(modifiers);
    }

    /** A modifier with the id of one already there is not added again. */
    @Override
    public void addModifier(AttributeModifier modifier) {
        for (AttributeModifier m : modifiers) {
            if (m.getUniqueId().equals(modifier.getUniqueId())) throw new IllegalArgumentException("Modifier is already applied");
        }
        modifiers.add(modifier);
    }

    @Override
    public void removeModifier(AttributeModifier modifier) {
        modifiers.removeIf(m -> m.getUniqueId().equals(modifier.getUniqueId()));
    }

    /** (base + the added numbers) × (1 + the added scalars) × each (1 + multiplied scalar). */
    @Override
    public double getValue() {
        double value = base, scalar = 1;
        for (AttributeModifier m : modifiers) {
            if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) value += m.getAmount();
            else if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) scalar += m.getAmount();
        }
        value *= scalar;
        for (AttributeModifier m : modifiers) {
            if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) value *= 1 + m.getAmount();
        }
        return value;
    }
}
