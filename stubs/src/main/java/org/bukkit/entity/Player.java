/* Stand-in for the Bukkit API: a player, which the stand-in server implements. */
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.WorldBorder;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity {
    /** Chat component messages; the stand-in server overrides these. */
    class Spigot {
        public void sendMessage(BaseComponent... components) { throw new UnsupportedOperationException(); }
        public void sendMessage(ChatMessageType position, BaseComponent... components) { throw new UnsupportedOperationException(); }
    }

    Spigot spigot();
    boolean isOnline();
    boolean performCommand(String command);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    String getPlayerListName();
    void setPlayerListName(String name);
    String getPlayerListHeader();
    void setPlayerListHeader(String header);
    boolean isSneaking();
    boolean isFlying();
    void setFlying(boolean flying);
    boolean getAllowFlight();
    void setAllowFlight(boolean allow);
    int getFoodLevel();
    void setFoodLevel(int level);
    float getSaturation();
    void setSaturation(float saturation);
    float getExp();
    void setExp(float exp);
    int getLevel();
    void setLevel(int level);
    Entity getSpectatorTarget();
    void setSpectatorTarget(Entity target);
    boolean canSee(Player other);
    void showEntity(Plugin plugin, Entity entity);
    void hideEntity(Plugin plugin, Entity entity);
    void updateInventory();
    void sendEquipmentChange(LivingEntity wearer, EquipmentSlot slot, ItemStack item);
    void setWorldBorder(WorldBorder border);
    void playSound(Location at, String sound, SoundCategory category, float volume, float pitch);
    void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra);
    Set<String> getListeningPluginChannels();
    void sendPluginMessage(Plugin source, String channel, byte[] message);
    void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force);
    void removeResourcePack(UUID id);
    PlayerProfile getPlayerProfile();
    void setPlayerProfile(PlayerProfile profile);
}
