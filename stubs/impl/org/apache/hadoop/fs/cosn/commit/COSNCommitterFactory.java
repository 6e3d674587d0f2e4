package org.apache.hadoop.fs.cosn.commit;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.PathOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.PathOutputCommitterFactory;

/**
 * Stand-in for the committer factory of the qcloud-emr-fs implementation jar:
 * hands on to Hadoop's FileOutputCommitter.
 */
public class COSNCommitterFactory extends PathOutputCommitterFactory {
  @Override
  public PathOutputCommitter createOutputCommitter(Path outputPath, TaskAttemptContext context) throws IOException {
    return new FileOutputCommitter(outputPath, context);
  }
}
