// Stand-in for the Paper server API: a player's storage, armor and extra (off-hand) slots.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Server;

/**
 * Stub inventory that prints its contents through the server after every change.
 */
public class PlayerInventory {

    private final Server server;
    private final String owner;
    private final ItemStack[] storage = new ItemStack[36];
    private final ItemStack[] armor = new ItemStack[4];
    private final ItemStack[] extra = new ItemStack[1];

    public PlayerInventory(Server server, String owner) {
        this.server = server;
        this.owner = owner;
    }

    public ItemStack[] getStorageContents() {
        return storage.clone();
    }

    public ItemStack[] getArmorContents() {
        return armor.clone();
    }

    public ItemStack[] getExtraContents() {
        return extra.clone();
    }

    public void setStorageContents(ItemStack[] items) {
        // Paper rejects longer arrays and empties slots beyond shorter ones; here a shorter array
        // throws and extra items are dropped.
        System.arraycopy(items, 0, storage, 0, storage.length);
        show();
    }

    public void setArmorContents(ItemStack[] items) {
        System.arraycopy(items, 0, armor, 0, armor.length);
        show();
    }

    public void setExtraContents(ItemStack[] items) {
        System.arraycopy(items, 0, extra, 0, extra.length);
        show();
    }

    public void clear() {
        Arrays.fill(storage, null);
        Arrays.fill(armor, null);
        Arrays.fill(extra, null);
        show();
    }

    /** Puts the stack in the first empty storage slot. */
    public void add(ItemStack item) {
        int slot = Arrays.asList(storage).indexOf(null);
        if (slot >= 0) storage[slot] = item;
        show();
    }

    /** Prints what the owner now holds. */
    public void show() {
        String items = Stream.of(storage, armor, extra).flatMap(Arrays::stream).filter(Objects::nonNull)
                .map(ItemStack::toString).collect(Collectors.joining(", "));
        server.print(owner + " inventory: " + (items.isEmpty() ? "empty" : items));
    }
}
