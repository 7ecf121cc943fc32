// Stand-in implementation of Player: inventory, cursor, open view, vanilla clicks and drags, messages.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import static standin.SInventory.empty;
import static standin.SInventory.withAmount;

/**
 * Simulates a connected player whose messages, sounds and chat components are recorded as plain
 * text through the host. The cursor and the open view drive click, drag and close handling: each
 * click or drag first fires the matching Bukkit event and changes slots only if no handler
 * cancelled it. Raw slot numbers follow the view layout, top inventory first, then the 27 main
 * slots, then the 9 hotbar slots.
 */
final class SPlayer implements Player {
    final Host host;
    final String name;
    final UUID id;
    final List<String> messages = new ArrayList<>();
    final SInventory.Player inventory = new SInventory.Player(this);
    /** The player's own view while nothing is open: a 9-cell crafting stand-in on top, so raw 9-44 match Bukkit. */
    final View own = new View(new SInventory(9, this, "Crafting"));
    View view = own;
    ItemStack cursor;
    Location location;
    boolean online = true;
    boolean dead;

    SPlayer(Host host, String name, Location location) {
        this.host = host;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.location = location;
    }

    final class View implements InventoryView {
        final Inventory top;

        View(Inventory top) { this.top = top; }

        @Override
        public Inventory getTopInventory() { return top; }

        @Override
        public Inventory getBottomInventory() { return inventory; }

        @Override
        public Player getPlayer() { return SPlayer.this; }

        @Override
        public ItemStack getCursor() { return cursor; }
    }

    // ----- identity, place, permissions, messages

    @Override
    public UUID getUniqueId() { return id; }

    @Override
    public String getName() { return name; }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public boolean isDead() { return dead; }

    @Override
    public World getWorld() { return location.getWorld(); }

    @Override
    public Location getLocation() { return location.clone(); }

    @Override
    public boolean hasPermission(String permission) { return host.permitted(this, permission); }

    @Override
    public boolean canSee(Player player) { return true; }

    @Override
    public void sendMessage(String message) {
        for (String line : message.split("\n")) host.say(this, ChatColor.stripColor(line));
    }

    @Override
    public void playSound(Location at, String sound, float volume, float pitch) {
        host.say(this, "(sound) " + sound + " " + volume + " " + pitch);
    }

    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) { host.say(SPlayer.this, render(components)); }

        @Override
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            host.say(SPlayer.this, (type == ChatMessageType.ACTION_BAR ? "(action bar) " : "") + render(components));
        }
    };

    @Override
    public Spigot spigot() { return spigot; }

    /** Plain text, then the click command and hover text if any component has them. */
    static String render(BaseComponent... components) {
        String text = ChatColor.stripColor(BaseComponent.toPlainText(components));
        String click = null;
        String hover = null;
        List<BaseComponent> todo = new ArrayList<>(List.of(components));
        for (int i = 0; i < todo.size(); i++) {
            BaseComponent c = todo.get(i);
            if (click == null && c.getClickEvent() != null) click = c.getClickEvent().getValue();
            if (hover == null && c.getHoverEvent() != null) hover = hoverText(c.getHoverEvent());
            if (c.getExtra() != null) todo.addAll(c.getExtra());
        }
        if (click == null && hover == null) return text;
        return text + "  (" + (click == null ? "" : "click: " + click + (hover == null ? "" : "; "))
                + (hover == null ? "" : "hover: " + hover) + ")";
    }

    private static String hoverText(HoverEvent event) {
        StringBuilder out = new StringBuilder();
        for (Content content : event.getContents()) {
            if (!(content instanceof Text t)) continue;
            Object v = t.getValue();
            out.append(v instanceof BaseComponent[] a ? BaseComponent.toPlainText(a)
                    : v instanceof BaseComponent b ? b.toPlainText() : String.valueOf(v));
        }
        return ChatColor.stripColor(out.toString());
    }

    @Override
    public EntityScheduler getScheduler() {
        return (plugin, task, retired) -> !online ? null : host.folia(plugin, t -> {
            if (online) task.accept(t);
            else if (retired != null) retired.run();
        }, 1, 0);
    }

    @Override
    public void updateInventory() {}

    @Override
    public void saveData() {}

    // ----- inventory and views

    @Override
    public PlayerInventory getInventory() { return inventory; }

    @Override
    public InventoryView getOpenInventory() { return view; }

    @Override
    public ItemStack getItemOnCursor() { return cursor; }

    @Override
    public void setItemOnCursor(ItemStack item) { cursor = empty(item) ? null : item.clone(); }

    @Override
    public InventoryView openInventory(Inventory top) {
        if (view != own) closeInventory();
        view = new View(top);
        return view;
    }

    @Override
    public void closeInventory() {
        View closing = view;
        if (closing != own) {
            host.callEvent(new InventoryCloseEvent(closing));
            if (view != closing) return; // a handler opened another one
            view = own;
        }
        if (empty(cursor)) return;
        ItemStack carried = cursor;
        cursor = null;
        if (dead) drop(carried);
        else inventory.addItem(carried).values().forEach(this::drop);
    }

    private void drop(ItemStack item) { getWorld().dropItemNaturally(getLocation(), item); }

    /** The inventory and index a raw slot of the open view points at, or null outside it. */
    private Inventory invAt(int raw) {
        int top = view.top.getSize();
        return raw < 0 || raw >= top + 36 ? null : raw < top ? view.top : inventory;
    }

    private int slotAt(int raw) {
        int top = view.top.getSize();
        return raw < top ? raw : raw - top < 27 ? raw - top + 9 : raw - top - 27;
    }

    void click(int raw, ClickType type) {
        Inventory inv = invAt(raw);
        if (inv == null) throw new IllegalArgumentException("no raw slot " + raw + " in " + name + "'s view");
        int slot = slotAt(raw);
        InventoryClickEvent event = new InventoryClickEvent(view, raw, type, action(inv.getItem(slot), type));
        host.callEvent(event);
        if (!event.isCancelled()) apply(event, inv, slot);
    }

    private InventoryAction action(ItemStack here, ClickType type) {
        boolean hand = !empty(cursor);
        switch (type) {
            case SHIFT_LEFT, SHIFT_RIGHT:
                return empty(here) ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
            case DOUBLE_CLICK:
                return hand ? InventoryAction.COLLECT_TO_CURSOR : InventoryAction.NOTHING;
            case LEFT, RIGHT:
                if (!hand) return empty(here) ? InventoryAction.NOTHING
                        : type == ClickType.LEFT ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF;
                if (empty(here)) return type == ClickType.LEFT ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
                if (!here.isSimilar(cursor)) return InventoryAction.SWAP_WITH_CURSOR;
                int room = here.getMaxStackSize() - here.getAmount();
                if (room <= 0) return InventoryAction.NOTHING;
                if (type == ClickType.RIGHT) return InventoryAction.PLACE_ONE;
                return cursor.getAmount() <= room ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
            // Number keys, drops, middle clicks and other click types are reported as UNKNOWN and
            // change nothing here, unlike the real server.
            default:
                return InventoryAction.UNKNOWN;
        }
    }

    private void apply(InventoryClickEvent event, Inventory inv, int slot) {
        ItemStack here = inv.getItem(slot);
        int has = empty(here) ? 0 : here.getAmount();
        switch (event.getAction()) {
            case PICKUP_ALL -> {
                cursor = here.clone();
                inv.setItem(slot, null);
            }
            case PICKUP_HALF -> {
                cursor = withAmount(here, (has + 1) / 2);
                inv.setItem(slot, withAmount(here, has / 2));
            }
            case PLACE_ALL, PLACE_SOME, PLACE_ONE -> {
                int room = cursor.getMaxStackSize() - has;
                int moved = Math.min(room, event.getAction() == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount());
                inv.setItem(slot, withAmount(cursor, has + moved));
                cursor = withAmount(cursor, cursor.getAmount() - moved);
            }
            case SWAP_WITH_CURSOR -> {
                ItemStack held = cursor;
                cursor = here.clone();
                inv.setItem(slot, held);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                int left;
                if (inv != inventory) {
                    left = inventory.fill(here, has, 0, 36);
                } else if (view == own) {
                    left = slot < 9 ? inventory.fill(here, has, 9, 36) : inventory.fill(here, has, 0, 9);
                } else {
                    left = ((SInventory) view.top).fill(here, has, 0, view.top.getSize());
                }
                inv.setItem(slot, withAmount(here, left));
            }
            case COLLECT_TO_CURSOR -> {
                int max = cursor.getMaxStackSize();
                for (int raw = 0; raw < view.top.getSize() + 36 && cursor.getAmount() < max; raw++) {
                    Inventory from = invAt(raw);
                    ItemStack there = from.getItem(slotAt(raw));
                    if (empty(there) || !there.isSimilar(cursor)) continue;
                    int moved = Math.min(max - cursor.getAmount(), there.getAmount());
                    cursor.setAmount(cursor.getAmount() + moved);
                    from.setItem(slotAt(raw), withAmount(there, there.getAmount() - moved));
                }
            }
            default -> {
            }
        }
    }

    /**
     * Only the left-button split is modelled: the cursor amount is divided evenly over the usable
     * slots, and there is no right-drag that places one item per slot.
     */
    void drag(Set<Integer> raws) {
        if (empty(cursor)) throw new IllegalArgumentException(name + " has nothing on the cursor to drag");
        for (int raw : raws) if (invAt(raw) == null) throw new IllegalArgumentException("no raw slot " + raw);
        InventoryDragEvent event = new InventoryDragEvent(view, raws);
        host.callEvent(event);
        if (event.isCancelled()) return;
        List<Integer> open = new ArrayList<>();
        for (int raw : raws) {
            ItemStack there = invAt(raw).getItem(slotAt(raw));
            if (empty(there) || there.isSimilar(cursor) && there.getAmount() < there.getMaxStackSize()) open.add(raw);
        }
        if (open.isEmpty()) return;
        int each = Math.max(1, cursor.getAmount() / open.size());
        int left = cursor.getAmount();
        for (int raw : open) {
            Inventory inv = invAt(raw);
            ItemStack there = inv.getItem(slotAt(raw));
            int has = empty(there) ? 0 : there.getAmount();
            int moved = Math.min(Math.min(each, left), cursor.getMaxStackSize() - has);
            inv.setItem(slotAt(raw), withAmount(cursor, has + moved));
            left -= moved;
        }
        cursor = withAmount(cursor, left);
    }

    /** Raw slot of an inventory index in the open view. */
    int rawOf(int index) {
        int top = view.top.getSize();
        return index < 9 ? top + 27 + index : top + index - 9;
    }
}
