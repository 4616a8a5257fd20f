/* Stand-in for the Bukkit API: a recipe of ingredients in any order. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapelessRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final List<Material> ingredients = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) { this.key = key; this.result = result.clone(); }

    public NamespacedKey getKey() { return key; }
    @Override public ItemStack getResult() { return result.clone(); }
    public List<Material> getIngredients() { return new ArrayList<>(ingredients); }

    /**
     * Takes any number of ingredients in this stub, unlike Bukkit, which throws once a tenth is
     * added.
     */
    public ShapelessRecipe addIngredient(Material m) { ingredients.add(m); return this; }
}
