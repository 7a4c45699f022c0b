// Stand-in for the Kingdee platform's Git helper of the development portal: the branches of a remote repository, read with JGit.
package kd.bos.devportal.business.hosting;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

public final class GitOperationUtil {

    private GitOperationUtil() {
    }

    /** the names of the remote repository's branches; fails with the reason when they can't be read */
    public static List<String> getBranchs(String gitUrl, String userName, String password) throws Exception {
        List<String> branches = new ArrayList<>();
        for (Ref ref : Git.lsRemoteRepository().setRemote(gitUrl).setHeads(true)
                .setCredentialsProvider(GITCodeHostingServiceImpl.credentials(userName, password)).call()) {
            branches.add(Repository.shortenRefName(ref.getName()));
        }
        return branches;
    }
}
