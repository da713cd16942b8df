/*
 * Checks once per client launch whether a newer release of the mod is published, and opens an
 * update screen over the title screen if there is one. register starts two asynchronous HTTP
 * fetches and parses each body into candidate versions. It then merges both lists and asks
 * UpdateVersionResolver for the newest one above the installed version, turning any failure into
 * an empty result. A client tick listener polls the shared future and the handled flag, so the
 * screen opens at most once and only after the result is ready.
 */
package lorvalin.compoundv.client.update;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.update.UpdateVersionResolver;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.Version;
import net.minecraft.class_310;
import net.minecraft.class_442;

@Environment(EnvType.CLIENT)
public final class UpdateChecker {
    private static final URI MODRINTH_API =
            URI.create("https://api.modrinth.com/v2/project/the-boys-unbalanced/version?include_changelog=true");
    private static final URI CURSEFORGE_API =
            URI.create("https://api.cfwidget.com/minecraft/mc-mods/the-boys-unbalanced");
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(8);
    /**
     * Set by register and read by tick; while it is null or unfinished, tick does nothing.
     */
    private static CompletableFuture<Optional<UpdateVersionResolver.Result>> updateResult;
    /**
     * Becomes true once the result is consumed, whether no update exists or the screen was opened,
     * so later ticks return at once.
     */
    private static boolean handled;

    private UpdateChecker() {}

    public static void register() {
        // Throws if the mod's own container is missing, because the comparison cannot run without
        // the installed version.
        Version installed = FabricLoader.getInstance()
                .getModContainer("compoundv")
                .orElseThrow(() -> new IllegalStateException("Missing Compound V mod metadata"))
                .getMetadata()
                .getVersion();
        HttpClient httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        // The compoundv.update.modrinthUrl and compoundv.update.curseforgeUrl system properties
        // override the default endpoints; a malformed value makes URI.create throw here, before
        // any request is sent.
        CompletableFuture<List<UpdateVersionResolver.Candidate>> modrinth =
                fetch(httpClient, URI.create(System.getProperty("compoundv.update.modrinthUrl", MODRINTH_API.toString())), UpdateVersionResolver::parseModrinth, "Modrinth");
        CompletableFuture<List<UpdateVersionResolver.Candidate>> curseForge =
                fetch(httpClient, URI.create(System.getProperty("compoundv.update.curseforgeUrl", CURSEFORGE_API.toString())), UpdateVersionResolver::parseCurseForge, "CurseForge/CFWidget");

        // thenCombine waits for both hosts; because fetch turns its own failures into empty lists,
        // one unreachable host still lets the other host's candidates be compared.
        updateResult = modrinth.thenCombine(curseForge, (modrinthCandidates, curseForgeCandidates) -> {
            List<UpdateVersionResolver.Candidate> candidates = new ArrayList<>(modrinthCandidates);
            candidates.addAll(curseForgeCandidates);
            return UpdateVersionResolver.newestAbove(installed, candidates);
        }).exceptionally(error -> {
            // Catches failures thrown while merging or resolving, so tick only ever sees a
            // normally completed Optional.
            TheBoysMod.LOGGER.warn("Could not complete the Compound V update check.", error);
            return Optional.empty();
        });

        ClientTickEvents.END_CLIENT_TICK.register(UpdateChecker::tick);
    }

    private static CompletableFuture<List<UpdateVersionResolver.Candidate>> fetch(
            HttpClient client,
            URI uri,
            Function<String, List<UpdateVersionResolver.Candidate>> parser,
            String hostName) {

        String installed = FabricLoader.getInstance()
                .getModContainer("compoundv")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(REQUEST_TIMEOUT)
                .header("Accept", "application/json")
                .header("User-Agent",
                        "The-Boys-Unbalanced/" + installed + " (Minecraft update check)")
                .GET()
                .build();

        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // Non-2xx statuses are turned into an exception so they take the same logging
                    // path as network errors.
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        throw new IllegalStateException(hostName + " returned HTTP " + response.statusCode());
                    }
                    return parser.apply(response.body());
                })
                .exceptionally(error -> {
                    TheBoysMod.LOGGER.warn("Could not check {} for Compound V updates: {}", hostName, error.getMessage());
                    // An empty list means this host adds no candidates, rather than failing the
                    // combined check.
                    return List.of();
                });
    }

    private static void tick(class_310 client) {
        if (handled || updateResult == null || !updateResult.isDone()) {
            return;
        }
        // isDone was just checked and exceptions were already mapped to empty, so getNow returns
        // the computed value; the default is only a guard.
        Optional<UpdateVersionResolver.Result> result = updateResult.getNow(Optional.empty());
        if (result.isEmpty()) {
            handled = true;
            return;
        }

        // Wait for the vanilla title screen before showing the update screen.
        if (!(client.field_1755 instanceof class_442 titleScreen)) {
            // handled stays false, so the check repeats every tick until the title screen is
            // current.
            return;
        }
        // Set before switching screens so the update screen appears only once, even if the player
        // later returns to the title screen.
        handled = true;
        client.method_1507(new UpdateAvailableScreen(titleScreen, result.get()));
    }
}
