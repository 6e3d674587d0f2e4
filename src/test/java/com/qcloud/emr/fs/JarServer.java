/*
 * Serves the built jar over HTTP from a free local port and counts each request, so tests can
 * check when the loader downloads. conf then points the adapter's settings at this server and at a
 * given folder.
 */
package com.qcloud.emr.fs;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.MD5Hash;

/** Serves the built implementation jar on 127.0.0.1, as the download server would, and counts its downloads. */
class JarServer implements Closeable {
  /**
   * The temrfs.version system property names the jar, and the same name is the served path.
   */
  static final File JAR = new File("target/qcloud-emr-fs-" + System.getProperty("temrfs.version") + ".jar");

  final AtomicInteger downloads = new AtomicInteger();

  /**
   * Port 0 lets the system choose a free port, and conf reads it back.
   */
  private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

  JarServer() throws IOException {
    server.createContext("/" + JAR.getName(), exchange -> {
      // Every request to the jar path is counted, even if sending the jar fails.
      downloads.incrementAndGet();
      exchange.sendResponseHeaders(200, JAR.length());
      try (OutputStream out = exchange.getResponseBody()) {
        Files.copy(JAR.toPath(), out);
      }
    });
    server.start();
  }

  static String md5(File file) throws IOException {
    try (InputStream in = new FileInputStream(file)) {
      return MD5Hash.digest(in).toString();
    }
  }

  /** The settings of stubs/core-site.xml, pointed at this server and at folders under dir. */
  Configuration conf(File dir) throws IOException {
    Configuration conf = new Configuration();
    conf.addResource(new Path("stubs/core-site.xml"));
    // The upper-case MD5 checks that the loader compares MD5s without regard to case.
    conf.set("emr.temrfs.download.md5", md5(JAR).toUpperCase());
    conf.set("emr.temrfs.download.addr", "http://127.0.0.1:" + server.getAddress().getPort());
    conf.set("emr.temrfs.tmp.cache.dir", dir + "/cache");
    conf.set("fs.cosn.stub.root", dir + "/store");
    return conf;
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
