/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.common;

/** A playback failure with media3's error codes. */
public class PlaybackException extends Exception {
  public static final int ERROR_CODE_UNSPECIFIED = 1000;
  public static final int ERROR_CODE_IO_UNSPECIFIED = 2000;
  public static final int ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001;
  public static final int ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT = 2002;
  public static final int ERROR_CODE_IO_BAD_HTTP_STATUS = 2004;
  public static final int ERROR_CODE_IO_FILE_NOT_FOUND = 2005;
  public final int errorCode;

  public PlaybackException(String message, Throwable cause, int errorCode) { super(message, cause); this.errorCode = errorCode; }

  public String getErrorCodeName() {
    switch (errorCode) {
      case ERROR_CODE_IO_UNSPECIFIED: return "ERROR_CODE_IO_UNSPECIFIED";
      case ERROR_CODE_IO_NETWORK_CONNECTION_FAILED: return "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
      case ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT: return "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
      case ERROR_CODE_IO_BAD_HTTP_STATUS: return "ERROR_CODE_IO_BAD_HTTP_STATUS";
      case ERROR_CODE_IO_FILE_NOT_FOUND: return "ERROR_CODE_IO_FILE_NOT_FOUND";
      // Any code not listed above reads as ERROR_CODE_UNSPECIFIED here, while media3 gives each of
      // its defined codes its own name.
      default: return "ERROR_CODE_UNSPECIFIED";
    }
  }
}
