/*
 * Defines each kind of source a URI can point at as a shared DriverType constant, and lists the
 * ones with a URI prefix in ALL. Most constants are plain DriverType objects given a display name
 * and a prefix. AMAZON_S3, GOOGLE_DRIVE, ONEDRIVE, SFTP and SHAREPOINT are anonymous subclasses
 * that override createStream to build their own reader, and AMAZON_S3 also parses its URIs itself.
 * AZURE_FILE, GOOGLE_CLOUD_STORAGE and WASABI reuse singletons held by their own classes.
 */
package NorvaNo;

import java.util.HashMap;

import rssbus.RSBException;

/**
 * The sources a URI can point at. LOCAL is a path of the local file system (also LOCAL_FILE),
 * FILE a file:// URI. The storage services read through their own sources (Amazon S3 and Wasabi, Azure
 * Files, Google Cloud Storage, Google Drive, OneDrive and SharePoint, SFTP); the others are known so that
 * URIs resolve and the error names the service.
 */
public final class DriverTypes {
    public static final DriverType UNRESOLVED = new DriverType("Unresolved", false, true, false);
    public static final DriverType LOCAL = new DriverType("Local", false, false, false);
    /**
     * An alias of the same object, so a check against LOCAL or LOCAL_FILE gives the same answer;
     * it is left out of ALL because LOCAL has no prefix.
     */
    public static final DriverType LOCAL_FILE = LOCAL;
    public static final DriverType FILE = new DriverType("File", false, false, false, "file://");
    public static final DriverType HTTP = new DriverType("HTTP", true, true, false, "http://");
    public static final DriverType HTTPS = new DriverType("HTTPS", true, true, false, "https://");
    public static final DriverType STREAM = new DriverType("Stream", false, true, true, "stream://");

    /**
     * Built with the six-argument constructor, name first and prefix second. parseUri passes the
     * URI and this type's own prefix to CloudUriHelper instead of using the inherited parsing, and
     * createStream lets CloudUriHelper build the reader from the request.
     */
    public static final DriverType AMAZON_S3 = new DriverType("Amazon S3", "s3://", false, false, true, false) {
        @Override
        public HashMap<String, String> parseUri(String uri) throws RSBException {
            return CloudUriHelper.parseUri(uri, getPrefix());
        }

        @Override
        protected Result2 createStream(QueryExecutor2 context, ExecuteRequest request) throws RSBException {
            return CloudUriHelper.createReader(context, request);
        }
    };
    public static final DriverType AZURE_BLOB = new DriverType("Azure Blob Storage", "azureblob://");
    public static final DriverType ADL_GEN2 = new DriverType("Azure Data Lake Storage Gen2", "abfs://");
    public static final DriverType ADL_GEN2_DFS = new DriverType("Azure Data Lake Storage Gen2 SSL", "abfss://");
    /**
     * Not built here: the field holds AzureFilesProtocol.INSTANCE, so both names refer to one
     * object, and that class is initialised when DriverTypes is; GOOGLE_CLOUD_STORAGE and WASABI
     * are wired the same way.
     */
    public static final DriverType AZURE_FILE = AzureFilesProtocol.INSTANCE;
    public static final DriverType BOX = new DriverType("Box", "box://");
    public static final DriverType DROPBOX = new DriverType("Dropbox", "dropbox://");
    public static final DriverType FTP = new DriverType("FTP", "ftp://");
    public static final DriverType FTPS = new DriverType("FTPS", "ftps://");
    public static final DriverType GOOGLE_CLOUD_STORAGE = GoogleCloudStorageProtocol.INSTANCE;
    /**
     * Each read opens a GoogleDriveSource for the request and wraps it in a ConfiguredStream that
     * shares the executor context; ONEDRIVE, SFTP and SHAREPOINT follow the same pattern with
     * their own source.
     */
    public static final DriverType GOOGLE_DRIVE = new DriverType("Google Drive", "gdrive://") {
        @Override
        protected Result2 createStream(QueryExecutor2 context, ExecuteRequest request) throws RSBException {
            return new ConfiguredStream(new GoogleDriveSource(context, request), context);
        }
    };
    public static final DriverType HDFS = new DriverType("HDFS", "webhdfs://");
    public static final DriverType HDFS_SECURE = new DriverType("HDFS Secure", "webhdfss://");
    public static final DriverType IBM_OBJECT_STORAGE = new DriverType("IBM Object Storage Source", "ibmobjectstorage://");
    public static final DriverType ONEDRIVE = new DriverType("OneDrive", "onedrive://") {
        @Override
        protected Result2 createStream(QueryExecutor2 context, ExecuteRequest request) throws RSBException {
            return new ConfiguredStream(new OneDriveFileProvider(context, request), context);
        }
    };
    public static final DriverType ONELAKE = new DriverType("OneLake", "onelake://");
    public static final DriverType ORACLE_CLOUD_STORAGE = new DriverType("Oracle Cloud Storage", "os://");
    public static final DriverType SFTP = new DriverType("SFTP", "sftp://") {
        @Override
        protected Result2 createStream(QueryExecutor2 context, ExecuteRequest request) throws RSBException {
            return new ConfiguredStream(new SftpSource(context, request), context);
        }
    };
    public static final DriverType SHAREPOINT = new DriverType("SharePoint REST", "sp://") {
        @Override
        protected Result2 createStream(QueryExecutor2 context, ExecuteRequest request) throws RSBException {
            return new ConfiguredStream(new OneDriveFileProvider(context, request), context);
        }
    };
    /**
     * Has no override, like the other types built here from just a name and a prefix, so it keeps
     * the inherited createStream and parseUri.
     */
    public static final DriverType SHAREPOINT_SOAP = new DriverType("SharePoint SOAP", "spoaps://");
    public static final DriverType WASABI = WasabiProvider.INSTANCE;

    /** Every source with a URI prefix, in the order UriParser tries them. */
    static final DriverType[] ALL = {FILE, HTTP, HTTPS, STREAM, AMAZON_S3, AZURE_BLOB, ADL_GEN2, ADL_GEN2_DFS, AZURE_FILE, BOX,
            DROPBOX, FTPS, FTP, GOOGLE_CLOUD_STORAGE, GOOGLE_DRIVE, HDFS_SECURE, HDFS, IBM_OBJECT_STORAGE, ONEDRIVE, ONELAKE,
            ORACLE_CLOUD_STORAGE, SFTP, SHAREPOINT, SHAREPOINT_SOAP, WASABI};

    /**
     * Private, so the holder of the constants cannot be instantiated from outside.
     */
    private DriverTypes() {
    }
}
