/* Stand-in server: an armour stand. */
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;

/**
 * An armour stand with a random id.
 */
public class StandinArmorStand extends StandinLiving implements ArmorStand {

    public StandinArmorStand(Location at) {
        super(EntityType.ARMOR_STAND, UUID.randomUUID(), at);
    }
}
