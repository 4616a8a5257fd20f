package fyi.coolapps.locknload;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.KeybindComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;

/**
 * Calls that differ between server versions and forks, made by reflection where they may be
 * missing, so that a missing one costs only its feature.
 */
final class Compat {

    private Compat() {}

    /** The font the plugin's drawn glyphs live in. */
    static final String ICONS = "lockload:icons";

    // ------------------------------------------------------------- message

    /**
     * Sends a line with a glyph from the icon font between two pieces of legacy text; hovering the
     * glyph shows {@code name}. A leading {@code {head}} in {@code after} becomes the {@code head}
     * glyph, or {@code headText} where there is none.
     */
    static void drawn(Player to, String before, char drawing, String name, String after) {
        drawn(to, before, drawing, name, after, '\0', "");
    }

    static void drawn(Player to, String before, char drawing, String name, String after,
                      char head, String headText) {
        TextComponent line = new TextComponent("");
        for (BaseComponent part : TextComponent.fromLegacyText(before)) line.addExtra(part);

        TextComponent glyph = new TextComponent(String.valueOf(drawing));
        glyph.setFont(ICONS);
        glyph.setColor(ChatColor.WHITE);
        glyph.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(name)));
        line.addExtra(glyph);
        if (after.startsWith("{head}")) {
            after = after.substring("{head}".length());
            if (head != '\0') {
                TextComponent h = new TextComponent(String.valueOf(head));
                h.setFont(ICONS);
                h.setColor(ChatColor.WHITE);
                line.addExtra(h);
            } else after = headText + after;
        }
        for (BaseComponent part : TextComponent.fromLegacyText(after)) line.addExtra(part);
        to.spigot().sendMessage(line);
    }

    /** Action bar text, with {@code {key:...}} shown as the player's own keybinds. */
    static void actionBar(Player player, String text) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, keyed(text));
    }

    // ------------------------------------------------------------ attributes

    /** The first of these Attribute fields that exists, or null. */
    private static Attribute attribute(String... names) {
        for (String name : names) {
            try {
                Object value = Attribute.class.getField(name).get(null);
                if (value instanceof Attribute a) return a;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    private static double value(LivingEntity entity, Attribute attribute) {
        AttributeInstance instance = attribute == null ? null : entity.getAttribute(attribute);
        return instance == null ? 0D : instance.getValue();
    }

    private static boolean maxHealthRead;
    private static Attribute maxHealth;

    /** The entity's max health, 20 where it cannot be read. */
    static double maxHealth(LivingEntity e) {
        if (!maxHealthRead) {
            maxHealthRead = true;
            maxHealth = attribute("GENERIC_MAX_HEALTH", "MAX_HEALTH");
        }
        double v = value(e, maxHealth);
        return v > 0D ? v : 20D;
    }

    private static boolean attributesRead;
    private static Attribute armor;
    private static Attribute toughness;

    /** {armor, toughness}, 0 where the attribute is missing. */
    static double[] armor(LivingEntity e) {
        if (!attributesRead) {
            attributesRead = true;
            armor = attribute("GENERIC_ARMOR", "ARMOR");
            toughness = attribute("GENERIC_ARMOR_TOUGHNESS", "ARMOR_TOUGHNESS");
        }
        return new double[] {value(e, armor), value(e, toughness)};
    }

    private static PotionEffectType slow;
    private static boolean slowRead;

    /** The slowness effect under whichever name the server has. */
    static PotionEffectType slowness() {
        if (!slowRead) {
            slowRead = true;
            slow = PotionEffectType.getByName("SLOW");
            if (slow == null) slow = PotionEffectType.getByName("SLOWNESS");
        }
        return slow;
    }

    /** Id of the modifier that takes a player's waypoint transmit range away. */
    private static final java.util.UUID LOCATOR = java.util.UUID.fromString("6c6f636b-6e6c-6f61-6400-6c6f6361746f");

    /**
     * Shows or hides this player on others' locator bars; does nothing where the server has no
     * waypoint transmit range attribute.
     */
    static void locator(Plugin plugin, Player p, boolean shown) {
        try {
            Object registry = Registry.class.getField("ATTRIBUTE").get(null);
            Object found = Registry.class.getMethod("get", NamespacedKey.class)
                    .invoke(registry, NamespacedKey.minecraft("waypoint_transmit_range"));
            Attribute a = found instanceof Attribute att ? att : null;
            AttributeInstance in = a == null ? null : p.getAttribute(a);
            if (in == null) return;
            for (AttributeModifier mod : new java.util.ArrayList<>(in.getModifiers()))
                if (LOCATOR.equals(mod.getUniqueId())) in.removeModifier(mod);
            if (!shown)
                in.addModifier(new AttributeModifier(LOCATOR, "locknload-match",
                        -1.0, AttributeModifier.Operation.MULTIPLY_SCALAR_1));
        } catch (Throwable none) {
        }
    }

    // ---------------------------------------------------------- particles/sound

    /** The first of these particles the server knows, or null. */
    static Particle particle(String... names) {
        for (String name : names) {
            try {
                return Particle.valueOf(name);
            } catch (IllegalArgumentException ignored) {
                // The next name down, if there is one.
            }
        }
        return null;
    }

    /**
     * A sound key from what was written: null when blank, the key of a bare Sound constant
     * name, and the text lowercased otherwise.
     */
    static String soundKey(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.isEmpty()) return null;
        if (s.indexOf('.') < 0 && s.indexOf(':') < 0) {
            // A bare name: a Sound constant becomes its key, anything else stays as written.
            try {
                return Sound.valueOf(s.toUpperCase(java.util.Locale.ROOT)).getKey().getKey();
            } catch (IllegalArgumentException | NoSuchMethodError notAConstant) {
                return s.toLowerCase(java.util.Locale.ROOT);
            }
        }
        return s.toLowerCase(java.util.Locale.ROOT);
    }

    // --------------------------------------------------------------- rotation

    private static boolean rotationRefused;

    /**
     * Sets a player's view, pitch clamped to ±90. False once the server has refused a rotation,
     * which is then not tried again.
     */
    static boolean rotate(Player player, float yaw, float pitch) {
        if (rotationRefused) return false;
        try {
            player.setRotation(yaw, Math.max(-90f, Math.min(90f, pitch)));
            return true;
        } catch (UnsupportedOperationException | LinkageError refused) {
            rotationRefused = true;
            return false;
        }
    }

    private static Boolean turnsByDelta;
    private static Method turnByDelta;

    /**
     * Turns a player's view by this much: through the server's relative {@code forceSetRotation}
     * where it has one, otherwise by setting the current rotation plus the change.
     */
    static boolean turn(Player player, float byYaw, float byPitch) {
        if (rotationRefused) return false;
        if (turnsByDelta != Boolean.FALSE) {
            try {
                Object handle = player.getClass().getMethod("getHandle").invoke(player);
                if (turnByDelta == null)
                    turnByDelta = handle.getClass().getMethod("forceSetRotation",
                            float.class, boolean.class, float.class, boolean.class);
                turnByDelta.invoke(handle, byYaw, true, byPitch, true);
                turnsByDelta = Boolean.TRUE;
                return true;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException refused) {
                // Remembered, so the relative path is not tried again.
                turnsByDelta = Boolean.FALSE;
            }
        }
        Location at = player.getLocation();
        return rotate(player, at.getYaw() + byYaw, at.getPitch() + byPitch);
    }

    /** Whether turning by delta worked; null until it has been tried. */
    static Boolean turnsByDelta() {
        return turnsByDelta;
    }

    /** False once the server has refused a rotation. */
    static boolean canRotate() {
        return !rotationRefused;
    }

    // --------------------------------------------------------------- colour codes

    /** Translates {@code &} colour codes, hex ones written {@code &#RRGGBB} included; "" for null. */
    static String color(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&' && i + 7 < s.length() && s.charAt(i + 1) == '#' && hex(s, i + 2)) {
                b.append('§').append('x');
                for (int k = 0; k < 6; k++) b.append('§').append(Character.toLowerCase(s.charAt(i + 2 + k)));
                i += 7;
            } else b.append(c);
        }
        // '&&' is kept as a literal '&' rather than read as a colour code.
        return org.bukkit.ChatColor.translateAlternateColorCodes('&', b.toString().replace("&&", "\u0001"))
                .replace('\u0001', '&');
    }

    private static boolean hex(String s, int from) {
        for (int k = 0; k < 6; k++) if (Character.digit(s.charAt(from + k), 16) < 0) return false;
        return true;
    }

    /** A label coloured, with the fallback colour in front unless it starts with a colour of its own. */
    static String label(String s, org.bukkit.ChatColor fallback) {
        String c = Compat.color(s);
        return c.startsWith(String.valueOf(org.bukkit.ChatColor.COLOR_CHAR)) ? c : fallback + c;
    }

    // --------------------------------------------------------------- items

    /** An item from its command text, or null where the server cannot make it. */
    static ItemStack item(String text) {
        try {
            Object made = ItemFactory.class.getMethod("createItemStack", String.class)
                    .invoke(Bukkit.getItemFactory(), text);
            return made instanceof ItemStack is ? is : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError none) {
            return null;
        }
    }

    /** Built gun bases by {@code fireLeft:holdRange}, and which component set each was built with. */
    private static final java.util.Map<String, ItemStack> BASES = new java.util.HashMap<>();

    private static final java.util.Map<String, String> BASE_KINDS = new java.util.HashMap<>();

    static ItemStack gunBase(boolean fireLeft, int holdRange) {
        String key  = fireLeft + ":" + holdRange;
        ItemStack base = BASES.get(key);
        if (base == null) {
            base = new ItemStack(Material.CROSSBOW);
            String kind = "plain";
            if (fireLeft) {
                String reach = holdRange > 5
                        ? "{type:\"minecraft:block_interaction_range\",id:\"lockload:reach\","
                        + "amount:" + (holdRange - 4.5) + "d,operation:\"add_value\",slot:\"mainhand\"},"
                        : "";
                String mods = "minecraft:attribute_modifiers=["
                        + reach
                        + "{type:\"minecraft:attack_speed\",id:\"lockload:ready\",amount:1000d,"
                        + "operation:\"add_value\",slot:\"mainhand\"}]";
                String tool = "minecraft:tool={default_mining_speed:0f,rules:[],damage_per_block:0";
                String swing = "minecraft:swing_animation={type:\"none\",duration:1}";
                String[][] tries = {
                        { "1.21.11", "minecraft:crossbow[" + swing + "," + tool + ",can_destroy_blocks_in_creative:false}," + mods },
                        { "1.21.5",  "minecraft:crossbow[" + tool + ",can_destroy_blocks_in_creative:false}," + mods },
                        { "1.21.2",  "minecraft:crossbow[" + tool + "}," + mods },
                        { "1.20.5",  "minecraft:crossbow[" + tool + "}" }
                };
                String[] breaks = { ",minecraft:can_break=[{}]", ",minecraft:can_break={predicates:[{}]}", "" };
                try {
                    java.lang.reflect.Method create = org.bukkit.inventory.ItemFactory.class
                            .getMethod("createItemStack", String.class);
                    outer:
                    for (String[] t : tries)
                        for (String b : breaks)
                            try {
                                Object made = create.invoke(Bukkit.getItemFactory(), t[1] + b + "]");
                                if (made instanceof ItemStack is && is.getType() == Material.CROSSBOW) {
                                    base = is;
                                    kind = t[0] + (b.isEmpty() ? "" : "+adventure");
                                    break outer;
                                }
                            } catch (ReflectiveOperationException | RuntimeException ignored) {
                            }
                } catch (NoSuchMethodException ignored) {
                } catch (RuntimeException ignored) {
                }
            }
            BASES.put(key, base);
            BASE_KINDS.put(key, kind);
        }
        return base.clone();
    }

    /** Which component set the gun base for these settings was built with. */
    static String gunBaseKind(boolean fireLeft, int holdRange) {
        gunBase(fireLeft, holdRange);
        return BASE_KINDS.get(fireLeft + ":" + holdRange);
    }

    /**
     * A held bomb that takes this many seconds (at least half a second) to use, with simpler
     * component sets tried where the server refuses one; plain TNT where none works.
     */
    static ItemStack bombItem(double seconds) {
        String held = String.format(java.util.Locale.ROOT, "%.2f", Math.max(0.5, seconds));
        String[] tries = {
            "minecraft:firework_star[minecraft:item_model=\"minecraft:tnt\",minecraft:max_stack_size=1,"
            + "minecraft:consumable={consume_seconds:" + held + "f,animation:\"brush\","
            + "sound:\"minecraft:intentionally_empty\",has_consume_particles:false}]",
            "minecraft:firework_star[minecraft:item_model=\"minecraft:tnt\",minecraft:max_stack_size=1,"
            + "minecraft:consumable={consume_seconds:" + held + "f,animation:\"brush\",has_consume_particles:false}]",
            "minecraft:firework_star[minecraft:max_stack_size=1,"
            + "minecraft:consumable={consume_seconds:" + held + "f,has_consume_particles:false}]"
        };
        for (String text : tries) {
            ItemStack made = item(text);
            if (made != null) return made;
        }
        return new ItemStack(Material.TNT);
    }

    /** Sets the item's max stack size where the server supports it. */
    static void stacks(ItemMeta meta, int size) {
        try {
            ItemMeta.class.getMethod("setMaxStackSize", Integer.class).invoke(meta, size);
        } catch (Throwable ignored) { }
    }

    // --------------------------------------------------------------- text displays

    /**
     * A floating, non-persistent text display facing the viewer at twice the normal size, or
     * null where the server has no text displays.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Entity sign(Location at, String text) {
        Entity sign = null;
        try {
            Class<? extends Entity> type = (Class<? extends Entity>) Class.forName("org.bukkit.entity.TextDisplay");
            sign = at.getWorld().spawn(at, type);
            sign.setPersistent(false);
            type.getMethod("setText", String.class).invoke(sign, text);
            Class billboard = Class.forName("org.bukkit.entity.Display$Billboard");
            type.getMethod("setBillboard", billboard).invoke(sign, Enum.valueOf(billboard, "CENTER"));
            try {
                type.getMethod("setShadowed", boolean.class).invoke(sign, true);
                type.getMethod("setDefaultBackground", boolean.class).invoke(sign, false);
                Object clear = Color.class.getMethod("fromARGB", int.class, int.class, int.class, int.class)
                        .invoke(null, 0, 0, 0, 0);
                type.getMethod("setBackgroundColor", Color.class).invoke(sign, clear);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError none) {
            }
            try {
                Class<?> v = Class.forName("org.joml.Vector3f");
                Class<?> q = Class.forName("org.joml.Quaternionf");
                Class<?> change = Class.forName("org.bukkit.util.Transformation");
                Object doubled = change.getConstructor(v, q, v, q)
                        .newInstance(v.getConstructor().newInstance(), q.getConstructor().newInstance(),
                                v.getConstructor(float.class, float.class, float.class).newInstance(2f, 2f, 2f),
                                q.getConstructor().newInstance());
                type.getMethod("setTransformation", change).invoke(sign, doubled);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError none) {
            }
            return sign;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError none) {
            if (sign != null) sign.remove();
            return null;
        }
    }

    /** New text for a display made by {@link #sign}. */
    static void signText(Entity sign, String text) {
        try {
            sign.getClass().getMethod("setText", String.class).invoke(sign, text);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Text lying flat on the floor, fully lit on a dark red background, scaled to {@code size};
     * null where the server has no text displays.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Entity floorLetter(Location at, String text, float size) {
        Entity letter = null;
        try {
            Class<? extends Entity> type = (Class<? extends Entity>) Class.forName("org.bukkit.entity.TextDisplay");
            Location flat = at.clone();
            flat.setYaw(0f);
            flat.setPitch(-90f);
            letter = at.getWorld().spawn(flat, type);
            letter.setPersistent(false);
            type.getMethod("setText", String.class).invoke(letter, text);
            Class billboard = Class.forName("org.bukkit.entity.Display$Billboard");
            type.getMethod("setBillboard", billboard).invoke(letter, Enum.valueOf(billboard, "FIXED"));
            type.getMethod("setDefaultBackground", boolean.class).invoke(letter, Boolean.FALSE);
            type.getMethod("setBackgroundColor", Color.class).invoke(letter,
                    Color.class.getMethod("fromARGB", int.class, int.class, int.class, int.class)
                            .invoke(null, 215, 30, 30, 34));
            Class<?> light = Class.forName("org.bukkit.entity.Display$Brightness");
            type.getMethod("setBrightness", light)
                    .invoke(letter, light.getConstructor(int.class, int.class).newInstance(15, 15));
            Class<?> v = Class.forName("org.joml.Vector3f");
            Class<?> q = Class.forName("org.joml.Quaternionf");
            Class<?> change = Class.forName("org.bukkit.util.Transformation");
            Constructor<?> vec = v.getConstructor(float.class, float.class, float.class);
            // Shifted down a little with its size so it stays centred on the spot.
            Object sized = change.getConstructor(v, q, v, q)
                    .newInstance(vec.newInstance(0f, -size * 0.14f, 0f), q.getConstructor().newInstance(),
                            vec.newInstance(size, size, size), q.getConstructor().newInstance());
            type.getMethod("setTransformation", change).invoke(letter, sized);
            return letter;
        } catch (Throwable none) {
            if (letter != null) letter.remove();
            return null;
        }
    }

    /**
     * A text display riding on the player, hidden from everyone until shown with {@link #show};
     * null where the server cannot make one.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Entity nameTag(Player wearer, String text) {
        Entity tag = null;
        try {
            Class<? extends Entity> type = (Class<? extends Entity>) Class.forName("org.bukkit.entity.TextDisplay");
            tag = wearer.getWorld().spawn(wearer.getLocation(), type);
            tag.setPersistent(false);
            Entity.class.getMethod("setVisibleByDefault", boolean.class).invoke(tag, Boolean.FALSE);
            type.getMethod("setText", String.class).invoke(tag, text);
            Class billboard = Class.forName("org.bukkit.entity.Display$Billboard");
            type.getMethod("setBillboard", billboard).invoke(tag, Enum.valueOf(billboard, "CENTER"));
            type.getMethod("setSeeThrough", boolean.class).invoke(tag, Boolean.FALSE);
            Class<?> light = Class.forName("org.bukkit.entity.Display$Brightness");
            type.getMethod("setBrightness", light)
                    .invoke(tag, light.getConstructor(int.class, int.class).newInstance(15, 15));
            Class<?> v = Class.forName("org.joml.Vector3f");
            Class<?> q = Class.forName("org.joml.Quaternionf");
            Class<?> change = Class.forName("org.bukkit.util.Transformation");
            Constructor<?> vec = v.getConstructor(float.class, float.class, float.class);
            Object lifted = change.getConstructor(v, q, v, q)
                    .newInstance(vec.newInstance(0f, 0.28f, 0f), q.getConstructor().newInstance(),
                            vec.newInstance(1f, 1f, 1f), q.getConstructor().newInstance());
            type.getMethod("setTransformation", change).invoke(tag, lifted);
            wearer.addPassenger(tag);
            return tag;
        } catch (Throwable none) {
            if (tag != null) tag.remove();
            return null;
        }
    }

    /** While on, swings the hands in turn every six ticks. */
    static void bombHands(Player p, boolean on, int tick) {
        if (on && tick % 6 == 0) {
            try {
                if (tick % 12 == 0) p.swingMainHand();
                else p.swingOffHand();
            } catch (Throwable ignored) {
            }
        }
    }

    // --------------------------------------------------------------- world

    static int minHeight(World world) {
        try {
            return (Integer) World.class.getMethod("getMinHeight").invoke(world);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }

    /** The world's key, or a {@code minecraft:} key made from its name where the server has none. */
    static String dimension(World world) {
        try {
            return String.valueOf(World.class.getMethod("getKey").invoke(world));
        } catch (Throwable older) {
            return "minecraft:" + world.getName().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** A command sender whose output goes nowhere where the server can make one; the console otherwise. */
    static CommandSender quiet() {
        try {
            java.util.function.Consumer<Object> nothing = said -> { };
            Object sender = Bukkit.getServer().getClass()
                    .getMethod("createCommandSender", java.util.function.Consumer.class)
                    .invoke(Bukkit.getServer(), nothing);
            if (sender instanceof CommandSender cs) return cs;
        } catch (Throwable legacy) {
            // No such factory on this server.
        }
        return Bukkit.getConsoleSender();
    }

    private static java.lang.reflect.Method showEntity, hideEntity;
    private static boolean showLooked;

    /** Shows or hides an entity to one viewer, where the server can; nothing otherwise. */
    static void show(Plugin plugin, Player viewer, Entity entity, boolean shown) {
        try {
            if (!showLooked) {
                showLooked = true;
                showEntity = Player.class.getMethod("showEntity", Plugin.class, Entity.class);
                hideEntity = Player.class.getMethod("hideEntity", Plugin.class, Entity.class);
            }
            java.lang.reflect.Method m = shown ? showEntity : hideEntity;
            if (m != null) m.invoke(viewer, plugin, entity);
        } catch (Throwable none) {
        }
    }

    private static boolean sendEquipmentRead;

    private static java.lang.reflect.Method sendEquipment;

    /** Shows an item in a wearer's slot to one viewer only; false where the server cannot. */
    static boolean showArmor(Player viewer, org.bukkit.entity.LivingEntity wearer,
            org.bukkit.inventory.EquipmentSlot slot, org.bukkit.inventory.ItemStack item) {
        if (!sendEquipmentRead) {
            sendEquipmentRead = true;
            try {
                sendEquipment = Player.class.getMethod("sendEquipmentChange",
                        org.bukkit.entity.LivingEntity.class, org.bukkit.inventory.EquipmentSlot.class,
                        org.bukkit.inventory.ItemStack.class);
            } catch (ReflectiveOperationException | RuntimeException absent) {
                sendEquipment = null;
            }
        }
        if (sendEquipment == null) return false;
        try {
            sendEquipment.invoke(viewer, wearer, slot, item);
            return true;
        } catch (ReflectiveOperationException | RuntimeException broken) {
            return false;
        }
    }

    /**
     * Puts a harmless border of this size around x, z for one player only, or takes theirs away
     * when the size is 0 or less; false where the server has no per-player borders.
     */
    static boolean wall(Player player, double x, double z, double size) {
        try {
            Method set = Player.class.getMethod("setWorldBorder", org.bukkit.WorldBorder.class);
            if (size <= 0) {
                set.invoke(player, new Object[] { null });
                return true;
            }
            org.bukkit.WorldBorder border = (org.bukkit.WorldBorder)
                    org.bukkit.Server.class.getMethod("createWorldBorder")
                            .invoke(org.bukkit.Bukkit.getServer());
            border.setCenter(x, z);
            border.setSize(size);
            border.setWarningDistance(0);
            border.setDamageAmount(0);
            set.invoke(player, border);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError none) {
            return false;
        }
    }

    /**
     * Replaces the player's textures property, or removes it for a blank value, through Paper's
     * profile API. Returns the value and signature it had, or null where that API is missing.
     */
    static String[] skin(Player player, String value, String signature) {
        try {
            Class<?> profileType = Class.forName("com.destroystokyo.paper.profile.PlayerProfile");
            Class<?> propertyType = Class.forName("com.destroystokyo.paper.profile.ProfileProperty");
            Object profile = Player.class.getMethod("getPlayerProfile").invoke(player);
            String[] before = new String[] { "", "" };
            for (Object property : (Collection<?>) profileType.getMethod("getProperties").invoke(profile)) {
                if (!"textures".equals(propertyType.getMethod("getName").invoke(property))) continue;
                before[0] = String.valueOf(propertyType.getMethod("getValue").invoke(property));
                Object sig = propertyType.getMethod("getSignature").invoke(property);
                before[1] = sig == null ? "" : String.valueOf(sig);
            }
            profileType.getMethod("removeProperty", String.class).invoke(profile, "textures");
            if (value != null && !value.isEmpty()) {
                Object property = propertyType.getConstructor(String.class, String.class, String.class)
                        .newInstance("textures", value,
                                signature == null || signature.isEmpty() ? null : signature);
                profileType.getMethod("setProperty", propertyType).invoke(profile, property);
            }
            Player.class.getMethod("setPlayerProfile", profileType).invoke(player, profile);
            return before;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError none) {
            return null;
        }
    }

    /** Halfway up the entity. */
    static Location middle(LivingEntity e) {
        return e.getLocation().add(0D, e.getHeight() * 0.5, 0D);
    }

    // ---------------------------------------------------------------- keybinds

    private static final Pattern KEY = Pattern.compile("\\{key:([A-Za-z.0-9]+)\\}");

    /**
     * Legacy text with each {@code {key:name}} turned into the client's binding for
     * {@code key.name}, styled like the text in front of it.
     */
    static BaseComponent[] keyed(String text) {
        List<BaseComponent> out = new ArrayList<>();
        Matcher m = KEY.matcher(text);
        int at = 0;
        while (m.find()) {
            String colors = org.bukkit.ChatColor.getLastColors(text.substring(0, m.start()));
            legacy(out, org.bukkit.ChatColor.getLastColors(text.substring(0, at)) + text.substring(at, m.start()));
            KeybindComponent key = new KeybindComponent("key." + m.group(1));
            BaseComponent[] style = TextComponent.fromLegacyText(colors + "x");
            if (style.length > 0) key.copyFormatting(style[style.length - 1], true);
            out.add(key);
            at = m.end();
        }
        legacy(out, org.bukkit.ChatColor.getLastColors(text.substring(0, at)) + text.substring(at));
        return out.toArray(new BaseComponent[0]);
    }

    /** Adds legacy text as components, unless there is nothing but colour codes in it. */
    private static void legacy(List<BaseComponent> out, String text) {
        if (org.bukkit.ChatColor.stripColor(text).isEmpty()) return;
        Collections.addAll(out, TextComponent.fromLegacyText(text));
    }

    // ---------------------------------------------------------------- clients

    /** Whether the server is 1.21.4 or newer; true where its version cannot be read. */
    static boolean modelsWork() {
        Matcher m = Pattern.compile("^(\\d+)\\.(\\d+)(?:\\.(\\d+))?").matcher(Bukkit.getBukkitVersion());
        if (!m.find()) return true;
        int major = Integer.parseInt(m.group(1));
        int minor = Integer.parseInt(m.group(2));
        int patch = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
        return major > 1 || minor > 21 || minor == 21 && patch >= 4;
    }

    /** Per player: {issue, time the answer runs out}. */
    private static final Map<UUID, Object[]> CLIENTS = new ConcurrentHashMap<>();

    /** The kind of client this player is on where it matters — "bedrock", "old" or null — kept for a minute. */
    static String clientIssue(Player p) {
        Object[] known = CLIENTS.get(p.getUniqueId());
        long now = System.currentTimeMillis();
        if (known != null && (Long) known[1] > now) return (String) known[0];
        String issue = clientIssueNow(p);
        CLIENTS.put(p.getUniqueId(), new Object[] {issue, now + 60000L});
        return issue;
    }

    private static String clientIssueNow(Player p) {
        // "name:kind" pairs set by the locknload.clientKind system property come first.
        for (String entry : System.getProperty("locknload.clientKind", "").split(",")) {
            String[] kv = entry.split(":");
            if (kv.length == 2 && kv[0].equals(p.getName())) return kv[1];
        }
        UUID id = p.getUniqueId();
        try {
            Object api = Class.forName("org.geysermc.floodgate.api.FloodgateApi").getMethod("getInstance").invoke(null);
            if (Boolean.TRUE.equals(Class.forName("org.geysermc.floodgate.api.FloodgateApi")
                    .getMethod("isFloodgatePlayer", UUID.class).invoke(api, id))) return "bedrock";
        } catch (Throwable none) {
            // Without Floodgate, a bedrock player's id has its upper half empty.
            if (id.getMostSignificantBits() == 0L) return "bedrock";
        }
        try {
            Object api = Class.forName("org.geysermc.geyser.api.GeyserApi").getMethod("api").invoke(null);
            if (Boolean.TRUE.equals(Class.forName("org.geysermc.geyser.api.GeyserApi")
                    .getMethod("isBedrockPlayer", UUID.class).invoke(api, id))) return "bedrock";
        } catch (Throwable ignored) {
        }
        try {
            Object api = Class.forName("com.viaversion.viaversion.api.Via").getMethod("getAPI").invoke(null);
            Object version = Class.forName("com.viaversion.viaversion.api.ViaAPI")
                    .getMethod("getPlayerVersion", UUID.class).invoke(api, id);
            // A known protocol below 769 counts as an old client.
            if (!(version instanceof Integer v) || v <= 0 || v >= 769) return null;
            return "old";
        } catch (Throwable none) {
            return null;
        }
    }

    /** The player's ping, -1 where it cannot be read. */
    static int ping(Player p) {
        try {
            return (Integer) p.getClass().getMethod("getPing").invoke(p);
        } catch (Throwable none) {
            return -1;
        }
    }

    /** The player's tab list header, or null where it cannot be read. */
    static String header(Player p) {
        try {
            return p.getPlayerListHeader();
        } catch (Throwable none) {
            return null;
        }
    }

    static void header(Player p, String text) {
        try {
            p.setPlayerListHeader(text);
        } catch (Throwable ignored) {
        }
    }
}
