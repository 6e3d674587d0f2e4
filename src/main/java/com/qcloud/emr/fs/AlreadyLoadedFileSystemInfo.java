package com.qcloud.emr.fs;

/**
 * Store already loaded FileSystem Info: the version, the jar it came from and the loaded class.
 * */
public class AlreadyLoadedFileSystemInfo {
  // version of the loaded implementation
  String versionId;
  // qcloud-emr-fs jar path
  String jarPath;
  // qcloud-emr-fs jar md5
  String jarMd5;
  // already loaded TEMRFS related class
  Class temrfsFSClass;

  /**
   * Plain holder whose fields are set only here, so each entry ties a loaded class to the version,
   * jar path and md5 it came from.
   */
  public AlreadyLoadedFileSystemInfo(String versionId, String jarPath, String jarMd5, Class temrfsFSClass) {
    this.versionId = versionId;
    this.jarPath = jarPath;
    this.jarMd5 = jarMd5;
    this.temrfsFSClass = temrfsFSClass;
  }
}
