/*
 * Proxies Hadoop FileSystem calls to an implementation FileSystem that a
 * TemrfsHadoopFileSystemJarLoader supplies from a downloaded jar. initialize first checks the
 * cache directory setting. It then runs the loader with the version, region, md5 and optional
 * address settings, with up to six attempts. Finally it initializes the loaded filesystem with the
 * same URI and configuration and copies its URI and working directory. Until the loader has
 * produced a filesystem, actualImplFS is null and most overrides throw a RuntimeException through
 * judgeActualFSInitialized, while getUri and getWorkingDirectory answer from cached fields.
 */
package com.qcloud.emr.fs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.ParentNotDirectoryException;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.UnsupportedFileSystemException;
import org.apache.hadoop.fs.XAttrSetFlag;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.util.Progressable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The FileSystemAdapter. This Adapter is a proxy of a FileSystem instance
 * which lays in the qcloud-emr-fs implementation JAR
 *
 *
 * CONFIG ITEMS EXPLAIN:
 * Temrfs config items have prefix "emr.temrfs."
 *
 * 1. emr.temrfs.download.version, temrfs jar version. required
 * 2. emr.temrfs.download.region, temrfs jar download region. like "gz". required
 * 3. emr.temrfs.download.md5, temrfs jar md5. required
 * 4. emr.temrfs.download.addr, temrfs download's addr. optional
 * 5. emr.temrfs.tmp.cache.dir, local temporary directory to store jar, must be an absolute path. required
 */
public class TemrfsHadoopFileSystemAdapter extends FileSystem {
  private static final Logger log = LoggerFactory.getLogger(TemrfsHadoopFileSystemAdapter.class);

  private static final String EMR_TEMRFS_DOWNLOAD_VERSION_KEY = "emr.temrfs.download.version";

  private static final String EMR_TEMRFS_DOWNLOAD_REGION_KEY = "emr.temrfs.download.region";

  private static final String EMR_TEMRFS_DOWNLOAD_MD5_KEY = "emr.temrfs.download.md5";

  private static final String EMR_TEMRFS_TMP_CACHE_DIR_KEY = "emr.temrfs.tmp.cache.dir";

  private static final String EMR_TEMRFS_DOWNLOAD_ADDR_KEY = "emr.temrfs.download.addr";

  /**
   * Owned by this adapter; the retry loop may call init on it several times, and
   * getActualFileSystem is read once, only after an init call has returned normally.
   */
  private final TemrfsHadoopFileSystemJarLoader jarLoader = new TemrfsHadoopFileSystemJarLoader();

  // actual implementation lay at qcloud-emr-fs.jar
  private FileSystem actualImplFS = null;

  /**
   * Copied from the loaded filesystem after it initializes, so it may differ from the URI passed
   * to initialize; null until then.
   */
  private URI uri = null;

  /**
   * Start of initialize, used only to log the total elapsed time.
   */
  private long initStartMs;

  /**
   * Cached so getWorkingDirectory answers without the delegate; set from the delegate at the end
   * of initialize and by setWorkingDirectory.
   */
  private Path workingDir = null;

  @Override
  public void initialize(URI name, Configuration conf) throws IOException {
    log.debug("TemrfsHadoopFileSystemAdapter adapter initialize");
    initStartMs = System.currentTimeMillis();
    log.debug("TemrfsHadoopFileSystemAdapter start-init-start time: {}", initStartMs);
    try {
      // Runs before any temrfs setting is read, so base FileSystem setup happens even when those
      // settings are missing and initialize then throws.
      super.initialize(name, conf);
      setConf(conf);

      // init tmp cache dir
      String tmpDirPath = initCacheTmpDir(conf);

      // load the implementation jar, retrying on failure
      initJarLoadWithRetry(conf, tmpDirPath);

      // A null result here means init returned without providing a filesystem, which is turned
      // into an IOException.
      actualImplFS = jarLoader.getActualFileSystem();
      if (actualImplFS == null) {
        throw new IOException("impl filesystem is null");
      }
      long actualInitStartMs = System.currentTimeMillis();
      // we initialize the actual FileSystem at last
      actualImplFS.initialize(name, conf);
      log.debug("init actual file system, [elapse-ms: {}]", System.currentTimeMillis() - actualInitStartMs);
      // Read only after the delegate's initialize returns; if that call throws, actualImplFS is
      // already set while uri and workingDir keep their earlier values.
      uri = actualImplFS.getUri();
      workingDir = actualImplFS.getWorkingDirectory();
    } catch (IOException ioe) {
      log.error("initialize failed! a ioException occur!", ioe);
      throw ioe;
    }catch (Exception e) {
      log.error("initialize failed! a unexpected exception occur!", e);
      throw new IOException("initialize failed! oops! a unexpected exception occur! " + e.toString(), e);
    }
    log.debug("total init file system, [elapse-ms: {}]", System.currentTimeMillis() - initStartMs);
  }

  /**
   * Validates the cache directory setting, creating the directory when absent, and returns the
   * configured string as is. Checks run in order: missing, not starting with "/", creation, not a
   * directory, unreadable, unwritable; each failure logs and throws IOException.
   */
  private String initCacheTmpDir(Configuration conf) throws IOException {
    String temrfsTmpCacheDirPath = conf.get(EMR_TEMRFS_TMP_CACHE_DIR_KEY);
    if (temrfsTmpCacheDirPath == null) {
      String errMsg = String.format("temrfs config %s is missing", EMR_TEMRFS_TMP_CACHE_DIR_KEY);
      log.error(errMsg);
      throw new IOException(errMsg);
    }
    if (!temrfsTmpCacheDirPath.startsWith("/")) {
      String errMsg = String.format("temrfs config [%s: %s] must be absolute path", EMR_TEMRFS_TMP_CACHE_DIR_KEY, temrfsTmpCacheDirPath);
      log.error(errMsg);
      throw new IOException(errMsg);
    }


    File temrfsTmpCacheDir = new File(temrfsTmpCacheDirPath);
    if (!temrfsTmpCacheDir.exists()) {
      // mkdirs returns false if another process creates the directory in the same moment, and the
      // second exists check treats that as success. Either way the else branch sets permissions,
      // which therefore happens only for a path that did not exist on entry.
      if (!temrfsTmpCacheDir.mkdirs() && !temrfsTmpCacheDir.exists()) {
        String errMsg = String.format("mkdir for temrfs tmp dir %s failed", temrfsTmpCacheDir.getAbsolutePath());
        log.error(errMsg);
        throw new IOException(errMsg);
      } else {
        // make the tmp dir readable and executable for all users, writable for its owner only: it holds jars loaded as code
        temrfsTmpCacheDir.setReadable(true, false);
        temrfsTmpCacheDir.setWritable(true, true);
        temrfsTmpCacheDir.setExecutable(true, false);
      }
    }
    // Catches a configured path that already exists as a regular file, since creation is skipped
    // for any existing path.
    if (!temrfsTmpCacheDir.isDirectory()) {
      String errMsg = String.format("temrfs config [%s: %s] is invalid directory", EMR_TEMRFS_TMP_CACHE_DIR_KEY, temrfsTmpCacheDir.getAbsolutePath());
      log.error(errMsg);
      throw new IOException(errMsg);
    }
    if (!temrfsTmpCacheDir.canRead()) {
      String errMsg = String.format("temrfs config [%s: %s] is not readable", EMR_TEMRFS_TMP_CACHE_DIR_KEY, temrfsTmpCacheDirPath);
      log.error(errMsg);
      throw new IOException(errMsg);
    }
    if (!temrfsTmpCacheDir.canWrite()) {
      String errMsg = String.format("temrfs config [%s: %s] is not writeable", EMR_TEMRFS_TMP_CACHE_DIR_KEY, temrfsTmpCacheDirPath);
      log.error(errMsg);
      throw new IOException(errMsg);
    }
    return temrfsTmpCacheDirPath;
  }

  /**
   * Reads the three required download settings, failing on the first one missing, then retries the
   * loader; the optional address may be null and is passed through unchanged.
   */
  private void initJarLoadWithRetry(Configuration conf, String temrfsTmpCacheDir) throws IOException {
    String temrfsDownloadVersion = conf.get(EMR_TEMRFS_DOWNLOAD_VERSION_KEY);
    if (temrfsDownloadVersion == null) {
      String errMsg = String.format("temrfs config %s is missing", EMR_TEMRFS_DOWNLOAD_VERSION_KEY);
      log.error(errMsg);
      throw new IOException(errMsg);
    }
    String temrfsDownloadRegion = conf.get(EMR_TEMRFS_DOWNLOAD_REGION_KEY);
    if (temrfsDownloadRegion == null) {
      String errMsg = String.format("temrfs config %s is missing", EMR_TEMRFS_DOWNLOAD_REGION_KEY);
      log.error(errMsg);
      throw new IOException(errMsg);
    }
    String temrfsDownloadMd5 = conf.get(EMR_TEMRFS_DOWNLOAD_MD5_KEY);
    if (temrfsDownloadMd5 == null) {
      String errMsg = String.format("temrfs config %s is missing", EMR_TEMRFS_DOWNLOAD_MD5_KEY);
      log.error(errMsg);
      throw new IOException(errMsg);
    }

    // optional temrfs download addr
    String temrfsDownloadAddr = conf.get(EMR_TEMRFS_DOWNLOAD_ADDR_KEY);


    // retryIndex runs from 0 to 5 inclusive, giving up to six attempts and five pauses: failures
    // at indexes 0 through 4 each sleep, and a failure at index 5 throws. Only IOException is
    // retried; any other exception leaves at once and initialize wraps it.
    final int maxRetry = 5;
    int retryIndex = 0;
    while (retryIndex <= maxRetry) {
      try {
        // Called with identical arguments on every attempt; break ends the loop on the first
        // success and skips the increment.
        jarLoader.init(temrfsDownloadVersion, temrfsDownloadRegion, temrfsDownloadMd5, temrfsTmpCacheDir, conf, temrfsDownloadAddr);
        break;
      } catch (IOException e) {
        if (retryIndex < maxRetry) {
          log.warn(String.format("init temrfs impl failed, we will retry again, retryInfo: %d/%d", retryIndex, maxRetry), e);
          try {
            // Random pause of 500 to 1999 ms, since nextLong's upper bound is exclusive.
            Thread.sleep(ThreadLocalRandom.current().nextLong(500, 2000));
          } catch (InterruptedException interruptedException) {
            // ignore
          }
        } else {
          log.error("init temrfs impl failed", e);
          throw new IOException("init temrfs impl failed", e);
        }
      }
      retryIndex++;
    }
  }

  @Override
  public URI getUri() {
    return uri;
  }

  @Override
  public String getScheme() {
    // Throws before initialization, unlike getUri, because the scheme comes only from the
    // delegate.
    judgeActualFSInitialized();
    return actualImplFS.getScheme();
  }

  /**
   * Guard used by most delegating methods; it throws an unchecked RuntimeException rather than
   * IOException, so it can surface even from methods that declare no exceptions.
   */
  private void judgeActualFSInitialized() {
    if (actualImplFS == null) {
      throw new RuntimeException("please init the fileSystem first!");
    }
  }

  @Override
  public Path getHomeDirectory() {
    judgeActualFSInitialized();
    return actualImplFS.getHomeDirectory();
  }

  @Override
  public FSDataOutputStream append(Path path, int bufferSize, Progressable progressable) throws IOException {
    judgeActualFSInitialized();
    return actualImplFS.append(path, bufferSize, progressable);
  }

  @Override
  public boolean truncate(Path f, long newLength) throws IOException {
    judgeActualFSInitialized();
    return actualImplFS.truncate(f, newLength);
  }

  @Override
  public FSDataOutputStream create(Path path, FsPermission fsPermission,
                                   boolean overwrite, int bufferSize,
                                   short replication, long blockSize,
                                   Progressable progressable) throws IOException {
    judgeActualFSInitialized();
    return actualImplFS.create(path, fsPermission,
          overwrite, bufferSize,
          replication, blockSize, progressable);
  }

  @Override
  public boolean delete(Path path, boolean recursive) throws IOException {
    judgeActualFSInitialized();
    return actualImplFS.delete(path, recursive);
  }

  @Override
  public FileStatus getFileStatus(Path path) throws IOException {
    judgeActualFSInitialized();
    return actualImplFS.getFileStatus(path);
  }

  @Override
  public FileStatus[] listStatus(Path path) throws FileNotFoundException, IOException {
    judgeActualFSInitialized();
    return actualImplFS.listStatus(path);
  }

  @Override
  public boolean mkdirs(Path path, FsPermission fsPermission) throws IOException {
    judgeActualFSInitialized();
    return actualImplFS.mkdirs(path, fsPermission);
  }

  @Override
  public FSDataInputStream open(Path path, int bufferSize) throws IOException {
    judgeActualFSInitialized();
    return actualImplFS.open(path, bufferSize);
  }

  @Override
  public boolean rename(Path src, Path dst) throws IOException {
    judgeActualFSInitialized();
    return actualImplFS.rename(src, dst);
  }

  @Override
  public long getDefaultBlockSize() {
    judgeActualFSInitialized();
    // The path-taking getDefaultBlockSize overload is not overridden here; FileSystem's base
    // version of it falls back to this no-argument call.
    return actualImplFS.getDefaultBlockSize();
  }

  /**
   * Stores the path locally even before initialization, where it is only logged. initialize later
   * replaces it with the delegate's working directory, so a value set beforehand does not survive.
   * After initialization both copies are updated.
   */
  @Override
  public void setWorkingDirectory(Path path) {
    this.workingDir = path;
    if (this.actualImplFS == null) {
      log.warn("fileSystem is not init yet!");
    } else {
      this.actualImplFS.setWorkingDirectory(path);
    }
  }

  @Override
  public Path getWorkingDirectory() {
    return workingDir;
  }

  @Override
  public String getCanonicalServiceName() {
    // Returns null rather than throwing when not yet initialized, unlike the guarded methods.
    if (this.actualImplFS == null) {
      return null;
    }
    return this.actualImplFS.getCanonicalServiceName();
  }

  @Override
  public FileChecksum getFileChecksum(Path f, long length) throws IOException {
    judgeActualFSInitialized();
    return this.actualImplFS.getFileChecksum(f, length);
  }

  @Override
  public void setXAttr(Path path, String name, byte[] value, EnumSet<XAttrSetFlag> flag) throws IOException {
    judgeActualFSInitialized();
    this.actualImplFS.setXAttr(path, name, value, flag);
  }

  @Override
  public byte[] getXAttr(Path path, String name) throws IOException {
    judgeActualFSInitialized();
    return this.actualImplFS.getXAttr(path, name);
  }

  @Override
  public Map<String, byte[]> getXAttrs(Path path, List<String> names) throws IOException {
    judgeActualFSInitialized();
    return this.actualImplFS.getXAttrs(path, names);
  }

  @Override
  public Map<String, byte[]> getXAttrs(Path path) throws IOException {
    judgeActualFSInitialized();
    return this.actualImplFS.getXAttrs(path);
  }

  @Override
  public void removeXAttr(Path path, String name) throws IOException {
    judgeActualFSInitialized();
    this.actualImplFS.removeXAttr(path, name);
  }

  @Override
  public List<String> listXAttrs(Path path) throws IOException {
    judgeActualFSInitialized();
    return this.actualImplFS.listXAttrs(path);
  }

  @Override
  public Token<?> getDelegationToken(String renewer) throws IOException {
    judgeActualFSInitialized();
    return this.actualImplFS.getDelegationToken(renewer);
  }

  @Override
  public void close() throws IOException {
    judgeActualFSInitialized();
    super.close();
    this.actualImplFS.close();
  }

  @Override
  public void createSymlink(Path target, Path link, boolean createParent)
      throws AccessControlException, FileAlreadyExistsException,
      FileNotFoundException, ParentNotDirectoryException,
      UnsupportedFileSystemException, IOException {
    // Symlink calls reach the delegate unchanged; the adapter adds only the init guard, and the
    // delegate's own behaviour decides the outcome.
    judgeActualFSInitialized();
    this.actualImplFS.createSymlink(target, link, createParent);
  }

  @Override
  public FileStatus getFileLinkStatus(Path f)
      throws AccessControlException, FileNotFoundException,
      UnsupportedFileSystemException, IOException {
    judgeActualFSInitialized();
    return this.actualImplFS.getFileLinkStatus(f);
  }

  @Override
  public boolean supportsSymlinks() {
    return actualImplFS.supportsSymlinks();
  }

  @Override
  public Path getLinkTarget(Path f) throws IOException {
    judgeActualFSInitialized();
    return this.actualImplFS.getLinkTarget(f);
  }

  @Override
  public ContentSummary getContentSummary(Path f) throws IOException {
    judgeActualFSInitialized();
    return this.actualImplFS.getContentSummary(f);
  }

  @Override
  public void setOwner(Path p, String username, String groupname) throws IOException {
    judgeActualFSInitialized();
    this.actualImplFS.setOwner(p, username, groupname);
  }

  @Override
  public void setPermission(Path p, FsPermission permission) throws IOException {
    judgeActualFSInitialized();
    this.actualImplFS.setPermission(p, permission);
  }

  @Override
  public void setTimes(Path p, long mtime, long atime) throws IOException {
    judgeActualFSInitialized();
    this.actualImplFS.setTimes(p, mtime, atime);
  }
}
