/* Stand-in for the Bukkit API: vanilla sounds (a common few), each with its key. */
package org.bukkit;

public enum Sound implements Keyed {
    BLOCK_STONE_HIT("block.stone.hit"), BLOCK_WOOD_HIT("block.wood.hit"), BLOCK_GLASS_HIT("block.glass.hit"),
    BLOCK_METAL_HIT("block.metal.hit"), BLOCK_WOOL_HIT("block.wool.hit"), BLOCK_GRAVEL_HIT("block.gravel.hit"),
    BLOCK_SAND_HIT("block.sand.hit"), BLOCK_GRASS_HIT("block.grass.hit"), BLOCK_SNOW_HIT("block.snow.hit"),
    BLOCK_DEEPSLATE_HIT("block.deepslate.hit"), BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"), BLOCK_NOTE_BLOCK_BIT("block.note_block.bit"),
    BLOCK_NOTE_BLOCK_HAT("block.note_block.hat"), BLOCK_NOTE_BLOCK_BELL("block.note_block.bell"), BLOCK_CHAIN_PLACE("block.chain.place"),
    BLOCK_IRON_TRAPDOOR_CLOSE("block.iron_trapdoor.close"), BLOCK_LEVER_CLICK("block.lever.click"), BLOCK_ANVIL_LAND("block.anvil.land"),
    BLOCK_BELL_USE("block.bell.use"), ENTITY_GENERIC_EXPLODE("entity.generic.explode"), ENTITY_PLAYER_HURT("entity.player.hurt"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"), ENTITY_LIGHTNING_BOLT_THUNDER("entity.lightning_bolt.thunder"), ENTITY_ARROW_HIT_PLAYER("entity.arrow.hit_player"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"), ENTITY_FIREWORK_ROCKET_BLAST("entity.firework_rocket.blast"), ENTITY_ITEM_PICKUP("entity.item.pickup"),
    ENTITY_ZOMBIE_HURT("entity.zombie.hurt"), ITEM_ARMOR_EQUIP_IRON("item.armor.equip_iron"), ITEM_ARMOR_EQUIP_CHAIN("item.armor.equip_chain"),
    ITEM_ARMOR_EQUIP_LEATHER("item.armor.equip_leather"), ITEM_SPYGLASS_USE("item.spyglass.use"), ITEM_CROSSBOW_LOADING_START("item.crossbow.loading_start"),
    ITEM_CROSSBOW_LOADING_MIDDLE("item.crossbow.loading_middle"), ITEM_CROSSBOW_LOADING_END("item.crossbow.loading_end"), ITEM_CROSSBOW_SHOOT("item.crossbow.shoot"),
    UI_BUTTON_CLICK("ui.button.click");

    private final NamespacedKey key;

    Sound(String key) { this.key = NamespacedKey.minecraft(key); }

    @Override public NamespacedKey getKey() { return key; }
}
