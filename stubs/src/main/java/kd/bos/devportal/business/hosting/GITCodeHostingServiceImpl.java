// Stand-in for the Kingdee platform's Git hosting service of the development portal: JGit on the remote repository the user names.
package kd.bos.devportal.business.hosting;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class GITCodeHostingServiceImpl {

    /**
     * the branch of the remote repository into the local folder (which may already hold empty folders); the result contains
     * "success" when it worked, else it is the error
     */
    public static String cloneRepository(String gitUrl, String localPath, String branch, String tag, String userName,
            String password) {
        try (Git git = Git.init().setDirectory(new File(localPath)).setInitialBranch(branch).call()) {
            git.remoteAdd().setName("origin").setUri(new URIish(gitUrl)).call();
            git.fetch().setRemote("origin").setCredentialsProvider(credentials(userName, password))
                    .setRefSpecs(new RefSpec("+refs/heads/" + branch + ":refs/remotes/origin/" + branch)).call();
            git.reset().setMode(ResetCommand.ResetType.HARD).setRef("refs/remotes/origin/" + branch).call();
            return "success";
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        }
    }

    /**
     * commits the changed and removed files the repository tracks and the new files of the listed names, with the message,
     * and pushes the branch; the result contains "success" when it worked, else it is the error
     */
    public static String commitAndPush(String localPath, String userName, String password, String message,
            List<String> fileNames) {
        try (Git git = Git.open(new File(localPath))) {
            git.add().addFilepattern(".").setUpdate(true).call();
            Set<String> names = new HashSet<>(fileNames);
            Path root = new File(localPath).toPath();
            List<Path> files;
            try (Stream<Path> walk = Files.walk(root)) {
                files = walk.filter(Files::isRegularFile).filter(f -> !root.relativize(f).startsWith(".git"))
                        .filter(f -> names.contains(f.getFileName().toString())).collect(Collectors.toList());
            }
            for (Path file : files) {
                git.add().addFilepattern(root.relativize(file).toString().replace('\\', '/')).call();
            }
            git.commit().setMessage(message).setAuthor(userName, userName).setCommitter(userName, userName).call();
            String branch = git.getRepository().getBranch();
            for (PushResult result : git.push().setRemote("origin").setCredentialsProvider(credentials(userName, password))
                    .setRefSpecs(new RefSpec("refs/heads/" + branch + ":refs/heads/" + branch)).call()) {
                for (RemoteRefUpdate update : result.getRemoteUpdates()) {
                    if (update.getStatus() != RemoteRefUpdate.Status.OK && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
                        return update.getStatus() + (update.getMessage() == null ? "" : ": " + update.getMessage());
                    }
                }
            }
            return "success";
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        }
    }

    /** reads the remote repository's branches with the account; fails with the reason when it can't */
    public static void checkRemoteAccount(String gitUrl, String userName, String password) throws Exception {
        Git.lsRemoteRepository().setRemote(gitUrl).setHeads(true).setCredentialsProvider(credentials(userName, password)).call();
    }

    static CredentialsProvider credentials(String userName, String password) {
        return new UsernamePasswordCredentialsProvider(userName == null ? "" : userName, password == null ? "" : password);
    }
}
