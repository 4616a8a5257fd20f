/* Stand-in for the Bukkit API: a player takes or puts an item on an armour stand. */
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {
    private static final HandlerList handlers = new HandlerList();
    private final ItemStack playerItem;
    private final ItemStack standItem;
    private final EquipmentSlot slot;

    public PlayerArmorStandManipulateEvent(Player who, ArmorStand clickedEntity, ItemStack playerItem,
            ItemStack armorStandItem, EquipmentSlot slot, EquipmentSlot hand) {
        super(who, clickedEntity, hand);
        this.playerItem = playerItem;
        this.standItem = armorStandItem;
        this.slot = slot;
    }

    @Override
    public ArmorStand getRightClicked() { return (ArmorStand) clicked; }

    public ItemStack getPlayerItem() { return playerItem; }

    public ItemStack getArmorStandItem() { return standItem; }

    public EquipmentSlot getSlot() { return slot; }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
