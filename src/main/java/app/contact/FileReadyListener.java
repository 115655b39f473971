/*
 * Receives the target file once the download monitor stops, whether or not it succeeded.
 */
package app.contact;

import java.io.File;

public interface FileReadyListener {
    abstract void onFileReady(File file);
}
