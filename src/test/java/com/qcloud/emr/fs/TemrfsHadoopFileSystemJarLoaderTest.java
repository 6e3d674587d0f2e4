/*
 * Checks how adapter initialization fails on missing or bad settings and on a jar with the wrong
 * MD5, and that a cached jar is used without a download. The methods run in name order. The
 * failing test loads nothing. The second test then loads the one implementation this JVM can hold
 * and shows that a second version is refused.
 */
package com.qcloud.emr.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.StringUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

// in this order: one JVM loads one implementation, and the second test loads it
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TemrfsHadoopFileSystemJarLoaderTest {
  @ClassRule
  public static final TemporaryFolder tmp = new TemporaryFolder();

  private static JarServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    server = new JarServer();
  }

  @AfterClass
  public static void stopServer() {
    server.close();
  }

  private static void assertInitFails(Configuration conf, String message) {
    try {
      FileSystem.newInstance(URI.create("cosn://demo/"), conf);
      fail("initialize should fail with " + message);
    } catch (IOException e) {
      // stringifyException includes the causes, so a message wrapped in a cause still matches.
      assertTrue(StringUtils.stringifyException(e), StringUtils.stringifyException(e).contains(message));
    }
  }

  // a copy of the settings but one: an unset setting comes back when Hadoop adds a default resource
  private static Configuration settingsWithout(String key) throws IOException {
    // Passing false skips the default resources, so the removed key stays absent.
    Configuration conf = new Configuration(false);
    for (Map.Entry<String, String> setting : server.conf(tmp.getRoot())) {
      if (!setting.getKey().equals(key)) {
        conf.set(setting.getKey(), setting.getValue());
      }
    }
    return conf;
  }

  @Test
  public void badSettingsAndJarsFailInitialize() throws Exception {
    for (String key : new String[] {"emr.temrfs.download.version", "emr.temrfs.download.region",
        "emr.temrfs.download.md5", "emr.temrfs.tmp.cache.dir"}) {
      // Each required key is removed on its own, so each one must produce its own message.
      assertInitFails(settingsWithout(key), String.format("temrfs config %s is missing", key));
    }
    Configuration conf = server.conf(tmp.getRoot());
    conf.set("emr.temrfs.tmp.cache.dir", "relative/cache");
    assertInitFails(conf, "must be absolute path");

    // With no address set, the region decides where to download, and this region is unknown.
    conf = settingsWithout("emr.temrfs.download.addr");
    conf.set("emr.temrfs.download.region", "atlantis");
    assertInitFails(conf, "temrfs download region atlantis is unknown");

    conf = server.conf(tmp.getRoot());
    // The cache is still empty, so init downloads the jar and fails the MD5 check. The message
    // shows the real hex of the jar.
    conf.set("emr.temrfs.download.md5", "0123456789abcdef0123456789abcdef");
    assertInitFails(conf, "md5 mismatch, expected: 0123456789abcdef0123456789abcdef, actual: " + JarServer.md5(JarServer.JAR));
    // The cache folder exists but is empty: the temp file was deleted and nothing was moved in.
    assertArrayEquals(new String[0], new File(tmp.getRoot(), "cache").list());
  }

  @Test
  public void cachedJarIsReusedAndOneVersionIsLoaded() throws Exception {
    // The counter is shared with the first test and is reset here.
    server.downloads.set(0);
    Configuration conf = server.conf(tmp.newFolder());
    File cache = new File(conf.get("emr.temrfs.tmp.cache.dir"));
    cache.mkdirs();
    // A copy placed under the expected name matches the MD5, so init uses it without a request.
    Files.copy(JarServer.JAR.toPath(), new File(cache, JarServer.JAR.getName()).toPath());
    FileSystem.newInstance(URI.create("cosn://demo/"), conf).mkdirs(new Path("/in"));
    assertEquals(0, server.downloads.get());

    // This JVM has already loaded another version, so init must refuse this one.
    conf.set("emr.temrfs.download.version", "2.0.0");
    assertInitFails(conf, "can not load [version: 2.0.0");
  }
}
