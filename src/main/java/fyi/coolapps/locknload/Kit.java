/*
 * Builds, tags and recognises the arena's items (team uniform pieces, a standalone vest, the
 * knife, the loadout book and the team compass), picks guns from configured loadouts and places
 * guns and ammunition in a player's inventory. Every custom item carries a byte under one of the
 * plugin-scoped keys made in the constructor, and the is* checks test only for that key's
 * presence. arm clears slots 0–35 and the off hand, then lays out guns, one ammo pile per type and
 * the arena items; hand adds one gun later, with spare rounds capped through cap and placed by
 * stow. menu and teams build 27-slot chests whose holder classes record which slot means what, so
 * click handling can map slots and typed digits back to choices.
 */
package fyi.coolapps.locknload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Everything about what an operator carries and wears.
 */
final class Kit {

    /** The four worn slots, in order. */
    static final EquipmentSlot[] WORN = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /**
     * LEATHER, PIECE and LEATHER_ID share WORN's indexing (0 head to 3 feet), and piece and packed
     * index all of them with the same slot number.
     */
    private static final Material[] LEATHER = {
            Material.LEATHER_HELMET, Material.LEATHER_CHESTPLATE,
            Material.LEATHER_LEGGINGS, Material.LEATHER_BOOTS
    };

    /**
     * Used both as the suffix of the uniform message keys and as the equippable slot names written
     * into packed's component strings.
     */
    private static final String[] PIECE = {"head", "chest", "legs", "feet"};

    /** Item ids of the leather pieces, in the same order. */
    private static final String[] LEATHER_ID =
    {"leather_helmet", "leather_chestplate", "leather_leggings", "leather_boots"};

    /** Where the menu item sits. */
    static final int MENU_SLOT = 8;

    /** Where the team compass sits. */
    static final int TEAM_SLOT = 4;

    /** Where the knife sits, on the number row. */
    static final int KNIFE_SLOT = 2;

    /** CustomModelData of the knife crossbow. */
    static final int KNIFE_MODEL = 7310027;

    /** Inventory slot of the long arm and the pistol. */
    static final int LONG_SLOT = 0;
    /**
     * arm puts guns straight into these two slots, and hand tries them before any other.
     */
    static final int PISTOL_SLOT = 1;

    private final LockNLoad plugin;

    /** Marks the vest on the item. */
    final NamespacedKey vestKey;
    /**
     * Both creating and checking an item go through the same key instance, so the tag written by
     * piece, vest, knife, menuItem and teamItem is the one the is* methods look for; uniformKey
     * holds the side, the others just the byte 1.
     */
    final NamespacedKey uniformKey;
    final NamespacedKey menuKey;
    final NamespacedKey teamKey;
    final NamespacedKey knifeKey;

    Kit(LockNLoad plugin) {
        this.plugin = plugin;
        vestKey = new NamespacedKey(plugin, "vest");
        uniformKey = new NamespacedKey(plugin, "uniform");
        menuKey = new NamespacedKey(plugin, "menu");
        teamKey = new NamespacedKey(plugin, "team");
        knifeKey = new NamespacedKey(plugin, "knife");
    }

    /** Configured loadouts that have at least one usable gun, in config order. */
    List<Settings.ArenaSet> sets() {
        // Rebuilt on every call, so a loadout whose every gun id is unknown or not allowed drops
        // out of the menu, its numbering and set's fallback.
        List<Settings.ArenaSet> out = new ArrayList<>();
        for (Settings.ArenaSet set : plugin.settings().arenaSets) {
            if (!guns(set).isEmpty()) out.add(set);
        }
        return out;
    }

    /** Whether the gun is a pistol. */
    static boolean pistol(GunDef g) {
        return "pistol".equals(g.family);
    }

    /** At most one long arm and one pistol of a loadout. */
    List<GunDef> guns(Settings.ArenaSet set) {
        // A null loadout yields an empty list rather than failing.
        return set == null ? new ArrayList<>() : pair(set.guns);
    }

    /** The two slots of a pick list. */
    List<GunDef> pick(List<String> ids) {
        return pair(ids);
    }

    /**
     * Keeps the first non-pistol and the first pistol in list order and ignores the rest, with the
     * long arm always first. Example: ids "a|b", "p1", "c", "p2", with a unknown, b a rifle and
     * p1, p2 pistols, give [b, p1]; c is skipped because a long arm is already held.
     */
    private List<GunDef> pair(List<String> ids) {
        GunDef big = null;
        GunDef small = null;
        for (String id : ids) {
            GunDef g = first(id);
            if (g == null) continue;
            if (pistol(g)) {
                if (small == null) small = g;
            } else if (big == null) {
                big = g;
            }
        }
        List<GunDef> out = new ArrayList<>();
        if (big != null) out.add(big);
        if (small != null) out.add(small);
        return out;
    }

    /** The first of a {@code |} list that exists and is allowed. */
    GunDef first(String choice) {
        // The pipe is escaped because split takes a regex; each alternative is trimmed and tried
        // left to right, so the list reads as an order of preference.
        for (String id : choice.split("\\|")) {
            GunDef g = plugin.guns().def(id.trim());
            if (g != null && plugin.guns().allowed(g)) return g;
        }
        return null;
    }

    /** Inventory slot of the first carried gun of the given kind, or -1. */
    int slotOf(Player player, boolean pistol) {
        PlayerInventory inv = player.getInventory();
        // Indexes 0–35 cover the hotbar and main storage but not armour or the off hand, and the
        // lowest matching index wins.
        for (int i = 0; i < 36; i++) {
            GunDef g = plugin.guns().def(plugin.guns().gunId(inv.getItem(i)));
            if (g != null && pistol(g) == pistol) return i;
        }
        return -1;
    }

    /** The largest reserve of any carried gun that uses this ammo. */
    int cap(Player player, String ammo) {
        int most = 0;
        PlayerInventory inv = player.getInventory();
        for (int i = 0; i < 36; i++) {
            GunDef g = plugin.guns().def(plugin.guns().gunId(inv.getItem(i)));
            // Takes the maximum, not the sum: carrying guns with reserves 60 and 90 on the same
            // ammo gives 90, and no matching gun gives 0.
            if (g != null && ammo.equals(g.ammo)) most = Math.max(most, g.reserve);
        }
        return most;
    }

    /** Pockets rounds, topping up a pile of the same bullet before opening a slot. */
    void stow(Player player, ItemStack rounds) {
        // Works only on slots 9–35, so the hotbar is never touched. The first pass tops up
        // existing piles of the same ammo id; the second puts whatever remains into the first
        // empty slot in one piece.
        PlayerInventory inv = player.getInventory();
        String ammo = plugin.guns().ammoId(rounds);
        int left = rounds.getAmount();
        // When the rounds have no ammo id the top-up pass is skipped, and the whole amount goes to
        // an empty slot.
        for (int i = 9; i < 36 && left > 0 && ammo != null; i++) {
            ItemStack there = inv.getItem(i);
            if (there == null || !ammo.equals(plugin.guns().ammoId(there))) continue;
            // Room of zero or less leaves the pile alone and the loop moves on.
            int room = there.getMaxStackSize() - there.getAmount();
            int put = Math.min(room, left);
            if (put > 0) {
                there.setAmount(there.getAmount() + put);
                left -= put;
            }
        }
        // If none of slots 9–35 is empty, what is left is not placed anywhere.
        for (int i = 9; i < 36 && left > 0; i++) {
            ItemStack there = inv.getItem(i);
            if (there == null || there.getType() == Material.AIR) {
                ItemStack rest = rounds.clone();
                rest.setAmount(left);
                inv.setItem(i, rest);
                left = 0;
            }
        }
    }

    /**
     * Hands a gun out at run time.
     *
     * <p>It goes into its own slot if free, otherwise into the first free slot of
     * the first seven, and spare rounds are added up to the ammo's cap.</p>
     */
    boolean hand(Player player, GunDef g, ItemStack gun, int spare) {
        PlayerInventory inv = player.getInventory();
        // Slots 7 and 8 are never used by the fallback scan, so the menu item's slot stays
        // untouched; KNIFE_SLOT and TEAM_SLOT lie inside 0–6 but are only taken when empty.
        int want = pistol(g) ? PISTOL_SLOT : LONG_SLOT;
        int slot = -1;
        if (empty(inv.getItem(want))) slot = want;
        for (int i = 0; i < 7 && slot < 0; i++) {
            if (empty(inv.getItem(i))) slot = i;
        }
        // Returning false leaves the inventory unchanged.
        if (slot < 0) return false;
        inv.setItem(slot, gun);
        // cap runs after the gun is placed, so it includes the new gun's reserve. Example: spare
        // 50, cap 90 and 70 rounds already carried give min(50, 20) = 20; carrying more than the
        // cap gives 0 through the max.
        int add = Math.max(0, Math.min(spare, cap(player, g.ammo)
                - plugin.guns().count(player, g.ammo)));
        // makeRounds can return several stacks, and each one goes through stow's top-up logic.
        for (ItemStack rounds : plugin.makeRounds(g.id, add)) stow(player, rounds);
        return true;
    }

    private static boolean empty(ItemStack item) {
        return item == null || item.getType() == Material.AIR;
    }

    /** Loadout by id, falling back to the first configured one. */
    Settings.ArenaSet set(String id) {
        // An unknown or null id falls back to the first usable loadout; null comes back only when
        // none is usable.
        List<Settings.ArenaSet> sets = sets();
        for (Settings.ArenaSet set : sets) {
            if (set.id.equals(id)) return set;
        }
        return sets.isEmpty() ? null : sets.get(0);
    }

    /** Display name of a loadout, with colour codes resolved. */
    String name(Settings.ArenaSet set) {
        // When raw returns the key string unchanged, the configured loadout name is used instead
        // of a message text.
        String own = plugin.raw("arena.sets." + set.id);
        return own.equals("arena.sets." + set.id)
                ? ChatColor.translateAlternateColorCodes('&', set.name)
                : ChatColor.translateAlternateColorCodes('&', own);
    }

    /** One piece of a team's uniform. */
    ItemStack piece(int side, int slot) {
        // slot picks from LEATHER and PIECE (0–3); side indexes arenaColor, and for the team name
        // any side other than 0 reads as team b.
        ItemStack item = new ItemStack(LEATHER[slot]);
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof LeatherArmorMeta) {
            ((LeatherArmorMeta) meta).setColor(
                    Color.fromRGB(plugin.settings().arenaColor[side]));
        }
        if (meta != null) {
            String team = plugin.line("arena.team." + (side == 0 ? "a" : "b"));
            meta.setDisplayName(ChatColor.WHITE + plugin.line(
                    "arena.uniform." + PIECE[slot], "team", ChatColor.stripColor(team)));
            // Only the chest piece gets the vest tag and lore, so isVest is true for a team
            // chestplate as well as for the standalone vest.
            if (slot == 1) {
                List<String> lore = new ArrayList<>();
                lore.add(plugin.line("arena.uniform.vest-lore",
                        "percent", String.valueOf(Math.round(plugin.settings().arenaVest * 100.0))));
                meta.setLore(lore);
                meta.getPersistentDataContainer().set(vestKey, PersistentDataType.BYTE, (byte) 1);
            }
            // The side is stored as the value, but isUniform tests only that the key exists.
            meta.getPersistentDataContainer().set(uniformKey, PersistentDataType.BYTE, (byte) side);
            meta.setUnbreakable(true);
            // Adding every ItemFlag hides every tooltip section those flags cover.
            meta.addItemFlags(ItemFlag.values());
            item.setItemMeta(meta);
        }
        return item;
    }

    /** A standalone vest. */
    ItemStack vest() {
        ItemStack item = new ItemStack(Material.LEATHER_CHESTPLATE);
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof LeatherArmorMeta) {
            ((LeatherArmorMeta) meta).setColor(Color.fromRGB(0x4A4F57));
        }
        if (meta != null) {
            meta.setDisplayName(ChatColor.WHITE + plugin.line("arena.uniform.vest"));
            List<String> lore = new ArrayList<>();
            lore.add(plugin.line("arena.uniform.vest-lore",
                    "percent", String.valueOf(Math.round(plugin.settings().arenaVest * 100.0))));
            meta.setLore(lore);
            meta.getPersistentDataContainer().set(vestKey, PersistentDataType.BYTE, (byte) 1);
            meta.addItemFlags(ItemFlag.values());
            item.setItemMeta(meta);
        }
        return item;
    }

    /** The tactical knife, a crossbow with its own model. */
    ItemStack knife() {
        ItemStack item = new ItemStack(Material.CROSSBOW);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.WHITE + plugin.line("arena.knife"));
            // The model number only sets the look; isKnife goes by knifeKey, not by this value.
            meta.setCustomModelData(KNIFE_MODEL);
            meta.getPersistentDataContainer().set(knifeKey, PersistentDataType.BYTE, (byte) 1);
            meta.addItemFlags(ItemFlag.values());
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Whether the item is the knife. */
    boolean isKnife(ItemStack item) {
        // Items without meta are rejected before getItemMeta, so plain items are never given meta
        // by the check.
        if (item == null || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(knifeKey, PersistentDataType.BYTE);
    }

    /** Whether the item is a vest. */
    boolean isVest(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(vestKey, PersistentDataType.BYTE);
    }

    /** Whether the item is part of a team uniform. */
    boolean isUniform(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(uniformKey, PersistentDataType.BYTE);
    }

    /**
     * The four equippable pieces of a side, built once and kept; null if they
     * cannot be made.
     */
    private final ItemStack[][] packed = new ItemStack[2][];

    /**
     * Built lazily once per side and then returned as the same array each time. A failed build
     * returns null without caching, so later calls try again.
     */
    ItemStack[] packed(int side) {
        if (packed[side] == null) {
            ItemStack[] made = new ItemStack[4];
            String asset = side == 0 ? "lockload:team_a" : "lockload:team_b";
            for (int i = 0; i < 4; i++) {
                // Builds a component string such as
                // minecraft:leather_helmet[minecraft:equippable={slot:"head",asset_id:"lockload:team_a"}];
                // one null piece abandons the whole set.
                made[i] = Compat.item("minecraft:" + LEATHER_ID[i]
                        + "[minecraft:equippable={slot:\"" + PIECE[i]
                        + "\",asset_id:\"" + asset + "\"}]");
                if (made[i] == null) return null;
            }
            packed[side] = made;
        }
        return packed[side];
    }

    /** Dresses the player in a team's uniform. */
    void wear(Player player, int side) {
        PlayerInventory inv = player.getInventory();
        // Builds fresh pieces on every call through piece, not through packed.
        inv.setHelmet(piece(side, 0));
        inv.setChestplate(piece(side, 1));
        inv.setLeggings(piece(side, 2));
        inv.setBoots(piece(side, 3));
    }

    // Menu and team item.

    /** The loadout item, which opens the loadout menu. */
    ItemStack menuItem() {
        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.YELLOW
                    + ChatColor.stripColor(plugin.line("arena.menu.title")));
            List<String> lore = new ArrayList<>();
            lore.add(plugin.line("arena.menu.item-lore"));
            meta.setLore(lore);
            meta.getPersistentDataContainer().set(menuKey, PersistentDataType.BYTE, (byte) 1);
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Whether the item is the loadout menu item rather than a plain book. */
    boolean isMenuItem(ItemStack item) {
        // The material must match as well, so the tag on any other item type does not count.
        if (item == null || item.getType() != Material.BOOK || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(menuKey, PersistentDataType.BYTE);
    }

    /** The team item, which opens the team menu. */
    ItemStack teamItem() {
        ItemStack item = new ItemStack(Material.COMPASS);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.YELLOW
                    + ChatColor.stripColor(plugin.line("arena.teams.title")));
            List<String> lore = new ArrayList<>();
            lore.add(plugin.line("arena.teams.item-lore"));
            meta.setLore(lore);
            meta.getPersistentDataContainer().set(teamKey, PersistentDataType.BYTE, (byte) 1);
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Whether the item is the team menu rather than a compass. */
    boolean isTeamItem(ItemStack item) {
        if (item == null || item.getType() != Material.COMPASS || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(teamKey, PersistentDataType.BYTE);
    }

    // Menus.

    static final class Menu implements InventoryHolder {
        /** loadout per slot index, null where the slot is not one. */
        final List<Settings.ArenaSet> bySlot = new ArrayList<>();
        /** The close button's slot, or -1. */
        int close = -1;

        /**
         * Set after the inventory is created, because createInventory needs the holder first.
         */
        Inventory inventory;

        /** The loadout placed at the given one-based digit, so {@code 1} is the first. */
        Settings.ArenaSet byNumber(int number) {
            // Counts only slots that hold a loadout, in slot order, which matches the shown
            // numbering because menu fills adjacent slots in loadout order; a number of 0 or less,
            // or past the last, gives null.
            int seen = 0;
            for (Settings.ArenaSet set : bySlot) {
                if (set == null) continue;
                if (++seen == number) return set;
            }
            return null;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /** The loadout menu, with the chosen loadout marked. */
    Inventory menu(String chosen) {
        Menu menu = new Menu();
        List<Settings.ArenaSet> sets = sets();
        int rows = 3;
        Inventory inv = Bukkit.createInventory(menu, rows * 9,
                ChatColor.stripColor(plugin.line("arena.menu.title")));
        menu.inventory = inv;
        for (int i = 0; i < rows * 9; i++) menu.bySlot.add(null);

        // Centred row, so a few loadouts do not hang off the left edge.
        int first = 9 + Math.max(0, (9 - Math.min(sets.size(), 7)) / 2);
        for (int i = 0; i < sets.size() && i < 7; i++) {
            Settings.ArenaSet set = sets.get(i);
            GunDef icon = plugin.guns().def(set.icon);
            List<GunDef> guns = guns(set);
            // guns.get(0) cannot fail here, because sets only returns loadouts with at least one
            // usable gun.
            if (icon == null || !plugin.guns().allowed(icon)) icon = guns.get(0);

            ItemStack item = plugin.guns().make(icon, null);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ChatColor.WHITE + String.valueOf(i + 1) + ". " + name(set));
                List<String> lore = new ArrayList<>();
                for (GunDef g : guns) {
                    lore.add(ChatColor.GRAY + ChatColor.stripColor(Compat.color(g.name)));
                }
                if (set.id.equals(chosen)) lore.add(plugin.line("arena.menu.chosen"));
                meta.setLore(lore);
                meta.addItemFlags(ItemFlag.values());
                Compat.stacks(meta, 64);
                item.setItemMeta(meta);
            }
            // The item's count shows its number.
            item.setAmount(i + 1);
            inv.setItem(first + i, item);
            menu.bySlot.set(first + i, set);
        }

        ItemStack back = new ItemStack(Material.BARRIER);
        ItemMeta meta = back.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.WHITE + "0. " + ChatColor.stripColor(plugin.line("arena.menu.back")));
            back.setItemMeta(meta);
        }
        // Slot 22 is the centre of the bottom row (2 × 9 + 4).
        menu.close = 22;
        inv.setItem(menu.close, back);
        return inv;
    }

    /** Holder of the team menu. */
    static final class Teams implements InventoryHolder {
        /** Where the two teams, the autobalance and the close button sit. */
        static final int A = 11;
        /**
         * A, B and AUTO sit in the middle row, two apart; CLOSE is the bottom centre, as in the
         * loadout menu.
         */
        static final int B = 13;
        static final int AUTO = 15;
        static final int CLOSE = 22;

        Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /** The team menu: how many are on each side, and which is the player's own. */
    Inventory teams(int countA, int countB, int own) {
        Teams holder = new Teams();
        Inventory inv = Bukkit.createInventory(holder, 27,
                ChatColor.stripColor(plugin.line("arena.teams.title")));
        holder.inventory = inv;

        int[] slots = {Teams.A, Teams.B};
        int[] counts = {countA, countB};
        // Teams are labelled 1 and 2 with matching stack counts, autobalance 5 with five
        // compasses, and close 0.
        int[] numbers = {1, 2};
        for (int side = 0; side < 2; side++) {
            ItemStack item = new ItemStack(Material.LEATHER_CHESTPLATE);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                if (meta instanceof LeatherArmorMeta) {
                    ((LeatherArmorMeta) meta).setColor(Color.fromRGB(plugin.settings().arenaColor[side]));
                }
                meta.setDisplayName(ChatColor.WHITE + String.valueOf(numbers[side])
                        + ". " + plugin.line("arena.team." + (side == 0 ? "a" : "b")));
                List<String> lore = new ArrayList<>();
                lore.add(plugin.line("arena.teams.players", "count", String.valueOf(counts[side])));
                // own is compared with 0 and 1, so any other value, such as −1, marks neither side
                // as the player's.
                if (side == own) lore.add(plugin.line("arena.teams.yours"));
                meta.setLore(lore);
                meta.addItemFlags(ItemFlag.values());
                Compat.stacks(meta, 64);
                item.setItemMeta(meta);
            }
            // The item's count shows its number.
            item.setAmount(numbers[side]);
            inv.setItem(slots[side], item);
        }

        ItemStack auto = new ItemStack(Material.COMPASS, 5);
        ItemMeta meta = auto.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.WHITE + "5. "
                    + ChatColor.stripColor(plugin.line("arena.teams.auto")));
            auto.setItemMeta(meta);
        }
        inv.setItem(Teams.AUTO, auto);

        ItemStack back = new ItemStack(Material.BARRIER);
        meta = back.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.WHITE + "0. " + ChatColor.stripColor(plugin.line("arena.menu.back")));
            back.setItemMeta(meta);
        }
        inv.setItem(Teams.CLOSE, back);
        return inv;
    }

    // Arming.

    /** Clears the inventory and gives the guns, their ammunition and the arena items. */
    void arm(Player player, List<GunDef> guns, boolean menu, boolean team) {
        PlayerInventory inv = player.getInventory();
        plugin.shooter().forget(player);

        // Armour slots are left as they are; wear sets those separately.
        for (int i = 0; i < 36; i++) inv.setItem(i, null);
        inv.setItemInOffHand(null);

        // Ammunition goes into the main inventory, from slot 9 on.
        int ammoSlot = 9;
        // Ends as the lowest slot that got a gun; with no guns it stays −1, and the max below
        // selects slot 0.
        int held = -1;
        // One pile per ammo type, sized by the largest reserve of the guns using it.
        Map<String, Integer> piles = new LinkedHashMap<>();
        Map<String, String> from = new LinkedHashMap<>();
        for (GunDef g : guns) {
            int slot = pistol(g) ? PISTOL_SLOT : LONG_SLOT;
            inv.setItem(slot, plugin.guns().make(g, null));
            // Two guns of the same kind in the list share a slot, and the later one replaces the
            // earlier.
            if (held < 0 || slot < held) held = slot;
            Integer pile = piles.get(g.ammo);
            if (pile == null) from.put(g.ammo, g.id);
            piles.put(g.ammo, Math.max(pile == null ? 0 : pile, g.reserve));
        }
        for (Map.Entry<String, Integer> e : piles.entrySet()) {
            for (ItemStack rounds : plugin.makeRounds(from.get(e.getKey()), e.getValue())) {
                // Stacks that would go past slot 35 are not placed.
                if (ammoSlot < 36) inv.setItem(ammoSlot++, rounds);
            }
        }
        // These go in after the guns, which use only slots 0 and 1, so slots 2, 8 and 4 do not
        // clash with them.
        if (plugin.settings().knife) inv.setItem(KNIFE_SLOT, knife());
        if (menu) inv.setItem(MENU_SLOT, menuItem());
        if (team) inv.setItem(TEAM_SLOT, teamItem());
        inv.setHeldItemSlot(Math.max(0, held));
        // Sends the rebuilt inventory to the client.
        player.updateInventory();
    }
}
