/*
 * Draws one side of a trade session into a configured inventory and turns clicks on it into
 * session calls. draw takes a Snapshot for this side and lets MenuConfig paint the layout. It then
 * writes both offers, in index order, into the own and partner slot lists and picks the confirm,
 * partner-status and money item variants from the snapshot's state. onClick cancels every
 * top-inventory click and dispatches on the cell's configured action: take back or place an item,
 * confirm, open the money prompt, or cancel. Shift-clicks from the player's inventory are routed
 * into the offer. Closing returns the cursor stack to the player and cancels the trade unless this
 * side is in the money prompt.
 */
package net.beltaza.trade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.trade.lib.economy.EconomyHook;
import net.beltaza.trade.lib.gui.ItemSpec;
import net.beltaza.trade.lib.gui.Menu;
import net.beltaza.trade.lib.gui.MenuConfig;
import net.beltaza.trade.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * One player's view of a trade: both offers side by side.
 *
 * <p>Built almost entirely from <code>menu-trade.yml</code> — its size and which
 * slots exist, the button items, the status texts and the title. This file is
 * the machinery that places the player's items into the configured `own` slots and
 * the partner's offer into the `partner` slots, in the order they were entered.
 */
final class TradeMenu extends Menu {
    private final TradePlugin plugin;
    /**
     * Captured once at construction, so a reload that replaces the plugin's menu config does not
     * change a menu that is already built.
     */
    private final MenuConfig config;
    private final TradeSession session;
    /**
     * Which side of the session this menu shows: side.name is the viewer's name and side.other is
     * the partner's side.
     */
    private final TradeSession.Side side;

    /** Slot list of the configured "own" action — the offer gets written in this order. */
    private final List<Integer> ownSlots;
    /**
     * Cells of the partner action; cell i shows item i of the partner's offer, in the same order
     * that ownSlots uses for the viewer's own offer.
     */
    private final List<Integer> partnerSlots;

    /** Set while {@link #onClose} runs, so {@link #isOpenFor} reports the menu as closed. */
    private boolean closing;

    /**
     * The slot lists are resolved once here, so ownSlots.indexOf maps a clicked cell back to the
     * same offer index for the whole life of the menu.
     */
    TradeMenu(Player viewer, TradePlugin plugin, TradeSession session, TradeSession.Side side) {
        super(viewer);
        this.plugin = plugin;
        this.config = plugin.menuConfig();
        this.session = session;
        this.side = side;
        this.ownSlots = config.slotsOfAction("own");
        this.partnerSlots = config.slotsOfAction("partner");
    }

    @Override
    protected String title() {
        return Text.apply(config.title(), Map.of(
                "player", side.name,           // who is looking at this menu
                "partner", side.other.name));  // whom they are trading with
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    @Override
    protected boolean cancelByDefault() {
        // onClick decides itself which clicks to cancel.
        return false;
    }

    /** Whether the player currently has this menu's inventory open. */
    boolean isOpenFor(Player player) {
        if (closing) return false;
        Inventory mine = inventoryOrNull();
        InventoryView view = player.getOpenInventory();
        // Open means the player's current top inventory is this exact inventory. A menu whose
        // inventory has not been built yet is never open.
        return mine != null && view != null && view.getTopInventory().equals(mine);
    }

    /** Opens the menu only while the trade is live and the viewer online, and marks this side as opened. */
    @Override
    public void open() {
        // Does nothing for an ended session or an offline viewer, so a reopen after the money
        // prompt is skipped if the trade ended in the meantime. The side is marked as opened
        // before the base class opens the inventory.
        if (!session.live() || !viewer.isOnline()) return;
        session.markOpened(side);
        super.open();
    }

    /** Redraws everything and pushes the update if the viewer is looking at it. */
    void refreshNow() {
        if (inventoryOrNull() == null) return; // no draw before the first open
        draw();
        // updateInventory is pushed only while the viewer is looking at the menu; a closed menu is
        // redrawn without a push.
        if (isOpenFor(viewer)) viewer.updateInventory();
    }

    @Override
    protected void draw() {
        // All offer, money and confirmation values for this pass are read from this one snapshot.
        TradeSession.Snapshot snapshot = session.snapshot(side);
        Map<String, String> placeholders = placeholders(snapshot);
        Inventory menu = getInventory();

        // The symbols of the five dynamic actions are passed along; an action without any cells
        // passes '\0'.
        config.render(menu, viewer, placeholders,
                symbol("own"), symbol("partner"), symbol("confirm"),
                symbol("partner_status"), symbol("money"));

        // The offers: both sides only line up if both symbols cover the same
        // number of slots — TradePlugin.readConfiguration warns otherwise.
        for (int i = 0; i < ownSlots.size(); i++) {
            // Cells past the end of the offer array are cleared. With 12 own cells and a 3-item
            // offer, cells 3 to 11 are set to null.
            menu.setItem(ownSlots.get(i),
                    i < snapshot.own().length ? snapshot.own()[i] : null);
        }
        for (int i = 0; i < partnerSlots.size(); i++) {
            menu.setItem(partnerSlots.get(i),
                    i < snapshot.partner().length ? snapshot.partner()[i] : null);
        }

        // COUNTDOWN takes precedence over this side's own confirmation. Otherwise confirm_done
        // shows once this side has confirmed, and plain confirm before that.
        String confirm = snapshot.state() == TradeSession.State.COUNTDOWN
                ? "confirm_countdown"
                : snapshot.ownConfirmed() ? "confirm_done" : "confirm";
        // If the variant item is not configured, place falls back to the action's own item, so a
        // missing confirm_done still shows the confirm button.
        place(menu, "confirm", confirm, placeholders);
        place(menu, "partner_status",
                snapshot.partnerConfirmed() ? "partner_status_confirmed" : "partner_status",
                placeholders);

        if (plugin.moneyEnabled()) {
            place(menu, "money", "money", placeholders);
        } else {
            // No economy: the money button slots get the filler item instead.
            ItemSpec filler = config.item("filler");
            // A missing filler, or one built as air, clears the money cells instead.
            ItemStack fillerItem = filler == null ? null : filler.build(viewer, placeholders);
            for (int slot : config.slotsOfAction("money")) {
                menu.setItem(slot, fillerItem == null || fillerItem.getType().isAir() ? null : fillerItem);
            }
        }
    }

    /** Layout symbol of the first slot bound to the action, or '\0' if there is none. */
    private char symbol(String action) {
        List<Integer> slots = config.slotsOfAction(action);
        // Only the first cell's symbol is returned, even when the action is bound to several
        // cells.
        return slots.isEmpty() ? '\0' : config.layout().symbolAt(slots.get(0));
    }

    /** Places one item into all cells bound to the action, falling back to the action's own item; with neither the cells are cleared. */
    private void place(Inventory menu, String action, String variant, Map<String, String> placeholders) {
        ItemSpec spec = config.item(variant);
        if (spec == null) spec = config.item(action);
        for (int slot : config.slotsOfAction(action)) {
            // The item is built for each cell in turn. A built item of air type is written as
            // null, which empties the cell.
            ItemStack stack = spec == null ? null : spec.build(viewer, placeholders);
            menu.setItem(slot, stack == null || stack.getType().isAir() ? null : stack);
        }
    }

    // ----- placeholders ----------------------------------------------------------

    private Map<String, String> placeholders(TradeSession.Snapshot snapshot) {
        // A new map is made on every draw. Each amount appears twice, once through format and once
        // through formatExact, under the plain key and the _raw key.
        Map<String, String> map = new HashMap<>();
        map.put("player", side.name);
        map.put("partner", snapshot.partnerName());

        map.put("money", EconomyHook.format(snapshot.ownMoney()));
        map.put("money_raw", EconomyHook.formatExact(snapshot.ownMoney()));
        map.put("partner_money", EconomyHook.format(snapshot.partnerMoney()));
        map.put("partner_money_raw", EconomyHook.formatExact(snapshot.partnerMoney()));

        map.put("seconds", String.valueOf(snapshot.countdown()));
        // The viewer's balance, or 0 while no economy is available.
        map.put("balance", EconomyHook.format(
                plugin.economy().available() ? plugin.economy().balance(viewer) : 0));
        return map;
    }

    // ----- clicks ----------------------------------------------------------------

    @Override
    protected void onClick(InventoryClickEvent event) {
        ClickType click = event.getClick();
        InventoryAction action = event.getAction();

        // Clicks that collect or have no clear target are never allowed.
        if (click == ClickType.DOUBLE_CLICK
                || action == InventoryAction.COLLECT_TO_CURSOR
                || click == ClickType.UNKNOWN || action == InventoryAction.UNKNOWN) {
            event.setCancelled(true);
            return;
        }
        // A click that hits no inventory at all is left as it is.
        if (event.getClickedInventory() == null) return;

        // Clicks in the player's inventory are allowed, except moves into the other inventory.
        // Those are cancelled and replayed through shiftIn, so the item enters the offer through
        // session.add and the client never moves it.
        if (!clickedTopInventory(event)) {
            // Clicks in the player's own inventory pass; shift-clicks put the
            // stack into the offer instead.
            if (click.isShiftClick() || action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                event.setCancelled(true);
                shiftIn(event);
            }
            return;
        }
        // Every top-inventory click is cancelled before it is handled. Any change to the menu
        // comes only from the session calls below.
        event.setCancelled(true);
        // In an ended session the click stays cancelled and nothing else happens.
        if (!session.live()) return;

        // Cells without a configured action, such as fillers, do nothing.
        String slotAction = config.actionAt(event.getSlot());
        if (slotAction == null) return;
        switch (slotAction) {
            case "own" -> ownSlot(event);
            case "confirm" -> confirm();
            case "money" -> money();
            // The cancel button ends the trade with reason COMMAND, attributed to this side.
            case "cancel" -> session.cancel(TradeSession.Reason.COMMAND, side, viewer);
            default -> { /* "partner": nothing to take out, nothing to click */ }
        }
    }

    private void ownSlot(InventoryClickEvent event) {
        // A cell that is not in the own list gives -1 and is ignored.
        int index = ownSlots.indexOf(event.getSlot());
        if (index < 0) return;

        ItemStack onCursor = event.getCursor();
        // An empty cursor means taking the item at this index back out. A non-empty cursor means
        // placing the cursor stack at this index.
        if (TradeSession.empty(onCursor)) {
            ItemStack taken = session.takeBack(side, index);
            if (taken == null) return;
            giveBack(taken, index);
        } else {
            ItemStack placed = session.put(side, index, onCursor);
            // Whatever put returns goes back on the cursor, and the cursor is cleared when that is
            // empty.
            viewer.setItemOnCursor(TradeSession.empty(placed) ? null : placed);
        }
        // Refreshed after either branch, so the view shows the changed offer.
        session.refresh(side, viewer);
    }

    /**
     * Gives items taken out of the offer back into the inventory.
     *
     * <p>What does not fit goes back into the offer slot; if that fails too, it is
     * dropped at the player's feet.
     */
    private void giveBack(ItemStack item, int slot) {
        // addItem returns the stacks that did not fit; an empty map means everything went in and
        // there is nothing more to do.
        var rest = viewer.getInventory().addItem(item);
        if (rest.isEmpty()) return;
        for (ItemStack leftover : rest.values()) {
            // Each leftover is first put back into the offer slot it came from, and is dropped in
            // the world only if that fails.
            if (!session.restore(side, slot, leftover)) {
                viewer.getWorld().dropItemNaturally(viewer.getLocation(), leftover);
            }
        }
        // The full-inventory message is sent once, however many leftovers there were.
        plugin.tell(viewer, "inventory-full");
    }

    /**
     * Moves the shift-clicked stack into the offer; what did not fit stays in the
     * clicked slot.
     */
    private void shiftIn(InventoryClickEvent event) {
        ItemStack clicked = event.getCurrentItem();
        if (TradeSession.empty(clicked) || event.getClickedInventory() == null) return;

        // left is the part of the stack that did not fit into the offer. For example,
        // shift-clicking 64 items with room for 40 gives left = 24.
        int left = session.add(side, clicked);
        // If left equals the whole amount, nothing moved, so the clicked slot is not touched. The
        // offer-full message is sent only while the trade is live.
        if (left == clicked.getAmount()) {
            // Nothing fit into the offer.
            if (session.live()) plugin.tell(viewer, "offer-full");
            return;
        }

        ItemStack remains = null;
        if (left > 0) {
            // The clone keeps the item's data and only its amount is cut to the leftover. When
            // left is 0, remains stays null and the clicked slot is cleared.
            remains = clicked.clone();
            remains.setAmount(left);
        }
        event.getClickedInventory().setItem(event.getSlot(), remains);
        session.refresh(side, viewer);
    }

    private void confirm() {
        // Each Confirm result tells this viewer directly and reaches the partner through
        // session.hop. The placeholders carry this side's name for the partner's messages.
        TradeSession.Confirm result = session.confirm(side);
        Map<String, String> placeholders = Map.of("player", side.name);
        switch (result) {
            case LOCKED -> plugin.tell(viewer, "confirm-locked");
            case CONFIRMED -> {
                plugin.tell(viewer, "confirmed-you");
                plugin.cue(viewer, "confirm");
                session.hop(side.other, partner -> {
                    plugin.tell(partner, "confirmed-partner", placeholders);
                    plugin.cue(partner, "confirm");
                });
            }
            case WITHDRAWN -> {
                plugin.tell(viewer, "unconfirmed-you");
                session.hop(side.other, partner -> plugin.tell(partner, "unconfirmed-partner", placeholders));
            }
            case COUNTDOWN -> {
                plugin.cue(viewer, "confirm");
                session.hop(side.other, partner -> plugin.cue(partner, "confirm"));
            }
            case COMPLETE -> {
                session.refresh(side, viewer);
                // The view is refreshed before complete runs, and the early return skips the
                // second refresh after the trade has finished.
                session.complete();
                return;
            }
            // Any other result changes nothing and sends no message.
            default -> {
                return;
            }
        }
        // The button shows the new state.
        session.refresh(side, viewer);
    }

    private void money() {
        // Checked again at click time, because the money cells were drawn from an earlier state.
        if (!plugin.moneyEnabled()) {
            plugin.tell(viewer, "no-economy");
            return;
        }
        plugin.startMoneyPrompt(viewer, session, side);
    }

    // ----- closing ---------------------------------------------------------------

    @Override
    protected void onClose(InventoryCloseEvent event) {
        // While the flag is set, isOpenFor reports false. finally clears it even if cancel throws.
        closing = true;
        try {
            // The cursor is not part of the offer but the player's own — it must
            // not vanish with the menu.
            ItemStack carried = event.getView().getCursor();
            // A dead player's cursor is left alone; otherwise the cursor is cleared and its stack
            // is moved into the inventory.
            if (!TradeSession.empty(carried) && !viewer.isDead()) {
                viewer.setItemOnCursor(null);
                // Stacks that do not fit into the inventory are dropped at the player's feet.
                for (ItemStack spill
                        : viewer.getInventory().addItem(carried).values()) {
                    viewer.getWorld().dropItemNaturally(viewer.getLocation(), spill);
                }
            }

            // Closing for the money prompt is not leaving the trade.
            if (session.prompting(side)) return;

            // Any other close cancels the trade.
            session.cancel(TradeSession.Reason.CLOSED, side, viewer);
        } finally {
            closing = false;
        }
    }
}
