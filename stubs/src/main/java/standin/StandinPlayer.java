/* Stand-in server: a player; what he is told is printed, and the console lines act through him (his keys and clicks). */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.RayTraceResult;

public class StandinPlayer extends StandinLiving implements Player, InventoryHolder {

    /** How far he reaches entities and blocks, as in survival. */
    static final double ENTITY_REACH = 3, BLOCK_REACH = 4.5;
    /** Ticks between the clicks a held use key repeats. */
    static final int REPEAT = 4;

    private final StandinServer server;
    private final String name;
    private boolean op, online;
    private GameMode mode = GameMode.SURVIVAL;
    private boolean sneaking, flying, allowFlight;
    private int food = 20, level, fedTicks;
    private float saturation = 5, exp, exhaustion;
    private final StandinPlayerInventory inventory = new StandinPlayerInventory(this);
    private final StandinView own = new StandinView(this, new StandinInventory(5, "Crafting", this, InventoryType.CRAFTING), true);
    private StandinView open;
    private ItemStack cursor;
    private Entity spectating;
    private String listName, listHeader;
    private WorldBorder border;
    private StandinProfile profile = new StandinProfile();
    private final Set<UUID> hidden = new HashSet<>();
    private final Set<String> channels = new LinkedHashSet<>();
    /** The pack offered last, whose id his answers carry. */
    private UUID pack;
    /** The use key: held; the hand raised while an item is being used, and the ticks its use has left. */
    private boolean using, raised;
    private int useLeft, sinceClick;
    private ItemStack inUse;

    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            StandinPlayer.this.sendMessage(BaseComponent.toLegacyText(components));
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            if (position == ChatMessageType.ACTION_BAR) say("bar", BaseComponent.toLegacyText(components));
            else sendMessage(components);
        }
    };

    /** A player of that name (his UUID as an offline server gives it), at the place. */
    public StandinPlayer(StandinServer server, String name, Location at) {
        super(EntityType.PLAYER, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), at);
        this.server = server;
        this.name = name;
    }

    /** Prints a line of what he is shown: `[Name kind] text`, or `[Name] text` for chat. */
    void say(String kind, String text) {
        Out.line("[" + name + (kind == null ? "" : " " + kind) + "] " + text);
    }

    private static void call(Event e) {
        Bukkit.getPluginManager().callEvent(e);
    }

    // ------------------------------------------------------------------ online

    /** Comes online (again: a player keeps what he had while he was away). */
    void join(boolean op) {
        this.op = op;
        online = true;
        server.players.put(id, this);
        world.add(this);
    }

    /** Goes offline: the use key and the open inventory are let go; out of the server and his world. */
    void leave() {
        stopUsing();
        closeInventory();
        server.players.remove(id);
        world.remove(this);
        online = false;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isValid() {
        return online && !dead;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.permitted(permission, op);
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    public int getPing() {
        return 0;
    }

    public String getLocale() {
        return "en_us";
    }

    // ------------------------------------------------------------------ what he is shown

    /** Each line of the message as chat. */
    @Override
    public void sendMessage(String message) {
        if (message == null) return;
        for (String line : message.split("\n", -1)) say(null, line);
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        say("title", (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    @Override
    public void playSound(Location at, String sound, SoundCategory category, float volume, float pitch) {
        say("sound", sound);
    }

    @Override
    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra) {
    }

    @Override
    public Set<String> getListeningPluginChannels() {
        return new LinkedHashSet<>(channels);
    }

    /** His client listens on the channel from now on. */
    void listen(String channel) {
        channels.add(channel);
    }

    /** Printed as hex bytes when his client listens on the channel; otherwise it goes nowhere. */
    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!channels.contains(channel)) return;
        StringBuilder b = new StringBuilder(channel);
        for (byte x : message) b.append(' ').append(String.format("%02x", x & 0xFF));
        say("channel", b.toString());
    }

    @Override
    public void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force) {
        pack = id;
        say("pack", "offered " + url);
    }

    @Override
    public void removeResourcePack(UUID id) {
        say("pack", "removed");
    }

    /** The id of the pack offered last (null when none was). */
    UUID lastPack() {
        return pack;
    }

    @Override
    public String getPlayerListName() {
        return listName == null ? name : listName;
    }

    @Override
    public void setPlayerListName(String name) {
        listName = name;
    }

    @Override
    public String getPlayerListHeader() {
        return listHeader;
    }

    @Override
    public void setPlayerListHeader(String header) {
        listHeader = header;
    }

    @Override
    public boolean canSee(Player other) {
        return !hidden.contains(other.getUniqueId());
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        hidden.remove(entity.getUniqueId());
    }

    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        hidden.add(entity.getUniqueId());
    }

    /** Nothing to send: the printed inventory is always the kept one. */
    @Override
    public void updateInventory() {
    }

    /** What only he sees another wear is not kept. */
    @Override
    public void sendEquipmentChange(LivingEntity wearer, EquipmentSlot slot, ItemStack item) {
    }

    @Override
    public void setWorldBorder(WorldBorder border) {
        this.border = border;
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    /** A copy, to be changed and handed back through setPlayerProfile, as on Paper. */
    @Override
    public PlayerProfile getPlayerProfile() {
        return profile.copy();
    }

    @Override
    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = ((StandinProfile) profile).copy();
    }

    // ------------------------------------------------------------------ his state

    @Override
    public GameMode getGameMode() {
        return mode;
    }

    /** After PlayerGameModeChangeEvent, unless cancelled; creative and spectator may fly. */
    @Override
    public void setGameMode(GameMode mode) {
        if (mode == this.mode) return;
        PlayerGameModeChangeEvent e = new PlayerGameModeChangeEvent(this, mode);
        call(e);
        if (e.isCancelled()) return;
        this.mode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR || flying && allowFlight;
        if (mode != GameMode.SPECTATOR) spectating = null;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    /** The sneak key, after PlayerToggleSneakEvent unless cancelled; he is lower while sneaking. */
    void sneakKey(boolean on) {
        if (on == sneaking) return;
        PlayerToggleSneakEvent e = new PlayerToggleSneakEvent(this, on);
        call(e);
        if (e.isCancelled()) return;
        sneaking = on;
        height = on ? 1.5 : 1.8;
    }

    @Override
    public double getEyeHeight() {
        return sneaking ? 1.27 : 1.62;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean allow) {
        allowFlight = allow;
        if (!allow) flying = false;
    }

    @Override
    public int getFoodLevel() {
        return food;
    }

    @Override
    public void setFoodLevel(int level) {
        food = level;
    }

    @Override
    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float exp) {
        this.exp = exp;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public Entity getSpectatorTarget() {
        return spectating;
    }

    @Override
    public void setSpectatorTarget(Entity target) {
        spectating = target;
    }

    /** Creative players take only the void's damage, spectators none. */
    @Override
    protected boolean immune(DamageCause cause) {
        return super.immune(cause) || mode == GameMode.SPECTATOR || mode == GameMode.CREATIVE && cause != DamageCause.VOID;
    }

    // ------------------------------------------------------------------ places

    @Override
    public boolean teleport(Location to) {
        return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    /** After PlayerTeleportEvent unless cancelled (its setTo honoured); PlayerChangedWorldEvent when the world changed. */
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (dead || !online) return false;
        PlayerTeleportEvent e = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        call(e);
        if (e.isCancelled() || e.getTo() == null) return false;
        leaveVehicle();
        arrive(e.getTo());
        return true;
    }

    /** Puts him there; PlayerChangedWorldEvent when that is another world. */
    private void arrive(Location to) {
        World from = world;
        moveTo(to);
        if (world != from) call(new PlayerChangedWorldEvent(this, from));
    }

    /** A walk or a turn: PlayerMoveEvent; cancelled, he stays; its setTo is where he ends up. */
    void walk(Location to) {
        if (dead) return;
        PlayerMoveEvent e = new PlayerMoveEvent(this, getLocation(), to);
        call(e);
        if (e.isCancelled() || e.getTo() == null) return;
        arrive(e.getTo());
    }

    // ------------------------------------------------------------------ death

    /**
     * PlayerDeathEvent with his items as drops (keepInventory from the world's rule); unless they
     * are kept, his inventory empties and the drops fall; the death message goes to everyone. He
     * stays dead until he respawns (at once with doImmediateRespawn).
     */
    @Override
    protected void die(Entity killer) {
        health = 0;
        dead = true;
        stopUsing();
        closeInventory();
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) if (item != null) drops.add(item.clone());
        String message = killer == null ? name + " died" : name + " was slain by " + killer.getName();
        PlayerDeathEvent e = new PlayerDeathEvent(this, drops, 0, message);
        e.setKeepInventory("true".equals(world.getGameRuleValue("keepInventory")));
        call(e);
        if (!e.getKeepInventory()) {
            inventory.clear();
            Location at = getLocation();
            for (ItemStack drop : e.getDrops()) if (drop != null && !drop.getType().isAir()) world.dropItemNaturally(at, drop);
        }
        String said = e.getDeathMessage();
        if (said != null && !said.isEmpty()) for (Player p : server.getOnlinePlayers()) p.sendMessage(said);
        if ("true".equals(world.getGameRuleValue("doImmediateRespawn"))) respawn();
    }

    /** Back with full health at the main world's spawn, or where PlayerRespawnEvent says; false when he is not dead. */
    boolean respawn() {
        if (!dead) return false;
        PlayerRespawnEvent e = new PlayerRespawnEvent(this, server.getWorlds().get(0).getSpawnLocation(), false);
        call(e);
        health = getMax();
        dead = false;
        food = 20;
        saturation = 5;
        fireTicks = 0;
        fallDistance = 0;
        effects.clear();
        arrive(e.getRespawnLocation());
        return true;
    }

    // ------------------------------------------------------------------ inventory

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** The open inventory's view, else his own screen's (type CRAFTING). */
    @Override
    public InventoryView getOpenInventory() {
        return open != null ? open : own;
    }

    /** Opens the inventory over his own (one open before is closed first). */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        open = new StandinView(this, (StandinInventory) inventory, false);
        return open;
    }

    /** Closes the open inventory; what is on the cursor goes back into his inventory, or falls. */
    @Override
    public void closeInventory() {
        open = null;
        if (cursor == null) return;
        ItemStack back = cursor;
        cursor = null;
        for (ItemStack left : inventory.addItem(back).values()) world.dropItemNaturally(getLocation(), left);
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(Material.AIR) : cursor;
    }

    /** The held stack as events carry it: null for an empty hand. */
    private ItemStack hand() {
        return inventory.getItem(inventory.getHeldItemSlot());
    }

    /** A number key or the mouse wheel: PlayerItemHeldEvent, the slot stays when it is cancelled. */
    void slotKey(int slot) {
        int before = inventory.getHeldItemSlot();
        if (slot == before) return;
        PlayerItemHeldEvent e = new PlayerItemHeldEvent(this, before, slot);
        call(e);
        if (!e.isCancelled()) inventory.setHeldItemSlot(slot);
    }

    /** The swap-hands key: PlayerSwapHandItemsEvent, then the hands hold what it says unless cancelled. */
    void swapKey() {
        if (dead || mode == GameMode.SPECTATOR) return;
        ItemStack main = inventory.getItemInMainHand().clone(), off = inventory.getItemInOffHand().clone();
        PlayerSwapHandItemsEvent e = new PlayerSwapHandItemsEvent(this, off, main);
        call(e);
        if (e.isCancelled()) return;
        inventory.setItemInMainHand(e.getMainHandItem());
        inventory.setItemInOffHand(e.getOffHandItem());
    }

    /** The drop key: one item of the held stack is thrown (back in hand when cancelled), and the arm swings. */
    void dropKey() {
        if (dead || mode == GameMode.SPECTATOR) return;
        int slot = inventory.getHeldItemSlot();
        ItemStack held = hand();
        if (held == null) return;
        ItemStack one = held.clone();
        one.setAmount(1);
        if (held.getAmount() > 1) held.setAmount(held.getAmount() - 1);
        else inventory.setItem(slot, null);
        if (!toss(one)) {
            ItemStack now = inventory.getItem(slot);
            if (now == null) inventory.setItem(slot, one);
            else if (now.isSimilar(one) && now.getAmount() < now.getMaxStackSize()) now.setAmount(now.getAmount() + 1);
            else inventory.addItem(one);
        }
        call(new PlayerAnimationEvent(this, PlayerAnimationType.ARM_SWING));
    }

    /** Throws a stack from his eyes: PlayerDropItemEvent; false (and nothing thrown) when it is cancelled. */
    private boolean toss(ItemStack stack) {
        Item item = world.dropItem(getEyeLocation().subtract(0, 0.3, 0), stack);
        item.setPickupDelay(40);
        item.setVelocity(getLocation().getDirection().multiply(0.3));
        PlayerDropItemEvent e = new PlayerDropItemEvent(this, item);
        call(e);
        if (!e.isCancelled()) return true;
        item.remove();
        return false;
    }

    /**
     * A click in the open view (his own screen when none is open): InventoryClickEvent, then,
     * unless cancelled, the plain move: a left click picks up, puts down, adds to or swaps with
     * the cursor; a number key swaps with that hotbar slot; outside the window the cursor is
     * thrown.
     */
    void click(int raw, int key) {
        StandinView view = (StandinView) getOpenInventory();
        if (raw != StandinView.OUTSIDE && (raw < 0 || raw >= view.size())) {
            Out.line("No slot " + raw + " in " + view.getTitle());
            return;
        }
        ItemStack current = raw == StandinView.OUTSIDE ? null : view.getItem(raw);
        ItemStack bar = key >= 0 ? inventory.getItem(key) : null;
        InventoryAction action;
        if (raw == StandinView.OUTSIDE) action = cursor == null ? InventoryAction.NOTHING : InventoryAction.DROP_ALL_CURSOR;
        else if (key >= 0) action = current == null && bar == null ? InventoryAction.NOTHING : InventoryAction.HOTBAR_SWAP;
        else if (cursor == null) action = current == null ? InventoryAction.NOTHING : InventoryAction.PICKUP_ALL;
        else if (current == null) action = InventoryAction.PLACE_ALL;
        else if (!current.isSimilar(cursor)) action = InventoryAction.SWAP_WITH_CURSOR;
        else action = current.getAmount() < current.getMaxStackSize() ? InventoryAction.PLACE_ALL : InventoryAction.NOTHING;
        InventoryClickEvent e = new InventoryClickEvent(view, view.slotType(raw), raw,
            key >= 0 ? ClickType.NUMBER_KEY : ClickType.LEFT, action, key);
        call(e);
        if (e.isCancelled()) return;
        switch (action) {
            case DROP_ALL_CURSOR -> {
                ItemStack thrown = cursor;
                cursor = null;
                if (!toss(thrown)) cursor = thrown;
            }
            case HOTBAR_SWAP -> {
                view.setItem(raw, bar);
                inventory.setItem(key, current);
            }
            case PICKUP_ALL -> {
                cursor = current;
                view.setItem(raw, null);
            }
            case PLACE_ALL -> {
                if (current == null) {
                    view.setItem(raw, cursor);
                    cursor = null;
                } else {
                    int moved = Math.min(cursor.getAmount(), current.getMaxStackSize() - current.getAmount());
                    current.setAmount(current.getAmount() + moved);
                    cursor.setAmount(cursor.getAmount() - moved);
                    if (cursor.getAmount() <= 0) cursor = null;
                }
            }
            case SWAP_WITH_CURSOR -> {
                view.setItem(raw, cursor);
                cursor = current;
            }
            default -> {
            }
        }
        if (view.getType() == InventoryType.ANVIL) anvil(view, raw == 2 && action == InventoryAction.PICKUP_ALL);
    }

    /** An anvil gives what lies in its first slot as its result (PrepareAnvilEvent); taking the result uses that up. */
    private void anvil(StandinView view, boolean taken) {
        if (taken) view.setItem(0, null);
        ItemStack in = view.getItem(0);
        PrepareAnvilEvent e = new PrepareAnvilEvent(view, in == null ? null : in.clone());
        call(e);
        view.setItem(2, e.getResult());
    }

    // ------------------------------------------------------------------ clicks and the use key

    /** What he looks at: a living entity within 3 blocks that no block hides, else a block within 4.5; null for neither. */
    private RayTraceResult target() {
        Location eye = getEyeLocation();
        RayTraceResult block = world.rayTraceBlocks(eye, eye.getDirection(), BLOCK_REACH, FluidCollisionMode.NEVER, false);
        double reach = block == null ? ENTITY_REACH : Math.min(ENTITY_REACH, block.getHitPosition().distance(eye.toVector()));
        RayTraceResult entity = world.rayTraceEntities(eye, eye.getDirection(), reach, 0, e -> e != this
            && e instanceof LivingEntity && !(e instanceof StandinPlayer p && p.mode == GameMode.SPECTATOR));
        return entity != null ? entity : block;
    }

    /**
     * The attack key: a hit on the entity he looks at (EntityDamageByEntityEvent through its
     * damage), else PlayerInteractEvent on the block (then digging: a break in creative, the
     * first hit in survival) or in the air; then the arm swings (PlayerAnimationEvent).
     */
    void leftClick() {
        if (dead || mode == GameMode.SPECTATOR) return;
        ItemStack hand = hand();
        RayTraceResult t = target();
        if (t != null && t.getHitEntity() instanceof LivingEntity victim) {
            if (!(victim instanceof Player) || world.getPVP()) victim.damage(attackDamage(hand), this);
        } else if (t != null) {
            Block block = t.getHitBlock();
            PlayerInteractEvent e = new PlayerInteractEvent(this, Action.LEFT_CLICK_BLOCK, hand, block, t.getHitBlockFace(),
                EquipmentSlot.HAND);
            call(e);
            if (e.useInteractedBlock() != Event.Result.DENY) dig(block, hand);
        } else {
            call(new PlayerInteractEvent(this, Action.LEFT_CLICK_AIR, hand, null, null, EquipmentSlot.HAND));
        }
        call(new PlayerAnimationEvent(this, PlayerAnimationType.ARM_SWING));
    }

    /** In creative the block breaks (BlockBreakEvent); in survival it is hit once (BlockDamageEvent). */
    private void dig(Block block, ItemStack hand) {
        if (mode == GameMode.CREATIVE) {
            BlockBreakEvent e = new BlockBreakEvent(block, this);
            call(e);
            if (!e.isCancelled()) block.setType(Material.AIR, true);
        } else if (mode == GameMode.SURVIVAL) {
            call(new BlockDamageEvent(this, block, hand == null ? new ItemStack(Material.AIR) : hand, false));
        }
    }

    /** The game's melee damage of a sword or an axe; 1 for anything else. */
    static double attackDamage(ItemStack hand) {
        String n = hand == null ? "" : hand.getType().name();
        boolean sword = n.endsWith("_SWORD"), axe = n.endsWith("_AXE");
        if (!sword && !axe) return 1;
        if (n.startsWith("WOODEN_") || n.startsWith("GOLDEN_")) return sword ? 4 : 7;
        if (n.startsWith("STONE_")) return sword ? 5 : 9;
        if (n.startsWith("IRON_")) return sword ? 6 : 9;
        if (n.startsWith("DIAMOND_")) return sword ? 7 : 9;
        return sword ? 8 : 10;
    }

    /**
     * The use key once: PlayerInteractEntityEvent on the entity he looks at (and
     * PlayerArmorStandManipulateEvent on a stand, which ends the click), then, as the game's
     * client does, PlayerInteractEvent on the block or, with something in hand, in the air; an
     * anvil whose use is not denied opens, a block item is placed against the clicked face, and
     * a charged crossbow in use shoots. True when the held item's use may start: it has a use
     * time and the event did not deny it.
     */
    boolean rightClick() {
        if (dead || mode == GameMode.SPECTATOR) return false;
        ItemStack hand = hand();
        RayTraceResult t = target();
        if (t != null && t.getHitEntity() != null) {
            call(new PlayerInteractEntityEvent(this, t.getHitEntity(), EquipmentSlot.HAND));
            if (t.getHitEntity() instanceof ArmorStand stand) {
                call(new PlayerArmorStandManipulateEvent(this, stand, hand == null ? new ItemStack(Material.AIR) : hand,
                    new ItemStack(Material.AIR), EquipmentSlot.HAND, EquipmentSlot.HAND));
                return false;
            }
            t = null;
        }
        PlayerInteractEvent e;
        if (t != null) e = new PlayerInteractEvent(this, Action.RIGHT_CLICK_BLOCK, hand, t.getHitBlock(), t.getHitBlockFace(), EquipmentSlot.HAND);
        else if (hand != null) e = new PlayerInteractEvent(this, Action.RIGHT_CLICK_AIR, hand, null, null, EquipmentSlot.HAND);
        else return false;
        call(e);
        if (t != null && t.getHitBlock().getType().name().endsWith("ANVIL") && e.useInteractedBlock() != Event.Result.DENY) {
            openInventory(new StandinInventory(3, "Repair & Name", null, InventoryType.ANVIL));
            return false;
        }
        if (t != null && hand != null && hand.getType().isBlock() && e.useItemInHand() != Event.Result.DENY) {
            place(t.getHitBlock(), t.getHitBlock().getRelative(t.getHitBlockFace()), hand);
            return false;
        }
        if (e.useItemInHand() != Event.Result.DENY) shoot(hand);
        return hand != null && e.useItemInHand() != Event.Result.DENY && useTicks(hand) > 0;
    }

    /** Places the held block where it is air, not in adventure (BlockPlaceEvent); unless cancelled, one leaves the hand outside creative. */
    private void place(Block against, Block block, ItemStack hand) {
        if (!block.getType().isAir() || mode == GameMode.ADVENTURE) return;
        BlockPlaceEvent e = new BlockPlaceEvent(block, against, hand, this);
        call(e);
        if (e.isCancelled()) return;
        block.setType(hand.getType(), true);
        if (mode == GameMode.CREATIVE) return;
        if (hand.getAmount() > 1) hand.setAmount(hand.getAmount() - 1);
        else inventory.setItemInMainHand(null);
    }

    /** A charged crossbow in use shoots (EntityShootBowEvent); unless that is cancelled its charge is spent. */
    private void shoot(ItemStack hand) {
        if (hand == null || !(hand.getItemMeta() instanceof MetaCrossbow meta) || !meta.hasChargedProjectiles()) return;
        EntityShootBowEvent e = new EntityShootBowEvent(this, hand, new ItemStack(Material.ARROW), null, EquipmentSlot.HAND, 1f, true);
        call(e);
        if (e.isCancelled()) return;
        meta.spend();
        hand.setItemMeta(meta);
        world.playSound(getLocation(), "minecraft:item.crossbow.shoot", SoundCategory.PLAYERS, 1f, 1f);
    }

    /** The ticks an item's use takes (its consume time); 0 for an item without one. */
    static int useTicks(ItemStack item) {
        Float seconds = item.hasItemMeta() ? ((MetaItem) item.getItemMeta()).getConsumeSeconds() : null;
        return seconds == null ? 0 : Math.max(1, Math.round(seconds * 20));
    }

    /**
     * The use key pressed and held: the first click now; an item with a use time is then used
     * (hand raised) and PlayerItemConsumeEvent comes when its time is up, which lets the key go;
     * otherwise the click repeats every 4 ticks until the key is let go (stopUsing).
     */
    void startUsing() {
        stopUsing();
        using = true;
        if (rightClick()) raise();
    }

    private void raise() {
        raised = true;
        inUse = hand().clone();
        useLeft = useTicks(inUse);
    }

    /** Lets the use key go. */
    void stopUsing() {
        using = false;
        raised = false;
        inUse = null;
        sinceClick = 0;
    }

    @Override
    public boolean isHandRaised() {
        return raised;
    }

    /** The use key's ticks, his natural healing, and once a second the maps in his hands are drawn for him. */
    @Override
    void tick() {
        super.tick();
        if (dead) return;
        regenerate();
        if (raised) {
            ItemStack hand = hand();
            if (hand == null || !hand.isSimilar(inUse)) {
                stopUsing();
            } else if (--useLeft <= 0) {
                PlayerItemConsumeEvent e = new PlayerItemConsumeEvent(this, hand.clone(), EquipmentSlot.HAND);
                call(e);
                if (!e.isCancelled()) {
                    if (hand.getAmount() > 1) hand.setAmount(hand.getAmount() - 1);
                    else inventory.setItemInMainHand(null);
                }
                stopUsing();
            }
        } else if (using && ++sinceClick >= REPEAT) {
            sinceClick = 0;
            if (rightClick()) raise();
        }
        if (ticksLived % 20 == 0) {
            for (ItemStack held : new ItemStack[] {hand(), inventory.getItem(StandinPlayerInventory.OFF_HAND)}) {
                if (held != null && held.getItemMeta() instanceof MapMeta meta && meta.getMapView() instanceof StandinMap map) {
                    map.render(this);
                }
            }
        }
    }

    /**
     * As in the game: while his food is 18 or more, a hurt player heals 1 every 80 ticks
     * (EntityRegainHealthEvent, SATIATED; not when cancelled), which tires him by 6; each 4 of
     * tiredness takes 1 saturation, or 1 food when none is left (FoodLevelChangeEvent).
     */
    private void regenerate() {
        if (food < 18 || getHealth() >= getMax() || ++fedTicks < 80) return;
        fedTicks = 0;
        EntityRegainHealthEvent e = new EntityRegainHealthEvent(this, 1, EntityRegainHealthEvent.RegainReason.SATIATED);
        call(e);
        if (e.isCancelled()) return;
        health = Math.min(getMax(), getHealth() + e.getAmount());
        for (exhaustion += 6; exhaustion >= 4; exhaustion -= 4) {
            if (saturation > 0) {
                saturation = Math.max(0, saturation - 1);
                continue;
            }
            FoodLevelChangeEvent f = new FoodLevelChangeEvent(this, food - 1);
            call(f);
            if (!f.isCancelled()) food = f.getFoodLevel();
        }
    }

    @Override
    public String toString() {
        return "Player " + name;
    }
}
