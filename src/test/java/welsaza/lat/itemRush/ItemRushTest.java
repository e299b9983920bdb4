/*
 * Drives the ItemRush plug-in end to end on the stub server. Most tests write a config into a
 * fresh temporary folder, load the plug-in, type console lines such as join, give, show and
 * itemrush, and advance time in 20-tick seconds. Each then checks the lines collected in
 * server.output. Assertions compare whole printed lines, so wording, the "[who] " prefix and the
 * stubs' number formatting are all part of what is checked. Round timing, progression, rewards,
 * the sidebar, admin commands and config fallbacks are covered.
 */
package welsaza.lat.itemRush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Runs the plug-in on the stand-in server, as the start does, and reads what players and the console got. */
class ItemRushTest {
    /**
     * Five-second rounds, one-second intermissions and one item per difficulty make every target
     * known in advance. A key that a test appends after BASE replaces that key's whole value,
     * because SnakeYAML keeps the later duplicate; for example, a new difficulties map drops the
     * levels it leaves out.
     */
    private static final String BASE = "round-time: 5\nintermission-time: 1\n"
            + "difficulties: {easy: [STICK], medium: [BREAD], hard: [DIAMOND]}\n";

    /**
     * JUnit gives each test a new empty folder, so no config or data carries over between tests.
     */
    @TempDir
    Path dir;
    private Server server;

    /** Enables the plug-in with BASE plus the given config (none: the jar's config.yml), then joins the players. */
    private void start(String config, String... players) throws Exception {
        if (config != null) {
            // The path must be the data folder that Server.load hands the plug-in ("plugins/" plus
            // the name in plugin.yml); otherwise the plug-in would not read this file.
            Files.createDirectories(dir.resolve("plugins/ItemRush"));
            Files.writeString(dir.resolve("plugins/ItemRush/config.yml"), BASE + config);
        }
        // A new Server also rebinds the static Bukkit accessors to itself, so the plug-in always
        // talks to this test's server.
        server = new Server(dir.toFile());
        server.load();
        // Players join after enabling, so the plug-in's join handling sees each of them.
        for (String player : players) run("join " + player);
    }

    /** A round on STICK with Alice and Bob, started by the waiting task. */
    private void round(String config) throws Exception {
        start(config, "Alice", "Bob");
        // One second of ticks lets the waiting task see two players and start the first round.
        seconds(1);
    }

    private void run(String... lines) {
        // The console has every permission; a test needs "sudo" to act as a player.
        for (String line : lines) server.dispatchCommand(server.getConsoleSender(), line);
    }

    private void seconds(double seconds) {
        // The loop runs while tick < seconds * 20, so seconds(0.1) runs 2 ticks and seconds(1)
        // runs 20.
        for (int tick = 0; tick < seconds * 20; tick++) server.tick();
    }

    /**
     * Exact equality with a whole line, not a substring match.
     */
    private boolean printed(String line) { return server.output.contains(line); }

    private long count(String line) { return server.output.stream().filter(line::equals).count(); }

    private void assertPrinted(String... lines) {
        // The message is built only on failure and lists everything printed so far.
        for (String line : lines) assertTrue(printed(line), () -> line + " not in " + server.output);
    }

    @Test
    void enableWritesConfigRegistersAndShowsWaitingBar() throws Exception {
        server = new Server(dir.toFile());
        // Alice joins before load(), so the waiting bar asserted below has to come from enabling
        // with her already online.
        run("join Alice");
        server.load();
        assertTrue(Files.exists(dir.resolve("plugins/ItemRush/config.yml")));
        run("itemrush bogus", "show Alice");
        // No config was written, so the 6 EASY items come from the config.yml the plug-in ships
        // with.
        assertPrinted("[ItemRush] INFO: Loaded 6 items for EASY", "[ItemRush] INFO: ItemRush enabled.",
                "[CONSOLE] Unknown subcommand.", "[Alice] boss bar: Waiting for players... (1.00)");
        // The boss bar is there right after enabling, but the sidebar appears only once ticks have
        // run.
        seconds(1);
        run("show Alice");
        assertPrinted("[Alice] sidebar: Waiting...");
    }

    @Test
    void waitingStartsRoundOnceEnoughPlayers() throws Exception {
        start("", "Alice");
        // Two seconds with one player are not enough to start a round.
        seconds(2);
        assertFalse(printed("[CONSOLE] [EASY] New round started!"));
        run("join Bob");
        seconds(1);
        assertPrinted("[CONSOLE] [EASY] New round started!");
    }

    @Test
    void roundStartShowsTargetToEveryone() throws Exception {
        round("");
        run("show Bob");
        assertPrinted("[Alice] [EASY] Find: Stick", "[Bob] [EASY] Find: Stick", "[Bob] title: ITEM RUSH / [EASY] Stick",
                "[Bob] sound: ENTITY_PLAYER_LEVELUP", "[CONSOLE] [EASY] New round started!",
                "[CONSOLE] [EASY] Target item: Stick", "[Bob] boss bar: [EASY] Target: Stick (1.00)");
    }

    @Test
    void targetsDoNotRepeatUntilTheListIsReloaded() throws Exception {
        start("difficulties: {easy: [STICK, DIRT]}\n");
        run("itemrush start", "itemrush stop", "itemrush start", "itemrush stop");
        assertPrinted("[CONSOLE] [EASY] Target item: Stick", "[CONSOLE] [EASY] Target item: Dirt");
        run("itemrush start");
        // Two "Loaded" lines: one at enabling and one when the used-up list is refilled at the
        // third start.
        assertEquals(2, count("[ItemRush] INFO: Loaded 2 items for EASY"));
    }

    @Test
    void countdownUpdatesBossBarAndActionBar() throws Exception {
        round("");
        seconds(2);
        run("show Alice");
        // Two seconds after the round starts, 3 of 5 seconds are left, so the bar's progress is 3
        // / 5 = 0.60.
        assertPrinted("[Alice] boss bar: [EASY] Find: Stick | 3s (0.60)", "[Alice] action bar: Target: Stick | 3s");
    }

    @ParameterizedTest
    @ValueSource(strings = {"pickup", "craft", "smelt", "click", "drag"})
    void eachWayOfGettingTheTargetWins(String way) throws Exception {
        round("");
        // For "smelt", Server.give puts the item in the inventory before firing the event; for the
        // other ways it fires the event first. The plug-in has to spot the target in both orders.
        run("give Alice STICK " + way);
        seconds(0.1);
        assertPrinted("[CONSOLE] Alice won the round with Stick");
    }

    @Test
    void winRewardsAnnouncesAndLaunchesFireworks() throws Exception {
        round("rewards: {command-on-win: 'give {player} DIRT'}\nfireworks: {count: 2}\n");
        run("give Alice STICK", "give Bob STICK");
        seconds(0.1);
        run("show Alice");
        assertPrinted("[Alice] gets DIRT", "[Bob] Alice won the round with Stick", "[Bob] title: WINNER / Alice",
                "[Bob] sound: ENTITY_FIREWORK_ROCKET_BLAST", "[Alice] exp: 75");
        // Players stand at 0.5 64 0.5, so the fireworks rise from one block above them; count: 2
        // gives exactly two launches.
        assertEquals(2, count("[world] firework launched at world 0.5 65.0 0.5"));
        // Bob's STICK arrives in the same batch, right after Alice's, yet only the first finder
        // wins.
        assertFalse(printed("[CONSOLE] Bob won the round with Stick"));
    }

    @Test
    void timeoutWhenNobodyFindsTheItem() throws Exception {
        round("");
        // the first countdown step comes one tick after the start, so 5 seconds end after 4.05
        seconds(4);
        assertFalse(printed("[CONSOLE] Nobody found the item."));
        seconds(0.1);
        assertPrinted("[CONSOLE] Nobody found the item.", "[Alice] title: TIME OUT / Nobody found it",
                "[Alice] sound: ENTITY_ENDER_DRAGON_GROWL");
    }

    @Test
    void intermissionStartsNextRoundOrGoesBackToWaiting() throws Exception {
        round("round-time: 1\n");
        // With 1-second rounds and 1-second intermissions, 2.1 seconds bring the start of the
        // second round.
        seconds(2.1);
        assertEquals(2, count("[CONSOLE] [EASY] New round started!"));
        // With only Alice left, the next intermission must fall back to waiting instead of
        // starting a third round.
        run("quit Bob");
        seconds(2.1);
        run("show Alice");
        assertPrinted("[CONSOLE] Not enough players. Waiting...", "[Alice] boss bar: Waiting for players... (1.00)");
        assertEquals(2, count("[CONSOLE] [EASY] New round started!"));
    }

    @Test
    void progressionMovesUpAndResetsAfterHard() throws Exception {
        round("progression: {easy: 1, medium: 1, hard: 1}\n");
        for (String item : new String[] {"STICK", "BREAD", "DIAMOND"}) {
            run("give Alice " + item);
            // 1.1 seconds cover the one-second intermission before the next target is drawn.
            seconds(1.1);
        }
        assertPrinted("[CONSOLE] ✦ DIFFICULTY UPGRADED TO MEDIUM ✦", "[CONSOLE] [MEDIUM] Target item: Bread",
                "[CONSOLE] ✦ DIFFICULTY UPGRADED TO HARD ✦", "[CONSOLE] [HARD] Target item: Diamond",
                "[CONSOLE] ✦ CONGRATULATIONS! YOU COMPLETED ALL STAGES ✦", "[CONSOLE] Progression reset. Back to EASY.");
        // Stick is drawn twice: in the first round, and again after HARD resets progression to
        // EASY.
        assertEquals(2, count("[CONSOLE] [EASY] Target item: Stick"));
    }

    @Test
    void hardIsEndlessAtMinusOne() throws Exception {
        round("progression: {easy: 1, medium: 1}\n");
        for (String item : new String[] {"STICK", "BREAD", "DIAMOND", "DIAMOND"}) {
            run("give Alice " + item);
            seconds(1.1);
        }
        // This config leaves hard without a count. STICK moves the game to MEDIUM and BREAD moves
        // it to HARD. Each DIAMOND win then starts another HARD round, so there are three and
        // never a reset.
        seconds(1);
        run("show Alice");
        assertPrinted("[Alice] sidebar: Progress: ∞ / ∞");
        assertEquals(3, count("[CONSOLE] [HARD] Target item: Diamond"));
        assertFalse(printed("[CONSOLE] ✦ CONGRATULATIONS! YOU COMPLETED ALL STAGES ✦"));
    }

    @Test
    void streakMultipliesRewardsAndResetsOthers() throws Exception {
        round("rewards: {base-points: 5}\n");
        run("give Alice STICK");
        seconds(1.1);
        run("give Alice STICK");
        seconds(1.1);
        run("give Bob STICK");
        // Bob's win is followed by the intermission and the next round before Alice's sidebar is
        // read.
        seconds(2.1);
        run("show Alice");
        // points 5 * 1.5 = 7 and 5 * 2 = 10; Bob's win sets Alice's streak back to 0
        assertPrinted("[Alice] sidebar: Points: 17", "[Alice] sidebar: Streak: 0", "[Alice] sidebar: Wins: 2",
                "[Alice] exp: 175");
    }

    @Test
    void sidebarFollowsTheGameState() throws Exception {
        round("");
        seconds(1);
        run("show Alice", "give Alice STICK");
        seconds(0.1);
        // Carol joins during the intermission after Alice's win, so her sidebar shows the
        // next-round state at once.
        run("join Carol", "show Carol");
        // This config sets no progression, so the "/3" in Progress comes from the plug-in's own
        // default for EASY.
        assertPrinted("[Alice] sidebar: ItemRush", "[Alice] sidebar: Difficulty: EASY", "[Alice] sidebar: Progress: 0/3",
                "[Alice] sidebar: Target: Stick", "[Alice] sidebar: Time: 4s", "[Alice] sidebar: Wins: 0",
                "[Alice] sidebar: Streak: 0", "[Alice] sidebar: Points: 0",
                "[Carol] sidebar: Next round...", "[Carol] sidebar: Difficulty: EASY");
    }

    @Test
    void joiningMidRoundShowsBossBarAndSidebarAtOnce() throws Exception {
        round("");
        seconds(1);
        run("join Carol", "show Carol");
        // One second into a five-second round, a late joiner gets the bar at 4 / 5 = 0.80.
        assertPrinted("[Carol] boss bar: [EASY] Find: Stick | 4s (0.80)", "[Carol] sidebar: Target: Stick");
    }

    @Test
    void adminCommandAnswers() throws Exception {
        start("", "Alice");
        // Alice is not op at first and is refused. A bare "itemrush" prints the usage. The console
        // cannot set the lobby. After "op", Alice can. The second "start" is refused while a game
        // runs.
        run("sudo Alice itemrush start", "itemrush", "itemrush setlobby", "op Alice", "sudo Alice itemrush setlobby",
                "itemrush start", "itemrush start", "itemrush stop", "itemrush start", "itemrush reload",
                "itemrush resetprogression", "itemrush nope");
        assertPrinted("[Alice] No permission.", "[CONSOLE] /itemrush resetprogression", "[CONSOLE] Only players can set lobby.",
                "[Alice] Lobby set.", "[CONSOLE] Game started.", "[CONSOLE] Game already running.", "[CONSOLE] Game stopped.",
                "[CONSOLE] Config reloaded.", "[CONSOLE] Progression reset.", "[CONSOLE] Unknown subcommand.");
        // Exactly two starts succeed: the first, and the one after "stop".
        assertEquals(2, count("[CONSOLE] Game started."));
    }

    @Test
    void reloadRereadsConfigAndResetsProgression() throws Exception {
        round("progression: {easy: 1}\n");
        run("give Alice STICK");
        seconds(0.1);
        // The file is rewritten while the plug-in runs; only the reload below makes it see DIRT.
        Files.writeString(dir.resolve("plugins/ItemRush/config.yml"), BASE + "difficulties: {easy: [DIRT]}\n");
        run("itemrush reload", "itemrush stop", "itemrush start");
        // The STICK win had moved progression to MEDIUM, so this EASY target shows that reload
        // also reset it.
        assertPrinted("[CONSOLE] [EASY] Target item: Dirt");
    }

    @Test
    void tabCompletionFiltersAndNeedsPermission() throws Exception {
        start("", "Alice");
        // The first completion runs before Alice is op and must be empty. "RE" shows that prefix
        // matching ignores case.
        run("tab Alice itemrush s", "op Alice", "tab Alice itemrush s", "tab Alice itemrush RE");
        assertPrinted("[Alice] tab: []", "[Alice] tab: [start, stop, setlobby]", "[Alice] tab: [reload, resetprogression]");
    }

    @Test
    void itemListsSkipInvalidNamesAndFallBack() throws Exception {
        // "stick" fails because material names must match exactly, NOPE is unknown, and WATER is
        // not an item. An empty MEDIUM list falls back to defaults, and HARD ends up with no valid
        // item.
        start("progression: {easy: 1, medium: 1}\ndifficulties: {easy: [STICK, stick, NOPE, WATER], medium: [], hard: [NOPE]}\n",
                "Alice");
        run("itemrush start", "give Alice STICK");
        seconds(0.1);
        // Three items are given so the MEDIUM round is won whichever default target was drawn;
        // progression then moves to HARD.
        run("itemrush stop", "itemrush start", "give Alice DIAMOND", "give Alice EMERALD", "give Alice GOLD_INGOT");
        seconds(0.1);
        run("itemrush stop", "itemrush start");
        // HARD loaded 0 items, yet its round still gets a target: Diamond.
        assertPrinted("[ItemRush] WARNING: Invalid material: stick", "[ItemRush] WARNING: Invalid material: NOPE",
                "[ItemRush] WARNING: Invalid material: WATER", "[ItemRush] INFO: Loaded 1 items for EASY",
                "[ItemRush] WARNING: No items found for difficulty MEDIUM. Using defaults.",
                "[ItemRush] INFO: Loaded 3 items for MEDIUM", "[ItemRush] INFO: Loaded 0 items for HARD",
                "[CONSOLE] [HARD] Target item: Diamond");
    }

    @Test
    void soundNamesResolveElseDefault() throws Exception {
        round("sounds: {game-start: ENTITY_ENDER_DRAGON_GROWL, win: no_such_sound}\n");
        run("give Alice STICK");
        seconds(0.1);
        assertPrinted("[Alice] sound: ENTITY_ENDER_DRAGON_GROWL", "[Alice] sound: ENTITY_FIREWORK_ROCKET_BLAST");
        // The configured game-start sound replaces the default, so LEVELUP is never played. The
        // unknown win sound falls back to the firework blast.
        assertFalse(printed("[Alice] sound: ENTITY_PLAYER_LEVELUP"));
    }

    @Test
    void switchesTurnPartsOff() throws Exception {
        round("scoreboard-enabled: false\nsounds: {enabled: false}\nfireworks: {enabled: false}\n"
                + "rewards: {enabled: false, command-on-win: 'give {player} DIRT'}\n");
        run("give Alice STICK");
        seconds(1.1);
        run("show Alice");
        // Rewards are off, so Alice's win still counts but gives no experience.
        assertPrinted("[CONSOLE] Alice won the round with Stick", "[Alice] exp: 0");
        assertTrue(server.output.stream().noneMatch(line -> line.contains("sound:") || line.contains("firework")
                || line.contains("sidebar:") || line.equals("[Alice] gets DIRT")), server.output::toString);
    }

    @Test
    void disableCancelsTasksAndRemovesBossBar() throws Exception {
        round("");
        seconds(1);
        run("stop");
        // The stub keeps ticking after "stop". Six seconds would pass the round's end if the
        // plug-in had left its tasks scheduled.
        seconds(6);
        run("show Alice");
        // The action bar keeps the last value sent before disabling.
        assertPrinted("[ItemRush] INFO: ItemRush disabled.", "[Alice] action bar: Target: Stick | 4s");
        assertFalse(printed("[CONSOLE] Nobody found the item."));
        assertTrue(server.output.stream().noneMatch(line -> line.startsWith("[Alice] boss bar:")), server.output::toString);
    }
}
