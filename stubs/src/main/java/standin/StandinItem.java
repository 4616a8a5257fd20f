/* Stand-in server: a dropped item; it falls to the ground and is picked up after its delay (see StandinWorld.tick). */
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class StandinItem extends StandinEntity implements Item {

    private ItemStack stack;
    private int pickupDelay = 10;

    public StandinItem(Location at, ItemStack stack) {
        super(EntityType.ITEM, UUID.randomUUID(), at);
        this.stack = stack.clone();
    }

    /**
     * Moves by its velocity, which gravity pulls down and the air slows, until it lies on the top
     * of a solid block; the pickup delay counts down (32767 never does); gone after 6000 ticks or
     * far below the world.
     */
    @Override
    void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay < 32767) pickupDelay--;
        if (ticksLived >= 6000 || y < world.getMinHeight() - 64) {
            remove();
            return;
        }
        if (vehicle != null || isOnGround() && velocity.lengthSquared() == 0) return;
        velocity.setY(velocity.getY() - 0.04);
        double nx = x + velocity.getX(), ny = y + velocity.getY(), nz = z + velocity.getZ();
        int bx = (int) Math.floor(nx), bz = (int) Math.floor(nz);
        // Falling into a solid block puts it on that block's top.
        for (int by = (int) Math.floor(y - 0.01); by >= Math.floor(ny); by--) {
            if (world.type(bx, by, bz).isSolid()) {
                ny = by + 1;
                velocity.zero();
                break;
            }
        }
        x = nx;
        y = ny;
        z = nz;
        velocity.multiply(0.98);
    }

    @Override
    public ItemStack getItemStack() {
        return stack.clone();
    }

    @Override
    public void setItemStack(ItemStack stack) {
        this.stack = stack.clone();
    }

    @Override
    public int getPickupDelay() {
        return pickupDelay;
    }

    @Override
    public void setPickupDelay(int delay) {
        this.pickupDelay = delay;
    }
}
