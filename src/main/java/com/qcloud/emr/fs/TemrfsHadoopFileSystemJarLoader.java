/*
 * Puts one version of the implementation jar on the system class loader, at most once per JVM.
 * init runs under a class-wide lock. If a jar is already loaded, it only checks that the version
 * and MD5 agree and reuses the loaded class. Otherwise it reuses a cached jar whose MD5 matches,
 * or downloads and verifies a new copy, then adds the jar to the loader and records it.
 * getActualFileSystem needs a successful init first.
 */
package com.qcloud.emr.fs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.MD5Hash;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the qcloud-emr-fs implementation JAR of a version: reuses a cached copy whose MD5 matches,
 * else downloads it into the cache directory, then adds it to the system class loader.
 * One system class loader holds one implementation, so a JVM loads one version only.
 */
public class TemrfsHadoopFileSystemJarLoader {
  private static final Logger log = LoggerFactory.getLogger(TemrfsHadoopFileSystemJarLoader.class);

  /**
   * The jar must contain this class, or loadJar throws an IOException.
   */
  private static final String TEMRFS_FS_CLASS_NAME = "com.qcloud.emr.fs.TemrfsHadoopFileSystem";

  // the implementation already loaded by this JVM
  private static AlreadyLoadedFileSystemInfo alreadyLoadedFileSystemInfo = null;

  /**
   * Stays null until init succeeds, and getActualFileSystem returns null in that case.
   */
  private Class temrfsFSClass = null;

  public void init(String versionId, String region, String jarMd5, String tmpCacheDir,
                   Configuration conf, String downloadAddr) throws IOException {
    // Makes the check and the load one step, so two threads can't both download the jar and add
    // it.
    synchronized (TemrfsHadoopFileSystemJarLoader.class) {
      AlreadyLoadedFileSystemInfo loaded = alreadyLoadedFileSystemInfo;
      if (loaded != null) {
        // The version must match exactly, while the MD5 ignores case: an upper-case setting
        // matches the lower-case hex from md5Hex.
        if (!loaded.versionId.equals(versionId) || !loaded.jarMd5.equalsIgnoreCase(jarMd5)) {
          throw new IOException(String.format("temrfs [version: %s, md5: %s] is already loaded from %s, can not load [version: %s, md5: %s]",
              loaded.versionId, loaded.jarMd5, loaded.jarPath, versionId, jarMd5));
        }
        // On this path the region, the cache directory and the download address are all ignored.
        temrfsFSClass = loaded.temrfsFSClass;
        return;
      }
      // An explicit address takes priority over the region lookup, and a null lookup result means
      // the region is unknown.
      String addr = downloadAddr != null ? downloadAddr : RegionCosEnum.getBucket(region);
      if (addr == null) {
        throw new IOException(String.format("temrfs download region %s is unknown", region));
      }
      String jarName = String.format("qcloud-emr-fs-%s.jar", versionId);
      File jarFile = new File(tmpCacheDir, jarName);
      // A stale or partial file under this name fails the MD5 check, so it is downloaded again and
      // replaced.
      if (jarFile.isFile() && jarMd5.equalsIgnoreCase(md5Hex(jarFile))) {
        log.debug("use cached temrfs jar {}", jarFile);
      } else {
        download(new URL(addr.endsWith("/") ? addr + jarName : addr + "/" + jarName), jarFile, jarMd5);
      }
      temrfsFSClass = loadJar(jarFile);
      // The load is recorded only after loadJar returns, so a failed download leaves nothing
      // recorded and a later init tries again.
      alreadyLoadedFileSystemInfo = new AlreadyLoadedFileSystemInfo(versionId, jarFile.getAbsolutePath(), jarMd5, temrfsFSClass);
    }
  }

  public FileSystem getActualFileSystem() throws IOException {
    if (temrfsFSClass == null) {
      return null;
    }
    try {
      // Uses the public no-argument constructor, and the new instance is not initialized here.
      return (FileSystem) temrfsFSClass.newInstance();
    } catch (InstantiationException | IllegalAccessException e) {
      throw new IOException(String.format("create %s failed", temrfsFSClass.getName()), e);
    }
  }

  private static String md5Hex(File file) throws IOException {
    try (InputStream in = new FileInputStream(file)) {
      return MD5Hash.digest(in).toString();
    }
  }

  // download to a temporary file beside the cache file, so that no process reads half a jar
  private static void download(URL url, File jarFile, String jarMd5) throws IOException {
    log.info("download temrfs jar {} to {}", url, jarFile);
    // The temp file sits in the cache directory, which must already exist, so the move below stays
    // on one file system.
    File tmpFile = File.createTempFile(jarFile.getName(), ".tmp", jarFile.getParentFile());
    try {
      try (InputStream in = url.openStream()) {
        // createTempFile has already made the file, so without REPLACE_EXISTING this copy would
        // throw FileAlreadyExistsException.
        Files.copy(in, tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      String md5 = md5Hex(tmpFile);
      // Throwing before the move leaves any existing jar untouched, and the finally block removes
      // the bad copy.
      if (!md5.equalsIgnoreCase(jarMd5)) {
        throw new IOException(String.format("temrfs jar %s md5 mismatch, expected: %s, actual: %s", url, jarMd5, md5));
      }
      // An atomic move means a reader sees either the old jar or the whole new one. It throws if
      // the file system can't move atomically.
      Files.move(tmpFile.toPath(), jarFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } finally {
      // After a successful move the temp file is gone, so this delete has no effect. On failure it
      // removes the partial download.
      tmpFile.delete();
    }
  }

  private static Class loadJar(File jarFile) throws IOException {
    // The cast only works when the system class loader is a URLClassLoader. That is Java 8's
    // default, or a loader named by -Djava.system.class.loader.
    URLClassLoader classloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
    try {
      Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
      addURL.setAccessible(true);
      addURL.invoke(classloader, jarFile.toURI().toURL());
      // Loads the class from the system loader, so the class and its dependencies are found
      // through the added jar.
      return Class.forName(TEMRFS_FS_CLASS_NAME, true, classloader);
    } catch (ReflectiveOperationException e) {
      throw new IOException(String.format("load %s from %s failed", TEMRFS_FS_CLASS_NAME, jarFile), e);
    }
  }
}
