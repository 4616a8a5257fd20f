/* Stand-in for the Bukkit API: a change to an attribute value. */
package org.bukkit.attribute;

import java.util.UUID;

/**
 * A null id or operation is kept here; Bukkit rejects both.
 */
public class AttributeModifier {
    public enum Operation { ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1 }

    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id; this.name = name; this.amount = amount; this.operation = operation;
    }

    public UUID getUniqueId() { return id; }
    public String getName() { return name; }
    public double getAmount() { return amount; }
    public Operation getOperation() { return operation; }
}
