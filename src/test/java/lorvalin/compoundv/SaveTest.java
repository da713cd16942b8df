package lorvalin.compoundv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Saving across starts, and the game menu's save and quit: each start is the README's, in a JVM of its own with a
 * run folder of its own (the shared test host is never stopped, so it saves nothing).
 */
class SaveTest {
    @TempDir
    Path run;

    @Test
    void aSecondStartFindsThePlayersPowerAndTheWorldsThirdImpact() throws Exception {
        start("/grantpower starlight Dev", "/thirdimpact start");
        List<String> printed = start("/compound activePower Dev get", "/thirdimpact start");
        assertTrue(printed.contains("command.compoundv.power.current[Dev, power.compoundv.starlight, 100, 0]"), printed.toString());
        assertTrue(printed.contains("Third Impact is already under way."), printed.toString());
    }

    @Test
    void saveAndQuitShowsTheTitleScreenWithTheUpdateScreenOverIt() throws Exception {
        Files.createDirectories(run.resolve("updates"));
        Files.writeString(run.resolve("updates/modrinth.json"), "[{\"version_number\":\"99.0.0\",\"changelog\":\"New\"}]");
        List<String> printed = start("esc", "click menu.returnToMenu");
        assertEquals(List.of("screen class_442: ", "screen UpdateAvailableScreen: button.compoundv.update.curseforge, "
                + "button.compoundv.update.modrinth, button.compoundv.update.close"), printed.subList(printed.size() - 2, printed.size()));
    }

    /** Runs the README's start with this run folder, these lines as its input; what it printed. */
    private List<String> start(String... lines) throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.system.class.loader=host.mixin.MixinClassLoader", "-Dcompoundv.configDir=" + run.resolve("config"),
                "-cp", System.getProperty("java.class.path"), "host.Host", "Dev")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write((String.join("\n", lines) + "\n").getBytes(UTF_8));
        }
        List<String> printed = new String(process.getInputStream().readAllBytes(), UTF_8).lines().toList();
        assertEquals(0, process.waitFor());
        return printed;
    }
}
