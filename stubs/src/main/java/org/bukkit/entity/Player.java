// Stand-in for the Paper/Bukkit API (stubs/): a player. What the plug-in sends them is kept in `messages`
// (colour codes stripped, components as plain text with each clickable command shown after its part) and
// printed as "[Name] text"; the commands of clickable parts are kept in `clickCommands`. Potion effects,
// player time and weather, level and experience and the scoreboard shown are kept as set.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.WeatherType;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class Player extends HumanEntity implements OfflinePlayer {
    public final List<String> messages = new ArrayList<>();
    public final List<String> clickCommands = new ArrayList<>();
    /** How many teleports went through; the server's move tells by it that a handler teleported the player. */
    public int teleports;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private boolean online;
    private boolean playedBefore;
    private Scoreboard scoreboard;
    private long playerTime;
    private boolean playerTimeRelative = true;
    private WeatherType playerWeather;
    private int level;
    private boolean flying;

    public Player(String name, UUID uniqueId) {
        super(name, uniqueId);
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** Set by the server when the player joins or quits. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public void setPlayedBefore(boolean playedBefore) {
        this.playedBefore = playedBefore;
    }

    @Override
    public boolean isValid() {
        return online;
    }

    // --- chat ---------------------------------------------------------------------------

    @Override
    public void sendMessage(String message) {
        hear(ChatColor.stripColor(message));
    }

    @Override
    public void sendMessage(Component message) {
        StringBuilder text = new StringBuilder();
        render(message, text);
        hear(ChatColor.stripColor(text.toString()));
    }

    private void render(Component component, StringBuilder text) {
        text.append(PlainTextComponentSerializer.plainText().serialize(component.children(List.of())));
        for (Component child : component.children()) render(child, text);
        ClickEvent click = component.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.RUN_COMMAND) {
            text.append(" [").append(click.value()).append(']');
            clickCommands.add(click.value());
        }
    }

    private void hear(String text) {
        messages.add(text);
        System.out.println("[" + getName() + "] " + text);
    }

    // --- moving -------------------------------------------------------------------------

    /** Fires PlayerTeleportEvent; unless it is cancelled the player ends where the event says. */
    @Override
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        setLocation(event.getTo());
        teleports++;
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location to) {
        return CompletableFuture.completedFuture(teleport(to));
    }

    // --- kept state ---------------------------------------------------------------------

    /** The board shown, the server's main board until another is set. */
    public Scoreboard getScoreboard() {
        return scoreboard != null ? scoreboard : Bukkit.getScoreboardManager().getMainScoreboard();
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    /** Replaces any effect of the same type. */
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    public void setPlayerTime(long time, boolean relative) {
        this.playerTime = time;
        this.playerTimeRelative = relative;
    }

    /** The time set for this player (the offset, when relative: stand-in worlds keep no clock). */
    public long getPlayerTime() {
        return playerTime;
    }

    public boolean isPlayerTimeRelative() {
        return playerTimeRelative;
    }

    public void resetPlayerTime() {
        setPlayerTime(0, true);
    }

    /** The weather set for this player, or null when they see the world's. */
    public WeatherType getPlayerWeather() {
        return playerWeather;
    }

    public void setPlayerWeather(WeatherType type) {
        this.playerWeather = type;
    }

    public void resetPlayerWeather() {
        this.playerWeather = null;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
