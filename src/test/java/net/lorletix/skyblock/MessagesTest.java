/*
 * Checks that a message key deleted from the user's copy of lang/en.yml still gets the bundled
 * text. The server is stopped, the file is edited on disk, and the plug-in is started again on the
 * same folder. A command's reply is then read.
 */
package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

class MessagesTest extends PluginTest {

    @Test
    void aKeyMissingFromTheUsersCopyFallsBackToTheBundledText() throws Exception {
        server.stop();
        // The pattern also removes the newline before the two-space-indented key, so no blank line
        // is left behind.
        editLanguageFile(text -> text.replaceFirst("\n  sethome-done: .*", ""));
        start();
        islandOwner("Alice");
        run("Alice /island sethome");
        assertTold("Alice", "Island home set at");
    }

    private void editLanguageFile(UnaryOperator<String> edit) throws IOException {
        Path file = dataFolder().toPath().resolve("lang/en.yml");
        String text = Files.readString(file);
        String edited = edit.apply(text);
        assertEquals(false, edited.equals(text), "the edit changed nothing");
        Files.writeString(file, edited);
    }
}
