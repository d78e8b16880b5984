package com.aliyun.rapt.commons.utils;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Helper class to detect the operating system.
 */
public class OsUtils {
  private OsUtils() {
  }

  // the path of user's home directory
  public static final String USER_HOME = locateUserHome();
  // the name of OS
  private static final String OS = innerGetOS();
  // the flag whether this OS is a Unix system
  public static final boolean IS_OS_UNIX = innerIsUnix();
  // the flag whether this OS is an OS X (MacOS) system
  public static final boolean IS_OS_MAC_OSX = innerIsMacOS();
  // the flag whether this OS is Windows
  public static final boolean IS_OS_WINDOWS = innerIsWindows();

  private static boolean innerIsUnix() {
    // Matching is case-sensitive, so "Linux" is caught by "nux"; a name matching none of these
    // leaves all three flags false.
    return (OS.contains("nix") || (OS.contains("nux")) || (OS.contains("aix")));
  }

  private static boolean innerIsWindows() {
    return OS.startsWith("Windows");
  }

  private static boolean innerIsMacOS() {
    return OS.startsWith("Mac");

  }

  private static String innerGetOS() {
    return AccessController.doPrivileged(new PrivilegedAction() {
      @Override
      public Object run() {
        return System.getProperty("os.name");
      }
    }).toString();
  }

  private static String locateUserHome() {
    String userHome = AccessController.doPrivileged(new PrivilegedAction() {
      @Override
      public Object run() {
        return System.getProperty("user.home");
      }
    }).toString();

    // A usable home always comes back with exactly one trailing separator, so callers can append a
    // file name directly.
    if (StringUtils.isNotBlank(userHome)) {
      if(!userHome.endsWith(File.separator)){
        userHome = userHome + File.separator;
      }
    } else {
      // fall back to the tmp directory when the home directory is not available
      userHome = "/tmp/";
    }
    return userHome;
  }

  /**
   * @return the boolean value of whether this OS is a Unix system
   */
  public static boolean isUnix() {
    return IS_OS_UNIX;
  }


  /**
   * @return the user home directory
   */
  public static String getUserHome() {
    return USER_HOME;
  }

  public static void main(String [] args){
    System.out.println( USER_HOME);
  }
}
