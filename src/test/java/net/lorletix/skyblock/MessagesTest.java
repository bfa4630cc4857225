package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.UnaryOperator;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

class MessagesTest extends PluginTest {

    @Test
    void aLineFillsItsPlaceholdersAndTranslatesItsColourCodes() {
        Location at = islandOwner("Alice").getLocation();
        told("Alice");
        run("Alice /island sethome");
        // en.yml: "&aIsland home set at &f%x%, %y%, %z%&a." — no & code and no placeholder may be left.
        assertEquals(List.of("Island home set at " + at.getBlockX() + ", " + at.getBlockY() + ", " + at.getBlockZ() + "."),
                told("Alice"));
    }

    @Test
    void aKeyMissingFromTheUsersCopyFallsBackToTheBundledText() throws Exception {
        server.stop();
        editLanguageFile(text -> text.replaceFirst("\n  sethome-done: .*", ""));
        start();
        islandOwner("Alice");
        run("Alice /island sethome");
        assertTold("Alice", "Island home set at");
    }

    @Test
    void reloadPicksUpAnEditedFile() throws Exception {
        islandOwner("Alice").setOp(true);
        editLanguageFile(text -> text.replace("Configuration and texts reloaded.", "Fresh texts are in."));
        told("Alice");
        run("Alice /island admin reload");
        assertTold("Alice", "Fresh texts are in.");
    }

    private void editLanguageFile(UnaryOperator<String> edit) throws IOException {
        Path file = dataFolder().toPath().resolve("lang/en.yml");
        String text = Files.readString(file);
        String edited = edit.apply(text);
        assertEquals(false, edited.equals(text), "the edit changed nothing");
        Files.writeString(file, edited);
    }
}
