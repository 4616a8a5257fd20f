/* Stand-in server: a mob (zombie, husk, cow ...): a living entity of its kind, without a mind of its own. */
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;

public class StandinMob extends StandinLiving {

    public StandinMob(EntityType type, Location at) {
        super(type, UUID.randomUUID(), at);
    }
}
