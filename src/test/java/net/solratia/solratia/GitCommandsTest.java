/*
 * Drives the clone and pull subcommands against a JGit repository created in the test folder, then
 * checks over HTTP that the checked-out files are served from Web/. Their answers arrive
 * asynchronously, so checks poll the collected console messages through awaitSaid instead of
 * reading what command returns.
 */
package net.solratia.solratia;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GitCommandsTest extends PluginTest {

    @Test
    void cloneServesTheRepositoryInWeb() throws Exception {
        // The origin's file URI is the clone URL, so no network is involved.
        String url = origin("v1").toUri().toString();
        start("");
        // Without a URL the usage line comes back synchronously, so command returns it directly.
        assertEquals("Usage: /solratia clone <url> [folder]", command("solratia clone"));
        command("solratia clone " + url + " site");
        awaitSaid("Cloned successfully into Web/site");
        assertEquals("v1", get("/site/index.html").body());
        command("solratia clone " + url + " site");
        awaitSaid("Folder already exists in Web/: site");
        // Two dots would resolve outside Web/, so the folder name is refused.
        command("solratia clone " + url + " ..");
        awaitSaid("Invalid folder name: ..");
    }

    @Test
    void pullBringsNewCommitsOnce() throws Exception {
        Path origin = origin("v1");
        start("");
        // Cloning directly with JGit tests pull without depending on the clone command.
        Git.cloneRepository().setURI(origin.toUri().toString()).setDirectory(data().resolve("Web/site").toFile()).call().close();
        commit(origin, "v2");
        command("solratia pull site");
        awaitSaid("Web/site is up to date.");
        assertEquals("v2", get("/site/index.html").body());
        // Clearing makes the next awaitSaid wait for the second pull's answer instead of matching
        // the first.
        said.clear();
        command("solratia pull site");
        awaitSaid("Web/site is up to date. (no new changes)");
        assertEquals("Usage: /solratia pull <folder>", command("solratia pull"));
        command("solratia pull missing");
        awaitSaid("No git repository found at Web/missing");
    }

    private void awaitSaid(String message) throws InterruptedException {
        // Each section sign and the character after it are removed, so coloured answers compare
        // equal to plain text.
        await(() -> said.stream().anyMatch(line -> line.replaceAll("§.", "").equals(message)));
    }

    private Path origin(String content) throws Exception {
        Path origin = dir.resolve("origin");
        Git.init().setDirectory(origin.toFile()).call().close();
        commit(origin, content);
        return origin;
    }

    private static void commit(Path repo, String content) throws Exception {
        Files.writeString(repo.resolve("index.html"), content);
        try (Git git = Git.open(repo.toFile())) {
            git.add().addFilepattern("index.html").call();
            git.commit().setMessage(content).setAuthor("Test", "test@example.com").setCommitter("Test", "test@example.com").call();
        }
    }
}
