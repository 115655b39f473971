/*
 * A single static flag shared process-wide, false until set.
 */
package app.contact;

public class DownloadSettings {
    public static boolean enabled = false;
}
