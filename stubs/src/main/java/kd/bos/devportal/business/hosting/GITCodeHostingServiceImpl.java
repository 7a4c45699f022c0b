// Stand-in for the Kingdee platform's Git hosting service of the development portal; no Git server is in the stand-in.
package kd.bos.devportal.business.hosting;

import java.util.List;

public class GITCodeHostingServiceImpl {

    /** clones the branch of the remote repository into the local folder; the result contains "success" when it worked */
    public static String cloneRepository(String gitUrl, String localPath, String branch, String tag, String userName,
            String password) {
        throw new UnsupportedOperationException("Git hosting is not in the stand-in");
    }

    /** commits the files of the local repository with the message and pushes them; the result contains "success" when it worked */
    public static String commitAndPush(String localPath, String userName, String password, String message,
            List<String> fileNames) {
        throw new UnsupportedOperationException("Git hosting is not in the stand-in");
    }
}
