/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.common;

/** The item's timeline; only its identity is passed on here. */
public class Timeline {
  public static final Timeline EMPTY = new Timeline();
}
