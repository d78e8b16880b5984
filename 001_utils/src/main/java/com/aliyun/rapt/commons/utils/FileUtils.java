/*
 * Reads a whole file into memory and decodes the bytes with a named charset.
 */
package com.aliyun.rapt.commons.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * File helpers.
 */
public class FileUtils {
  private FileUtils() {
  }

  public static String readFileToString(File file, String encoding) throws IOException {
    // The file is read before the charset is looked up, so an unknown encoding name throws an
    // unchecked exception after the read.
    return new String(Files.readAllBytes(file.toPath()), Charset.forName(encoding));
  }
}
