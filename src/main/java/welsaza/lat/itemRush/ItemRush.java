/*
 * Runs a timed item-hunt minigame: a waiting loop starts a round once enough players are online,
 * each round takes a target material from a shuffled per-difficulty list, and the first player
 * found holding it wins. The field state moves WAITING to ACTIVE, then to INTERMISSION on a win or
 * timeout, then back to ACTIVE or WAITING. Inventory-related event handlers feed checkWin, mostly
 * one tick later, and a win updates streaks, rewards and difficulty progression. Timers, the boss
 * bar and the scoreboard share the state fields, and each scheduled task is tracked by an id where
 * -1 means none.
 */
package welsaza.lat.itemRush;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * The plugin registers itself as the listener for its own handlers and as the tab completer for
 * the itemrush command, and it schedules its repeating work with the scheduler's sync methods.
 */
public final class ItemRush extends JavaPlugin implements Listener, TabCompleter {

    // ===== GAME STATE =====
    private enum GameState { WAITING, ACTIVE, INTERMISSION }
    /**
     * The declared order is the progression order used by advanceDifficultyIfNeeded, and the
     * lowercased name picks the config list, e.g. MEDIUM reads difficulties.medium.
     */
    private enum Difficulty { EASY, MEDIUM, HARD }

    /**
     * Every event handler and every timer tick checks this value first, so changing it is how a
     * phase is ended.
     */
    private GameState state = GameState.WAITING;
    private Difficulty currentDifficulty;
    private Material targetItem;
    private String targetItemDisplay;
    /**
     * Set by win so that checks still queued from the same round do nothing. Cleared only when
     * startRound begins the next round.
     */
    private boolean isWinningRound = false;

    // Difficulty progression
    private int roundsCompletedInCurrentDifficulty = 0;
    private int requiredRoundsForCurrentDifficulty = 3; // configurable
    private boolean gameCompleted = false;
    /**
     * Queue of targets consumed from the front. It is refilled and reshuffled only when empty, so
     * each configured item is used once before any repeats, and a name listed twice appears twice.
     */
    private List<Material> remainingItemsForDifficulty = new ArrayList<>();

    // Timers
    private BossBar bossBar;
    private int roundTimeSeconds;
    private int intermissionSeconds;
    /**
     * The starters cancel any id still stored here before scheduling a new task, which keeps at
     * most one task of each kind running.
     */
    private int timerTask = -1;
    private int intermissionTask = -1;
    private int scoreboardTask = -1;
    private int waitingTask = -1;
    /**
     * Seconds left in the round, lowered by one on each 20-tick run of the round timer.
     */
    private int timeLeft;

    // Player data
    private final Map<UUID, Integer> playerStreaks = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> playerWins = new ConcurrentHashMap<>();
    private final Map<UUID, Double> playerMoney = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> playerPoints = new ConcurrentHashMap<>();

    // Lobby
    private Location lobbyLocation;

    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Read only when the config is loaded. If a reload turns it off, the updater stays scheduled
     * but updateScoreboards returns at once.
     */
    private boolean scoreboardEnabled = true;

    @Override
    public void onEnable() {
        // The config must be written and read before startWaiting and the scoreboard updater run,
        // because both read min-players, difficulty and scoreboard settings.
        saveDefaultConfig();
        loadConfigValues();
        Bukkit.getPluginManager().registerEvents(this, this);
        registerCommands();
        startWaiting();
        if (scoreboardEnabled) {
            startScoreboardUpdater();
        }
        getLogger().info("ItemRush enabled.");
    }

    @Override
    public void onDisable() {
        // Cancels every scheduled task id and detaches the boss bar from online players.
        stopAllTasks();
        removeBossBar();
        getLogger().info("ItemRush disabled.");
    }

    // ===== CONFIG =====
    private void loadConfigValues() {
        // Missing keys fall back to the second argument, e.g. a 300-second round and a 10-second
        // intermission.
        roundTimeSeconds = getConfig().getInt("round-time", 300);
        intermissionSeconds = getConfig().getInt("intermission-time", 10);
        requiredRoundsForCurrentDifficulty = getConfig().getInt("progression.easy", 3);
        scoreboardEnabled = getConfig().getBoolean("scoreboard-enabled", true);
        // Every load, including the reload subcommand, restarts progression at EASY with zero
        // completed rounds.
        currentDifficulty = Difficulty.EASY;
        roundsCompletedInCurrentDifficulty = 0;
        gameCompleted = false;
        // Needs currentDifficulty set above, because the refresh builds its config path from that
        // value's name.
        refreshRemainingItems();
    }

    /**
     * Rebuilds the target queue from difficulties.<difficulty>. An empty or missing list falls
     * back to three fixed materials. Names that don't resolve, or that resolve to a material that
     * isn't an item, are logged and skipped, so the queue can end up empty when every configured
     * name is rejected.
     */
    private void refreshRemainingItems() {
        remainingItemsForDifficulty.clear();
        String diffPath = "difficulties." + currentDifficulty.name().toLowerCase();
        List<String> itemsList = getConfig().getStringList(diffPath);
        if (itemsList.isEmpty()) {
            getLogger().warning("No items found for difficulty " + currentDifficulty + ". Using defaults.");
            itemsList = List.of("DIAMOND", "EMERALD", "GOLD_INGOT");
        }
        for (String matName : itemsList) {
            Material mat = Material.getMaterial(matName);
            if (mat != null && mat.isItem()) {
                remainingItemsForDifficulty.add(mat);
            } else {
                getLogger().warning("Invalid material: " + matName);
            }
        }
        // Gives a random order, since chooseRandomItem always takes index 0.
        Collections.shuffle(remainingItemsForDifficulty);
        getLogger().info("Loaded " + remainingItemsForDifficulty.size() + " items for " + currentDifficulty);
    }

    /**
     * Builds a display name, e.g. GOLD_INGOT becomes "gold ingot", each word is capitalised to
     * give "Gold Ingot", and the trailing space is trimmed.
     */
    private String formatMaterialName(Material material) {
        String name = material.name().toLowerCase().replace("_", " ");
        String[] parts = name.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)).append(" ");
        }
        return sb.toString().trim();
    }

    // ===== COMMANDS =====
    private void registerCommands() {
        PluginCommand cmd = getCommand("itemrush");
        // getCommand gives null when the plugin descriptor doesn't declare itemrush, and then no
        // executor is attached.
        if (cmd != null) {
            cmd.setExecutor(new AdminCommand());
            cmd.setTabCompleter(this);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Players without the admin permission get no suggestions at all.
        if (!sender.hasPermission("itemrush.admin")) return List.of();
        // Only the first argument is completed, by prefix, so "re" offers reload and
        // resetprogression.
        if (args.length == 1) {
            return List.of("start", "stop", "reload", "setlobby", "resetprogression").stream()
                    .filter(c -> c.startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        }
        return List.of();
    }

    /**
     * Inner class, so it reads and changes the plugin's game state directly. It returns true on
     * every path, so the server never prints the command's usage text.
     */
    private class AdminCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!sender.hasPermission("itemrush.admin")) {
                sender.sendMessage(parseMsg("<red>No permission."));
                return true;
            }
            if (args.length == 0) {
                sender.sendMessage(parseMsg("<gold>/itemrush start"));
                sender.sendMessage(parseMsg("<gold>/itemrush stop"));
                sender.sendMessage(parseMsg("<gold>/itemrush reload"));
                sender.sendMessage(parseMsg("<gold>/itemrush setlobby"));
                sender.sendMessage(parseMsg("<gold>/itemrush resetprogression"));
                return true;
            }
            switch (args[0].toLowerCase()) {
                case "start":
                    // Starts a round at once and skips the min-players check. The waiting task
                    // sees the new state on its next run and cancels itself.
                    if (state == GameState.WAITING) {
                        startRound();
                        sender.sendMessage(parseMsg("<green>Game started."));
                    } else {
                        sender.sendMessage(parseMsg("<red>Game already running."));
                    }
                    break;
                case "stop":
                    // stopGame goes back to waiting, and that loop starts a new round about a
                    // second later if enough players are online.
                    stopGame();
                    sender.sendMessage(parseMsg("<red>Game stopped."));
                    break;
                case "reload":
                    // reloadConfig re-reads the file, then loadConfigValues resets progression and
                    // rebuilds the queue. A round already running keeps its current target until
                    // it ends.
                    reloadConfig();
                    loadConfigValues();
                    refreshRemainingItems();
                    sender.sendMessage(parseMsg("<green>Config reloaded."));
                    break;
                case "setlobby":
                    if (sender instanceof Player) {
                        // Kept only in this field; nothing here saves it to the config.
                        lobbyLocation = ((Player) sender).getLocation();
                        sender.sendMessage(parseMsg("<green>Lobby set."));
                    } else {
                        sender.sendMessage(parseMsg("<red>Only players can set lobby."));
                    }
                    break;
                case "resetprogression":
                    resetProgression();
                    sender.sendMessage(parseMsg("<green>Progression reset."));
                    break;
                default:
                    sender.sendMessage(parseMsg("<red>Unknown subcommand."));
                    break;
            }
            return true;
        }
    }

    // ===== DIFFICULTY PROGRESSION =====
    private void advanceDifficultyIfNeeded() {
        int required = getRequiredRoundsForDifficulty(currentDifficulty);
        if (required == -1) return; // endless hard mode
        if (roundsCompletedInCurrentDifficulty >= required) {
            switch (currentDifficulty) {
                case EASY:
                    currentDifficulty = Difficulty.MEDIUM;
                    roundsCompletedInCurrentDifficulty = 0;
                    requiredRoundsForCurrentDifficulty = getConfig().getInt("progression.medium", 3);
                    refreshRemainingItems();
                    broadcast("<gold><bold>✦ DIFFICULTY UPGRADED TO MEDIUM ✦");
                    break;
                case MEDIUM:
                    currentDifficulty = Difficulty.HARD;
                    roundsCompletedInCurrentDifficulty = 0;
                    requiredRoundsForCurrentDifficulty = getConfig().getInt("progression.hard", -1);
                    refreshRemainingItems();
                    broadcast("<gold><bold>✦ DIFFICULTY UPGRADED TO HARD ✦");
                    break;
                case HARD:
                    gameCompleted = true;
                    broadcast("<green><bold>✦ CONGRATULATIONS! YOU COMPLETED ALL STAGES ✦");
                    resetProgression();
                    broadcast("<yellow>Progression reset. Back to EASY.");
                    break;
            }
        }
    }

    /**
     * Reads the config on every call, so a reload changes the thresholds at once. HARD defaults to
     * -1, the endless marker.
     */
    private int getRequiredRoundsForDifficulty(Difficulty diff) {
        return switch (diff) {
            case EASY -> getConfig().getInt("progression.easy", 3);
            case MEDIUM -> getConfig().getInt("progression.medium", 3);
            case HARD -> getConfig().getInt("progression.hard", -1);
        };
    }

    /**
     * Shared by the subcommand, the completion of HARD and startRound. It rebuilds the queue so
     * that later targets come from the EASY list.
     */
    private void resetProgression() {
        currentDifficulty = Difficulty.EASY;
        roundsCompletedInCurrentDifficulty = 0;
        requiredRoundsForCurrentDifficulty = getConfig().getInt("progression.easy", 3);
        gameCompleted = false;
        refreshRemainingItems();
        broadcast("<green>Progression reset. Now on EASY.");
    }

    // ===== GAME FLOW =====
    private void startWaiting() {
        // Replaces any round bar with a yellow waiting bar for players online now. Players who
        // join later are added in onPlayerJoin.
        state = GameState.WAITING;
        removeBossBar();
        bossBar = BossBar.bossBar(parseMsg("<yellow>Waiting for players..."), 1f, BossBar.Color.YELLOW, BossBar.Overlay.PROGRESS);
        for (Player p : getOnlinePlayers()) bossBar.addViewer(p);

        if (waitingTask != -1) Bukkit.getScheduler().cancelTask(waitingTask);
        // Polls once a second, starting one second after scheduling, until enough players are
        // online.
        waitingTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Another path, such as the start subcommand, has already left WAITING, so this
                // task stops itself.
                if (state != GameState.WAITING) {
                    cancel();
                    waitingTask = -1;
                    return;
                }
                if (hasEnoughPlayers()) {
                    startRound();
                    cancel();
                    waitingTask = -1;
                }
            }
        }.runTaskTimer(this, 20L, 20L).getTaskId();
    }

    private boolean hasEnoughPlayers() {
        // Read on each check, default 2, so a reload applies on the next poll.
        int min = getConfig().getInt("min-players", 2);
        return getOnlinePlayersCount() >= min;
    }

    private void startRound() {
        if (gameCompleted) resetProgression();
        state = GameState.ACTIVE;
        // Reopens win detection, which was closed by the previous win.
        isWinningRound = false;
        chooseRandomItem();
        timeLeft = roundTimeSeconds;

        // The old bar is detached first so that viewers don't see both bars at once.
        removeBossBar();
        String prefix = switch (currentDifficulty) {
            case EASY -> "<green>[EASY] ";
            case MEDIUM -> "<yellow>[MEDIUM] ";
            case HARD -> "<red>[HARD] ";
        };
        bossBar = BossBar.bossBar(parseMsg(prefix + "<gold>Target: <yellow>" + targetItemDisplay),
                1f, BossBar.Color.GREEN, BossBar.Overlay.PROGRESS);
        for (Player p : getOnlinePlayers()) {
            bossBar.addViewer(p);
            p.sendMessage(parseMsg(prefix + "<green>Find: <gold>" + targetItemDisplay));
            p.showTitle(Title.title(parseMsg("<gold><bold>ITEM RUSH"), parseMsg(prefix + "<yellow>" + targetItemDisplay),
                    Title.Times.times(Duration.ofMillis(500), Duration.ofSeconds(3), Duration.ofMillis(500))));
            if (isSoundEnabled()) p.playSound(p.getLocation(), getGameStartSound(), 1f, 1f);
        }
        broadcast(prefix + "<green>New round started!");
        broadcast(prefix + "<yellow>Target item: <gold>" + targetItemDisplay);
        startTimer();
    }

    private boolean isSoundEnabled() {
        return getConfig().getBoolean("sounds.enabled", true);
    }

    private Sound getGameStartSound() {
        String soundName = getConfig().getString("sounds.game-start", "ENTITY_PLAYER_LEVELUP");
        return getSound(soundName, Sound.ENTITY_PLAYER_LEVELUP);
    }

    private Sound getWinSound() {
        String soundName = getConfig().getString("sounds.win", "ENTITY_FIREWORK_ROCKET_BLAST");
        return getSound(soundName, Sound.ENTITY_FIREWORK_ROCKET_BLAST);
    }

    private Sound getTimeoutSound() {
        String soundName = getConfig().getString("sounds.timeout", "ENTITY_ENDER_DRAGON_GROWL");
        return getSound(soundName, Sound.ENTITY_ENDER_DRAGON_GROWL);
    }

    /**
     * Reads the config on every call, so a reload can change sounds without a restart.
     */
    private Sound getSound(String name, Sound def) {
        try {
            // A registry key such as entity.player.levelup is found in the registry, a constant
            // name such as ENTITY_PLAYER_LEVELUP by valueOf. An unknown name gives the default.
            Sound sound = Registry.SOUNDS.get(NamespacedKey.minecraft(name.toLowerCase()));
            return sound != null ? sound : Sound.valueOf(name.toUpperCase());
        } catch (Exception e) {
            // An invalid key character or a name with no matching constant throws, and the default
            // is used instead.
            return def;
        }
    }

    private void chooseRandomItem() {
        // The second empty check only happens when every configured name was rejected, because an
        // empty config list already gets defaults. Diamond then becomes the target each round.
        if (remainingItemsForDifficulty.isEmpty()) {
            refreshRemainingItems();
            if (remainingItemsForDifficulty.isEmpty()) {
                targetItem = Material.DIAMOND;
                targetItemDisplay = "Diamond";
                return;
            }
        }
        targetItem = remainingItemsForDifficulty.remove(0);
        targetItemDisplay = formatMaterialName(targetItem);
    }

    /**
     * Runs every 20 ticks starting on the next tick, so the first run already decrements: with
     * round-time 300 the bar first shows 299s. The progress bar is timeLeft / roundTimeSeconds
     * clamped at 0, e.g. 150 / 300 gives 0.5.
     */
    private void startTimer() {
        if (timerTask != -1) Bukkit.getScheduler().cancelTask(timerTask);
        timerTask = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, () -> {
            // Outside ACTIVE the task stays scheduled but does nothing. win cancels it through
            // stopTimer.
            if (state != GameState.ACTIVE) return;
            timeLeft--;
            if (bossBar != null) {
                float prog = Math.max((float) timeLeft / roundTimeSeconds, 0f);
                bossBar.progress(prog);
                String prefix = switch (currentDifficulty) {
                    case EASY -> "<green>[EASY] ";
                    case MEDIUM -> "<yellow>[MEDIUM] ";
                    case HARD -> "<red>[HARD] ";
                };
                bossBar.name(parseMsg(prefix + "<gold>Find: <yellow>" + targetItemDisplay + " <gray>| <white>" + timeLeft + "s"));
            }
            sendActionBar();
            if (timeLeft <= 0) {
                // Cancelled before timeout runs, so the round can't time out twice.
                Bukkit.getScheduler().cancelTask(timerTask);
                timerTask = -1;
                timeout();
            }
        }, 0L, 20L);
    }

    /**
     * A timeout leaves streaks and the progression counter unchanged. Only wins count toward
     * difficulty.
     */
    private void timeout() {
        state = GameState.INTERMISSION;
        removeBossBar();
        broadcast("<red>Nobody found the item.");
        for (Player p : getOnlinePlayers()) {
            p.showTitle(Title.title(parseMsg("<red><bold>TIME OUT"), parseMsg("<gray>Nobody found it"),
                    Title.Times.times(Duration.ofMillis(500), Duration.ofSeconds(3), Duration.ofMillis(500))));
            if (isSoundEnabled()) p.playSound(p.getLocation(), getTimeoutSound(), 1f, 1f);
        }
        startIntermission();
    }

    /**
     * The first run happens on the next tick and each run lowers cd by one. With intermission-time
     * 10, cd reaches 0 after ten runs and the eleventh run ends the intermission, about ten
     * seconds later.
     */
    private void startIntermission() {
        if (intermissionTask != -1) Bukkit.getScheduler().cancelTask(intermissionTask);
        intermissionTask = new BukkitRunnable() {
            int cd = intermissionSeconds;
            @Override
            public void run() {
                // Stops itself if the state changed meanwhile, for example through the stop
                // subcommand.
                if (state != GameState.INTERMISSION) {
                    cancel();
                    intermissionTask = -1;
                    return;
                }
                if (cd <= 0) {
                    cancel();
                    intermissionTask = -1;
                    // Another round needs the minimum player count again; otherwise play falls
                    // back to the waiting loop.
                    if (hasEnoughPlayers()) startRound();
                    else {
                        broadcast("<red>Not enough players. Waiting...");
                        stopGame();
                    }
                    return;
                }
                cd--;
            }
        }.runTaskTimer(this, 0L, 20L).getTaskId();
    }

    private void stopGame() {
        // Clearing targetItem makes any checkWin still queued return early.
        stopAllTasks();
        removeBossBar();
        state = GameState.WAITING;
        targetItem = null;
        startWaiting();
        // stopAllTasks also cancels the scoreboard updater, so restart it
        if (scoreboardEnabled) startScoreboardUpdater();
    }

    // ===== EVENTS =====
    @EventHandler
    public void onPickup(PlayerAttemptPickupItemEvent e) {
        // The check waits one tick so that it inspects the inventory after the pickup has been
        // handled. If the pickup was cancelled, the item is simply not found.
        if (state == GameState.ACTIVE && !isWinningRound) {
            Bukkit.getScheduler().runTaskLater(this, () -> checkWin(e.getPlayer()), 1L);
        }
    }

    @EventHandler
    public void onCraft(CraftItemEvent e) {
        // The crafted result reaches the inventory after the event, so the check runs one tick
        // later.
        if (state == GameState.ACTIVE && !isWinningRound && e.getWhoClicked() instanceof Player p) {
            Bukkit.getScheduler().runTaskLater(this, () -> checkWin(p), 1L);
        }
    }

    @EventHandler
    public void onSmelt(FurnaceExtractEvent e) {
        if (state == GameState.ACTIVE && !isWinningRound) {
            // Checked without delay, unlike the other handlers.
            checkWin(e.getPlayer());
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // Covers items moved in from containers or other slots. The one-tick delay lets the click
        // finish first.
        if (state == GameState.ACTIVE && !isWinningRound && e.getWhoClicked() instanceof Player p) {
            Bukkit.getScheduler().runTaskLater(this, () -> checkWin(p), 1L);
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent e) {
        if (state == GameState.ACTIVE && !isWinningRound && e.getWhoClicked() instanceof Player p) {
            Bukkit.getScheduler().runTaskLater(this, () -> checkWin(p), 1L);
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // A player who joins mid-round sees the current bar, and gets a scoreboard now instead of
        // on the next one-second update.
        if (bossBar != null) bossBar.addViewer(p);
        if (scoreboardEnabled) updateScoreboardForPlayer(p);
    }

    private void checkWin(Player p) {
        // Deferred checks can run after someone else has won or after the game was stopped, so the
        // state is checked again here.
        if (state != GameState.ACTIVE || isWinningRound || targetItem == null) return;
        if (playerHasItem(p, targetItem)) win(p);
    }

    /**
     * Matches on material alone, ignoring amount and meta, across every slot returned by
     * getContents.
     */
    private boolean playerHasItem(Player p, Material m) {
        for (ItemStack i : p.getInventory().getContents()) {
            if (i != null && i.getType() == m) return true;
        }
        return false;
    }

    /**
     * The guard drops a second winner in the same round. State moves to INTERMISSION before any
     * rewards so that further checks stop. Rewards scale by 1 + streak × streak-multiplier: with
     * defaults and streak 2 that is 2.0, giving 200 money, 20 points and 100 exp, and streak 1
     * gives 1.5.
     */
    private synchronized void win(Player winner) {
        if (state != GameState.ACTIVE || isWinningRound) return;
        isWinningRound = true;
        state = GameState.INTERMISSION;
        removeBossBar();
        stopTimer();

        UUID uuid = winner.getUniqueId();
        int streak = playerStreaks.getOrDefault(uuid, 0) + 1;
        playerStreaks.put(uuid, streak);
        // Only players already in the map are reset to 0. Players who never won have no entry, and
        // the getOrDefault reads treat a missing entry as 0.
        playerStreaks.keySet().forEach(other -> { if (!other.equals(uuid)) playerStreaks.put(other, 0); });
        playerWins.put(uuid, playerWins.getOrDefault(uuid, 0) + 1);

        if (getConfig().getBoolean("rewards.enabled", true)) {
            double baseMoney = getConfig().getDouble("rewards.base-money", 100);
            double multiplier = 1 + (streak * getConfig().getDouble("rewards.streak-multiplier", 0.5));
            playerMoney.put(uuid, playerMoney.getOrDefault(uuid, 0.0) + (baseMoney * multiplier));
            int points = (int)(getConfig().getInt("rewards.base-points", 10) * multiplier);
            playerPoints.put(uuid, playerPoints.getOrDefault(uuid, 0) + points);
            winner.giveExp((int)(getConfig().getInt("rewards.base-exp", 50) * multiplier));
            // Run as the console with {player} replaced by the winner's name. An empty value skips
            // it.
            String cmd = getConfig().getString("rewards.command-on-win", "");
            if (!cmd.isEmpty()) {
                getServer().dispatchCommand(getServer().getConsoleSender(), cmd.replace("{player}", winner.getName()));
            }
        }
        broadcast("<gold>" + winner.getName() + " <green>won the round with <yellow>" + targetItemDisplay);
        for (Player p : getOnlinePlayers()) {
            p.showTitle(Title.title(parseMsg("<gold><bold>WINNER"), parseMsg("<yellow>" + winner.getName()),
                    Title.Times.times(Duration.ofMillis(500), Duration.ofSeconds(3), Duration.ofMillis(500))));
            if (isSoundEnabled()) p.playSound(p.getLocation(), getWinSound(), 1f, 1f);
        }
        spawnFireworks(winner.getLocation());

        // Progression is raised before the intermission, so the next round already uses the new
        // difficulty's item list.
        roundsCompletedInCurrentDifficulty++;
        advanceDifficultyIfNeeded();

        startIntermission();
    }

    private void spawnFireworks(Location loc) {
        if (!getConfig().getBoolean("fireworks.enabled", true)) return;
        int count = getConfig().getInt("fireworks.count", 5);
        for (int i = 0; i < count; i++) {
            // Each firework spawns one block above the given location, with power 1.
            Firework fw = loc.getWorld().spawn(loc.clone().add(0, 1, 0), Firework.class);
            FireworkMeta meta = fw.getFireworkMeta();
            meta.addEffect(FireworkEffect.builder().withColor(Color.YELLOW).withFlicker().withTrail().build());
            meta.setPower(1);
            fw.setFireworkMeta(meta);
        }
    }

    // ===== ACTION BAR =====
    private void sendActionBar() {
        // Sent on each round timer run, so it shows the same countdown as the boss bar.
        Component bar = parseMsg("<gold>Target: <yellow>" + targetItemDisplay + " <gray>| <white>" + timeLeft + "s");
        for (Player p : getOnlinePlayers()) p.sendActionBar(bar);
    }

    // ===== SCOREBOARD =====
    private void startScoreboardUpdater() {
        if (scoreboardTask != -1) Bukkit.getScheduler().cancelTask(scoreboardTask);
        // Redraws every second, first after one second.
        scoreboardTask = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, this::updateScoreboards, 20L, 20L);
    }

    private void updateScoreboards() {
        if (!scoreboardEnabled) return;
        for (Player p : getOnlinePlayers()) updateScoreboardForPlayer(p);
    }

    /**
     * Builds a fresh scoreboard for each player on every call and replaces whatever board they
     * had. Lines sort by score from high to low, so the numbers below set the order: three lines
     * while waiting, seven in a round, two between rounds.
     */
    private void updateScoreboardForPlayer(Player p) {
        ScoreboardManager mgr = Bukkit.getScoreboardManager();
        if (mgr == null) return;
        Scoreboard board = mgr.getNewScoreboard();
        Objective obj = board.registerNewObjective("itemrush", "dummy", parseMsg("<gold>ItemRush"));
        obj.setDisplaySlot(DisplaySlot.SIDEBAR);
        String diffColor = switch (currentDifficulty) {
            case EASY -> "<green>";
            case MEDIUM -> "<yellow>";
            case HARD -> "<red>";
        };
        int required = getRequiredRoundsForDifficulty(currentDifficulty);
        // -1 is the endless HARD setting, shown as infinity on both sides.
        String prog = required == -1 ? "∞ / ∞" : roundsCompletedInCurrentDifficulty + "/" + required;
        if (state == GameState.WAITING) {
            setScore(obj, "<green>Waiting...", 5);
            setScore(obj, "<gray>Players: <yellow>" + getOnlinePlayersCount(), 4);
            setScore(obj, "<gray>Minimum: <yellow>" + getConfig().getInt("min-players", 2), 3);
        } else if (state == GameState.ACTIVE) {
            setScore(obj, diffColor + "Difficulty: <white>" + currentDifficulty.name(), 7);
            setScore(obj, "<gray>Progress: <yellow>" + prog, 6);
            setScore(obj, "<gray>Target: <yellow>" + targetItemDisplay, 5);
            setScore(obj, "<gray>Time: <yellow>" + timeLeft + "s", 4);
            setScore(obj, "<gray>Wins: <yellow>" + playerWins.getOrDefault(p.getUniqueId(), 0), 3);
            setScore(obj, "<gray>Streak: <yellow>" + playerStreaks.getOrDefault(p.getUniqueId(), 0), 2);
            setScore(obj, "<gray>Points: <yellow>" + playerPoints.getOrDefault(p.getUniqueId(), 0), 1);
        } else {
            setScore(obj, "<yellow>Next round...", 2);
            setScore(obj, diffColor + "Difficulty: <white>" + currentDifficulty.name(), 1);
        }
        p.setScoreboard(board);
    }

    private void setScore(Objective obj, String msg, int val) {
        // Each line's entry key is built from its score value, so the numbers within one state
        // must differ or lines would overwrite each other. customName supplies the visible text.
        Score score = obj.getScore("§" + val);
        score.setScore(val);
        score.customName(parseMsg(msg));
    }

    // ===== TASK MANAGEMENT =====
    private void stopAllTasks() {
        if (timerTask != -1) Bukkit.getScheduler().cancelTask(timerTask);
        if (intermissionTask != -1) Bukkit.getScheduler().cancelTask(intermissionTask);
        if (scoreboardTask != -1) Bukkit.getScheduler().cancelTask(scoreboardTask);
        if (waitingTask != -1) Bukkit.getScheduler().cancelTask(waitingTask);
        // All four ids go back to -1 so the starters won't try to cancel tasks that are already
        // gone.
        waitingTask = scoreboardTask = intermissionTask = timerTask = -1;
    }

    private void stopTimer() {
        // Cancels only the round timer, leaving the intermission, waiting and scoreboard tasks
        // alone.
        if (timerTask != -1) Bukkit.getScheduler().cancelTask(timerTask);
        timerTask = -1;
    }

    // ===== UTILITIES =====
    private void removeBossBar() {
        if (bossBar != null) {
            for (Player p : Bukkit.getOnlinePlayers()) bossBar.removeViewer(p);
            // Nulling the field makes the timer tick skip bar updates and tells joiners that there
            // is no bar to join.
            bossBar = null;
        }
    }

    private Collection<Player> getOnlinePlayers() {
        // A copy of the current online players, so loops over it aren't affected by joins or quits
        // that happen during the loop.
        return new ArrayList<>(Bukkit.getOnlinePlayers());
    }

    private int getOnlinePlayersCount() { return getOnlinePlayers().size(); }

    private void broadcast(String msg) {
        Component c = parseMsg(msg);
        for (Player p : getOnlinePlayers()) p.sendMessage(c);
        // The console gets the same message as the players.
        Bukkit.getConsoleSender().sendMessage(c);
    }

    private Component parseMsg(String msg) {
        return miniMessage.deserialize(msg);
    }
}
