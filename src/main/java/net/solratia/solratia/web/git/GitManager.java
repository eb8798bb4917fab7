/*
 * Manages git checkouts that live in a Web subfolder of the plugin's data folder, using JGit to
 * clone a URL into a named subfolder, pull into an existing checkout, and list subfolders holding
 * a .git directory. Clone and pull resolve their target the same way and check the name with
 * isValidFolderName before touching disk, so a name can only address a direct child of Web.
 * Results and git errors are turned into user-facing strings prefixed with a § color code, and
 * progress goes to the plugin's logger.
 */
package net.solratia.solratia.web.git;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.solratia.solratia.SolraTia;

import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * Clones git repositories into the plugin's {@code Web/} folder and pulls
 * updates for them.
 */
public class GitManager {

    /**
     * Supplies the data folder that every path is built from, and the logger.
     */
    private final SolraTia plugin;

    public GitManager(SolraTia plugin) {
        this.plugin = plugin;
    }

    /**
     * Clone a git repository into {@code plugins/SolraTia/Web/}.
     *
     * @param repoUrl    The repository URL (https or git@host:repo.git).
     * @param folderName Optional folder name. If null or blank, derived from the repository URL.
     * @return A user-facing message describing the result.
     */
    public String cloneRepository(String repoUrl, String folderName) {
        if (repoUrl == null || repoUrl.isBlank()) {
            return "§cRepository URL must not be empty.";
        }

        if (folderName == null || folderName.isBlank()) {
            folderName = deriveFolderName(repoUrl);
        }

        if (!isValidFolderName(folderName)) {
            return "§cInvalid folder name: " + folderName;
        }

        File webRoot = new File(plugin.getDataFolder(), "Web");
        File targetDir = new File(webRoot, folderName);

        // Any existing entry is refused, even an empty directory, so a clone never lands on top of
        // existing files.
        if (targetDir.exists()) {
            return "§cFolder already exists in Web/: " + folderName;
        }

        plugin.getLogger().info("Cloning " + repoUrl + " into Web/" + folderName + " ...");

        try {
            // Submodules are cloned too, and the working tree is checked out so the files are
            // usable straight away.
            CloneCommand clone = Git.cloneRepository()
                    .setURI(repoUrl)
                    .setDirectory(targetDir)
                    .setCloneSubmodules(true)
                    .setNoCheckout(false);

            // The Git handle is closed at once; only the files written to disk are kept.
            try (Git git = clone.call()) {
                plugin.getLogger().info("Cloned " + repoUrl + " into Web/" + folderName);
                return "§aCloned successfully into Web/" + folderName;
            }
        } catch (GitAPIException e) {
            plugin.getLogger().severe("Git clone failed for " + repoUrl + ": " + e.getMessage());
            return "§cClone failed: " + e.getMessage();
        }
    }

    /**
     * Pull the latest changes from origin for a repo that was
     * previously cloned into {@code plugins/SolraTia/Web/}.
     */
    public String pullRepository(String folderName) {
        if (folderName == null || folderName.isBlank()) {
            return "§cFolder name must not be empty.";
        }
        if (!isValidFolderName(folderName)) {
            return "§cInvalid folder name: " + folderName;
        }

        File webRoot = new File(plugin.getDataFolder(), "Web");
        File targetDir = new File(webRoot, folderName);
        File gitDir = new File(targetDir, ".git");

        // A .git that is a file rather than a directory fails this check, so such checkouts are
        // reported as missing.
        if (!targetDir.isDirectory() || !gitDir.isDirectory()) {
            return "§cNo git repository found at Web/" + folderName;
        }

        plugin.getLogger().info("Pulling latest changes for Web/" + folderName + " ...");

        try (Git git = Git.open(targetDir)) {
            // Pulls the current branch from its configured upstream.
            PullResult result = git.pull().call();

            // Any unsuccessful result takes this branch, not only merge conflicts.
            if (!result.isSuccessful()) {
                return "§ePull finished with conflicts for Web/" + folderName
                        + " - resolve them manually.";
            }

            // True only for a successful merge that changed something, e.g. FAST_FORWARD gives
            // true while ALREADY_UP_TO_DATE gives false and the "(no new changes)" suffix; with no
            // merge result, as after a rebase pull, it stays false.
            boolean updated = result.getFetchResult() != null
                    && result.getMergeResult() != null
                    && result.getMergeResult().getMergeStatus() != null
                    && result.getMergeResult().getMergeStatus().isSuccessful()
                    && result.getMergeResult().getMergeStatus() != MergeResult.MergeStatus.ALREADY_UP_TO_DATE;

            // Read only for the log line; null when no origin URL is configured, and then the
            // suffix is omitted.
            String remote = git.getRepository().getConfig()
                    .getString("remote", "origin", "url");
            plugin.getLogger().info("Pulled Web/" + folderName
                    + (remote != null ? " from " + remote : ""));
            return "§aWeb/" + folderName + " is up to date."
                    + (updated ? "" : " (no new changes)");
        } catch (GitAPIException e) {
            plugin.getLogger().severe("Git pull failed for Web/" + folderName + ": " + e.getMessage());
            return "§cPull failed: " + e.getMessage();
        } catch (Exception e) {
            plugin.getLogger().severe("Git pull failed for Web/" + folderName + ": " + e.getMessage());
            return "§cPull failed: " + e.getMessage();
        }
    }

    /**
     * Lists all cloned repositories found under {@code plugins/SolraTia/Web/}.
     *
     * @return A list of folder names that appear to be git repositories.
     */
    public List<String> listClonedRepositories() {
        List<String> repos = new ArrayList<>();
        File webRoot = new File(plugin.getDataFolder(), "Web");
        // listFiles returns null when Web is missing or unreadable, which yields an empty list;
        // entry order is not guaranteed.
        File[] children = webRoot.listFiles(File::isDirectory);
        if (children == null) {
            return repos;
        }
        for (File child : children) {
            if (new File(child, ".git").isDirectory()) {
                repos.add(child.getName());
            }
        }
        return repos;
    }

    private String deriveFolderName(String repoUrl) {
        // Only a trailing ".git" is stripped; "git@host:team/site.git" gives "team/site" and then
        // "site", while "git@host:site.git" has no slash and a URL ending in "/" leaves nothing
        // after it, so both fall back to "repo".
        String trimmed = repoUrl.replaceAll("\\.git$", "");
        int lastSlash = trimmed.lastIndexOf('/');
        if (lastSlash >= 0 && lastSlash < trimmed.length() - 1) {
            return trimmed.substring(lastSlash + 1);
        }
        return "repo";
    }

    /**
     * Paths.get rejects strings the platform cannot use as a path; the checks after it rule out
     * separators and the dot names so the folder stays a direct child of Web.
     */
    private boolean isValidFolderName(String name) {
        try {
            Paths.get(name);
        } catch (InvalidPathException e) {
            return false;
        }
        return !name.contains("/") && !name.contains("\\")
                && !name.equals(".") && !name.equals("..");
    }
}
