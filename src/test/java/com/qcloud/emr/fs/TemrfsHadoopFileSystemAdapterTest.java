/*
 * Runs the cosn adapter end to end against the local jar server, through FileSystem, FileContext
 * and the output committer factory. All tests share one server and one configuration. A local
 * store and the jar cache live under a temporary folder. Because a JVM loads only one
 * implementation, the first initialization downloads the jar, and later ones reuse it.
 */
package com.qcloud.emr.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Collections;
import java.util.EnumSet;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CompositeCrcFileChecksum;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileContext;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Options.CreateOpts;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.XAttrSetFlag;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.output.PathOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.PathOutputCommitterFactory;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.hadoop.util.DataChecksum;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TemrfsHadoopFileSystemAdapterTest {
  @ClassRule
  public static final TemporaryFolder tmp = new TemporaryFolder();

  private static JarServer server;

  private static Configuration conf;

  @BeforeClass
  public static void startServer() throws Exception {
    server = new JarServer();
    // Puts the jar cache and the local store under the class's temporary folder.
    conf = server.conf(tmp.getRoot());
  }

  @AfterClass
  public static void stopServer() {
    server.close();
  }

  private static FileSystem cosn() throws Exception {
    // newInstance skips Hadoop's FileSystem cache, so every call runs the adapter's initialize
    // again.
    return FileSystem.newInstance(URI.create("cosn://demo/"), conf);
  }

  private static String read(FileSystem fs, Path file) throws Exception {
    return IOUtils.toString(fs.open(file), "UTF-8");
  }

  @Test
  public void initializeDownloadsTheJarOnceAndCachesIt() throws Exception {
    FileSystem first = cosn();
    FileSystem second = cosn();
    // Two initializations still give one download: whichever test comes first fetches the jar, and
    // later ones reuse the loaded class.
    assertEquals(1, server.downloads.get());
    File cached = new File(tmp.getRoot(), "cache/" + JarServer.JAR.getName());
    assertEquals(JarServer.md5(JarServer.JAR), JarServer.md5(cached));
    // The cache directory must not be writable by other users.
    assertFalse(Files.getPosixFilePermissions(cached.getParentFile().toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    // The URI keeps only the scheme and bucket and drops the "/" path that was given.
    assertEquals(URI.create("cosn://demo"), first.getUri());
    assertEquals(new Path("cosn://demo/"), second.getFileStatus(new Path("/")).getPath());
  }

  @Test
  public void filesAndFolders() throws Exception {
    FileSystem fs = cosn();
    Path dir = new Path("cosn://demo/files");
    Path file = new Path(dir, "a.txt");
    assertTrue(fs.mkdirs(dir));
    try (FSDataOutputStream out = fs.create(file)) {
      out.writeBytes("hello");
    }
    try (FSDataOutputStream out = fs.append(file)) {
      out.writeBytes(" world");
    }
    assertEquals("hello world", read(fs, file));
    // Truncating "hello world" to 5 bytes leaves "hello".
    assertTrue(fs.truncate(file, 5));
    Path moved = new Path(dir, "b.txt");
    assertTrue(fs.rename(file, moved));
    FileStatus[] listing = fs.listStatus(dir);
    assertEquals(1, listing.length);
    assertEquals(moved, listing[0].getPath());
    assertEquals("hello", read(fs, moved));
    // Only b.txt is left in the folder, so the length is its 5 bytes.
    assertEquals(5, fs.getContentSummary(dir).getLength());
    fs.setWorkingDirectory(dir);
    assertEquals(moved, fs.getFileStatus(new Path("b.txt")).getPath());
    assertTrue(fs.delete(dir, true));
    assertFalse(fs.exists(moved));
  }

  @Test
  public void attributes() throws Exception {
    FileSystem fs = cosn();
    Path file = new Path("cosn://demo/attributes.txt");
    try (FSDataOutputStream out = fs.create(file)) {
      out.writeBytes("abc");
    }
    // Octal 0600 gives read and write to the owner only.
    fs.setPermission(file, new FsPermission((short) 0600));
    fs.setTimes(file, 1500000000000L, 1500000000000L);
    FileStatus status = fs.getFileStatus(file);
    assertEquals(new FsPermission((short) 0600), status.getPermission());
    assertEquals(1500000000000L, status.getModificationTime());
    fs.setXAttr(file, "user.color", "red".getBytes(), EnumSet.of(XAttrSetFlag.CREATE));
    assertArrayEquals("red".getBytes(), fs.getXAttr(file, "user.color"));
    assertEquals(Collections.singletonList("user.color"), fs.listXAttrs(file));
    // CRC32C over all three bytes "abc", with 512 bytes per CRC.
    assertEquals(new CompositeCrcFileChecksum(0x364b3fb7, DataChecksum.Type.CRC32C, 512), fs.getFileChecksum(file));
    // A length of 2 covers only "ab", so the value differs from the one over the whole file.
    assertEquals(new CompositeCrcFileChecksum(0xe2a22936, DataChecksum.Type.CRC32C, 512), fs.getFileChecksum(file, 2));
  }

  @Test
  public void fileContextThroughCOS() throws Exception {
    FileContext fc = FileContext.getFileContext(URI.create("cosn://demo/"), conf);
    Path file = new Path("cosn://demo/context/a.txt");
    // createParent makes the folder context, which does not exist yet.
    try (FSDataOutputStream out = fc.create(file, EnumSet.of(CreateFlag.CREATE), CreateOpts.createParent())) {
      out.writeBytes("hi");
    }
    assertEquals("hi", IOUtils.toString(fc.open(file), "UTF-8"));
    Path moved = new Path("cosn://demo/context/b.txt");
    fc.rename(file, moved);
    assertEquals(moved, fc.util().listStatus(moved.getParent())[0].getPath());
    assertTrue(fc.delete(moved.getParent(), true));
    assertFalse(fc.util().exists(moved));
  }

  @Test
  public void jobCommitsThroughTheImplementationCommitter() throws Exception {
    Path output = new Path("cosn://demo/out");
    // Parses as attempt 0 of reduce task 0 in job 1_0001.
    TaskAttemptContext task = new TaskAttemptContextImpl(conf, TaskAttemptID.forName("attempt_1_0001_r_000000_0"));
    // The factory chosen for a cosn output path must be COSNCommitterFactoryAdaptor.
    assertTrue(PathOutputCommitterFactory.getCommitterFactory(output, conf) instanceof COSNCommitterFactoryAdaptor);
    PathOutputCommitter committer = PathOutputCommitterFactory.createCommitter(output, task);
    committer.setupJob(task);
    committer.setupTask(task);
    FileSystem fs = cosn();
    // The part file is written under the task's work path, so it only reaches the output folder
    // through commitTask and commitJob.
    try (FSDataOutputStream out = fs.create(new Path(committer.getWorkPath(), "part-r-00000"))) {
      out.writeBytes("hello\t1\n");
    }
    committer.commitTask(task);
    committer.commitJob(task);
    assertEquals("hello\t1\n", read(fs, new Path(output, "part-r-00000")));
    // commitJob writes the _SUCCESS marker.
    assertTrue(fs.exists(new Path(output, "_SUCCESS")));
  }
}
