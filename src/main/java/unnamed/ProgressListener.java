/*
 * Receives upload progress as bytes counted so far and the total.
 */
package unnamed;

public interface ProgressListener {
    void onProgress(long totalUploaded, long fileSize);
}
