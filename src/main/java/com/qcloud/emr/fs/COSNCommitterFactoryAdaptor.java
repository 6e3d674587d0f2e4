/*
 * Builds output committers for a path in two steps. It first initializes a
 * TemrfsHadoopFileSystemAdapter on that path's URI and the job configuration. It then loads a
 * committer factory class by name from the system class loader and delegates to it. Class loading
 * or instantiation failures are logged and rethrown as IOException.
 */
package com.qcloud.emr.fs;

import java.io.IOException;
import java.net.URLClassLoader;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.PathOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.PathOutputCommitterFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class COSNCommitterFactoryAdaptor extends PathOutputCommitterFactory {
  private static final Logger log = LoggerFactory.getLogger(COSNCommitterFactoryAdaptor.class);

  @Override
  public PathOutputCommitter createOutputCommitter(Path outputPath,
                                                   TaskAttemptContext context
  ) throws IOException {
    // initialize the adapter filesystem first
    TemrfsHadoopFileSystemAdapter fs = new TemrfsHadoopFileSystemAdapter();
    // Runs the adapter's config checks and jar loading, so a failure there throws IOException
    // before any class lookup; the adapter is a local and is not kept afterwards.
    fs.initialize(outputPath.toUri(), context.getConfiguration());

    URLClassLoader classloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
    String className = "org.apache.hadoop.fs.cosn.commit.COSNCommitterFactory";
    try {
      // Passing true runs the class's static initializers at this point.
      Class factoryClass = Class.forName(className, true, classloader);
      PathOutputCommitterFactory factory = (PathOutputCommitterFactory) factoryClass.newInstance();
      return factory.createOutputCommitter(outputPath, context);
    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
      String errMsg = String.format("createOutputCommitter load failed, className: %s", className);
      log.error(errMsg, e);
      throw new IOException(errMsg, e);
    }
  }
}
