// Stand-in for the Kingdee platform's file service factory: the attachment file service is the local folder one.
package kd.bos.fileservice;

public final class FileServiceFactory {

    private static final FileService ATTACHMENT = new LocalFileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
