/*
 * Presents TemrfsHadoopFileSystemAdapter as a Hadoop AbstractFileSystem for the "cosn" scheme,
 * with no URI authority required and no default port.
 */
package com.qcloud.emr.fs;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.DelegateToFileSystem;

public class COS extends DelegateToFileSystem {
  public COS(URI theUri, Configuration conf) throws IOException, URISyntaxException {
    super(theUri, new TemrfsHadoopFileSystemAdapter(), conf, "cosn", false);
  }

  @Override
  public int getUriDefaultPort() {
    return -1;
  }
}
