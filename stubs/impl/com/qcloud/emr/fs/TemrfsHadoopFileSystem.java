package com.qcloud.emr.fs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CompositeCrcFileChecksum;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hadoop.fs.XAttrSetFlag;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.DataChecksum;
import org.apache.hadoop.util.Progressable;
import org.apache.hadoop.util.PureJavaCrc32C;

/**
 * Stand-in for the FileSystem of the qcloud-emr-fs implementation jar, which can't be had here.
 * It keeps cosn://bucket/key as the local file (root)/bucket/key, root being the setting
 * fs.cosn.stub.root, and hands every call to Hadoop's RawLocalFileSystem.
 */
public class TemrfsHadoopFileSystem extends FileSystem {
  private static final int BYTES_PER_CRC = 512;

  private final RawLocalFileSystem local = new RawLocalFileSystem();

  private URI uri;

  // absolute local path of the bucket
  private String bucketRoot;

  private Path workingDir;

  @Override
  public void initialize(URI name, Configuration conf) throws IOException {
    super.initialize(name, conf);
    setConf(conf);
    local.initialize(URI.create("file:///"), conf);
    uri = URI.create(name.getScheme() + "://" + name.getAuthority());
    bucketRoot = new File(conf.get("fs.cosn.stub.root"), name.getAuthority()).getAbsolutePath();
    workingDir = getHomeDirectory();
  }

  private Path toLocal(Path path) {
    return new Path("file://" + bucketRoot + makeQualified(path).toUri().getPath());
  }

  private FileStatus toCosn(FileStatus localStatus) throws IOException {
    // the copy reads the local owner and permission before the path changes
    FileStatus status = new FileStatus(localStatus);
    String key = localStatus.getPath().toUri().getPath().substring(bucketRoot.length());
    status.setPath(new Path(uri + (key.isEmpty() ? "/" : key)));
    return status;
  }

  private UserDefinedFileAttributeView xattrView(Path path) {
    return Files.getFileAttributeView(local.pathToFile(toLocal(path)).toPath(), UserDefinedFileAttributeView.class);
  }

  @Override
  public URI getUri() {
    return uri;
  }

  @Override
  public String getScheme() {
    return "cosn";
  }

  @Override
  public FSDataInputStream open(Path path, int bufferSize) throws IOException {
    return local.open(toLocal(path), bufferSize);
  }

  @Override
  public FSDataOutputStream create(Path path, FsPermission permission, boolean overwrite, int bufferSize,
                                   short replication, long blockSize, Progressable progress) throws IOException {
    return local.create(toLocal(path), permission, overwrite, bufferSize, replication, blockSize, progress);
  }

  @Override
  public FSDataOutputStream append(Path path, int bufferSize, Progressable progress) throws IOException {
    return local.append(toLocal(path), bufferSize, progress);
  }

  @Override
  public boolean truncate(Path path, long newLength) throws IOException {
    return local.truncate(toLocal(path), newLength);
  }

  @Override
  public boolean rename(Path src, Path dst) throws IOException {
    return local.rename(toLocal(src), toLocal(dst));
  }

  @Override
  public boolean delete(Path path, boolean recursive) throws IOException {
    return local.delete(toLocal(path), recursive);
  }

  @Override
  public FileStatus[] listStatus(Path path) throws IOException {
    FileStatus[] statuses = local.listStatus(toLocal(path));
    for (int i = 0; i < statuses.length; i++) {
      statuses[i] = toCosn(statuses[i]);
    }
    return statuses;
  }

  @Override
  public boolean mkdirs(Path path, FsPermission permission) throws IOException {
    return local.mkdirs(toLocal(path), permission);
  }

  @Override
  public FileStatus getFileStatus(Path path) throws IOException {
    return toCosn(local.getFileStatus(toLocal(path)));
  }

  @Override
  public void setWorkingDirectory(Path path) {
    workingDir = makeQualified(path);
  }

  @Override
  public Path getWorkingDirectory() {
    return workingDir;
  }

  @Override
  public void setOwner(Path path, String username, String groupname) throws IOException {
    local.setOwner(toLocal(path), username, groupname);
  }

  @Override
  public void setPermission(Path path, FsPermission permission) throws IOException {
    local.setPermission(toLocal(path), permission);
  }

  @Override
  public void setTimes(Path path, long mtime, long atime) throws IOException {
    local.setTimes(toLocal(path), mtime, atime);
  }

  @Override
  public void setXAttr(Path path, String name, byte[] value, EnumSet<XAttrSetFlag> flag) throws IOException {
    xattrView(path).write(name, ByteBuffer.wrap(value));
  }

  @Override
  public byte[] getXAttr(Path path, String name) throws IOException {
    UserDefinedFileAttributeView view = xattrView(path);
    ByteBuffer value = ByteBuffer.allocate(view.size(name));
    view.read(name, value);
    return value.array();
  }

  @Override
  public Map<String, byte[]> getXAttrs(Path path, List<String> names) throws IOException {
    Map<String, byte[]> xattrs = new HashMap<>();
    for (String name : names) {
      xattrs.put(name, getXAttr(path, name));
    }
    return xattrs;
  }

  @Override
  public Map<String, byte[]> getXAttrs(Path path) throws IOException {
    return getXAttrs(path, listXAttrs(path));
  }

  @Override
  public void removeXAttr(Path path, String name) throws IOException {
    xattrView(path).delete(name);
  }

  @Override
  public List<String> listXAttrs(Path path) throws IOException {
    return xattrView(path).list();
  }

  // a CRC32C of the first length bytes
  @Override
  public FileChecksum getFileChecksum(Path path, long length) throws IOException {
    PureJavaCrc32C crc = new PureJavaCrc32C();
    byte[] buffer = new byte[BYTES_PER_CRC];
    try (InputStream in = open(path, BYTES_PER_CRC)) {
      for (int n; length > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, length))) > 0; length -= n) {
        crc.update(buffer, 0, n);
      }
    }
    return new CompositeCrcFileChecksum((int) crc.getValue(), DataChecksum.Type.CRC32C, BYTES_PER_CRC);
  }
}
