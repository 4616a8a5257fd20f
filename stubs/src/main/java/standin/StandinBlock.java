/* Stand-in server: a block of a stand-in world, a place (world and x, y, z) whose type the world keeps. */
package standin;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundGroup;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps no state of its own; setType ignores applyPhysics, so no neighbour updates follow, unlike
 * Bukkit.
 */
public final class StandinBlock implements Block {

    /** The state of a block: here only its material, and the sounds that go with it. */
    public record Data(Material type) implements BlockData {
        @Override
        public SoundGroup getSoundGroup() {
            Sound hit = hitSound(type.name());
            return () -> hit;
        }

        /**
         * Picks the hit sound from words in the material's name, so blocks that have their own
         * sound group in the game get one of these few here.
         */
        private static Sound hitSound(String n) {
            if (n.contains("GLASS")) return Sound.BLOCK_GLASS_HIT;
            if (n.endsWith("_WOOL") || n.endsWith("_CARPET")) return Sound.BLOCK_WOOL_HIT;
            if (n.contains("PLANKS") || n.contains("_LOG") || n.endsWith("_WOOD") || n.endsWith("_FENCE")
                    || n.endsWith("_DOOR") || n.endsWith("_TRAPDOOR") || n.endsWith("_STAIRS") && !n.contains("STONE")
                    && !n.contains("BRICK")) return Sound.BLOCK_WOOD_HIT;
            if (n.startsWith("IRON_") || n.equals("GOLD_BLOCK") || n.equals("DIAMOND_BLOCK") || n.equals("EMERALD_BLOCK")
                    || n.equals("NETHERITE_BLOCK") || n.equals("CHAIN") || n.endsWith("ANVIL")) return Sound.BLOCK_METAL_HIT;
            if (n.equals("GRAVEL") || n.contains("DIRT")) return Sound.BLOCK_GRAVEL_HIT;
            if (n.endsWith("SAND")) return Sound.BLOCK_SAND_HIT;
            if (n.equals("GRASS_BLOCK") || n.endsWith("_LEAVES")) return Sound.BLOCK_GRASS_HIT;
            if (n.startsWith("SNOW")) return Sound.BLOCK_SNOW_HIT;
            if (n.contains("DEEPSLATE")) return Sound.BLOCK_DEEPSLATE_HIT;
            return Sound.BLOCK_STONE_HIT;
        }
    }

    private final StandinWorld world;
    private final int x, y, z;

    public StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return world.type(x, y, z);
    }

    @Override
    public void setType(Material type, boolean applyPhysics) {
        world.setType(x, y, z, type);
    }

    @Override
    public BlockData getBlockData() {
        return new Data(getType());
    }

    @Override
    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    /** Air becomes of it, and the block drops as its item where it is one. */
    @Override
    public boolean breakNaturally() {
        Material type = getType();
        if (type.isAir()) return false;
        world.setType(x, y, z, Material.AIR);
        // Drops one of the block's own item rather than what the game's loot table gives; glass,
        // for one, drops nothing in the game.
        if (type.isItem() && type.getHardness() >= 0) {
            world.dropItemNaturally(new Location(world, x + 0.5, y + 0.5, z + 0.5), new ItemStack(type));
        }
        return true;
    }

    public boolean isEmpty() {
        return getType().isAir();
    }

    public boolean isLiquid() {
        Material type = getType();
        return type == Material.WATER || type == Material.LAVA;
    }

    /** Whether things walk through it: air, liquids, plants, torches, portals ... */
    public boolean isPassable() {
        return !getType().isSolid();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}";
    }
}
