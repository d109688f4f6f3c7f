/*
 * Stand-in for the support library's FileProvider, which no package registry serves:
 * it hands on to androidx.core's FileProvider, which does the work.
 */
package android.support.v4.content;

public class FileProvider extends androidx.core.content.FileProvider {
}
