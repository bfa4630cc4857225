/*
 * Island bank menu. `build` draws the "bank" frame and adds a balance item that shows the island
 * bank balance and the viewer's own economy balance. It also places the deposit, withdraw, history
 * and back buttons. Deposit and withdraw close the inventory and pass the viewer's next chat line
 * to the chat input prompt. That callback parses an amount, calls the bank service and reopens a
 * new BankMenu. History and back open other menus for the same island and viewer.
 */
package net.lorletix.skyblock.gui.menus;

import java.util.Map;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.bank.BankService;
import net.lorletix.skyblock.config.MenuDefinition;
import net.lorletix.skyblock.config.MenuSlotItem;
import net.lorletix.skyblock.gui.ItemBuilder;
import net.lorletix.skyblock.gui.Menu;
import net.lorletix.skyblock.gui.MenuFrame;
import net.lorletix.skyblock.island.Island;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The island bank GUI. Shows the bank balance, the viewer's personal
 * (server) balance and lets players deposit or withdraw through the chat
 * prompt.
 */
public class BankMenu extends Menu {

    private final ShadowSkyBlockPlugin plugin;
    private final Island island;

    public BankMenu(ShadowSkyBlockPlugin plugin, Island island, Player viewer) {
        super(viewer);
        this.plugin = plugin;
        this.island = island;
    }

    /**
     * Read from the config manager on every call instead of being stored. Title, size, placement
     * and click matching therefore all use whatever "bank" definition is current at that moment.
     */
    private MenuDefinition definition() {
        return plugin.getConfigManager().getMenu("bank");
    }

    @Override
    public String getTitle() {
        return plugin.getMessages().translate(definition().title());
    }

    @Override
    public int getSize() {
        return definition().size();
    }

    @Override
    public void build(Inventory inventory) {
        MenuDefinition def = definition();
        MenuFrame.draw(inventory, plugin.getMessages(), plugin.getConfigManager(), "bank");

        placeBalance(inventory, def);
        placeItem(inventory, def, "deposit");
        placeItem(inventory, def, "withdraw");
        placeItem(inventory, def, "history");
        placeCommonItem(inventory, plugin.getMessages(),
                plugin.getConfigManager().getCommonItem("back"));
    }

    /** The headline item showing the island bank and personal balances. */
    private void placeBalance(Inventory inventory, MenuDefinition def) {
        MenuSlotItem item = def.item("balance");
        // Without a "balance" entry the slot keeps whatever the frame put there, and no economy
        // lookups are made.
        if (item == null) {
            return;
        }
        // Both amounts go through the economy service's formatter before they replace %bank% and
        // %personal% in the configured template.
        String bank = plugin.getEconomyService().format(island.getBankBalance());
        String personal = plugin.getEconomyService().format(
                plugin.getEconomyService().getBalance(viewer));
        ItemStack built = ItemBuilder.build(plugin.getMessages(), item.template(),
                Map.of("%bank%", bank, "%personal%", personal));
        ItemBuilder.place(inventory, item.slot(), built);
    }

    /** Places a configured button by key with its default lore. */
    private void placeItem(Inventory inventory, MenuDefinition def, String key) {
        MenuSlotItem item = def.item(key);
        if (item != null) {
            ItemBuilder.place(inventory, item.slot(),
                    ItemBuilder.build(plugin.getMessages(), item.template()));
        }
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        MenuDefinition def = definition();
        // Raw slots index the whole view, so a click in the player's own inventory (raw slot at or
        // past the menu size) matches no button here.
        int slot = event.getRawSlot();
        // The checks run in a fixed order, so if two keys are configured on the same slot, deposit
        // beats withdraw, which beats history, which beats back.
        if (isSlot(def, "deposit", slot)) {
            askAmount(true);
        } else if (isSlot(def, "withdraw", slot)) {
            askAmount(false);
        } else if (isSlot(def, "history", slot)) {
            new BankHistoryMenu(plugin, island, viewer).open(plugin.getMenuManager());
        } else if (isCommonSlot(plugin.getConfigManager().getCommonItem("back"), slot)) {
            new IslandControlPanelMenu(plugin, island, viewer).open(plugin.getMenuManager());
        }
    }

    /**
     * Closes the GUI and asks the player for an amount through the chat
     * prompt. "cancel" (any case) re-opens the menu.
     */
    private void askAmount(boolean deposit) {
        // Checked before the inventory is closed, so without an economy the player keeps the menu
        // open and only gets the message.
        if (!plugin.getEconomyService().isAvailable()) {
            viewer.sendMessage(plugin.getMessages().line("bank.no-economy"));
            return;
        }
        // The inventory is closed so the player can type in chat. Every branch of the callback
        // then opens a fresh BankMenu instead of reusing this one.
        viewer.closeInventory();
        viewer.sendMessage(plugin.getMessages().line(deposit ? "bank.ask-deposit" : "bank.ask-withdraw"));
        plugin.getChatInputPrompt().await(viewer, input -> {
            // Compared without trimming. An input like " cancel" falls through to parsing, fails
            // as a number and also just reopens the menu.
            if (input.equalsIgnoreCase("cancel")) {
                viewer.sendMessage(plugin.getMessages().line("bank.cancelled"));
                reopen();
                return;
            }

            double amount;
            try {
                // A comma counts as the decimal point, so "12,5" parses as 12.5. No range check is
                // done here; the parsed value goes to the bank service as is.
                amount = Double.parseDouble(input.trim().replace(',', '.'));
            } catch (NumberFormatException e) {
                viewer.sendMessage(plugin.getMessages().line("bank.invalid-amount"));
                reopen();
                return;
            }

            BankService.Result result = deposit
                    ? plugin.getBankService().deposit(viewer, island, amount)
                    : plugin.getBankService().withdraw(viewer, island, amount);
            // An empty description sends no message, but the menu is still reopened below.
            String outcome = plugin.getBankService().describe(result);
            if (!outcome.isEmpty()) {
                viewer.sendMessage(plugin.getMessages().translate(outcome));
            }
            reopen();
        });
    }

    /** Re-opens the bank menu, used after chat prompts. */
    private void reopen() {
        // A new instance is used so that `build` reads the balances as they are after the deposit
        // or withdrawal.
        new BankMenu(plugin, island, viewer).open(plugin.getMenuManager());
    }

    /** Whether the clicked slot is the configured slot for a button. */
    private boolean isSlot(MenuDefinition def, String key, int slot) {
        MenuSlotItem item = def.item(key);
        // The configured slot is normalised with `ItemBuilder.safeSlot` against the current menu
        // size before it is compared with the clicked raw slot.
        return item != null && ItemBuilder.safeSlot(item.slot(), getSize()) == slot;
    }
}
